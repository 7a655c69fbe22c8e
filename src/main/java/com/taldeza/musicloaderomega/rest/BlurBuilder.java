/*
 * Makes a blurred copy of a bitmap with RenderScript. The image is scaled, wrapped in an input
 * allocation and run through the intrinsic blur into a new ARGB_8888 bitmap, and the result is
 * copied back. A null image returns null.
 */
package com.taldeza.musicloaderomega.rest;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

public class BlurBuilder {
    /**
     * 25 is the largest radius ScriptIntrinsicBlur accepts.
     */
    private static final float BLUR_RADIUS = 25f;

    private static final float BITMAP_SCALE = 1f;

    public static Bitmap blur(Context context, Bitmap image) {
        Bitmap result = null;
        if(image != null) {
            // With a scale of 1 the size does not change, so 400x300 stays 400x300.
            // createScaledBitmap may then hand back the caller's own bitmap, which is why the
            // identity check below guards the recycle.
            int width = Math.round(image.getWidth() * BITMAP_SCALE);
            int height = Math.round(image.getHeight() * BITMAP_SCALE);

            Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
            final Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            final RenderScript rs = RenderScript.create(context);
            final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            final Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
            final Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
            theIntrinsic.setRadius(BLUR_RADIUS);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(outputBitmap);

            // Release the scaled input copy once the blurred output is ready
            if (inputBitmap != image) {
                inputBitmap.recycle();
            }
            // Destroying the context releases the script and its allocations. The output survives
            // because its pixels were already copied into outputBitmap.
            rs.destroy();
            result = outputBitmap;
        }
        return result;
    }
}
