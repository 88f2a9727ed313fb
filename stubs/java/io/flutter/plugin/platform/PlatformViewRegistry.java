// Stand-in for the Flutter engine (a host program, not rebuilt). It keeps each factory by view type
// so the host side can create a view by type, id and creation params, and dispose it, as Flutter
// does when a Dart widget comes and goes.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Flutter's registry is an interface that offers only registration.
 */
public class PlatformViewRegistry {
    private final Context context;
    private final Map<String, PlatformViewFactory> factories = new TreeMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();

    PlatformViewRegistry(Context context) {
        this.context = context;
    }

    public boolean registerViewFactory(String viewType, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewType, factory) == null;
    }

    public Set<String> viewTypes() {
        return new TreeSet<>(factories.keySet());
    }

    public PlatformView createView(String viewType, int viewId, Object creationParams) {
        // An unregistered type throws NullPointerException here; Flutter's controller throws
        // IllegalStateException naming the type.
        PlatformView view = factories.get(viewType).create(context, viewId, creationParams);
        views.put(viewId, view);
        return view;
    }

    public void disposeView(int viewId) {
        PlatformView view = views.remove(viewId);
        if (view != null) {
            view.dispose();
        }
    }
}
