/*
 * Flutter platform view whose native view is the shared controller's GL surface. Construction has
 * the controller build a new surface for this view id, getView returns that surface, and dispose
 * forwards to the controller. Creation params are only logged, and attach and input-connection
 * events are only printed.
 */
package cn.valririo.xundian.vstarcam;

import android.content.Context;
import android.util.Log;
import android.view.View;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public class IPCameraView implements PlatformView {
    private final String TAG = "IPCameraView";

    IPCameraView(Context context, int viewId, Map<String, Object> creationParams) {
        Log.d(TAG, "creationParams:" + creationParams);
        IPCameraController.getInstance().createView(context, viewId);
    }

    @Override
    public View getView() {
        return IPCameraController.getInstance().getView();
    }

    @Override
    public void dispose() {
        IPCameraController.getInstance().dispose();
    }

    @Override
    public void onFlutterViewAttached(View flutterView) {
        System.out.println("onFlutterViewAttached");
    }

    @Override
    public void onFlutterViewDetached() {
        System.out.println("onFlutterViewDetached");
    }

    @Override
    public void onInputConnectionLocked() {
        System.out.println("onInputConnectionLocked");
    }

    @Override
    public void onInputConnectionUnlocked() {
        System.out.println("onInputConnectionUnlocked");
    }
}
