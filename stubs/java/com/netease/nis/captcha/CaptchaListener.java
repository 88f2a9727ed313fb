// Stand-in for the captcha service (a sign-in service, not rebuilt): the answer of one check.
package com.netease.nis.captcha;

public interface CaptchaListener {
    void onValidate(String result, String validate, String msg, String captchaType, String error);

    void onError(int errorCode, String errorMsg);

    void onCaptchaShow();

    void onClose(Captcha.CloseType closeType);
}
