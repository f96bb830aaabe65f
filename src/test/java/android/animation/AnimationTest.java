/*
 * Runs a ValueAnimator through the main looper's frame callbacks, then samples a holder with
 * several keyframes through its data source. The first test registers update and end listeners,
 * starts a 300 ms animation and advances the looper 500 ms, so the animation runs past its end and
 * AnimationHandler drops it. The second reads values at fixed fractions and checks the linear
 * interpolation between keyframes.
 */
package android.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {

    @Test
    public void valueAnimatorRunsToItsEndThroughFrames() {
        assertOurs("android.animation.AnimationHandler$1");
        assertOurs("android.animation.AnimationHandler$2");
        ValueAnimator animator = ValueAnimator.ofInt(0, 100).setDuration(300);
        List<Integer> values = new ArrayList<>();
        animator.addUpdateListener(a -> values.add((Integer) a.getAnimatedValue()));
        List<String> ends = new ArrayList<>();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                ends.add("end");
            }
        });

        animator.start();
        // 500 ms is longer than the 300 ms duration, so the last frame and onAnimationEnd both
        // run; a shorter idle would leave ends empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(List.of("end"), ends);
        // More than two values shows that frames ran between the start and the end; the list text
        // is the failure message.
        assertTrue(values.toString(), values.size() > 2);
        assertEquals(100, (int) values.get(values.size() - 1));
        // A count of zero shows the finished animator was taken off the handler.
        assertEquals(0, AnimationHandler.getAnimationCount());
    }

    /** The values a render-thread animator samples from a holder with several keyframes. */
    @Test
    public void holderGivesKeyframeValuesAtFractions() {
        PropertyValuesHolder holder = PropertyValuesHolder.ofFloat("alpha", 0f, 0.2f, 1f);
        PropertyValuesHolder.PropertyValues values = new PropertyValuesHolder.PropertyValues();
        holder.getPropertyValues(values);
        assertOurs(values.dataSource.getClass());

        // Three keyframes sit at fractions 0, 0.5 and 1. At 0.25, halfway through the first
        // interval: 0 + 0.5 × (0.2 − 0) = 0.1. At 0.75, halfway through the second: 0.2 + 0.5 × (1
        // − 0.2) = 0.6.
        assertEquals(0.1f, (Float) values.dataSource.getValueAtFraction(0.25f), 1e-4f);
        assertEquals(0.6f, (Float) values.dataSource.getValueAtFraction(0.75f), 1e-4f);
    }
}
