package android.support.v8.renderscript;

import android.content.Context;

/**
 * Stand-in for the support library's RenderScript (not served by any registry): the scripts of
 * this package run in plain Java on the calling thread, so there is no context to hold.
 */
public class RenderScript {
    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /**
     * Does nothing here, while the library releases its context.
     */
    public void destroy() {
    }
}
