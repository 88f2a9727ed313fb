/*
 * Creates one YSMultiCameraView per Flutter platform view, casting the decoded creation arguments
 * to a string-keyed map. A null argument reaches the view as null, which treats it as an empty
 * map.
 */
package cn.valririo.xundian.ysmulti;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class YSMultiCameraViewFactory extends PlatformViewFactory {

    public YSMultiCameraViewFactory(@Nullable MessageCodec<Object> createArgsCodec) {
        super(createArgsCodec);
    }

    @NonNull
    @Override
    public PlatformView create(@NonNull Context context, int id, @Nullable Object args) {
        return new YSMultiCameraView(context, id, (Map<String, Object>) args);
    }
}
