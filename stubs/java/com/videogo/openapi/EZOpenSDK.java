// Stand-in for the EZ camera SDK (a device and its cloud, not rebuilt).
package com.videogo.openapi;

import android.app.Application;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EZOpenSDK {
    private static final EZOpenSDK INSTANCE = new EZOpenSDK();

    public static EZOpenSDK getInstance() {
        return INSTANCE;
    }

    public static void setDebugStreamEnable(boolean enable) {
    }

    public static void enableDirectInner(boolean enable) {
    }

    public static void enableP2P(boolean enable) {
    }

    public static void enableVTDU(boolean enable) {
    }

    public static void enableSDKWithTKToken(boolean enable) {
    }

    public static boolean initLib(Application application, String appKey) {
        return true;
    }

    public void setAccessToken(String token) {
    }

    public void setHttpToken(String token) {
    }

    public EZPlayer createPlayer(String deviceSerial, int cameraNo) {
        return new EZPlayer();
    }

    public boolean setVideoLevel(String deviceSerial, int cameraNo, int videoLevel) throws BaseException {
        return true;
    }

    public boolean controlPTZ(String deviceSerial, int cameraNo, EZConstants.EZPTZCommand command,
                              EZConstants.EZPTZAction action, int speed) throws BaseException {
        return true;
    }

    public List<EZDeviceRecordFile> searchRecordFileFromDevice(String deviceSerial, int cameraNo,
                                                               Calendar startTime, Calendar endTime)
            throws BaseException {
        return new ArrayList<>();
    }
}
