/*
 * Holds a document's source and output file URIs and serializes them, with the permission flag, to
 * bytes. Each open method caches its stream, so repeated calls during a render share one read or
 * write position. release closes only the streams that were opened.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream

/** The document to render, from the file [sourceUri] into [outputUri]. */
class SettingsList(val sourceUri: Uri, val outputUri: Uri) : IDocumentSettings {
  var saveUriPermissions = false
  private var source: FileInputStream? = null
  private var output: FileOutputStream? = null

  /**
   * The stream is opened by path, so a URI without a path part throws here.
   */
  fun openSource() = source ?: FileInputStream(sourceUri.path!!).also { source = it }

  fun openOutput() = output ?: FileOutputStream(outputUri.path!!).also { output = it }

  /** Closes what the render opened. */
  fun release() {
    source?.close()
    output?.close()
  }

  override fun toByteArray(): ByteArray {
    val bytes = ByteArrayOutputStream()
    DataOutputStream(bytes).use {
      // readDocumentSettings reads the fields in exactly this order: two UTF strings, then a
      // boolean.
      it.writeUTF(sourceUri.toString())
      it.writeUTF(outputUri.toString())
      it.writeBoolean(saveUriPermissions)
    }
    return bytes.toByteArray()
  }
}
