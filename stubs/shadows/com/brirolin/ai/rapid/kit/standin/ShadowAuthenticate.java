// Stand-in for the RapidKit native libraries: Authenticate's natives. The native side keeps the
// session the cloud stand-in (RapidCloud) accepted; later requests carry its token.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.Authenticate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.function.Supplier;

@Implements(Authenticate.class)
public class ShadowAuthenticate {
    /** What the native authentication answers; its fields are read through the handle. */
    static final class Answer {
        final int userId;
        final int issueAt;
        final int expiresIn;
        final boolean success;
        final String message;
        final int code;

        Answer(int userId, int issueAt, int expiresIn, boolean success, String message, int code) {
            this.userId = userId;
            this.issueAt = issueAt;
            this.expiresIn = expiresIn;
            this.success = success;
            this.message = message;
            this.code = code;
        }
    }

    private static volatile String token;

    /** The token of the session the native side holds, or null. */
    static String token() {
        return token;
    }

    /** Asks the cloud for a session's token; a token it accepts becomes the native session. */
    static long signIn(Supplier<String> tokenFromCloud) {
        Answer answer;
        try {
            String accepted = tokenFromCloud.get();
            RapidCloud.Session session = RapidCloud.session(accepted);
            token = accepted;
            answer = new Answer(session.account.id, (int) session.issuedAt,
                    (int) (session.expiresAt - RapidCloud.now()), true, "", 0);
        } catch (RapidCloud.Failure failure) {
            answer = new Answer(0, 0, 0, false, failure.getMessage(), failure.code);
        }
        ShadowCore.log("authenticate: " + (answer.success ? "user " + answer.userId : answer.message));
        return Handles.put(answer);
    }

    private static Answer answer(long handle) {
        Answer answer = Handles.get(handle, Answer.class);
        return answer != null ? answer : new Answer(0, 0, 0, false, "", 0);
    }

    @Implementation
    protected long nativeAuthenticate(String accessToken) {
        return signIn(() -> accessToken);
    }

    @Implementation
    protected void nativeAuthRespFree(long responsePtr) {
        Handles.remove(responsePtr);
    }

    @Implementation
    protected int nativeAuthRespGetUserId(long responsePtr) {
        return answer(responsePtr).userId;
    }

    @Implementation
    protected int nativeAuthRespGetIssueAt(long responsePtr) {
        return answer(responsePtr).issueAt;
    }

    @Implementation
    protected int nativeAuthRespGetExpiresIn(long responsePtr) {
        return answer(responsePtr).expiresIn;
    }

    @Implementation
    protected int nativeAuthRespGetSuccess(long responsePtr) {
        return answer(responsePtr).success ? 1 : 0;
    }

    @Implementation
    protected String nativeAuthRespGetMessage(long responsePtr) {
        return answer(responsePtr).message;
    }

    @Implementation
    protected int nativeAuthRespGetCode(long responsePtr) {
        return answer(responsePtr).code;
    }
}
