/*
 * Drives the volume slider of MediaRouteControllerDialog and checks what reaches a user route's
 * volume callback. A remote user route with variable volume is registered and selected, the dialog
 * is shown, and the slider's listener is taken from Robolectric's SeekBar shadow. That listener is
 * then called as a real drag would call it, and the test checks the volumes the route was asked to
 * set and the dialog's `mVolumeSliderTouched` flag before and after its delay.
 */
package com.android.internal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.app.Activity;
import android.media.MediaRouter;
import android.os.Looper;
import android.widget.SeekBar;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaRouteControllerDialogTest {

    /** Robolectric's SeekBar shadow keeps the listener: the drag is reported to it as the SeekBar reports one. */
    @Test
    public void draggedVolumeReachesTheRoute() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaRouter router = activity.getSystemService(MediaRouter.class);
        List<Integer> requested = new ArrayList<>();
        MediaRouter.UserRouteInfo route = router.createUserRoute(router.createRouteCategory("Speakers", false));
        route.setName("Kitchen");
        // A remote route with variable volume handling and a maximum of 10 gives the dialog's
        // slider a route volume to control; the volume callback is where any set request arrives.
        route.setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE);
        route.setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE);
        route.setVolumeMax(10);
        route.setVolumeCallback(new MediaRouter.VolumeCallback() {
            @Override
            public void onVolumeUpdateRequest(MediaRouter.RouteInfo info, int direction) {
            }

            @Override
            public void onVolumeSetRequest(MediaRouter.RouteInfo info, int volume) {
                requested.add(volume);
            }
        });
        router.addUserRoute(route);
        // The route is selected so that it is the one the dialog controls.
        router.selectRoute(MediaRouter.ROUTE_TYPE_USER, route);
        MediaRouteControllerDialog dialog = new MediaRouteControllerDialog(activity, 0);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        // The slider and, later, the touched flag are read through their field names, so renaming
        // either field in the dialog breaks this test.
        SeekBar slider = ReflectionHelpers.getField(dialog, "mVolumeSlider");

        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        assertOurs(listener.getClass());

        listener.onStartTrackingTouch(slider);
        // Only changes marked as coming from the user are expected to be forwarded. Here 7
        // (fromUser true) reaches the route, while 3 (fromUser false) does not, giving `requested`
        // == [7].
        listener.onProgressChanged(slider, 7, true);
        listener.onProgressChanged(slider, 3, false);
        listener.onStopTrackingTouch(slider);
        assertEquals(List.of(7), requested);
        // The flag stays set after tracking stops and is expected to clear only once 300 ms of
        // main-looper time have passed.
        assertTrue(ReflectionHelpers.<Boolean>getField(dialog, "mVolumeSliderTouched"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(ReflectionHelpers.<Boolean>getField(dialog, "mVolumeSliderTouched"));
    }
}
