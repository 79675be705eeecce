/*
 * Rebuilds a SettingsList from bytes kept in WorkManager Data, reading fields in the order
 * toByteArray writes them.
 */
package ly.img.android.pesdk.backend.operator.headless

import android.net.Uri
import androidx.work.Data
import java.io.DataInputStream
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/** What [SettingsList.toByteArray] wrote under [key], or null without it. */
fun Data.readDocumentSettings(key: String): SettingsList? {
  val bytes = getByteArray(key) ?: return null
  return DataInputStream(bytes.inputStream()).use {
    // readUTF throws EOFException if the bytes end early.
    SettingsList(Uri.parse(it.readUTF()), Uri.parse(it.readUTF())).apply { saveUriPermissions = it.readBoolean() }
  }
}
