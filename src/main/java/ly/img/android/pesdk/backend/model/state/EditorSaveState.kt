package ly.img.android.pesdk.backend.model.state

import android.net.Uri

/** Where the document is saved to. */
class EditorSaveState(val outputUri: Uri)
