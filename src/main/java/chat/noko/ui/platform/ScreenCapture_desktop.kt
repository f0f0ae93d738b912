package chat.noko.ui.platform

import com.sun.jna.Function
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer

import java.awt.Component
import java.awt.Window
import java.lang.reflect.Field
import java.util.concurrent.ConcurrentHashMap

/**
 * A null os.name becomes empty, so both platform flags are false and every call does nothing.
 */
private val osName = System.getProperty("os.name").orEmpty().lowercase()
private val isMac = osName.contains("mac")
private val isWindows = osName.contains("win")

val screenCaptureExclusionSupported: Boolean = isMac || isWindows

/**
 * Each lookup yields null rather than throwing when not on macOS or the symbol is absent, which
 * sends onMacMainThread to its inline path.
 */
private val libSystem by lazy { runCatching { NativeLibrary.getInstance("System") }.getOrNull() }
private val mainQueue by lazy { runCatching { libSystem?.getGlobalVariableAddress("_dispatch_main_q") }.getOrNull() }
private val dispatchAsyncF by lazy { runCatching { libSystem?.getFunction("dispatch_async_f") }.getOrNull() }

// dispatch_async_f queues a C callback to run later on the AppKit main thread; retain them so the
// GC neither collects the callback nor its block before the main thread invokes it.
private val pendingWork = ConcurrentHashMap.newKeySet<DispatchWork>()

fun setWindowExcludedFromCapture(window: Window, excluded: Boolean) {
    runCatching {
        when {
            isMac -> {
                // A zero pointer means the peer or its field could not be reached; skip rather
                // than message a null object.
                val nsWindow = macNSWindowPtr(window).takeIf { it != 0L } ?: return
                onMacMainThread {
                    // NSWindowSharingNone=0 hides the window from screen capture, NSWindowSharingReadOnly=1 shows it.
                    val objc = NativeLibrary.getInstance("objc")
                    val sel = objc.getFunction("sel_registerName").invokePointer(arrayOf("setSharingType:"))
                    objc.getFunction("objc_msgSend").invoke(
                        Void.TYPE,
                        arrayOf(Pointer(nsWindow), sel, if (excluded) 0L else 1L),
                    )
                }
            }
            isWindows -> {
                val hwnd = Native.getWindowPointer(window) ?: return
                // WDA_EXCLUDEFROMCAPTURE=0x11 hides the window from capture, WDA_NONE=0 shows it.
                NativeLibrary.getInstance("user32")
                    .getFunction("SetWindowDisplayAffinity")
                    .invokeInt(arrayOf(hwnd, if (excluded) 0x11 else 0))
            }
        }
    }
}

private fun onMacMainThread(block: () -> Unit) {
    val queue = mainQueue
    val dispatch = dispatchAsyncF
    if (queue != null && dispatch != null) {
        // lateinit lets the callback remove itself from pendingWork once it has run.
        lateinit var callback: DispatchWork
        callback = DispatchWork {
            // Errors are swallowed because an exception escaping into the native dispatch thread
            // has no handler.
            try { block() } catch (_: Throwable) {} finally { pendingWork.remove(callback) }
        }
        // Added before dispatch so the main thread can never run and remove it before it is
        // retained.
        pendingWork.add(callback)
        dispatch.invokeVoid(arrayOf(queue, null, callback))
    } else {
        // Without the main queue the block runs on the caller's thread, and failures are ignored.
        runCatching(block)
    }
}

// AWT's macOS backend keeps the native NSWindow pointer in a private `ptr` field; there is no public API for it.
private fun macNSWindowPtr(window: Window): Long = runCatching {
    val awtAccessorClass = Class.forName("sun.awt.AWTAccessor")
    val componentAccessor = awtAccessorClass.getMethod("getComponentAccessor")
        .apply { isAccessible = true }
        .invoke(null)
    val peer = componentAccessor.javaClass.getMethod("getPeer", Component::class.java)
        .apply { isAccessible = true }
        .invoke(componentAccessor, window) ?: return@runCatching 0L
    val platformWindow = peer.javaClass.getMethod("getPlatformWindow")
        .apply { isAccessible = true }
        .invoke(peer) ?: return@runCatching 0L
    var cls: Class<*>? = platformWindow.javaClass
    var field: Field? = null
    // The field may be declared on a superclass, so walk up until found or the chain ends.
    while (cls != null && field == null) {
        field = runCatching { cls.getDeclaredField("ptr") }.getOrNull()
        cls = cls.superclass
    }
    field?.apply { isAccessible = true }?.getLong(platformWindow) ?: 0L
}.getOrDefault(0L)
