/*
 * Checks Http's request builder and how HttpResponse and Resp convert to Ret and Resp. The builder
 * test reads the last request ShadowHttpBuilder saw, to show what was actually sent. The
 * conversion test pins the code and message given for each failed, empty or unparseable response.
 */
package com.brirolin.ai.rapid.kit

import com.brirolin.ai.rapid.kit.service.UserInfo
import com.brirolin.ai.rapid.kit.standin.RapidCloud
import com.brirolin.ai.rapid.kit.standin.ShadowHttpBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpTest {
    @Test
    fun httpBuilderChecksThePathAndKeepsWhatJsonCanCarry() {
        val before = ShadowHttpBuilder.lastRequest()
        // With no path, post answers error -1 and sends nothing: the last request is still the
        // same object as before.
        assertEquals(HttpResponse(null, false, "Path is required", -1), call { Http.create().param("a", 1).post() })
        assertSame(before, ShadowHttpBuilder.lastRequest())

        // JSON keeps strings, numbers, booleans, nulls and nested lists and maps. Plain objects
        // are dropped, even inside collections, and param n 3 set after params replaces 2.
        val params = mapOf("s" to "x", "n" to 2, "l" to listOf("a", 1, null, Any()), "m" to mapOf("k" to true, "o" to Any()), "z" to null, "skip" to Any())
        val response = call { Http.create().path("/v2/nowhere").params(params).param("n", 3).patch() }
        assertEquals("""PATCH /v2/nowhere {"s":"x","n":3,"l":["a",1,null],"m":{"k":true},"z":null}""", ShadowHttpBuilder.lastRequest())
        assertEquals(listOf<Any?>(false, RapidCloud.NOT_FOUND), listOf(response.success, response.code))
        call { Http.create().path("/v2/user").get() }
        assertEquals("GET /v2/user {}", ShadowHttpBuilder.lastRequest())
    }

    @Test
    fun responsesConvertToRetAndResp() {
        assertEquals(Ret.success(), HttpResponse(success = true).toRet())
        assertEquals(Ret.error(5, "Unknown Error"), HttpResponse(code = 5).toRet())
        assertEquals(Resp.error<UserInfo>(5, "gone"), HttpResponse(code = 5, message = "gone").toRespObject<UserInfo>())
        // Unknown keys such as extra are ignored, and nickname fills nickName.
        assertEquals(Resp.success(UserInfo(nickName = "A")), HttpResponse("""{"nickname":"A","extra":1}""", true).toRespObject<UserInfo>())
        // A body that fails to parse keeps the response's code, 7, or 0 when none was given.
        assertEquals(Resp.error<UserInfo>(7, "Failed to parse response"), HttpResponse("oops", true, code = 7).toRespObject<UserInfo>())
        assertEquals(Resp.error<UserInfo>(0, "Failed to parse response"), HttpResponse("", true).toRespObject<UserInfo>())
        assertEquals(Ret.error(-1, "Unknown Error"), Resp<Int>(false).toRet())
        // toError on a success gives code 0 and Unknown Error, with no data.
        assertEquals(Resp<String>(false, 0, "Unknown Error", null), Resp.success(1).toError<String>())
    }
}
