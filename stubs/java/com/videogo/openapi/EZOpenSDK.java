// Stand-in for the EZ camera SDK (a device and its cloud, not rebuilt): it keeps initLib's app key and
// the access or TK token, and acts on the cameras of EZCamera.
package com.videogo.openapi;

import android.app.Application;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.util.Calendar;
import java.util.List;

public class EZOpenSDK {
    private static final EZOpenSDK INSTANCE = new EZOpenSDK();
    private static volatile boolean tkTokenMode;
    private static volatile String appKey;
    private static volatile String accessToken;
    private static volatile String httpToken;

    public static EZOpenSDK getInstance() {
        return INSTANCE;
    }

    /**
     * The four stream switches here have empty bodies in this stub, while in the EZ SDK they
     * change how the SDK reaches a camera's stream.
     */
    public static void setDebugStreamEnable(boolean enable) {
    }

    public static void enableDirectInner(boolean enable) {
    }

    public static void enableP2P(boolean enable) {
    }

    public static void enableVTDU(boolean enable) {
    }

    public static void enableSDKWithTKToken(boolean enable) {
        tkTokenMode = enable;
    }

    public static boolean initLib(Application application, String key) {
        appKey = key;
        return key != null && !key.isEmpty();
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public void setHttpToken(String token) {
        httpToken = token;
    }

    /** True when an app key is set and the token of the current mode is owner's and of that mode's kind. */
    static boolean holdsToken(String owner) {
        String token = tkTokenMode ? httpToken : accessToken;
        return appKey != null && !appKey.isEmpty() && owner.equals(token) && tkTokenMode == token.startsWith("tk.");
    }

    public EZPlayer createPlayer(String deviceSerial, int cameraNo) {
        return new EZPlayer(deviceSerial, cameraNo);
    }

    public boolean setVideoLevel(String deviceSerial, int cameraNo, int videoLevel) throws BaseException {
        return EZCamera.reach(deviceSerial, cameraNo).setLevel(cameraNo, videoLevel);
    }

    /**
     * The speed argument is ignored in this stub, unlike the EZ SDK, where it sets how fast the
     * camera head moves.
     */
    public boolean controlPTZ(String deviceSerial, int cameraNo, EZConstants.EZPTZCommand command,
                              EZConstants.EZPTZAction action, int speed) throws BaseException {
        EZCamera.reach(deviceSerial, cameraNo).ptz(cameraNo, command, action);
        return true;
    }

    public List<EZDeviceRecordFile> searchRecordFileFromDevice(String deviceSerial, int cameraNo,
                                                               Calendar startTime, Calendar endTime)
            throws BaseException {
        return EZCamera.reach(deviceSerial, cameraNo).recordsIn(startTime.getTimeInMillis(), endTime.getTimeInMillis());
    }
}
