// Stand-in for the Flutter engine (a host program, not rebuilt): the standard codec's name.
package io.flutter.plugin.common;

/**
 * Encodes nothing, unlike Flutter's binary codec.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
