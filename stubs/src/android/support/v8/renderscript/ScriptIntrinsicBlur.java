package android.support.v8.renderscript;

/**
 * Stand-in for the support library's blur script: a box blur of the given radius, run across the
 * rows and then down the columns, on each ARGB channel.
 */
public class ScriptIntrinsicBlur {
    private int radius = 5;
    private Allocation input;

    /**
     * The element is ignored here, while the library rejects elements other than U8_4 and U8.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * Any radius is accepted and rounded here, while the library throws RSIllegalArgumentException
     * for radii of 0 or less or above 25.
     */
    public void setRadius(float radius) {
        this.radius = Math.round(radius);
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int w = input.width;
        int h = input.height;
        int[] rows = new int[w * h];
        for (int y = 0; y < h; y++) {
            blurLine(input.pixels, rows, y * w, 1, w);
        }
        for (int x = 0; x < w; x++) {
            blurLine(rows, output.pixels, x, w, h);
        }
    }

    /** Averages each of the n pixels from start (step apart) over the pixels within radius. */
    private void blurLine(int[] in, int[] out, int start, int step, int n) {
        for (int i = 0; i < n; i++) {
            int from = Math.max(0, i - radius);
            int to = Math.min(n - 1, i + radius);
            long[] sums = new long[4];
            for (int j = from; j <= to; j++) {
                int pixel = in[start + j * step];
                for (int c = 0; c < 4; c++) {
                    sums[c] += (pixel >>> (c * 8)) & 0xFF;
                }
            }
            int count = to - from + 1;
            int blurred = 0;
            for (int c = 0; c < 4; c++) {
                blurred |= (int) (sums[c] / count) << (c * 8);
            }
            out[start + i * step] = blurred;
        }
    }
}
