/*
 * Wraps the account endpoints under /v2/user and /v2/msg as suspend functions built on the Http
 * builder. Each public method except requireCode creates a request with Http.create(), adds form
 * params, sends it with the matching HTTP verb and maps the reply through toRet, or through toResp
 * with a JSON decoder for typed results. Sending a code is the only flow with extra control. When
 * the server marks the reply as needing a robot check, _requireCode suspends, shows the Captcha
 * SDK dialog on the main thread through performRobotCheck, and resends the request with the token
 * it gets back. The Activity passed to requireCode is used only for that dialog.
 */
package com.brirolin.ai.rapid.kit.service

import android.app.Activity
import com.netease.nis.captcha.Captcha
import com.netease.nis.captcha.CaptchaConfiguration
import com.netease.nis.captcha.CaptchaListener
import com.brirolin.ai.rapid.kit.Http
import com.brirolin.ai.rapid.kit.Resp
import com.brirolin.ai.rapid.kit.Ret
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object AccountService {

    /**
     * Defaults used whenever callers omit areaCode or countryCode in the methods below.
     */
    const val AREA_CODE_DEFAULT = "86"
    const val COUNTRY_CODE_DEFAULT = "CN"
    /**
     * Scene values sent as the scene param. checkVerificationCode should get the same scene that
     * was used when the code was sent.
     */
    const val SCENE_FORGET_PASSWORD = "FORGET"
    const val SCENE_REGISTER = "REGISTER"

    /**
     * 请求验证码（自动处理网易易盾风控拦截）
     */
    suspend fun requireCode(
        activity: Activity,
        account: String?,
        scene: String,
        areaCode: String = AREA_CODE_DEFAULT
    ): Resp<VerificationCode> {
        // Starts with an empty robot-check value, so the first request carries robot_check with no
        // proof. A non-empty value is what marks a call as a retry in _requireCode.
        return _requireCode(activity, account, scene, areaCode, "")
    }

    /**
     * 内部递归/逻辑：处理风控流程
     */
    private suspend fun _requireCode(
        activity: Activity,
        account: String?,
        scene: String,
        areaCode: String,
        robotCheckResult: String
    ): Resp<VerificationCode> = withContext(Dispatchers.IO) {
        val response = Http.create()
            .path("/v2/msg/send-code")
            .param("username", account ?: "")
            .param("area_code", areaCode)
            .param("scene", scene)
            .param("robot_check", robotCheckResult)
            .post()

        val resp = response.toResp<VerificationCode> {
            it?.takeIf { s -> s.isNotEmpty() }?.let { json -> runCatching { Http.json.decodeFromString<VerificationCode>(json) }.getOrNull() }
        }

        // 检查是否触发了风控
        if (resp.isSuccess()) {
            val data = resp.data ?: return@withContext Resp.error(-1, "No data")
            // requireRobotCheck is compared with true, so both null and false fall through and the
            // response is returned unchanged.
            if (data.requireRobotCheck == true) {
                // 如果已经做过校验还是失败，则不再重试，防止无限递归
                if (robotCheckResult.isNotEmpty()) {
                    // After a non-empty token has already been sent, a second robot-check demand
                    // ends here with 403, keeping the server message when there is one.
                    return@withContext Resp.error(403, resp.message ?: "Robot check still failed.")
                }

                // 触发验证码 UI 界面，必须在主线程调用
                val nextCheckResult = suspendCancellableCoroutine<String> { continuation ->
                    // 这里使用 CoroutineScope(Dispatchers.Main) 确保 Captcha SDK 调用在 UI 线程
                    CoroutineScope(Dispatchers.Main).launch {
                        // The callback is the only thing that resumes the suspended coroutine.
                        // Until performRobotCheck reports a result, _requireCode stays suspended;
                        // only its first result resumes it.
                        performRobotCheck(activity) { result ->
                            if (continuation.isActive) continuation.resume(result)
                        }
                    }
                }

                // Every failure string from performRobotCheck starts with ERROR. For example,
                // onError(7, null) yields "ERROR:7:null", which becomes 403 "Robot check failed.",
                // and the SDK detail is dropped.
                if (nextCheckResult.startsWith("ERROR")) {
                    return@withContext Resp.error(403, "Robot check failed.")
                }

                // 重新发送请求
                return@withContext _requireCode(activity, account, scene, areaCode, nextCheckResult)
            }
        }
        return@withContext resp
    }

    /**
     * Maps each SDK outcome to a single string for the callback: the validate token on success
     * (empty if null), or an ERROR-prefixed string otherwise. It uses the shared Captcha singleton
     * and must run on the main thread, which _requireCode arranges by launching it on
     * Dispatchers.Main.
     */
    private fun performRobotCheck(activity: Activity, callback: (String) -> Unit) {
        val captchaConfig = CaptchaConfiguration.Builder()
            .captchaId("YOUR_CAPTCHA_ID")
            .listener(object : CaptchaListener {
                override fun onValidate(result: String?, validate: String?, msg: String?, captchaType: String?, error: String?) {
                    // The SDK reports success as the text "true", so it is compared as a string
                    // and not parsed.
                    if (result == "true") {
                        callback(validate ?: "")
                    } else {
                        callback("ERROR:UNKNOWN")
                    }
                }
                override fun onError(errorCode: Int, errorMsg: String?) {
                    callback("ERROR:$errorCode:$errorMsg")
                }
                override fun onCaptchaShow() {}
                // Close types other than USER_CLOSE send nothing here. For those cases the waiting
                // coroutine depends on onValidate or onError to resume it.
                override fun onClose(closeType: Captcha.CloseType?) {
                    // Closed by the user before validating: the check fails.
                    if (closeType == Captcha.CloseType.USER_CLOSE) {
                        callback("ERROR:CLOSE")
                    }
                }
            })
            .build(activity)

        // init must come before validate so the singleton shows the dialog with this call's
        // configuration and listener. Each call re-initialises the singleton, so the listener from
        // the latest call is the one that receives results.
        Captcha.getInstance().init(captchaConfig)
        Captcha.getInstance().validate()
    }

    /**
     * 使用账号密码注册
     *
     * @param account     账号
     * @param verificationCode 验证码
     * @param password    密码
     */
    suspend fun register(
        account: String,
        verificationCode: String,
        password: String,
        areaCode: String = AREA_CODE_DEFAULT,
        countryCode: String = COUNTRY_CODE_DEFAULT
    ): Ret {
        // Signup sends the verification code together with the password in one request. The code
        // must have been sent through requireCode with SCENE_REGISTER.
        val response = Http.create()
            .path("/v2/user/signup")
            .param("username", account)
            .param("code", verificationCode)
            .param("pwd", password)
            .param("area_code", areaCode)
            .param("country_code", countryCode)
            .post()

        return response.toRet()
    }

    suspend fun delete(): Ret {
        // Uses the same /v2/user path as detail, told apart only by the DELETE verb.
        val response = Http.create()
            .path("/v2/user")
            .delete()

        return response.toRet()
    }

    /**
     * 使用账号密码登录
     *
     * @param account  账号
     * @param password 密码
     * @return Resp<LoginRet>
     */
    suspend fun login(
        account: String,
        password: String,
        areaCode: String = AREA_CODE_DEFAULT
    ): Resp<LoginRet> {

        val response = Http.create()
            .path("/v2/user/login")
            .param("username", account)
            .param("pwd", password)
            .param("area_code", areaCode)
            .post()

        // Same decoding rule as requireCode: an empty or unparseable body gives a Resp with null
        // data instead of an exception.
        return response.toResp<LoginRet> {
            it?.takeIf { s -> s.isNotEmpty() }?.let { json -> runCatching { Http.json.decodeFromString<LoginRet>(json) }.getOrNull() }
        }
    }

    /**
     * 登出当前用户
     */
    suspend fun logout(): Ret {
        // Logout is sent as a GET with no params, so it relies on whatever session state the Http
        // client carries.
        val response = Http.create()
            .path("/v2/user/logout")
            .get()

        return response.toRet()
    }

    /**
     * 通过验证码重置密码
     *
     * @param account     账号
     * @param verificationCode 验证码
     * @param password    新密码
     */
    suspend fun resetPassword(
        account: String,
        verificationCode: String,
        password: String,
        areaCode: String = AREA_CODE_DEFAULT
    ): Ret {
        // Pairs with a code requested under SCENE_FORGET_PASSWORD, since both the send and the
        // reset identify the account by username and area_code.
        val response = Http.create()
            .path("/v2/user/pwd/reset")
            .param("username", account)
            .param("code", verificationCode)
            .param("pwd", password)
            .param("area_code", areaCode)
            .post()

        return response.toRet()
    }

    /**
     * 通过原密码修改密码
     *
     * @param oldPassword  原密码
     * @param newPassword  新密码
     */
    suspend fun changePassword(
        oldPassword: String,
        newPassword: String
    ): Ret {
        // Sent as PATCH with no account param, so it applies to the user the client is currently
        // signed in as.
        val response = Http.create()
            .path("/v2/user/pwd")
            .param("old_pwd", oldPassword)
            .param("new_pwd", newPassword)
            .patch()

        return response.toRet()
    }

    suspend fun detail(): Resp<UserInfo> {
        val response = Http.create()
            .path("/v2/user")
            .get()

        return response.toResp<UserInfo> {
            it?.takeIf { s -> s.isNotEmpty() }?.let { json -> runCatching { Http.json.decodeFromString<UserInfo>(json) }.getOrNull() }
        }
    }

    suspend fun changeNickname(name: String): Ret {
        val response = Http.create()
            .path("/v2/user/nickname")
            .param("nickname", name)
            .patch()
        return response.toRet()
    }

    /**
     * The social logins share one shape: a provider credential plus country_code, with the reply
     * decoded into LoginRet exactly as in login.
     */
    suspend fun loginViaWechat(code: String, countryCode: String): Resp<LoginRet> {
        val response = Http.create()
            .path("/v2/user/login/wechat")
            .param("code", code)
            .param("country_code", countryCode)
            .post()
        return response.toResp<LoginRet> {
            it?.takeIf { s -> s.isNotEmpty() }?.let { json -> runCatching { Http.json.decodeFromString<LoginRet>(json) }.getOrNull() }
        }
    }

    suspend fun loginViaGoogle(idToken: String, countryCode: String): Resp<LoginRet> {
        val response = Http.create()
            .path("/v2/user/login/google")
            .param("id_token", idToken)
            .param("country_code", countryCode)
            .post()
        return response.toResp<LoginRet> {
            it?.takeIf { s -> s.isNotEmpty() }?.let { json -> runCatching { Http.json.decodeFromString<LoginRet>(json) }.getOrNull() }
        }
    }

    suspend fun loginViaFacebook(idToken: String, countryCode: String): Resp<LoginRet> {
        val response = Http.create()
            .path("/v2/user/login/facebook")
            .param("id_token", idToken)
            .param("country_code", countryCode)
            .post()
        return response.toResp<LoginRet> {
            it?.takeIf { s -> s.isNotEmpty() }?.let { json -> runCatching { Http.json.decodeFromString<LoginRet>(json) }.getOrNull() }
        }
    }

    suspend fun loginViaLine(idToken: String, countryCode: String): Resp<LoginRet> {
        val response = Http.create()
            .path("/v2/user/login/line")
            .param("access_token", "")
            .param("id_token", idToken)
            .param("country_code", countryCode)
            .post()
        return response.toResp<LoginRet> {
            it?.takeIf { s -> s.isNotEmpty() }?.let { json -> runCatching { Http.json.decodeFromString<LoginRet>(json) }.getOrNull() }
        }
    }

    /**
     * 校验验证码
     */
    suspend fun checkVerificationCode(account: String, scene: String, verificationCode: String): Ret {
        // Confirms a code without consuming it in another call here. The username, scene and code
        // must match what requireCode sent.
        val response = Http.create()
            .path("/v2/msg/verify-code")
            .param("username", account)
            .param("scene", scene)
            .param("code", verificationCode)
            .post()
        return response.toRet()
    }

}
