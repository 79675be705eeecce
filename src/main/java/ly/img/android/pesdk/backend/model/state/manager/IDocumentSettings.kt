/*
 * Declares the one thing document settings must do: serialize themselves to bytes.
 */
package ly.img.android.pesdk.backend.model.state.manager

interface IDocumentSettings {
  fun toByteArray(): ByteArray
}
