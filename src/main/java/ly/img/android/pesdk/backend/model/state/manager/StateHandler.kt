package ly.img.android.pesdk.backend.model.state.manager

import kotlin.reflect.KClass
import ly.img.android.pesdk.backend.model.state.EditorSaveState

/** The states of one document; it has only its [EditorSaveState]. */
class StateHandler(settingsList: SettingsList) {
  private val saveState = EditorSaveState(settingsList.outputUri)

  fun <T : Any> get(type: KClass<T>): T = type.java.cast(saveState)
}
