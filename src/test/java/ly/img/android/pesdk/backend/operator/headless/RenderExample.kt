/*
 * A runnable example of how an app renders a document: paths come from system properties, and each
 * state change, the final output data and any notifications are printed. The file also holds
 * helpers the worker tests share. notifications reads what Robolectric's NotificationManager
 * shadow recorded. render enqueues one job per document and pumps the main looper until every job
 * finishes or a minute passes.
 */
package ly.img.android.pesdk.backend.operator.headless

import android.app.Notification.EXTRA_PROGRESS
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.util.UUID
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An app's part: `mvn test -Dtest=RenderExample -Dsource=FILE -Doutput=FILE [-DsaveUriPermissions=false]`. */
@RunWith(RobolectricTestRunner::class)
class RenderExample {
  @Test
  fun renderDocument() {
    val context = RuntimeEnvironment.getApplication()
    WorkManagerTestInitHelper.initializeTestWorkManager(context)
    val workManager = WorkManager.getInstance(context)
    val document = SettingsList(Uri.fromFile(File(System.getProperty("source"))), Uri.fromFile(File(System.getProperty("output"))))
    // Any value other than the string "false", including a missing property, turns the flag on.
    document.saveUriPermissions = System.getProperty("saveUriPermissions") != "false"
    val info = render(workManager, document) {
      println("${it.state} Progress=${it.progress.getFloat(DocumentRenderWorker.FLOAT_PROGRESS_KEY, 0f)}")
    }
    // Prints every output entry except the serialized settings bytes.
    println(info.single().outputData.keyValueMap - DocumentRenderWorker.DOCUMENT_SETTINGS_KEY)
    notifications(context).forEach {
      println("Notification: ${it.extras.getString(EXTRA_TITLE)} ${it.extras.getInt(EXTRA_PROGRESS)}% ${it.actions.map { a -> a.title }}")
    }
  }
}

fun notifications(context: Context) = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

/**
 * Enqueues a render of each document and hands each WorkInfo to [onChange] until all finish, idling
 * the main looper for the worker.
 */
fun render(workManager: WorkManager, vararg documents: SettingsList, onChange: (WorkInfo) -> Unit = {}): List<WorkInfo> {
  val ids = documents.map { DocumentRenderWorker.createWorker(it).also(workManager::enqueue).id }
  val last = mutableMapOf<UUID, WorkInfo>()
  // LiveData delivers on the main looper, so updates arrive only while the loop below idles it.
  // Each info goes to onChange first, then replaces the last one stored for its id.
  ids.forEach { id -> workManager.getWorkInfoByIdLiveData(id).observeForever { last[id] = it.also(onChange) } }
  val deadline = System.currentTimeMillis() + 60_000
  // Loops until every id has a finished info or 60 seconds pass. An id not yet observed counts as
  // unfinished.
  while (ids.any { last[it]?.state?.isFinished != true } && System.currentTimeMillis() < deadline) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(1)
  }
  // getValue throws if a job delivered no WorkInfo before the deadline.
  return ids.map { last.getValue(it) }
}
