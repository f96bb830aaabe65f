/*
 * Sends window-inset, magnification and remote-animation value types through
 * testing.Parcels.roundTrip with each type's CREATOR and checks the copy against what was sent.
 * Types compared with equals are checked whole; the others are checked field by field through
 * getters or public fields. Every test also checks that the CREATOR's newArray returns an array of
 * the requested length.
 */
package android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Parcels.roundTrip;

import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.app.WindowConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewParcelTest {

    /**
     * Status-bar control with the given id, surface position (3, 4), a top inset hint of 24 and
     * initially visible, the values the assertions below read back.
     */
    private static InsetsSourceControl control(int id) {
        InsetsSourceControl control = new InsetsSourceControl(id, WindowInsets.Type.statusBars(), null, true,
                new Point(3, 4), Insets.of(0, 24, 0, 0));
        return control;
    }

    @Test
    public void insetsSourceComesBack() {
        InsetsSource sent = new InsetsSource(7, WindowInsets.Type.navigationBars()).setFrame(0, 100, 50, 120)
                .setVisible(true);
        InsetsSource got = roundTrip(sent, InsetsSource.CREATOR);
        assertEquals(sent, got);
        assertEquals(new Rect(0, 100, 50, 120), got.getFrame());
        assertEquals(2, InsetsSource.CREATOR.newArray(2).length);
    }

    @Test
    public void insetsSourceControlComesBack() {
        InsetsSourceControl got = roundTrip(control(5), InsetsSourceControl.CREATOR);
        assertEquals(5, got.getId());
        assertEquals(new Point(3, 4), got.getSurfacePosition());
        assertEquals(Insets.of(0, 24, 0, 0), got.getInsetsHint());
        assertTrue(got.isInitiallyVisible());
        assertEquals(2, InsetsSourceControl.CREATOR.newArray(2).length);
    }

    @Test
    public void insetsSourceControlArrayComesBack() {
        InsetsSourceControl.Array sent = new InsetsSourceControl.Array();
        // Two controls, so order must survive: element 1 must still have id 2.
        sent.set(new InsetsSourceControl[] {control(1), control(2)}, false);
        InsetsSourceControl.Array got = roundTrip(sent, InsetsSourceControl.Array.CREATOR);
        assertEquals(2, got.get().length);
        assertEquals(2, got.get()[1].getId());
        assertEquals(2, InsetsSourceControl.Array.CREATOR.newArray(2).length);
    }

    @Test
    public void insetsStateComesBack() {
        InsetsState sent = new InsetsState();
        sent.setDisplayFrame(new Rect(0, 0, 400, 800));
        // Creates source 9 inside the state, so the state's copy must carry the nested source and
        // its frame.
        sent.getOrCreateSource(9, WindowInsets.Type.statusBars()).setFrame(0, 0, 400, 30);
        InsetsState got = roundTrip(sent, InsetsState.CREATOR);
        assertEquals(sent, got);
        assertEquals(new Rect(0, 0, 400, 30), got.peekSource(9).getFrame());
        assertEquals(2, InsetsState.CREATOR.newArray(2).length);
    }

    @Test
    public void magnificationSpecComesBack() {
        MagnificationSpec sent = new MagnificationSpec();
        // Scale 2 and offsets 10 and 20; the assertions read scale and offsetY, and delta 0
        // requires exact float equality.
        sent.initialize(2f, 10f, 20f);
        MagnificationSpec got = roundTrip(sent, MagnificationSpec.CREATOR);
        assertEquals(sent, got);
        assertEquals(2f, got.scale, 0f);
        assertEquals(20f, got.offsetY, 0f);
        assertEquals(2, MagnificationSpec.CREATOR.newArray(2).length);
    }

    @Test
    public void remoteAnimationAdapterComesBack() {
        // Null runner, duration 300, status-bar transition delay 50 and changeNeedsSnapshot true,
        // as the getters below confirm; the calling pid and uid are set but not checked.
        RemoteAnimationAdapter sent = new RemoteAnimationAdapter(null, 300, 50, true);
        sent.setCallingPidUid(11, 22);
        RemoteAnimationAdapter got = roundTrip(sent, RemoteAnimationAdapter.CREATOR);
        assertEquals(300, got.getDuration());
        assertEquals(50, got.getStatusBarTransitionDelay());
        assertTrue(got.getChangeNeedsSnapshot());
        assertEquals(2, RemoteAnimationAdapter.CREATOR.newArray(2).length);
    }

    @Test
    public void remoteAnimationTargetComesBack() {
        // Only task id, mode, clip rect, position and allowEnterPip are checked after the copy;
        // the other arguments, null ones included, only have to survive the trip.
        RemoteAnimationTarget sent = new RemoteAnimationTarget(4, RemoteAnimationTarget.MODE_OPENING, null, true,
                new Rect(1, 2, 3, 4), new Rect(0, 5, 0, 0), 2, new Point(6, 7), new Rect(0, 0, 10, 10),
                new Rect(0, 0, 20, 20), new WindowConfiguration(), false, null, new Rect(0, 0, 5, 5), null, true);
        RemoteAnimationTarget got = roundTrip(sent, RemoteAnimationTarget.CREATOR);
        assertEquals(4, got.taskId);
        assertEquals(RemoteAnimationTarget.MODE_OPENING, got.mode);
        assertEquals(new Rect(1, 2, 3, 4), got.clipRect);
        assertEquals(new Point(6, 7), got.position);
        assertTrue(got.allowEnterPip);
        assertEquals(2, RemoteAnimationTarget.CREATOR.newArray(2).length);
    }
}
