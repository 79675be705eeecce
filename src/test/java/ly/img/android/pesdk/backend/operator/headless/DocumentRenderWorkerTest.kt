/*
 * Robolectric tests that drive DocumentRenderWorker through a test WorkManager using the shared
 * render helper. Each document is a random file in a temporary folder, copied beside itself. The
 * tests check the output bytes, the WorkInfo state and data, the reported progress, the posted
 * notifications and whether the render thread is still held. The first test swaps the worker's
 * notification hook and restores it in finally, so later tests see the default.
 */
package ly.img.android.pesdk.backend.operator.headless

import android.app.Notification
import android.net.Uri
import androidx.work.WorkInfo.State.*
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlin.random.Random
import ly.img.android.headless.R
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.operator.headless.DocumentRenderWorker.Companion as Worker
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DocumentRenderWorkerTest {
  @get:Rule
  val folder = TemporaryFolder()
  private val context = RuntimeEnvironment.getApplication()
  private val workManager by lazy {
    WorkManagerTestInitHelper.initializeTestWorkManager(context)
    WorkManager.getInstance(context)
  }

  /**
   * value dereferences with !!, so reading it throws once destroy has cleared the thread. A
   * failure here therefore means no render thread is held.
   */
  private fun tornDown() = runCatching { HeadlessRendererQueue.getInstance().renderThread.value }.isFailure

  private fun document(chunks: Int) = folder.newFile().let {
    // The size is ten bytes short of whole chunks, so the last read is partial. For example,
    // chunks = 1 gives 4086 bytes: one read of 4086, then -1 at the end of the file.
    it.writeBytes(Random.nextBytes(chunks * JobImp.CHUNK_SIZE - 10))
    // The output path is the source path with ".out" appended. The flag is set to true, which the
    // refusal test then clears.
    SettingsList(Uri.fromFile(it), Uri.fromFile(File("$it.out"))).apply { saveUriPermissions = true }
  }

  private val SettingsList.source get() = File(sourceUri.path!!)
  private val SettingsList.output get() = File(outputUri.path!!)

  @Test
  fun rendersTheDocumentWithProgressAndNotification() {
    val default = Worker.updateNotification
    val notified = mutableListOf<Float>()
    // Wraps the hook so every progress value passed to the notification is recorded, while the
    // notification is still built by the default.
    Worker.updateNotification = { builder, progress -> notified += progress; default(builder, progress) }
    try {
      val document = document(chunks = 500)
      assertTrue(Worker.createWorker(document).workSpec.expedited)
      val progress = mutableListOf<Float>()
      // Only RUNNING infos are recorded. A missing progress key reads as 0.
      val info = render(workManager, document) { if (it.state == RUNNING) progress += it.progress.getFloat(Worker.FLOAT_PROGRESS_KEY, 0f) }.single()
      assertEquals(SUCCEEDED, info.state)
      assertEquals(document.outputUri.toString(), info.outputData.getString(Worker.RESULT_URI_KEY))
      assertTrue(Worker.DEFAULT_WORK_INFO_TAG in info.tags)
      assertArrayEquals(document.source.readBytes(), document.output.readBytes())

      // Progress must never go down between observed infos.
      assertEquals(progress.sorted(), progress)
      assertTrue(progress.last() > 0f)
      // The render may end before WorkInfo takes the last progress; the notification takes each.
      assertEquals(1f, notified.last())
      with(notifications(context).single()) {
        assertEquals(context.getString(R.string.imgly_worker_notification_title), extras.getString(Notification.EXTRA_TITLE))
        // The notification shows progress in whole percent, so a final progress of 1f is expected
        // as 100.
        assertEquals(100, extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals(context.getString(R.string.imgly_worker_notification_cancel), actions.single().title)
      }
    } finally {
      Worker.updateNotification = default
    }
  }

  @Test
  fun refusesADocumentWithoutSaveUriPermissions() {
    // Clearing the flag must make the job fail before any output file or notification exists.
    val document = document(chunks = 1).apply { saveUriPermissions = false }
    val info = render(workManager, document).single()
    assertEquals(FAILED, info.state)
    assertTrue(info.outputData.getString(Worker.ERROR_INFO_KEY)!!.contains("saveUriPermissions = true"))
    assertFalse(document.output.exists())
    assertTrue(notifications(context).isEmpty())
  }

  @Test
  fun reportsARenderError() {
    // With the source gone, opening it fails. The error text must name that path, the result URI
    // must still be reported and the render thread must be released.
    val document = document(chunks = 1).also { it.source.delete() }
    val info = render(workManager, document).single()
    assertEquals(FAILED, info.state)
    assertTrue(info.outputData.getString(Worker.ERROR_INFO_KEY)!!.contains(document.source.path))
    assertEquals(document.outputUri.toString(), info.outputData.getString(Worker.RESULT_URI_KEY))
    assertTrue(tornDown())
  }

  @Test
  fun cancellingEndsTheRender() {
    val document = document(chunks = 5000)
    // Cancels at the first nonzero progress. 5000 chunks, about 20 MB, leave the copy unfinished
    // when the cancel lands.
    val info = render(workManager, document) { if (it.progress.getFloat(Worker.FLOAT_PROGRESS_KEY, 0f) > 0f) workManager.cancelWorkById(it.id) }
    assertEquals(CANCELLED, info.single().state)
    // Releasing the render thread can lag behind the CANCELLED state, so this polls for up to ten
    // seconds.
    val deadline = System.currentTimeMillis() + 10_000
    while (!tornDown() && System.currentTimeMillis() < deadline) Thread.sleep(1)
    assertTrue(tornDown())
    // A shorter output shows the copy stopped early.
    assertTrue(document.output.length() < document.source.length())
  }

  @Test
  fun rendersOneDocumentAtATime() {
    val documents = arrayOf(document(chunks = 50), document(chunks = 50))
    // Both documents are enqueued together. Both must succeed and match their sources byte for
    // byte.
    assertEquals(listOf(SUCCEEDED, SUCCEEDED), render(workManager, *documents).map { it.state })
    documents.forEach { assertArrayEquals(it.source.readBytes(), it.output.readBytes()) }
  }
}
