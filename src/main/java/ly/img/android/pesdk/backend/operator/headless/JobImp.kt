// Stand-in for the renderer, which is not part of this library: the document is written unchanged.
package ly.img.android.pesdk.backend.operator.headless

import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

class JobImp(val id: Int, private val settingsList: SettingsList) {
  val stateHandler = StateHandler(settingsList)
  private val buffer = ByteArray(CHUNK_SIZE)

  /** The part of the document written so far, 0 to 1. */
  @Volatile
  var progress = 0f
    private set

  /** Writes the next chunk of the source to the output; false once nothing was left. */
  fun doAChunkOfWork(): Boolean {
    val source = settingsList.openSource()
    val output = settingsList.openOutput()
    val read = source.read(buffer)
    if (read > 0) output.write(buffer, 0, read)
    val size = source.channel.size()
    progress = if (size > 0) source.channel.position().toFloat() / size else 1f
    return read > 0
  }

  companion object {
    const val CHUNK_SIZE = 4096
  }
}
