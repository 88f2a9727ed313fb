// Stand-in for the EZ camera SDK (a device and its cloud, not rebuilt): its command and rate names.
package com.videogo.openapi;

public class EZConstants {
    public enum EZPTZCommand {
        EZPTZCommandUp, EZPTZCommandDown, EZPTZCommandLeft, EZPTZCommandRight,
        EZPTZCommandZoomIn, EZPTZCommandZoomOut
    }

    public enum EZPTZAction {
        EZPTZActionSTART, EZPTZActionSTOP
    }

    public enum EZPlaybackRate {
        EZ_PLAYBACK_RATE_1, EZ_PLAYBACK_RATE_2, EZ_PLAYBACK_RATE_4, EZ_PLAYBACK_RATE_8, EZ_PLAYBACK_RATE_2_1
    }
}
