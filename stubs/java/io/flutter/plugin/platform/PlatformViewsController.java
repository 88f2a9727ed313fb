// Stand-in for the Flutter engine (a host program, not rebuilt): the platform views controller
// with its two process-wide render-target flags.
package io.flutter.plugin.platform;

import android.content.Context;

public class PlatformViewsController {
    private static boolean enableImageRenderTarget = true;
    private static boolean enableSurfaceProducerRenderTarget = true;

    private final PlatformViewRegistry registry;

    /**
     * Flutter's constructor takes no context; it gets one later through attach.
     */
    public PlatformViewsController(Context context) {
        registry = new PlatformViewRegistry(context);
    }

    public PlatformViewRegistry getRegistry() {
        return registry;
    }
}
