/*
 * Wraps the device binding flow in one stateless singleton: a native call builds a profile string
 * from Wi-Fi credentials and a bind token, and qrcode renders that string as a bitmap. The suspend
 * functions make HTTP requests through Http and turn the replies into Resp or Ret values. The code
 * implies this order: token fetches a pre-bind token, status polls with that token for a bound
 * device id, and bind or unbind act on a device id. Failed requests carry the HTTP code and
 * message into Resp.error instead of throwing.
 */
package com.brirolin.ai.rapid.kit.service

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.brirolin.ai.rapid.kit.Http
import com.brirolin.ai.rapid.kit.Resp
import com.brirolin.ai.rapid.kit.Ret
import kotlinx.serialization.decodeFromString

object BindingService {
    /**
     * Passes the arguments straight to the native implementation and returns its string unchanged.
     */
    fun profile(wifi:String, pwd: String, bindToken: String) : String {
        return nativeCreateProfile(wifi, pwd, bindToken)
    }
    // Renders the profile as a black-and-white QR code bitmap; null if encoding fails.
    fun qrcode(profile:String, size : Int = 200) : Bitmap? {
        return try {
            val bitMatrix: BitMatrix = QRCodeWriter().encode(
                profile,
                BarcodeFormat.QR_CODE, size, size
            )
            // The bitmap takes its size from the matrix rather than from the size argument.
            // RGB_565 suffices because only black and white pixels are written.
            val bitmap = Bitmap.createBitmap(bitMatrix.width, bitMatrix.height,
                Bitmap.Config.RGB_565)
            // Sets pixels one at a time, so the default size of 200 means 40,000 setPixel calls.
            for (x in 0 until bitMatrix.width) {
                for (y in 0 until bitMatrix.height) {
                    val value = if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE
                    bitmap.setPixel(x, y, value)
                }
            }
            bitmap
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A null deviceId is sent as an empty string, and the time zone is always the fixed default.
     */
    suspend fun token(deviceId:String? = null): Resp<BindToken> {
        val resp =Http.create().path("/v2/device/pre-bind")
            .param("device_id", deviceId ?: "")
            .param("tz", defaultTimeZone())
            .post()
        // A non-success response returns early, before any body parsing, with "Unknown Error" when
        // the message is null.
        if (!resp.success) {
            return Resp.error(resp.code, resp.message?:"Unknown Error")
        }
        return resp.toResp {
            var decoded: BindToken? = null
            // A null body, an empty body or JSON that fails to decode all yield null here, not an
            // exception.
            if (it != null && it.isNotEmpty()) {
                decoded = try {
                    Http.json.decodeFromString<BindToken>(it)
                } catch (e: Exception) {
                    null
                }
            }
            decoded
        } ?: Resp.error(-1, "Failed to decode response")
    }

    /**
     * The token is placed in the URL path rather than sent as a parameter.
     */
    suspend fun status(bindToken:String?) : Resp<BindedResp> {
        val resp =Http.create().path("/v2/device/pre-bind/status/$bindToken")
            .get()
        if (!resp.success) {
            return Resp.error(resp.code, resp.message?:"Unknown Error")
        }
        return resp.toResp {
            var decoded: BindedResp? = null
            if (it != null && it.isNotEmpty()) {
                decoded = try {
                    Http.json.decodeFromString<BindedResp>(it)
                } catch (e: Exception) {
                    null
                }
            }
            decoded
        } ?: Resp.error(-1, "Failed to decode response")
    }

    suspend fun unbind(deviceId:String?):Ret {
        // No body parsing takes place; the outcome comes only from toRet.
        return Http.create().path("/v2/device/binding/$deviceId")
            .delete().toRet()
    }
    suspend fun bind(deviceId: String?,
                     deviceName:String? = null,
                     timezone:String?=null,
                     bindingMode:BindingMode? = null,
                     mustOnline:Boolean?=null,
                     mustActived:Boolean?=null
    ): Ret {
        // The name falls back to an empty string, and the time zone falls back to the fixed
        // default.
        val resp =Http.create().path("/v2/device/bind/$deviceId")
            .param("name", deviceName ?: "")
            .param("tz", timezone ?: defaultTimeZone())
            .also {
                // Each optional setting is added only when its argument is non-null, so an omitted
                // option produces no parameter.
                if (bindingMode!=null) {
                    it.param("method", bindingMode.rawStringValue)
                }
                if (mustOnline!=null) {
                    it.param("must_be_online", mustOnline)
                }
                if (mustActived!=null) {
                    it.param("must_be_actived", mustActived)
                }
            }
            .post()
        return resp.toRet()
    }


    /**
     * Implemented in native code through JNI, so the owning native library must be loaded before
     * profile is called.
     */
    private external fun nativeCreateProfile(wifi:String, pwd:String, bindToken:String):String

    /**
     * A fixed zone string that token always uses and bind uses when no timezone is given.
     */
    private fun defaultTimeZone() = "GMT+08:00,Asia/Shanghai"
}
