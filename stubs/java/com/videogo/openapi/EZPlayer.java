// Stand-in for the EZ camera SDK (a device and its cloud, not rebuilt): a player of one camera.
package com.videogo.openapi;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.util.Calendar;

public class EZPlayer {
    public void setSurfaceHold(SurfaceHolder holder) {
    }

    public void setHandler(Handler handler) {
    }

    public void setPlayVerifyCode(String code) {
    }

    public void setSpeakerphoneOn(boolean on) {
    }

    public boolean startRealPlay() {
        return true;
    }

    public boolean stopRealPlay() {
        return true;
    }

    public boolean startPlayback(EZDeviceRecordFile file) {
        return true;
    }

    public boolean stopPlayback() {
        return true;
    }

    public boolean pausePlayback() {
        return true;
    }

    public boolean resumePlayback() {
        return true;
    }

    public void seekPlayback(Calendar time) {
    }

    public void setPlaybackRate(EZConstants.EZPlaybackRate rate) {
    }

    public boolean openSound() {
        return true;
    }

    public boolean closeSound() {
        return true;
    }

    public boolean startVoiceTalk() {
        return true;
    }

    public boolean stopVoiceTalk() {
        return true;
    }

    public Bitmap capturePicture() {
        return null;
    }

    public boolean startLocalRecordWithFile(String path) {
        return true;
    }

    public boolean stopLocalRecord() {
        return true;
    }

    public int getStreamFetchType() {
        return 0;
    }

    public void release() {
    }
}
