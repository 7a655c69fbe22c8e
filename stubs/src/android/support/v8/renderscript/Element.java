package android.support.v8.renderscript;

/** Stand-in for the support library's RenderScript element: only 8-bit RGBA pixels are used. */
public class Element {
    /**
     * Returns a new element per call, unlike the library's cached one.
     */
    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
