// Stand-in for the RapidKit native libraries: CloudReplayStream's natives. A cloud replay downloads
// and plays one of the cloud's videos (RapidCloud's) for the signed-in session: prepare names the
// video's storage, a range of epoch seconds and maybe some of its files. Once started it retrieves
// the video, calling onRetrieveError with the cloud's code when there is no session or the storage
// isn't a video of this device; then it plays the range chunk by chunk: a stretch the video doesn't
// cover, or a named file it hasn't got (the named files share the range evenly), is a chunk not
// found, reported by onFileNotFound with its time and passed over; after the last chunk the stream
// ends and calls onDownloadComplete. Callbacks come on the stream's thread once set.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.media.CloudReplayStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

@Implements(CloudReplayStream.class)
public class ShadowCloudReplayStream {
    @RealObject
    private CloudReplayStream realStream;

    static final class Cloud extends Replay {
        private final CloudReplayStream stream;
        private final String deviceId;
        volatile boolean callbacks;
        private String storageId;
        private List<String> files;
        /** Start, end (ms) and whether it was found, for each chunk of the range; null before retrieving. */
        private List<long[]> chunks;

        Cloud(CloudReplayStream stream, String deviceId) {
            super(1);
            this.stream = stream;
            this.deviceId = deviceId;
        }

        synchronized void prepare(int start, int end, String storageId, List<String> files) {
            this.storageId = storageId;
            this.files = files;
            chunks = null;
            range(start, end);
        }

        @Override
        long step() {
            if (storageId == null) {
                return -1;
            }
            if (chunks == null) {
                int code = retrieve();
                if (code != 0) {
                    if (callbacks) {
                        stream.onRetrieveError(code);
                    }
                    return -1;
                }
            }
            if (atMs >= toMs) {
                end();
                if (callbacks) {
                    stream.onDownloadComplete();
                }
                return -1;
            }
            for (long[] chunk : chunks) {
                if (chunk[2] == 0 && chunk[0] <= atMs && atMs < chunk[1]) {
                    if (callbacks) {
                        stream.onFileNotFound((int) (chunk[0] / 1000));
                    }
                    atMs = chunk[1];
                    keyFrame();
                    return 0;
                }
            }
            return play(0, true);
        }

        private int retrieve() {
            try {
                RapidCloud.session(ShadowAuthenticate.token());
            } catch (RapidCloud.Failure failure) {
                return failure.code;
            }
            RapidCloud.Video video = RapidCloud.video(storageId);
            if (video == null || !video.deviceId.equals(deviceId)) {
                return RapidCloud.NOT_FOUND;
            }
            chunks = new ArrayList<>();
            if (files == null) {
                long start = Math.max(fromMs, Math.min(toMs, video.startTime * 1000L));
                long end = Math.max(start, Math.min(toMs, video.endTime * 1000L));
                chunks.add(new long[] {fromMs, start, 0});
                chunks.add(new long[] {start, end, 1});
                chunks.add(new long[] {end, toMs, 0});
            } else {
                long share = (toMs - fromMs) / files.size();
                for (int i = 0; i < files.size(); i++) {
                    long start = fromMs + i * share;
                    long end = i == files.size() - 1 ? toMs : start + share;
                    chunks.add(new long[] {start, end, video.files.contains(files.get(i)) ? 1 : 0});
                }
            }
            return 0;
        }
    }

    @Implementation
    protected long nativeCreate(String deviceId) {
        return Handles.put(new Cloud(realStream, deviceId));
    }

    @Implementation
    protected void nativeSetCallbacks(long streamPtr) {
        Cloud cloud = Handles.get(streamPtr, Cloud.class);
        if (cloud != null) {
            cloud.callbacks = true;
        }
    }

    @Implementation
    protected void nativePrepare(long streamPtr, int startTimestamp, int endTimestamp, String storageId,
                                 String fileNameListJson) {
        Cloud cloud = Handles.get(streamPtr, Cloud.class);
        if (cloud == null) {
            return;
        }
        List<String> files = null;
        if (fileNameListJson != null) {
            files = new ArrayList<>();
            try {
                JSONArray names = new JSONArray(fileNameListJson);
                for (int i = 0; i < names.length(); i++) {
                    files.add(names.getString(i));
                }
            } catch (JSONException e) {
                files = null;
            }
        }
        cloud.prepare(startTimestamp, endTimestamp, storageId, files);
    }

    @Implementation
    protected void nativeSeek(long streamPtr, int timestampInSecond) {
        Replay.with(streamPtr, replay -> replay.seek(timestampInSecond));
    }

    @Implementation
    protected void nativeSetSpeed(long streamPtr, int speed) {
        Replay.with(streamPtr, replay -> replay.speed(speed));
    }

    @Implementation
    protected int nativeIsStarted(long streamPtr) {
        return Feed.flag(streamPtr, Feed::isStarted);
    }

    @Implementation
    protected int nativeIsPaused(long streamPtr) {
        return Feed.flag(streamPtr, Feed::isPaused);
    }

    @Implementation
    protected void nativeStart(long streamPtr) {
        Feed.on(streamPtr, Feed::start);
    }

    @Implementation
    protected void nativeStop(long streamPtr) {
        Feed.on(streamPtr, Feed::stop);
    }

    @Implementation
    protected void nativePause(long streamPtr) {
        Feed.on(streamPtr, Feed::pause);
    }

    @Implementation
    protected void nativeResume(long streamPtr) {
        Feed.on(streamPtr, Feed::resume);
    }

    @Implementation
    protected long nativeGetIndexedProvider(long streamPtr, int index) {
        return Feed.provider(streamPtr, index);
    }

    @Implementation
    protected void nativeRelease(long streamPtr) {
        Feed.release(streamPtr);
    }
}
