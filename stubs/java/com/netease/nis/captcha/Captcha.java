// Stand-in for the captcha service (a sign-in service, not rebuilt). validate() shows no UI: it
// answers the configured listener at once with a validation token made from the captcha id and
// the number of the check, or, after closeNextCheck, closes as the user would.
package com.netease.nis.captcha;

public class Captcha {
    private static final Captcha INSTANCE = new Captcha();

    private CaptchaConfiguration configuration;
    private int checks;
    private boolean userCloses;

    public enum CloseType {
        USER_CLOSE, VERIFY_SUCCESS_CLOSE
    }

    public static Captcha getInstance() {
        return INSTANCE;
    }

    public void init(CaptchaConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Test hook: the user closes the next check without validating. */
    public void closeNextCheck() {
        userCloses = true;
    }

    public void validate() {
        CaptchaListener listener = configuration.listener;
        listener.onCaptchaShow();
        if (userCloses) {
            userCloses = false;
            listener.onClose(CloseType.USER_CLOSE);
            return;
        }
        checks++;
        listener.onValidate("true", "validate-" + configuration.captchaId + "-" + checks, "", "slide", null);
        listener.onClose(CloseType.VERIFY_SUCCESS_CLOSE);
    }
}
