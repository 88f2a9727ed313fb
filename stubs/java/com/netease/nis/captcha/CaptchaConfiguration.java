// Stand-in for the captcha service (a sign-in service, not rebuilt): what one check is configured with.
package com.netease.nis.captcha;

import android.content.Context;

public class CaptchaConfiguration {
    final String captchaId;
    final CaptchaListener listener;

    private CaptchaConfiguration(Builder builder) {
        captchaId = builder.captchaId;
        listener = builder.listener;
    }

    public static class Builder {
        private String captchaId;
        private CaptchaListener listener;

        public Builder captchaId(String captchaId) {
            this.captchaId = captchaId;
            return this;
        }

        public Builder listener(CaptchaListener listener) {
            this.listener = listener;
            return this;
        }

        public CaptchaConfiguration build(Context context) {
            return new CaptchaConfiguration(this);
        }
    }
}
