/*
 * Plays media into a TextureView through a native player handle created with each instance. The
 * view's surface listener is wrapped so that any listener the caller already set still gets every
 * event. The first available texture, and the first after each destroy, builds the Surface and
 * vout, while the aout proxy is built only once. Playback, mute, buffering, capture and record
 * calls all forward to native functions. Capture and record build time-stamped paths in the cache
 * directory and count a native result of 1 as success. release stops the aout, destroys the native
 * player, frees the Surface and drops all listeners.
 */
package com.brirolin.ai.rapid.kit.media

import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import java.io.File

/**
 * The constructor is private; create passes either the caller's TextureView or null, and null
 * makes init build a new one.
 */
@Suppress("SpellCheckingInspection")
class MediaPlayer private constructor(private val activity: Activity, externalTextureView: TextureView? = null) {

    /**
     * Every native call takes this handle; bindPrimaryPlayer on another instance also reads it.
     */
    private var nativePtr: Long = nativeCreate()
    private var surface: Surface? = null
    /**
     * Kept across Surface rebuilds so audio is set up once; release stops it and clears it.
     */
    private var aoutProxy: AoutAudioTrackProxy? = null
    private var captureFilePath: String? = null
    /**
     * Set by startRecord() on success, read by stopRecordToFile, and cleared by
     * stopRecord(completion).
     */
    private var recordFilePath: String? = null

    fun setAudioModeDefault() {
    }

    fun setAudioModeVoiceChat() {
    }

    private val textureView: TextureView

    init {
        this.textureView = externalTextureView ?: TextureView(activity)
        // The wrapper listener is installed in init, so texture events are seen from construction
        // onward.
        setupTextureView()
    }

    private fun setupTextureView() {
        // Saved before it is replaced, so the caller's listener is still called, and called first,
        // on each event.
        val externalSurfaceTextureListener = this.textureView.surfaceTextureListener
        this.textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surfaceTexture: SurfaceTexture, width: Int, height: Int
            ) {
                externalSurfaceTextureListener?.onSurfaceTextureAvailable(surfaceTexture, width, height)

                // The first available texture, and the first after each destroy, builds the Surface
                // and vout; the aout is built once. Other calls just forward to the external
                // listener.
                if (surface == null) {
                    // runOnUiThread runs the block at once when already on the UI thread and posts
                    // it otherwise.
                    activity.runOnUiThread {
                        this@MediaPlayer.surface = Surface(surfaceTexture)
                        // The non-null assertion holds because surface was set on the line above
                        // in the same block.
                        val voutPtr = SDL.createVoutByANativeWindow(this@MediaPlayer.surface!!)
                        nativeSetVout(nativePtr, voutPtr)
                        if (aoutProxy == null) {
                            val proxy = AoutAudioTrackProxy(this@MediaPlayer.activity.applicationContext)
                            val aoutPtr = SDL.createAoutAudioTrackProxy(proxy)
                            // The proxy gets its native pointer before the player is given the
                            // aout.
                            proxy.attachNative(aoutPtr)
                            nativeSetAout(nativePtr, aoutPtr)
                            aoutProxy = proxy
                        }
                    }
                }
            }

