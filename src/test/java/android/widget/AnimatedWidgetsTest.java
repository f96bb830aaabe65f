package android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimatedWidgetsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void runFrames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Built directly: only the selection helper of a smart-selecting TextView makes the sprite. */
    @Test
    public void smartSelectAnimationEndRunsTheCallbacks() {
        assertOurs("android.widget.SmartSelectSprite$1");
        List<String> seen = new ArrayList<>();
        SmartSelectSprite sprite = new SmartSelectSprite(activity, Color.BLUE, () -> seen.add("invalidate"));

        sprite.startAnimation(new PointF(5, 5), List.of(new SmartSelectSprite.RectangleWithTextSelectionLayout(
                new RectF(0, 0, 40, 10), 0)), () -> seen.add("end"));
        runFrames();

        assertTrue(seen.toString(), seen.contains("end"));
        assertEquals("end", seen.get(seen.size() - 1));
        assertEquals("invalidate", seen.get(seen.size() - 2));
    }
}
