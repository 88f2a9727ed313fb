// Stand-in for the EZ camera SDK (a device and its cloud, not rebuilt): a player of one camera channel.
// It checks the SDK's token, the serial, channel and verify code when it starts, and posts the SDK's
// message numbers to its Handler: 102 real play started, 134 video size changed, 103 real play
// failed (arg1 the error code); 205 playback started, 206 failed, 201 finished, 221 stopped;
// 113 talk started, 114 talk failed, 115 talk stopped.
package com.videogo.openapi;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

public class EZPlayer {
    private static final int NONE = 0;
    private static final int LIVE = 1;
    private static final int PLAYBACK = 2;

    private final String serial;
    private final int channel;
    private Handler handler;
    private String verifyCode;
    private EZCamera camera;
    private int mode = NONE;
    private int[] frameSize;
    private int streamType;
    private boolean soundOn;
    private boolean talking;
    private boolean paused;
    private EZConstants.EZPlaybackRate rate = EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_1;
    private long position;
    private long playbackEnd;
    private FileOutputStream recordFile;

    EZPlayer(String serial, int channel) {
        this.serial = serial;
        this.channel = channel;
    }

    /**
     * Empty in this stub, so no picture is ever drawn; the EZ SDK renders the video onto this
     * surface.
     */
    public void setSurfaceHold(SurfaceHolder holder) {
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setPlayVerifyCode(String code) {
        verifyCode = code;
    }

    /**
     * Ignored in this stub; the EZ SDK switches audio output between speaker and earpiece.
     */
    public void setSpeakerphoneOn(boolean on) {
    }

    public boolean startRealPlay() {
        EZCamera camera;
        try {
            camera = EZCamera.reach(serial, channel);
        } catch (BaseException e) {
            post(103, e.getErrorCode());
            return true;
        }
        int error = camera.realPlayError(verifyCode);
        if (error != 0) {
            post(103, error);
            return true;
        }
        int[] size = camera.frameSize(channel);
        boolean sizeChanged = frameSize != null && !Arrays.equals(frameSize, size);
        frameSize = size;
        streamType = camera.videoLevel(channel) >= 2 ? 1 : 2;
        show(camera, LIVE);
        post(102, 0);
        if (sizeChanged) {
            post(134, 0);
        }
        return true;
    }

    public boolean stopRealPlay() {
        return mode == LIVE && stop();
    }

    public boolean startPlayback(EZDeviceRecordFile file) {
        try {
            EZCamera camera = EZCamera.reach(serial, channel);
            long start = file.getStartTime().getTimeInMillis();
            long end = file.getStopTime().getTimeInMillis();
            if (camera.recordsIn(start, end).isEmpty()) {
                post(206, EZCamera.NO_RECORD);
                return true;
            }
            frameSize = camera.frameSize(channel);
            position = start;
            playbackEnd = end;
            paused = false;
            show(camera, PLAYBACK);
            post(205, 0);
        } catch (BaseException e) {
            post(206, e.getErrorCode());
        }
        return true;
    }

    public boolean stopPlayback() {
        if (mode != PLAYBACK || !stop()) {
            return false;
        }
        post(221, 0);
        return true;
    }

    public boolean pausePlayback() {
        return setPaused(true);
    }

    public boolean resumePlayback() {
        return setPaused(false);
    }

    private boolean setPaused(boolean pause) {
        if (mode != PLAYBACK || paused == pause) {
            return false;
        }
        paused = pause;
        return true;
    }

    public void seekPlayback(Calendar time) {
        if (mode != PLAYBACK) {
            return;
        }
        position = time.getTimeInMillis();
        if (position >= playbackEnd) {
            stop();
            post(201, 0);
        }
    }

    /**
     * Only stored for the test hook getRate: position never advances with it, unlike the EZ SDK,
     * where it changes playback speed.
     */
    public void setPlaybackRate(EZConstants.EZPlaybackRate rate) {
        this.rate = rate;
    }

    public boolean openSound() {
        soundOn = mode != NONE;
        return soundOn;
    }

    public boolean closeSound() {
        soundOn = false;
        return true;
    }

    public boolean startVoiceTalk() {
        talking = mode == LIVE;
        post(talking ? 113 : 114, 0);
        return talking;
    }

    public boolean stopVoiceTalk() {
        if (!talking) {
            return false;
        }
        talking = false;
        post(115, 0);
        return true;
    }

    /** The current frame as a bitmap of the frame size, or null when nothing plays. */
    public Bitmap capturePicture() {
        // The bitmap comes back blank, with every pixel transparent, while the EZ SDK returns the
        // decoded frame.
        return mode == NONE ? null : Bitmap.createBitmap(frameSize[0], frameSize[1], Bitmap.Config.ARGB_8888);
    }

    /** Writes the stream's header to path; the file stays open until stopLocalRecord. */
    public boolean startLocalRecordWithFile(String path) {
        if (mode == NONE || recordFile != null) {
            return false;
        }
        try {
            recordFile = new FileOutputStream(path);
            // This one text line is all the file ever gets: no video follows it, unlike the EZ
            // SDK, which writes the recorded stream.
            recordFile.write((serial + "/" + channel + " " + frameSize[0] + "x" + frameSize[1] + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            closeRecord();
            return false;
        }
    }

    public boolean stopLocalRecord() {
        return closeRecord();
    }

    private boolean closeRecord() {
        if (recordFile == null) {
            return false;
        }
        try {
            recordFile.close();
        } catch (IOException ignored) {
        }
        recordFile = null;
        return true;
    }

    /** 1 for the main stream (video level 2 and above), 2 for the sub stream, as of the last real play. */
    public int getStreamFetchType() {
        return streamType;
    }

    public void release() {
        stop();
        handler = null;
    }

    // Test hooks: what the player is doing.
    public boolean isSoundOn() {
        return soundOn;
    }

    public boolean isTalking() {
        return talking;
    }

    public boolean isPaused() {
        return paused;
    }

    public EZConstants.EZPlaybackRate getRate() {
        return rate;
    }

    public long getPosition() {
        return position;
    }

    private void show(EZCamera shown, int newMode) {
        mode = newMode;
        camera = shown;
        if (!shown.players.contains(this)) {
            shown.players.add(this);
        }
    }

    private boolean stop() {
        if (mode == NONE) {
            return false;
        }
        mode = NONE;
        talking = false;
        closeRecord();
        camera.players.remove(this);
        return true;
    }

    private void post(int what, int arg1) {
        Handler target = handler;
        if (target != null) {
            target.obtainMessage(what, arg1, 0).sendToTarget();
        }
    }
}
