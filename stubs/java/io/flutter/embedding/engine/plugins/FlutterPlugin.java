// Stand-in for the Flutter engine (a host program, not rebuilt): the plugin type.
package io.flutter.embedding.engine.plugins;

/**
 * Empty in this stub; Flutter's interface declares onAttachedToEngine and onDetachedFromEngine,
 * which every plugin implements.
 */
public interface FlutterPlugin {
}
