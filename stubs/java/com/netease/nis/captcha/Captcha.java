// Stand-in for the captcha service (a sign-in service, not rebuilt). validate() shows no UI: it
// answers the configured listener at once with a validation token made from the captcha id and
// the number of the check.
package com.netease.nis.captcha;

public class Captcha {
    private static final Captcha INSTANCE = new Captcha();

    private CaptchaConfiguration configuration;
    private int checks;

    public enum CloseType {
        USER_CLOSE, VERIFY_SUCCESS_CLOSE
    }

    public static Captcha getInstance() {
        return INSTANCE;
    }

    public void init(CaptchaConfiguration configuration) {
        this.configuration = configuration;
    }

    public void validate() {
        CaptchaListener listener = configuration.listener;
        listener.onCaptchaShow();
        checks++;
        listener.onValidate("true", "validate-" + configuration.captchaId + "-" + checks, "", "slide", null);
        listener.onClose(CloseType.VERIFY_SUCCESS_CLOSE);
    }
}
