package com.lorvenia.android

import android.app.Presentation
import android.content.Context
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Provides a [ViewGroup] that is laid out and drawn off-screen on a [VirtualDisplay].
 *
 * A [Presentation] on the virtual display holds a [FrameLayout] that callers can add views to.
 */
class OffscreenHost(private val context: Context) {

    private var reader: ImageReader? = null
    private var display: VirtualDisplay? = null
    private var presentation: Presentation? = null
    private var frame: FrameLayout? = null

    /**
     * Returns a [ViewGroup] hosted on the off-screen display.
     * Creates the virtual display and presentation if they don't exist.
     */
    fun container(): ViewGroup {
        // Repeated calls return the same frame, so only one virtual display and presentation exist
        // until release() clears it.
        frame?.let { return it }

        // Fixed size, using the device's screen density.
        val dm = context.resources.displayMetrics

        // Create an ImageReader to own a Surface for the VirtualDisplay.
        val r = ImageReader.newInstance(WIDTH, HEIGHT, PixelFormat.RGBA_8888, 2)
        r.setOnImageAvailableListener({ reader ->
            // We don't need to process the images; drain the queue to prevent the reader from filling up.
            reader.acquireLatestImage()?.close()
        }, Handler(Looper.getMainLooper()))

        val dmService = context.getSystemService(DisplayManager::class.java)

        val flags = 0

        val vd = dmService.createVirtualDisplay(
            "lorvenia-print",
            WIDTH,
            HEIGHT,
            dm.densityDpi,
            r.surface, // Use the ImageReader's surface here
            flags
        )

        // The Presentation is necessary to give the view a Window/Context that is 
        // correctly associated with the VirtualDisplay.
        val pres = Presentation(context, vd.display)
        // Views built from the presentation's context take on the virtual display's metrics
        // instead of the physical screen's.
        val host = FrameLayout(pres.context)
        pres.setContentView(host)
        pres.show()
        
        // Fields are set only after show() returns, so if an earlier step throws, the host stays
        // unset and the next call starts over.
        reader = r
        display = vd
        presentation = pres
        frame = host
        return host
    }

    /** Releases resources held by the offscreen display. */
    fun release() {
        // Wrapping dismiss lets the display and reader still be released if dismiss throws.
        try {
            presentation?.dismiss()
        } catch (e: Exception) {}
        // The presentation is dismissed before the display is released, and the reader is closed
        // last because the display draws into its surface.
        display?.release()
        reader?.close()
        presentation = null
        display = null
        reader = null
        // Clearing frame makes the next container() call build a new display.
        frame = null
    }

    private companion object {
        // Size of the off-screen display.
        const val WIDTH = 720
        const val HEIGHT = 1280
    }
}
