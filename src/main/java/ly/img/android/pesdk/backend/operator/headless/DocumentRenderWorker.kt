/*
 * Renders a document in the background as a WorkManager job that runs in the foreground and
 * reports progress through a notification and work progress data. doWork checks that URI
 * permissions were saved, promotes itself with getForegroundInfo, then takes a process-wide lock
 * and the shared render thread. It runs the job in chunks inside the GL context until a chunk
 * reports completion, the worker is stopped, or a chunk throws. After each chunk it launches
 * updateProgress, which rewrites the notification builder that getForegroundInfo stored.
 * createWorker builds the request whose serialized settings the constructor reads back.
 */
package ly.img.android.pesdk.backend.operator.headless

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import ly.img.android.headless.R
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.manager.IDocumentSettings
import ly.img.android.pesdk.kotlin_extension.setField

class DocumentRenderWorker(
  appContext: Context,
  workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {

  private val renderInstance = HeadlessRendererQueue.getInstance()
  /**
   * The settings are read while the worker is constructed, so missing or unreadable bytes under
   * DOCUMENT_SETTINGS_KEY throw before doWork runs.
   */
  private val settingsList = inputData.readDocumentSettings(DOCUMENT_SETTINGS_KEY)!!
  internal val job = JobImp(-1, settingsList)

  private val notificationManager = NotificationManagerCompat.from(appContext)
  /**
   * Assigned inside getForegroundInfo; until then updateProgress only publishes work progress and
   * leaves the notification untouched.
   */
  internal var currentNotification: NotificationCompat.Builder? = null

  // CoroutineScope(Dispatchers... is needed for async function
  private val progressUpdate = CoroutineScope(Dispatchers.Main)

  override suspend fun doWork(): Result {
    // This check returns before setForeground and before the lock, so no render thread is acquired
    // on this path.
    if (!settingsList.saveUriPermissions) {
      val logMessage =
        "To use this feature, you need to set SettingsList.saveUriPermissions = true, before passing the SettingsList to the Editor."
      Log.e("DocumentRenderWorker", logMessage)
      return Result.failure(
        Data.Builder().putAll(inputData).put(ERROR_INFO_KEY, logMessage).build()
      )
    }

    // Set Work to foreground.
    setForeground(getForegroundInfo())

    // The lock lives in the companion and is fair, so every worker in the process waits here and
    // renders one at a time, in arrival order.
    return documentRenderWorkerSingleWorkLock.withLock {
      // Paired with destroy in the finally block, which runs on every path once this line is
      // reached.
      renderInstance.renderThread.acquire()
      return@withLock try {
        var exception: Throwable? = null
        // The loop runs only while the GL block yields true. A stop request, a finished job, or a
        // caught throwable all make it false. After each true chunk, a progress update is launched
        // on the main dispatcher without waiting for it.
        while (renderInstance.renderThread.value.syncWithGlContext {
            try {
              // If the worker was stopped, stop the render process
              if (isStopped) {
                return@syncWithGlContext false
              }
              return@syncWithGlContext job.doAChunkOfWork()
            } catch (e: Throwable) {
              // The throwable is kept instead of rethrown, so the loop ends normally and the
              // failure result below can still include the output URI.
              exception = e
              return@syncWithGlContext false
            }
          } == true) {
          // Give back some cpu cycles
          Thread.sleep(1)
          // Call progress update in the background
          progressUpdate.async { updateProgress() }
        }

        // The captured var is copied into a local val so the null check smart-casts.
        val error = exception
        if (error == null) {
          Result.success(
            // Return a result with the file output uri.
            Data.Builder()
              .putAll(inputData).put(
                RESULT_URI_KEY,
                job.stateHandler.get(EditorSaveState::class).outputUri.toString()
              ).build()
          )
        } else {
          error.printStackTrace()
          // Return result with error message.
          Result.failure(
            Data.Builder().putAll(inputData).put(
              ERROR_INFO_KEY, error.localizedMessage
            ).put(
              RESULT_URI_KEY,
              job.stateHandler.get(EditorSaveState::class).outputUri.toString()
            ).build()
          )
        }
      } catch (error: Throwable) {
        // Reached when acquiring the thread or building a result throws. This failure carries only
        // the error message and no RESULT_URI_KEY.
        error.printStackTrace()
        Result.failure(
          Data.Builder().putAll(inputData)
            .put(ERROR_INFO_KEY, error.localizedMessage).build()
        )
      } finally {
        // The render thread is destroyed and the settings released while the lock is still held.
        renderInstance.renderThread.destroy()
        // Release the DocumentSettings
        settingsList.release()
      }
    }
  }

  @RequiresApi(Build.VERSION_CODES.O)
  private fun createChannel() {
    val notificationChannel = NotificationChannel(
      EXPORT_WORKER_NOTIFICATION_CHANNEL_ID,
      EXPORT_WORKER_NOTIFICATION_CHANNEL_ID,
      NotificationManager.IMPORTANCE_LOW
    )
    val manager = applicationContext.getSystemService(NotificationManager::class.java)
    // getSystemService may return null, so channel creation is skipped quietly in that case.
    manager?.createNotificationChannel(notificationChannel)
  }

  override suspend fun getForegroundInfo(): ForegroundInfo {
    val title = applicationContext.getString(R.string.imgly_worker_notification_title)
    val cancel = applicationContext.getString(R.string.imgly_worker_notification_cancel)
    // This PendingIntent can be used to cancel the worker
    val intent = WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)

    // Create a Notification channels
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Notification channels exist only from API 26.
      createChannel()
    }

    // The notification starts with indeterminate progress. The createNotification hook runs after
    // the defaults, so it can override them. The builder is stored before build so updateProgress
    // can reuse it.
    val notification = NotificationCompat.Builder(
      applicationContext,
      EXPORT_WORKER_NOTIFICATION_CHANNEL_ID
    ).setContentTitle(title)
      .setSmallIcon(R.drawable.imgly_headless_processing_icon)
      .setTicker(title)
      .setSound(null)
      .setOngoing(true)
      .setProgress(0, 0, true)
      // Add the cancel action to the notification which can
      // be used to cancel the worker
      .addAction(android.R.drawable.ic_delete, cancel, intent)
      .let { createNotification(it) }
      .setField(this::currentNotification)
      .build()

    // The foreground service type argument is passed on every API level.
    return ForegroundInfo(
      EXPORT_WORKER_NOTIFICATION_ID,
      notification,
      ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
    )
  }

  internal suspend fun updateProgress() {
    // Progress is read once, so the work data and the notification show the same value.
    val progress = job.progress
    // Set the progress
    setProgress(workDataOf(FLOAT_PROGRESS_KEY to progress))
    currentNotification?.let {
      notificationManager.notify(
        EXPORT_WORKER_NOTIFICATION_ID,
        updateNotification(
          it,
          progress
        ).build()
      )
    }
  }

  companion object {
    private val documentRenderWorkerSingleWorkLock: ReentrantLock = ReentrantLock(true)
    const val DEFAULT_WORK_INFO_TAG = "DocumentRenderWorker"

    // Data IDs
    const val FLOAT_PROGRESS_KEY = "Progress"
    const val DOCUMENT_SETTINGS_KEY = "DocumentSettings"
    const val RESULT_URI_KEY = "ResultUri"
    const val ERROR_INFO_KEY = "ErrorLog"

    // Notification
    @JvmField
    var EXPORT_WORKER_NOTIFICATION_ID = 82413123

    @JvmField
    var EXPORT_WORKER_NOTIFICATION_CHANNEL_ID = "RenderWorker Channel"

    /**
     * These hooks are mutable static fields, so changing them affects every worker created
     * afterwards in the process.
     */
    @JvmField
    var createNotification: (NotificationCompat.Builder) -> NotificationCompat.Builder = { it }

    /**
     * The default maps 0.37 to setProgress(100, 37, false). toInt truncates, so 0.999 shows as 99.
     */
    @JvmField
    var updateNotification: (NotificationCompat.Builder, Float) -> NotificationCompat.Builder = { builder, progress ->
      builder.setProgress(100, (progress * 100).toInt(), false)
    }

    /**
     * Retrieve an object of this Worker for a given DocumentSetting.
     * After that you can queue the worker with [WorkManager.getInstance].
     *
     * @param document The document settings that shall be rendered to a file.
     */
    fun createWorker(document: IDocumentSettings): WorkRequest {
      // With DROP_WORK_REQUEST, the request is dropped instead of run as normal work when no
      // expedited quota is left.
      return OneTimeWorkRequest.Builder(DocumentRenderWorker::class.java)
        .setExpedited(OutOfQuotaPolicy.DROP_WORK_REQUEST)
        .addTag(DEFAULT_WORK_INFO_TAG)
        // Pass the DocumentSettings to the worker
        .setInputData(workDataOf(DOCUMENT_SETTINGS_KEY to document.toByteArray()))
        .build()
    }

  }
}
