/*
 * Receives device callbacks, most of them keyed by a device id string, and gives each a default
 * body. Most methods only write a fixed debug line under one shared tag. The three message
 * notifications all lead to onMessage, and the two playback callbacks both lead to onPlaybackData,
 * so a subclass can capture those groups by overriding just those two sinks. No state is kept
 * apart from the tag, no call order is required, and the only method that returns a value always
 * returns 0.
 */
package cn.valririo.xundian.vstarcam;

import android.util.Log;

/**
 * native 回调的默认实现：仅打印日志，或转发到 onMessage / onPlaybackData
 *
 */
public class NativeCallbackAdapter {
    /**
     * Log tag used by every method below; it is a final instance field, so each adapter object
     * holds its own copy of the same text.
     */
    private final String TAG = "NativeCallbackAdapter";

    /**
     * Passes all three arguments unchanged to onMessage, so overriding onMessage is enough to
     * receive these notifications.
     */
    public void MessageNotify(String did, int what, int extra) {
        this.onMessage(did, what, extra);
    }

    /**
     * Same pass-through as MessageNotify; nothing is added to mark the source, so onMessage cannot
     * tell which of the two was called.
     */
    public void PPPPMsgNotify(String did, int what, int extra) {
        this.onMessage(did, what, extra);
    }

    /**
     * vuid is dropped, and the int cast keeps only the low 32 bits of extra: 4294967297L (2^32 +
     * 1) reaches onMessage as 1, and 2147483648L reaches it as -2147483648.
     */
    public void VUIDMsgNotify(String did, String vuid, int what, long extra) {
        this.onMessage(did, what, (int) extra);
    }

    /**
     * Shared sink for the three message callbacks; the default logs only the fixed text, so did,
     * what and extra are visible only in an override.
     */
    public void onMessage(String did, int what, int extra) {
        Log.d(TAG, "onMessage");
    }
    /**
     * Frame bytes and all metadata are ignored; since videobuf is never read, a null buffer passes
     * without error.
     */
    public void VideoData(String did, byte[] videobuf, int h264Data, int len, int pFrmNo,
                          int width, int pTimeStamp, short height, int chnno, int halt, int frmrate) {
        Log.d(TAG, "VideoData");
    }
    public void CallBack_SetSystemParamsResult(String did, int paramID, int nResult) {
        Log.d(TAG, "CallBack_SetSystemParamsResult");
    }
    /**
     * pcm is not read and len is not checked against pcm.length, so any buffer, including null, is
     * accepted.
     */
    public void AudioData(byte[] pcm, int len) {
        Log.d(TAG, "AudioData");
    }