            override fun onSurfaceTextureSizeChanged(
                surfaceTexture: SurfaceTexture, width: Int, height: Int
            ) {
                // Size changes are only forwarded; the Surface and vout are kept.
                externalSurfaceTextureListener?.onSurfaceTextureSizeChanged(surfaceTexture, width, height)
            }

            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                // The Surface goes with its texture, so the next available texture gets a new one.
                surface?.release()
                surface = null
                // With no external listener this returns true, so TextureView releases the
                // SurfaceTexture.
                return externalSurfaceTextureListener?.onSurfaceTextureDestroyed(surfaceTexture) ?: true
            }

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
                externalSurfaceTextureListener?.onSurfaceTextureUpdated(surfaceTexture)
            }
        }
    }

    fun texture(): TextureView {
        return textureView
    }

    fun prepare(provider: Provider) {
        nativePrepare(nativePtr, provider.nativePointer)
    }

    fun mute(mute: Boolean) {
        // Booleans cross to native as 1 or 0; isMute reads only 1 back as true.
        nativeMute(nativePtr, if (mute) 1 else 0)
    }

    fun isMute(): Boolean {
        return (nativeIsMute(nativePtr) == 1)
    }

    fun start() {
        nativeStart(nativePtr)
    }

    fun pause() {
        nativePause(nativePtr)
    }

    fun resume() {
        nativeResume(nativePtr)
    }

    fun stop() {
        nativeStop(nativePtr)
    }

    fun state(): RenderState {
        // Any code the enum does not list maps to UNKNOWN.
        return RenderState.fromValue(nativeState(nativePtr))
    }

    fun flush() {
        nativeFlush(nativePtr)
    }

    fun bindPrimaryPlayer(mainTarget: MediaPlayer) {
        // Passes the other instance's handle as the main player for this one.
        nativeBindPlayer(nativePtr, mainTarget.nativePtr)
    }

    fun capture(path: String) : Int {
        // Returns the raw native code; captureToFile treats only 1 as success.
        return nativeCapture(nativePtr, path)
    }

    fun startRecord(path: String): Int {
        return nativeStartRecord(nativePtr, path)
    }

    fun stopRecord(): Int {
        return nativeStopRecord(nativePtr)
    }

    fun recordDurationMs(): Long {
        return nativeGetRecordDurationMs(nativePtr)
    }

    fun enableBuffering(enable: Boolean) {
        nativeEnableBuffering(nativePtr, if (enable) 1 else 0)
    }

    fun setAutoBufferingMax(value: Int) {
        nativeSetAutoBufferingMax(nativePtr, value)
    }

    fun enableAout(enable: Boolean) {
        nativeEnableAout(nativePtr, if (enable) 1 else 0)
    }

    /**
     * Each listener is null until set, and release clears all of them.
     */
    private var ptsFuncListener: ((pts: Long) -> Unit)? = null

    private var utsFuncListener: ((timestamp: Long) -> Unit)? = null

    private var renderStateListener: ((state: RenderState) -> Unit)? = null

    private var recordDurationListener: ((duration: Long) -> Unit)? = null

    fun getPixelWidth(): Int {
        return nativeGetPixelWidth(nativePtr)
    }

    fun getPixelHeight(): Int {
        return nativeGetPixelHeight(nativePtr)
    }

    fun getUts(): Long {
        return nativeGetUts(nativePtr)
    }

    fun getPts(): Long {
        return nativeGetPts(nativePtr)
    }

    fun setPtsListener(listener: (pts: Long) -> Unit) {
        // The native callback is registered only while no listener is held; replacing a listener
        // just swaps the field.
        if (ptsFuncListener == null) {
            nativeSetPtsFunc(nativePtr)
        }

        ptsFuncListener = listener
    }

    fun setUtsListener(listener: (timestamp: Long) -> Unit) {
        if (utsFuncListener == null) {
            nativeSetUtsFunc(nativePtr)
        }

        utsFuncListener = listener
    }

    fun setRenderStateListener(listener: (state: RenderState) -> Unit) {
        if (renderStateListener == null) {
            nativeSetRenderStateFunc(nativePtr)
        }

        renderStateListener = listener
    }

    fun setRecordDurationListener(listener: (duration: Long) -> Unit) {
        if (recordDurationListener == null) {
            nativeSetRecordDurationFunc(nativePtr)
        }

        recordDurationListener = listener
    }

    fun captureToFile(): String? {
        val tempDir = activity.cacheDir
        // For example, a time of 1234 ms gives the name rapid_captured_1234000.jpg in the cache
        // directory.
        val capturePath = File(
            tempDir, CAPTURED_FILE_PREFIX + (System.currentTimeMillis() * 1000) + "." + CAPTURED_FILE_EXT
        ).absolutePath
        val result = capture(capturePath)
        // Success needs both a result of 1 and a file on disk at that path.
        if (result == 1 && File(capturePath).exists()) {
            this.captureFilePath = capturePath
            return capturePath
        }
        return null
    }

    fun capture(completion: (success: Boolean) -> Unit) {
        // Runs on the calling thread and calls completion before returning.
        completion(captureToFile() != null)
    }

    fun startRecord(): Boolean {
        val tempDir = activity.cacheDir
        val recordPath = File(
            tempDir, RECORDED_FILE_PREFIX + (System.currentTimeMillis() * 1000) + "." + RECORDED_FILE_EXT
        ).absolutePath
        val result = startRecord(recordPath)
        // On any other result the earlier recordFilePath stays as it was.
        if (result == 1) {
            this.recordFilePath = recordPath
            return true
        }
        return false
    }

    fun stopRecordToFile(): String? {
        val result = stopRecord()
        val recordPath = recordFilePath
        // Leaves recordFilePath set; only stopRecord(completion) clears it.
        if (result == 1 && recordPath != null && File(recordPath).exists()) {
            return recordPath
        }
        return null
    }

    fun stopRecord(completion: (path: String?) -> Unit) {
        val path = stopRecordToFile()
        // Cleared whether or not a file was found, so a later stop returns null until startRecord
        // succeeds again.
        this.recordFilePath = null
        completion(path)
    }

    // -----------------------------------------------------
    // Handlers & Listeners registration
    // -----------------------------------------------------

    fun onPtsChanged(pts: Long) {
        // With no listener set, the value is dropped.
        this.ptsFuncListener?.invoke(pts)
    }

    fun onUtsChanged(uts: Long) {
        this.utsFuncListener?.invoke(uts)
    }

    fun onRenderStateChanged(state: Int) {
        // The raw code goes through fromValue, so unknown codes reach the listener as UNKNOWN.
        this.renderStateListener?.invoke(RenderState.fromValue(state))
    }

    fun onRecordDurationChanged(durationMs: Long) {
        this.recordDurationListener?.invoke(durationMs)
    }

    fun release() {
        // Stopping aout
        aoutProxy?.stop()
        aoutProxy = null

        // Runs after the aout proxy is stopped and before the Surface is released.
        nativeDestroy(nativePtr)

        // Release surface
        surface?.release()
        surface = null

        // Unregistry all
        this.ptsFuncListener = null
        this.utsFuncListener = null
        this.renderStateListener = null
        this.recordDurationListener = null

        // Unregistry TextureView SurfaceTextureListener
        textureView.setSurfaceTextureListener(null)
    }

    /**
     * Media Player states
     */
    enum class RenderState(val value: Int) {
        /**
         * Also returned by fromValue for any code that is not listed.
         */
        UNKNOWN(-1),
        STARTED(0),
        BUFFERING(1),
        COMPLETED(2),
        PAUSED(3),
        ;

        companion object {
            /**
             * Scans entries in order; for example, 3 gives PAUSED and 7 gives UNKNOWN.
             */
            fun fromValue(value: Int): RenderState {
                for (state in entries) {
                    if (state.value == value) {
                        return state
                    }
                }
                return UNKNOWN
            }
        }
    }

    // -----------------------------------------------------
    // Native methods
    // -----------------------------------------------------
    private external fun nativeCreate(): Long

    companion object {
        /**
         * Captures and recordings are named prefix, then time stamp, then dot and extension.
         */
        private const val CAPTURED_FILE_PREFIX = "rapid_captured_"
        private const val CAPTURED_FILE_EXT = "jpg"
        private const val RECORDED_FILE_PREFIX = "rapid_recorded_"
        private const val RECORDED_FILE_EXT = "mp4"

        /**
         * Create MediaPlayer object
         *
         * @param textureView The TextureView to render video. If null, a new TextureView will be created.
         */
        fun create(activity: Activity, textureView: TextureView? = null): MediaPlayer {
            // A null textureView makes init build a new TextureView from the activity.
            return MediaPlayer(activity, textureView)
        }

        /**
         * Extend Sample: Attaching SDL to Rapid Playback via Natives
         *
         * @param context   The Context of Application
         * @param playerPtr The pointer of Rapid Playback created before
         * @param surface   The Surface to be attached with Rapid Playback
         * @return The ptr of Native SDL
         */
        fun attachSDL(context: Context, playerPtr: Long, surface: Surface): Long {
            // Wires a vout and an aout proxy the same way as the texture listener, but for a
            // caller's player handle and Surface, with no once-only guard. Only voutPtr is
            // returned, and the proxy is not kept.
            val voutPtr = SDL.createVoutByANativeWindow(surface)
            nativeSetVout(playerPtr, voutPtr)
            val proxy = AoutAudioTrackProxy(context.applicationContext)
            val aoutPtr = SDL.createAoutAudioTrackProxy(proxy)
            proxy.attachNative(aoutPtr)
            nativeSetAout(playerPtr, aoutPtr)
            return voutPtr
        }

        // -----------------------------------------------------
        // Native methods
        // -----------------------------------------------------
        private external fun nativeCapture(playerPtr: Long, path: String?): Int
        /**
         * The native functions sit in the companion and take raw handles, so attachSDL can call
         * them without an instance.
         */
        private external fun nativeDestroy(playerPtr: Long)
        private external fun nativeSetVout(playerPtr: Long, voutPtr: Long)
        private external fun nativeSetAout(playerPtr: Long, aoutPtr: Long)
        private external fun nativePrepare(playerPtr: Long, providerPtr: Long)
        private external fun nativeStart(playerPtr: Long)
        private external fun nativePause(playerPtr: Long)
        private external fun nativeResume(playerPtr: Long)
        private external fun nativeStop(playerPtr: Long)
        private external fun nativeState(playerPtr: Long): Int
        private external fun nativeMute(playerPtr: Long, mute: Int)
        private external fun nativeIsMute(playerPtr: Long): Int
        private external fun nativeFlush(playerPtr: Long)
        private external fun nativeBindPlayer(playerPtr: Long, mainPlayerPtr: Long)

        private external fun nativeStartRecord(playerPtr: Long, path: String?): Int
        private external fun nativeStopRecord(playerPtr: Long): Int
        private external fun nativeGetRecordDurationMs(playerPtr: Long): Long
        private external fun nativeEnableBuffering(playerPtr: Long, enable: Int)
        private external fun nativeSetAutoBufferingMax(playerPtr: Long, value: Int)
        private external fun nativeEnableAout(playerPtr: Long, enable: Int)

        private external fun nativeGetPixelWidth(playerPtr: Long): Int
        private external fun nativeGetPixelHeight(playerPtr: Long): Int
        private external fun nativeGetUts(playerPtr: Long): Long
        private external fun nativeGetPts(playerPtr: Long): Long
        private external fun nativeSetPtsFunc(playerPtr: Long)
        private external fun nativeSetUtsFunc(playerPtr: Long)
        private external fun nativeSetRenderStateFunc(playerPtr: Long)
        private external fun nativeSetRecordDurationFunc(playerPtr: Long)
    }
}
