/*
 * Wraps a native view for Flutter's platform-view mechanism. The constructor asks the shared
 * YSCameraController singleton to create a view for the given id and keeps the token it returns.
 * It then fetches that view by the token. On dispose the same token is passed back so the
 * controller can release that view. When the controller returns no view, an empty FrameLayout is
 * shown instead, so getView never returns null.
 */
package cn.valririo.xundian.ys;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public class YSCameraView implements PlatformView {

    private final View view;
    private final int platformViewToken;
    private final String TAG = "YS_CAM";

    YSCameraView(@NonNull Context context, int id, @Nullable Map<String, Object> creationParams) {
        Log.d(TAG, "createView:" + creationParams + " " + this.hashCode());
        // The token identifies this instance's view inside the controller, so createView has to
        // run before getView can find it.
        platformViewToken = YSCameraController.getInstance().createView(context, id);
        View controlledView = YSCameraController.getInstance().getView(platformViewToken);
        view = controlledView != null ? controlledView : new FrameLayout(context);
    }

    @NonNull
    @Override
    public View getView() {
        Log.d(TAG, "getView: " + this.hashCode() + " token=" + platformViewToken + " view=" + view);
        return view;
    }

    @Override
    public void dispose() {
        Log.d(TAG, "disposeView: " + this.hashCode() + " token=" + platformViewToken);
        YSCameraController.getInstance().disposeView(platformViewToken);
    }

    @Override
    public void onFlutterViewAttached(@NonNull View flutterView) {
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