    public void CallBackTransferMessage(String did, String cmd, int pCmdType, int x0, int x1,
                                        int x2, int x3, int x4, int x5, int x6) {
        Log.d(TAG, "CallBackTransferMessage");
    }
    public void CallBackAlermMessage(String did, String numbers, int x1, int x, int x3, int x4, int x5, int x6, int x7, int x8, int x9) {
        Log.d(TAG, "CallBackAlermMessage");
    }
    public void CallBackTransferCamList(String did, String s1, int s2, int s3, String camName, String devMode, String deviceName) {
        Log.d(TAG, "CallBackTransferCamList");
    }
    /**
     * Single-argument overload; it logs a different text than the two-argument form below so the
     * two can be told apart in the log.
     */
    public void CallBackTransJson(String json) {
        Log.d(TAG, "CallBackTransJson");
    }
    /**
     * Two-argument overload with the device id; its log text ends in 2 to separate it from the
     * overload above.
     */
    public void CallBackTransJson(String did, String json) {
        Log.d(TAG, "CallBackTransJson2");
    }
    public void CallBackTransCMDString(String did, String msg) {
        Log.d(TAG, "CallBackTransCMDString");
    }
    public void CallBackOriFramLen(String did, int l) {
        Log.d(TAG, "CallBackOriFramLen");
    }
    /**
     * data and len are not read, so a len larger than data.length causes no error here.
     */
    public void P2PRawDataNotify(String did, byte[] data, int len, int x) {
        Log.d(TAG, "P2PRawDataNotify");
    }
    public void P2PRawDataSendStatusNotify(String did, int x, int x1) {
        Log.d(TAG, "P2PRawDataSendStatusNotify");
    }
    public void onTransCMDString(String did, byte[] data, int len) {
        Log.d(TAG, "onTransCMDString");
    }
    public void CallBackAlermLogList(String did, String s1, int x0, int x1, int x2, int x3, int x4, int x5, int x6) {
        Log.d(TAG, "CallBackAlermLogList");
    }
    public void  CallBack_CameraParams(String did, int param1, int param2, int param3, int param4,
                                       int param5, int param6, int param7, int param8) {
        Log.d(TAG, "CallBack_CameraParams");
    }
    public void  CallBack_WifiParams(String did, int i, String p, int e, int c, int i1, int t,
                                     int i2, int i3, String i4, String i5, String i6, String i7,
                                     int i8, int i9, int i10, int i11, String is) {
        Log.d(TAG, "CallBack_WifiParams");
    }
    public void  CallBack_UserParams(String did, String account, String p, String i, String i1, String i2, String i3) {
        Log.d(TAG, "CallBack_UserParams");
    }
    public void  CallBack_FtpParams(String did, String f1, String f2, String f3, String f4,
                                    int f5, int f6, int f7) {
        Log.d(TAG, "CallBack_FtpParams");
    }
    public void  CallBack_DDNSParams(String did, int p1, String p2, String p3,
                                     String p4, String p5, int p6, int p7) {
        Log.d(TAG, "CallBack_DDNSParams");
    }
    public void  CallBack_MailParams(String did, String m1, int m2, String m3,
                                     String m4, int m5, String m6, String m7,
                                     String m8, String m9, String m10) {
        Log.d(TAG, "CallBack_MailParams");
    }
    public void CallBack_DatetimeParams(String did, int x, int y, int z, String dateTime) {
        Log.d(TAG, "CallBack_DatetimeParams");
    }
    public void CallBack_NetworkParams(String did, String localAddr, String netmask, String gateWay,
                                       String firstDns, String secDns,
                                       int x, int y, int z) {
        Log.d(TAG, "CallBack_NetworkParams");
    }
    public void CallBack_CameraStatusParams(String did, String sysver, String appver, String webver, String s1, String s2, int x3, int x4, int x5, int x6) {
        Log.d(TAG, "CallBack_CameraStatusParams");
    }
    public void CallBack_PTZParams(String did, int ptzCenterOnStart, int borderEnable, int ptzSpeed, int autoRunEnable, int ptzAutoUpDownSpeed, int ptzScanHAlertREnable, int ptzScanHAlertUDEnable, int ptzAutoUpDownEnable, int x8) {
        Log.d(TAG, "CallBack_PTZParams");
    }
    /**
     * Takes 56 schedule values, eight for each day from Sunday to Saturday in that order; none of
     * them is read.
     */
    public void CallBack_AlarmParams(String did,
                                     int sch_sun_0,
                                     int sch_sun_1,
                                     int sch_sun_2,
                                     int sch_sun_3,
                                     int sch_sun_4,
                                     int sch_sun_5,
                                     int sch_sun_6,
                                     int sch_sun_7,
                                     int sch_mon_0,
                                     int sch_mon_1,
                                     int sch_mon_2,
                                     int sch_mon_3,
                                     int sch_mon_4,
                                     int sch_mon_5,
                                     int sch_mon_6,
                                     int sch_mon_7,
                                     int sch_tue_0,
                                     int sch_tue_1,
                                     int sch_tue_2,
                                     int sch_tue_3,
                                     int sch_tue_4,
                                     int sch_tue_5,
                                     int sch_tue_6,
                                     int sch_tue_7,
                                     int sch_wed_0,
                                     int sch_wed_1,
                                     int sch_wed_2,
                                     int sch_wed_3,
                                     int sch_wed_4,
                                     int sch_wed_5,
                                     int sch_wed_6,
                                     int sch_wed_7,
                                     int sch_thu_0,
                                     int sch_thu_1,
                                     int sch_thu_2,
                                     int sch_thu_3,
                                     int sch_thu_4,
                                     int sch_thu_5,
                                     int sch_thu_6,
                                     int sch_thu_7,
                                     int sch_fri_0,
                                     int sch_fri_1,
                                     int sch_fri_2,
                                     int sch_fri_3,
                                     int sch_fri_4,
                                     int sch_fri_5,
                                     int sch_fri_6,
                                     int sch_fri_7,
                                     int sch_sat_0,
                                     int sch_sat_1,
                                     int sch_sat_2,
                                     int sch_sat_3,
                                     int sch_sat_4,
                                     int sch_sat_5,
                                     int sch_sat_6,
                                     int sch_sat_7) {
        Log.d(TAG, "CallBack_AlarmParams");
    }
    public void CallBack_Snapshot(String did, byte[] data, int len) {
        Log.d(TAG, "CallBack_Snapshot");
    }
    public void CallBack_WifiScanResult(String did, String szSsid, String szMac,
                                        int nSecurity, int nDbm0, int nMode,
                                        int nChannel, int nCtrlChannel, int nSpeed) {
        Log.d(TAG, "CallBack_WifiScanResult");
    }
    /**
     * One of the few callbacks that logs its arguments; string concatenation prints a null did as
     * the text "null" instead of failing.
     */
    public void CallBack_AlarmNotify(String did, int alarmtype) {
        Log.d(TAG, "CallBack_AlarmNotify" + " did:" + did + " alarmtype:" + alarmtype);
    }
    /**
     * Only filename and size reach the log; year, month, day, hour and minute are accepted but
     * unused.
     */
    public void CallBack_RecordFileSearchResult(String did,
                                                String filename,
                                                int size,
                                                int year,
                                                int month,
                                                int day,
                                                int hour,
                                                int minute) {
        Log.d(TAG, "CallBack_RecordFileSearchResult" + " did: " + did + " filename: " + filename + " size: " + size);
    }
    /**
     * Arguments are passed to onPlaybackData by position: width fills pFrmNo, height fills
     * pTimeStamp, pTimeStamp fills codecid, chnno fills havedata_count and halt fills
     * havedata_onerecordfinish. speed is dropped, and both times are sent as 0.0F, so an override
     * cannot tell this path from a TF card frame with zero times by those fields alone.
     */
    public void CallBack_PlaybackVideoData(String did, byte[] videobuf, int h264Data, int len,
                                           int width, int height, int pTimeStamp, int speed,
                                           int chnno, int halt) {
        this.onPlaybackData(did, videobuf, h264Data, len, width, height, pTimeStamp, chnno, halt,
                0.0F, 0.0F);
    }
    /**
     * Takes 30 schedule values: eight each for Sunday, Monday and Tuesday, then six for Wednesday
     * (sch_wed_0 to sch_wed_5); none of them is read.
     */
    public void CallBack_RecordSchParams(String did,
                                         int sch_sun_0,
                                         int sch_sun_1,
                                         int sch_sun_2,
                                         int sch_sun_3,
                                         int sch_sun_4,
                                         int sch_sun_5,
                                         int sch_sun_6,
                                         int sch_sun_7,
                                         int sch_mon_0,
                                         int sch_mon_1,
                                         int sch_mon_2,
                                         int sch_mon_3,
                                         int sch_mon_4,
                                         int sch_mon_5,
                                         int sch_mon_6,
                                         int sch_mon_7,
                                         int sch_tue_0,
                                         int sch_tue_1,
                                         int sch_tue_2,
                                         int sch_tue_3,
                                         int sch_tue_4,
                                         int sch_tue_5,
                                         int sch_tue_6,
                                         int sch_tue_7,
                                         int sch_wed_0,
                                         int sch_wed_1,
                                         int sch_wed_2,
                                         int sch_wed_3,
                                         int sch_wed_4,
                                         int sch_wed_5) {
        Log.d(TAG, "CallBack_RecordSchParams");
    }
    /**
     * Reads videobuf.length while building the message, so a null buffer throws
     * NullPointerException before anything is logged; pFrmNo is printed under the label time, did
     * appears twice, and codecid is not printed.
     */
    public void CallBack_H264Data(String did, byte[] videobuf, int h264Data, int len, int pFrmNo,
                                  short codecid, int sessid, int version)
    {
        Log.d(TAG, "CallBack_H264Data H264 数据返回:"  +did+","+videobuf.length+",type:"+h264Data+",size:"+len+",time:"+ pFrmNo+",did:"+did
                +",sessid:"+sessid+",version:"+version);
    }
    public void SearchResult(String did, String s1, String s2, String s3, String s4, String s5,
                             int x0) {
        Log.d(TAG, "SearchResult");
    }
    /**
     * The literal 1 always fills the h264Data slot of onPlaybackData, the incoming h264Data moves
     * into havedata_count, and havedata_onerecordfinish is fixed at 0. pFrmNo, pTimeStamp, codecid
     * and both times keep their own positions, so coding_time and playtime reach the sink only
     * from this path.
     */
    public void CallBack_TFCardPlayback(String did, byte[] videobuf, int h264Data, int len, int pFrmNo,
                                        int pTimeStamp, int codecid, float coding_time, float playtime)
    {
        this.onPlaybackData(did, videobuf, 1, len, pFrmNo, pTimeStamp, codecid,
                h264Data, 0, coding_time, playtime);
    }
    /**
     * Common sink for both playback paths; the default ignores every argument, so playback frames
     * are available only to a subclass that overrides this method.
     */
    public void onPlaybackData(String did, byte[] videobuf, int h264Data, int len, int pFrmNo,
                               int pTimeStamp, int codecid, int havedata_count,
                               int havedata_onerecordfinish, float coding_time, float playtime) {
        Log.d(TAG, "onPlaybackData");
    }
    /**
     * Only did is logged; coding_time and codecid are ignored.
     */
    public void CallBack_TFCardRecord(String did, float coding_time, int codecid)
    {
        Log.d(TAG, "CallBack_TFCardRecord did" + did);
    }
    /**
     * Logs did only; valuetype is not used.
     */
    public void CallBack_LowpowerDevMag(String did, int valuetype)
    {
        Log.d(TAG, "CallBack_LowpowerDevMag did" + did);
    }
    /**
     * Only the device id and VUID are logged; the name, IP, type, IOT info and channel arguments
     * are ignored.
     */
    public void CallBack_SearchVUIDResult(String did, String strDeviceName, String strIP, String strDeviceType, String strDeviceID, String strIOTINFO, int nChannel, String strVUID) {
        Log.d(TAG, "CallBack_SearchVUIDResult user"
                + " strDeviceID:" + strDeviceID + " strVUID:" + strVUID);
    }
    /**
     * Logs a fixed text; the playback position, file number and codec id are not read.
     */
    public void CallBack_MergeVideoPos(String did, float playtime, int filenumber, int codecid) {
        Log.d(TAG, "CallBack_MergeVideoPos");
    }
    /**
     * Detection_id is never read, so a null array causes no error here.
     */
    public void CallBack_FaceMessageResult(String did, String token, byte[] Detection_id, int res, int type, int x) {
        Log.d(TAG, "CallBack_FaceMessageResult");
    }
    /**
     * Always returns 0 to the caller, whatever did and x are.
     */
    public int CallBack_HasSupportedHardCodeing(String did, int x) {
        Log.d(TAG, "CallBack_HasSupportedHardCodeing");
        return 0;
    }
    public void CallBack_ExitDecodeHardCodeing(String did, int x) {
        Log.d(TAG, "CallBack_ExitDecodeHardCodeing");
    }
    /**
     * Every frame field is ignored and videobuf is never read, so null or short buffers pass
     * without error.
     */
    public void CallBack_HardFrameData(String did, byte[] videobuf, int h264Data,
                                       int len, int pFrmNo, int pTimeStamp,
                                       int codecid, int framerate, int VideoWidth, float coding_time,
                                       float playtime, int height, int width) {
        Log.d(TAG, "CallBack_HardFrameData");
    }

}
