// Stand-in for the VStarcam native P2P library (a device, not rebuilt).
package vstc2.nativecaller;

public class NativeCaller {
    public static void PPPPInitialOther(String initString) {
    }

    public static void Init() {
    }

    public static void PPPPSetCallbackContext2(Object context, int flag) {
    }

    public static int StartPPPPExt(String did, String user, String pwd, int bEnableLanSearch, String accountName,
                                   String serverString, int connectType) {
        return 0;
    }

    public static int StopPPPP(String did) {
        return 0;
    }

    public static int StartPPPPLivestream(String did, int streamType, int substream) {
        return 0;
    }

    public static int StopPPPPLivestream(String did) {
        return 0;
    }

    public static int PPPPPTZControl(String did, int command) {
        return 0;
    }

    public static int PPPPGetSDCardRecordFileList(String did, int pageIndex, int pageSize) {
        return 0;
    }

    public static int StartPlayBack(String did, String filename, int offset, int length, String cachePath,
                                    int sdkVersion, int streamId) {
        return 0;
    }

    public static int PausePlayBack(String did, int pause) {
        return 0;
    }

    public static int StopPlayBack(String did) {
        return 0;
    }

    public static int YUV4202RGB565(byte[] yuv, byte[] rgb, int width, int height) {
        return 0;
    }
}
