/*
 * Flutter calls this factory for each new view of this type. It builds an IPCameraView from the
 * context and view id, and casts the creation arguments to a map.
 */
package cn.valririo.xundian.vstarcam;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class IPCameraViewFactory extends PlatformViewFactory {
    public IPCameraViewFactory(MessageCodec<Object> createArgsCodec) {
        super(createArgsCodec);
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        return new IPCameraView(context, viewId, (Map<String, Object>) args);
    }
}
