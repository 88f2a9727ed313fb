/*
 * Ties a SurfaceTexture to a GL texture name and exposes a Surface for a producer to draw into.
 * The consumer calls updateTexImage to latch the newest frame into the texture, then calls
 * getTransformMatrix for that frame.
 */
package com.brirolin.ai.rapid.kit.media

import android.graphics.SurfaceTexture
import android.view.Surface

class SurfaceTextureBridge(textureName: Int) {
    private val surfaceTexture = SurfaceTexture(textureName)

    val surface: Surface = Surface(surfaceTexture)

    fun setDefaultBufferSize(width: Int, height: Int) {
        // Sizes of zero or less are ignored, so the previous buffer size stays in effect.
        if (width > 0 && height > 0) {
            surfaceTexture.setDefaultBufferSize(width, height)
        }
    }

    fun updateTexImage(): Boolean {
        return try {
            surfaceTexture.updateTexImage()
            true
        } catch (_: RuntimeException) {
            false
        }
    }

    fun getTransformMatrix(matrix: FloatArray) {
        // SurfaceTexture requires a matrix array of 16 elements here.
        surfaceTexture.getTransformMatrix(matrix)
    }

    fun release() {
        surface.release()
        surfaceTexture.release()
    }
}
