/*
 * Covers callback paths in android.os. A SimpleClock moved to another zone keeps its millis.
 * UpdateEngine hands binder events to its callback on a Handler. An incident auth listener runs
 * inline, or on an executor once one is set. A dump callback writes a section through a file
 * descriptor. Each test reaches the binder side through a field read by reflection or a registered
 * service, then calls it the way the system would.
 */
package android.os;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import java.io.File;
import java.nio.file.Files;
import java.io.IOException;
import java.io.OutputStream;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OsCallbacksTest {

    @Test
    public void clockInAnotherZoneKeepsTheTime() {
        // Fixed millis let the zoned copy be compared exactly.
        SimpleClock utc = new SimpleClock(ZoneOffset.UTC) {
            @Override
            public long millis() {
                return 1_700_000_000_000L;
            }
        };
        // withZone gives another SimpleClock that reports the new zone but returns the same
        // millis.
        SimpleClock paris = (SimpleClock) utc.withZone(ZoneId.of("Europe/Paris"));
        assertOurs(paris.getClass());
        assertEquals(1_700_000_000_000L, paris.millis());
        assertEquals(ZoneId.of("Europe/Paris"), paris.getZone());
    }

    /** update_engine is a plain stand-in that keeps the callback bound to it, as the service does. */
    @Test
    public void updateEngineEventsReachTheCallbackOnItsHandler() throws RemoteException {
        assertOurs("android.os.UpdateEngine$1$1");
        assertOurs("android.os.UpdateEngine$1$2");
        List<String> seen = new ArrayList<>();
        UpdateEngineCallback callback = new UpdateEngineCallback() {
            @Override
            public void onStatusUpdate(int status, float percent) {
                seen.add("status " + status + " " + percent);
            }

            @Override
            public void onPayloadApplicationComplete(int errorCode) {
                seen.add("complete " + errorCode);
            }
        };
        // One-element array, so the anonymous service can hand back the stub it is bound with.
        IUpdateEngineCallback[] bound = new IUpdateEngineCallback[1];
        // Registered under the service name UpdateEngine looks up; bind only keeps the stub and
        // reports success.
        ShadowServiceManager.addBinderService("android.os.UpdateEngineService", IUpdateEngine.class, new IUpdateEngine.Default() {
            @Override
            public boolean bind(IUpdateEngineCallback stub) {
                bound[0] = stub;
                return true;
            }
        });
        // Binding with a main-looper Handler makes callback events wait for that looper.
        new UpdateEngine().bind(callback, new Handler(Looper.getMainLooper()));
        IUpdateEngineCallback stub = bound[0];

        stub.onStatusUpdate(UpdateEngine.UpdateStatusConstants.DOWNLOADING, 0.5f);
        stub.onPayloadApplicationComplete(UpdateEngine.ErrorCodeConstants.SUCCESS);
        // The stub calls return before the callback runs.
        assertTrue(seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        // The strings carry the constants' int values, 3 for DOWNLOADING and 0 for SUCCESS, with
        // 0.5 printed as a float.
        assertEquals(List.of("status 3 0.5", "complete 0"), seen);
    }

    @Test
    public void incidentAuthReachesListenerInlineOrOnExecutor() throws RemoteException {
        List<String> seen = new ArrayList<>();
        IncidentManager.AuthListener listener = new IncidentManager.AuthListener() {
            @Override
            public void onReportApproved() {
                seen.add("approved");
            }

            @Override
            public void onReportDenied() {
                seen.add("denied");
            }
        };
        // The binder-side listener read from the field; calling it stands for a report decision
        // from the system.
        IIncidentAuthListener binder = ReflectionHelpers.getField(listener, "mBinder");
        assertOurs(binder.getClass());
        // With no executor set, the approval runs inline and seen is updated before the call
        // returns.
        binder.onReportApproved();
        assertEquals(List.of("approved"), seen);

        List<Runnable> queued = new ArrayList<>();
        // An executor that only collects tasks, so the denial is queued rather than run.
        ReflectionHelpers.setField(listener, "mExecutor", (Executor) queued::add);
        binder.onReportDenied();
        assertEquals(List.of("approved"), seen);
        // Running the queue delivers the denial after the approval.
        queued.forEach(Runnable::run);
        assertEquals(List.of("approved", "denied"), seen);
    }

    @Test
    public void incidentSectionIsDumpedToThePipe() throws Exception {
        List<Integer> ids = new ArrayList<>();
        IncidentManager.DumpCallback callback = new IncidentManager.DumpCallback() {
            @Override
            public void onDumpSection(int id, OutputStream out) {
                ids.add(id);
                try (out) {
                    out.write(new byte[] {1, 2, 3});
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        };
        // The binder-side dump callback that receives the descriptor.
        IIncidentDumpCallback binder = ReflectionHelpers.getField(callback, "mBinder");
        assertOurs(binder.getClass());
        // The section id is set by hand to 3000, the value onDumpSection must receive.
        ReflectionHelpers.setField(callback, "mId", 3000);
        // A direct executor makes the dump run on this thread before the binder call returns.
        ReflectionHelpers.setField(callback, "mExecutor", (Executor) Runnable::run);
        File section = File.createTempFile("section", ".bin");

        // A write-only descriptor on a temp file takes the place of the pipe; the callback writes
        // its stream and closes it through try-with-resources.
        binder.onDumpSection(ParcelFileDescriptor.open(section, ParcelFileDescriptor.MODE_WRITE_ONLY));

        assertEquals(List.of(3000), ids);
        // The three bytes written reach the file, so the stream writes to the descriptor that was
        // passed in.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(section.toPath()));
    }
}
