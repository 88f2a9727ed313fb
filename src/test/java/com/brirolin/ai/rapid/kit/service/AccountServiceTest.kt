/*
 * Runs AccountService against RapidCloud through call, which returns each request's success flag,
 * code, message and data. One test walks an account through its whole life: code, registration,
 * login, profile changes, logout, password reset, deletion and third-party logins. Each step
 * depends on the cloud state the previous step left behind. The other test sends verification-code
 * requests up to the cloud's robot-check threshold, then drives the Captcha through a closed check
 * and a passing one.
 */
package com.brirolin.ai.rapid.kit.service

import com.brirolin.ai.rapid.kit.Authenticate
import com.brirolin.ai.rapid.kit.activity
import com.brirolin.ai.rapid.kit.call
import com.brirolin.ai.rapid.kit.standin.RapidCloud
import com.brirolin.ai.rapid.kit.standin.ShadowHttpBuilder
import com.netease.nis.captcha.Captcha
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountServiceTest {
    private val user = "erin@example.com"

    @Before
    fun emptyCloud() = RapidCloud.reset()

    @Test
    fun anAccountIsRegisteredUsedAndDeleted() {
        val activity = activity()
        // Before registration, the cloud reports that no account exists, and it keeps the code it
        // sent so the test can read it back.
        assertEquals(false, call { AccountService.requireCode(activity, user, AccountService.SCENE_REGISTER) }.data!!.accountExist)
        val code = RapidCloud.sentCode(user)!!
        // A code with an extra character in front is rejected as a bad request.
        assertEquals(RapidCloud.BAD_REQUEST, call { AccountService.checkVerificationCode(user, AccountService.SCENE_REGISTER, "x$code") }.code)
        assertTrue(call { AccountService.checkVerificationCode(user, AccountService.SCENE_REGISTER, code) }.success)
        assertTrue(call { AccountService.register(user, code, "pw1") }.success)

        val wrong = call { AccountService.login(user, "pw2") }
        assertEquals(listOf<Any?>(false, RapidCloud.UNAUTHORIZED, "wrong password"), listOf(wrong.success, wrong.code, wrong.message))
        // configure takes the access token and exposes the user id that the detail check compares
        // against.
        val userId = Authenticate.configure(call { AccountService.login(user, "pw1") }.data!!.accessToken!!).userId
        assertTrue(call { AccountService.changeNickname("Erin") }.success)
        assertEquals(UserInfo(userId.toString(), "Erin", user), call { AccountService.detail() }.data)
        // Changing the password needs the current one, and a wrong old password gets unauthorized.
        assertEquals(RapidCloud.UNAUTHORIZED, call { AccountService.changePassword("pw2", "pw3") }.code)
        assertTrue(call { AccountService.changePassword("pw1", "pw3") }.success)
        assertTrue(call { AccountService.logout() }.success)
        // After logout, the token no longer works.
        assertEquals(RapidCloud.UNAUTHORIZED, call { AccountService.detail() }.code)

        assertEquals(true, call { AccountService.requireCode(activity, user, AccountService.SCENE_FORGET_PASSWORD) }.data!!.accountExist)
        assertTrue(call { AccountService.resetPassword(user, RapidCloud.sentCode(user)!!, "pw4") }.success)
        // The reset replaces the password, so the previous one fails.
        assertFalse(call { AccountService.login(user, "pw3") }.success)
        Authenticate.configure(call { AccountService.login(user, "pw4") }.data!!.accessToken!!)
        assertTrue(call { AccountService.delete() }.success)
        // After deletion, login gets not found rather than unauthorized.
        assertEquals(RapidCloud.NOT_FOUND, call { AccountService.login(user, "pw4") }.code)

        val google = call { AccountService.loginViaGoogle("google-id-token", "US") }.data!!.accessToken!!
        assertTrue(Authenticate.configure(google).success)
        // An empty WeChat code is refused with bad request.
        assertEquals(RapidCloud.BAD_REQUEST, call { AccountService.loginViaWechat("", "CN") }.code)
    }

    @Test
    fun requireCodeRunsTheCaptchaWhenTheCloudAsksForARobotCheck() {
        val activity = activity()
        // Every request below the threshold goes out with an empty robot_check field in its JSON
        // body.
        repeat(RapidCloud.CODES_BEFORE_ROBOT_CHECK) {
            call { AccountService.requireCode(activity, user, AccountService.SCENE_REGISTER) }
            assertTrue(ShadowHttpBuilder.lastRequest().contains("\"robot_check\":\"\""))
        }
        // Makes the next check close without passing, so requireCode answers 403 with the
        // robot-check message.
        Captcha.getInstance().closeNextCheck()
        val closed = call { AccountService.requireCode(activity, user, AccountService.SCENE_REGISTER) }
        assertEquals(listOf<Any?>(403, "Robot check failed."), listOf(closed.code, closed.message))
        // This request passes the check, sends a non-empty robot_check and gets the code lifetime
        // back.
        val sent = call { AccountService.requireCode(activity, user, AccountService.SCENE_REGISTER) }
        assertEquals(RapidCloud.CODE_SECONDS, sent.data!!.expiresInSeconds)
        assertFalse(ShadowHttpBuilder.lastRequest().contains("\"robot_check\":\"\""))
    }
}
