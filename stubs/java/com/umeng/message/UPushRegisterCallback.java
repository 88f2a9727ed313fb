// Stand-in for the UMeng push SDK (a service, not rebuilt): the registration's answer.
package com.umeng.message;

public interface UPushRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String errorCode, String errorMessage);
}
