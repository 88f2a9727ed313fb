/*
 * Connects a Flutter platform view to the session named by its playerId creation parameter. When
 * that parameter is missing or empty, the view id as text is used instead. Creating the view makes
 * the session build a fresh SurfaceView and return a token. Disposing passes the token back, so a
 * view is detached only while it is still current. A stale token gets an empty FrameLayout instead
 * of the surface.
 */
package cn.valririo.xundian.ysmulti;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public class YSMultiCameraView implements PlatformView {

    private static final String TAG = "YS_MULTI_CAM";
    private final View view;
    private final String playerId;
    private final int viewToken;

    YSMultiCameraView(@NonNull Context context, int id, @Nullable Map<String, Object> creationParams) {
        // A null params map is replaced by an empty one, so the lookup below falls through to the
        // view id.
        Map<String, Object> params = creationParams == null ? YSMultiCameraController.asMap(null) : creationParams;
        String resolvedPlayerId = YSMultiCameraController.stringValue(params.get("playerId"));
        if (resolvedPlayerId == null || resolvedPlayerId.isEmpty()) {
            resolvedPlayerId = String.valueOf(id);
        }
        this.playerId = resolvedPlayerId;
        YSMultiCameraSession session = YSMultiCameraController.getInstance().getOrCreateSession(playerId);
        viewToken = session.createView(context, id);
        View controlledView = session.getView(viewToken);
        view = controlledView != null ? controlledView : new FrameLayout(context);
        Log.d(TAG, "createView playerId=" + playerId + " viewId=" + id + " token=" + viewToken);
    }

    @NonNull
    @Override
    public View getView() {
        return view;
    }

    @Override
    public void dispose() {
        YSMultiCameraController.getInstance().disposeView(playerId, viewToken);
        Log.d(TAG, "disposeView playerId=" + playerId + " token=" + viewToken);
    }

    @Override
    public void onFlutterViewAttached(@NonNull View flutterView) {
    }

    @Override
    public void onFlutterViewDetached() {
    }

    @Override
    public void onInputConnectionLocked() {
    }

    @Override
    public void onInputConnectionUnlocked() {
    }
}
