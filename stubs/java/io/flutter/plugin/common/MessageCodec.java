// Stand-in for the Flutter engine (a host program, not rebuilt): messages pass as objects, with no encoding.
package io.flutter.plugin.common;

/**
 * Flutter's interface declares encodeMessage and decodeMessage; this one declares nothing.
 */
public interface MessageCodec<T> {
}
