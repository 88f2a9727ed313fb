/*
 * Calls normalizeLandscapePixels with a path and a rotation and checks the reply codes. Argument
 * errors come first, then a missing source, then a transcode that cannot finish under Robolectric.
 * A real mp4 is written with MediaMuxer and registered with ShadowMediaExtractor so the plugin can
 * open it.
 */
package cn.valririo.xundian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import io.flutter.plugin.common.BinaryMessenger;

/** A9: normalizeLandscapePixels on cn.valririo.xundian/video_orientation_normalizer. */
@RunWith(RobolectricTestRunner.class)
public class VideoOrientationNormalizerTest {
    private static final String CHANNEL = "cn.valririo.xundian/video_orientation_normalizer";

    private MainActivity activity;
    private BinaryMessenger messenger;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    private BinaryMessenger.Reply normalize(String path, Object rotationDegrees) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("path", path);
        // Null values go in as given, so a missing path or rotation can be tested.
        arguments.put("rotationDegrees", rotationDegrees);
        return messenger.call(CHANNEL, "normalizeLandscapePixels", arguments);
    }

    /** A one-frame mp4 written through MediaMuxer; the extractor is given its one video track to read. */
    private File recordVideo() throws Exception {
        File video = new File(activity.getCacheDir(), "landscape.mp4");
        // A 64x48 H.264 track carries one five-byte sample flagged as a key frame at time zero.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48);
        byte[] frame = {0, 0, 0, 1, 0x65};
        MediaMuxer muxer = new MediaMuxer(video.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int track = muxer.addTrack(format);
        muxer.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, frame.length, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        muxer.writeSampleData(track, ByteBuffer.wrap(frame), info);
        muxer.stop();
        muxer.release();
        // ShadowMediaExtractor keys tracks by data source, so the same Uri the plugin opens
        // returns this format and sample.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(activity, Uri.fromFile(video), null), format, frame);
        return video;
    }

    @Test
    public void transcoderRunsOnTheVideoAndAFailureLeavesNoOutput() throws Exception {
        File video = recordVideo();

        BinaryMessenger.Reply reply = normalize(video.getPath(), -90);
        // The loop sleeps in real time and idles the main looper so that a reply posted to it is
        // delivered, giving up after 10 s.
        for (long end = System.currentTimeMillis() + 10_000; !reply.answered() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Robolectric gives the video encoder no input surface, so the transcode cannot finish here.
        assertEquals("error", reply.kind);
        assertEquals("transcode_failed", reply.code);
        // list() returns null for a missing folder, so this check needs the video_orientation
        // folder to exist and be empty.
        assertArrayEquals(new String[0],
                new File(activity.getExternalFilesDir(null), "video_orientation").list());
        // The source file stays after a failure.
        assertTrue(video.isFile());
    }

    @Test
    public void onlyAPathWithZeroOrQuarterTurnsIsTakenAndTheFileMustExist() {
        String absent = new File(activity.getCacheDir(), "absent.mp4").getPath();
        assertEquals("invalid_arguments", normalize(null, 90).code);
        // Rotations other than 0 and ±90, or none, fail as invalid_arguments even for a missing
        // file, so arguments are checked before the file.
        for (Object rotation : new Object[] {null, 45, 180, -180, 270}) {
            assertEquals(String.valueOf(rotation), "invalid_arguments", normalize(absent, rotation).code);
        }
        for (int rotation : new int[] {0, 90, -90}) {
            assertEquals("source_missing", normalize(absent, rotation).code);
        }
        // A folder at the path counts as missing too, so the source must be a file.
        assertEquals("source_missing", normalize(activity.getCacheDir().getPath(), 90).code);
        assertEquals("notImplemented", messenger.call(CHANNEL, "normalize", null).kind);
    }
}
