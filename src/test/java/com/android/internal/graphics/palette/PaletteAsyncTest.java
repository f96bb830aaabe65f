/*
 * Checks that asynchronous palette generation hands its result to the listener on the main looper.
 * `generate()` starts the builder's task, blocks on its background result and then idles the main
 * looper so that the result can be delivered. One test feeds a solid red bitmap through a
 * ColorCutQuantizer. The other uses a quantizer that throws, and the listener is expected to
 * receive null.
 */
package com.android.internal.graphics.palette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaletteAsyncTest {

    /**
     * This builds an 8x8 bitmap with every pixel the same red, so the dominant swatch has only one
     * colour to come from.
     */
    private static Bitmap red() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    private static List<Palette> generate(Palette.Builder builder) throws Exception {
        List<Palette> generated = new ArrayList<>();
        AsyncTask<Bitmap, Void, Palette> task = builder.generate(generated::add);
        assertOurs(task.getClass());
        // `get()` waits only for the background work. The listener runs from the main looper, so
        // without the idle that follows, `generated` would still be empty.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return generated;
    }

    @Test
    public void paletteReachesTheListener() throws Exception {
        List<Palette> generated = generate(new Palette.Builder(red(), new ColorCutQuantizer()));
        assertEquals(1, generated.size());
        int dominant = generated.get(0).getDominantSwatch().getInt();
        assertEquals(0, Color.green(dominant));
        assertEquals(0, Color.blue(dominant));
        // Green and blue must be exactly 0, while red may differ by up to 8 from Color.RED's red
        // channel (255), which allows for quantization.
        assertEquals(Color.red(Color.RED), Color.red(dominant), 8);
    }

    @Test
    public void failedGenerationGivesNull() throws Exception {
        Quantizer failing = new Quantizer() {
            @Override
            public void quantize(int[] pixels, int maxColors) {
                // The failure is thrown from inside `quantize`, so `generate` must still deliver
                // exactly one result, and that result must be null rather than an exception
                // reaching the test.
                throw new IllegalStateException("no colours");
            }

            @Override
            public List<Palette.Swatch> getQuantizedColors() {
                return null;
            }
        };
        List<Palette> generated = generate(new Palette.Builder(red(), failing));
        assertEquals(1, generated.size());
        assertNull(generated.get(0));
    }
}
