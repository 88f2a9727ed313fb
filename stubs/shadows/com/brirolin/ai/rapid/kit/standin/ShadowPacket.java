// Stand-in for the RapidKit native libraries: Packet's native. A native packet is the frames it
// stands for: a video frame for AVC, HEVC and MJPEG, an audio frame for G.711 A-law, the end of the
// stream for CODEC_END or after a final packet; speed packets and other codecs carry no frame.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.media.Packet;
import com.brirolin.ai.rapid.kit.standin.MediaSource.Frame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(Packet.class)
public class ShadowPacket {
    @Implementation
    protected long nativeCreatePacket(byte[] buffer, int codecId, int subType, int frameType, int sequenceNumber,
                                      long timestamp, long utcTimestamp, int isFinalPacket, int isSpeedPacket,
                                      byte speed, int streamType) {
        byte[] data = buffer == null ? new byte[0] : buffer.clone();
        List<Frame> frames = new ArrayList<>();
        if (codecId == Packet.CODEC_END) {
            frames.add(Frame.end(timestamp, utcTimestamp));
        } else if (isSpeedPacket == 0 && codecId == Packet.CODEC_G711A) {
            frames.add(new Frame(Frame.AUDIO, timestamp, utcTimestamp, data, 8000));
        } else if (isSpeedPacket == 0 && (codecId == Packet.CODEC_AVC || codecId == Packet.CODEC_HEVC
                || codecId == Packet.CODEC_MJPEG)) {
            frames.add(new Frame(Frame.VIDEO, timestamp, utcTimestamp, data, 0));
        }
        if (isFinalPacket == 1 && codecId != Packet.CODEC_END) {
            frames.add(Frame.end(timestamp, utcTimestamp));
        }
        return Handles.put(frames.toArray(new Frame[0]));
    }
}
