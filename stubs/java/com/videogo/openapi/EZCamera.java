// Stand-in for the cameras behind the EZ cloud (a device, not rebuilt): the set a test adds to, each
// camera's channels, owner token, verify code, video level, PTZ motion, SD-card records and players.
package com.videogo.openapi;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EZCamera {
    /** The stand-in's own error codes (arg1 of message 103, or BaseException's code). */
    public static final int BAD_TOKEN = 1001;
    public static final int NO_SUCH_CAMERA = 1002;
    public static final int BAD_VERIFY_CODE = 1003;
    public static final int NO_RECORD = 1004;

    /** Frame width and height for video levels 0 to 3. */
    private static final int[][] FRAME_SIZES = {{320, 180}, {640, 360}, {1280, 720}, {1920, 1080}};
    private static final Map<String, EZCamera> CAMERAS = new ConcurrentHashMap<>();

    public final String serial;
    private final String ownerToken;
    private final String verifyCode;
    private final int[] levels;
    private final EZConstants.EZPTZCommand[] motions;
    private final List<long[]> records = new CopyOnWriteArrayList<>();
    final List<EZPlayer> players = new CopyOnWriteArrayList<>();
    private int failCode;
    private int failCount;

    private EZCamera(String serial, int channels, String ownerToken, String verifyCode) {
        this.serial = serial;
        this.ownerToken = ownerToken;
        this.verifyCode = verifyCode;
        this.levels = new int[channels];
        java.util.Arrays.fill(levels, 1);
        this.motions = new EZConstants.EZPTZCommand[channels];
    }

    /** Test hook: a camera with channels 1..channels, reachable with ownerToken; verifyCode may be null. */
    public static EZCamera add(String serial, int channels, String ownerToken, String verifyCode) {
        EZCamera camera = new EZCamera(serial, channels, ownerToken, verifyCode);
        CAMERAS.put(serial, camera);
        return camera;
    }

    /** Test hook: a record on the SD card, times as "yyyy-MM-dd HH:mm:ss" in the default time zone. */
    public EZCamera addRecord(String start, String stop) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        records.add(new long[]{format.parse(start).getTime(), format.parse(stop).getTime()});
        return this;
    }

    /** Test hook: the next count real plays of this camera fail with code (message 103). */
    public synchronized void failNextRealPlays(int code, int count) {
        failCode = code;
        failCount = count;
    }

    public synchronized int videoLevel(int channel) {
        return levels[channel - 1];
    }

    public synchronized EZConstants.EZPTZCommand motion(int channel) {
        return motions[channel - 1];
    }

    /** The players now showing this camera (live or playback). */
    public List<EZPlayer> players() {
        return new ArrayList<>(players);
    }

    /** The camera and channel, if the SDK holds an app key and a token of the camera's owner. */
    static EZCamera reach(String serial, int channel) throws BaseException {
        EZCamera camera = serial == null ? null : CAMERAS.get(serial);
        if (camera == null || channel < 1 || channel > camera.levels.length) {
            throw new BaseException("no such camera or channel", NO_SUCH_CAMERA);
        }
        if (!EZOpenSDK.holdsToken(camera.ownerToken)) {
            throw new BaseException("app key or token not accepted", BAD_TOKEN);
        }
        return camera;
    }

    /** 0 when a real play may start, else the code it fails with. */
    synchronized int realPlayError(String code) {
        if (failCount > 0) {
            failCount--;
            return failCode;
        }
        return verifyCode == null || verifyCode.equals(code) ? 0 : BAD_VERIFY_CODE;
    }

    synchronized boolean setLevel(int channel, int level) {
        if (level < 0 || level >= FRAME_SIZES.length) {
            return false;
        }
        levels[channel - 1] = level;
        return true;
    }

    synchronized void ptz(int channel, EZConstants.EZPTZCommand command, EZConstants.EZPTZAction action) {
        if (action == EZConstants.EZPTZAction.EZPTZActionSTART) {
            motions[channel - 1] = command;
        } else if (motions[channel - 1] == command) {
            motions[channel - 1] = null;
        }
    }

    synchronized int[] frameSize(int channel) {
        return FRAME_SIZES[levels[channel - 1]];
    }

    /** Fresh copies of the records overlapping [start, stop], oldest first; seq is the record's index. */
    List<EZDeviceRecordFile> recordsIn(long start, long stop) {
        List<EZDeviceRecordFile> found = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            long[] record = records.get(i);
            if (record[0] <= stop && record[1] >= start) {
                EZDeviceRecordFile file = new EZDeviceRecordFile();
                file.setStartTime(calendar(record[0]));
                file.setStopTime(calendar(record[1]));
                file.setSeq(String.valueOf(i));
                found.add(file);
            }
        }
        return found;
    }

    private static Calendar calendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }
}
