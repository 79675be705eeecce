// Stand-in for the renderer's GL thread: no GL context is made, blocks run on a plain thread.
package ly.img.android.pesdk.backend.operator.headless

import java.util.concurrent.Callable
import java.util.concurrent.Executors

class HeadlessRendererQueue private constructor() {
  val renderThread = RenderThreadReference()

  /** [acquire] starts a render thread if none runs, [destroy] quits it. */
  class RenderThreadReference {
    @Volatile
    private var thread: RenderThread? = null
    val value get() = thread!!

    @Synchronized
    fun acquire() {
      if (thread == null) thread = RenderThread()
    }

    @Synchronized
    fun destroy() {
      thread?.executor?.shutdown()
      thread = null
    }
  }

  class RenderThread {
    internal val executor = Executors.newSingleThreadExecutor()

    /** Runs [block] on this thread and hands back its result; null once the thread has quit. */
    fun <T> syncWithGlContext(block: () -> T): T? =
      if (executor.isShutdown) null else executor.submit(Callable(block)).get()
  }

  companion object {
    private val instance = HeadlessRendererQueue()
    fun getInstance() = instance
  }
}
