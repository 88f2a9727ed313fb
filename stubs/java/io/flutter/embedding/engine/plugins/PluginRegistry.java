// Stand-in for the Flutter engine (a host program, not rebuilt): keeps the plugins added to an engine.
package io.flutter.embedding.engine.plugins;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginRegistry {
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();

    public boolean has(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.containsKey(pluginClass);
    }

    public void add(FlutterPlugin plugin) {
        // Only stores the plugin; Flutter's registry also calls its onAttachedToEngine with the
        // engine's bindings.
        plugins.put(plugin.getClass(), plugin);
    }
}
