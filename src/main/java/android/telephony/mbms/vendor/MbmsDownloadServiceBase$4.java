/*
 * Death recipient for an app's download status listener, registered with MbmsDownloadServiceBase.
 * When the listener's binder dies, binderDied first reports the dead callback to the service
 * through onAppCallbackDied, using the stored uid and the request's subscription id. It then
 * removes the listener's binder from the service's status-listener map and its death-recipient
 * map. Construction and binderDied both dispatch through call sites that are linked lazily by
 * Robolectric's InvokeDynamicSupport bootstrap, and whose targets are handles to the private
 * $$robo$$ bodies. Linkage keeps each linked site, handle or link error in one slot of a shared
 * seven-cell array, and later calls reuse whatever the first store put there.
 */
package android.telephony.mbms.vendor;

import android.os.IBinder;
import android.telephony.mbms.DownloadRequest;
import android.telephony.mbms.IDownloadStatusListener;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MbmsDownloadServiceBase$4 implements IBinder.DeathRecipient, ShadowedObject {

    private void __constructor__(MbmsDownloadServiceBase base, int uid, DownloadRequest request, IDownloadStatusListener listener) {
        $$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_4$__constructor__(base, uid, request, listener);
    }

    private void $$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_4$__constructor__(MbmsDownloadServiceBase base, int uid, DownloadRequest request, IDownloadStatusListener listener) {
    }

    /**
     * Reached only through the site linked in cell 3. Both removals key on listener.asBinder(), so
     * a single death clears this listener from both service maps.
     */
    private final void $$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_4$binderDied() {
        base.onAppCallbackDied(uid, downloadRequest.getSubscriptionId());
        base.mDownloadStatusListenerBinderMap.remove(listener.asBinder());
        base.mDownloadCallbackDeathRecipients.remove(listener.asBinder());
    }

    /**
     * Owning service whose callback and maps binderDied uses. Only the four-argument constructor
     * sets it, so after the no-argument constructor it is null and binderDied would throw
     * NullPointerException.
     */
    MbmsDownloadServiceBase base;

    int uid;

    /**
     * Read only for its subscription id when the binder dies.
     */
    DownloadRequest downloadRequest;

    IDownloadStatusListener listener;
    @Override
    public void binderDied() {
        binderDiedSite(this);
    }

    public Object __robo_data__;
    /**
     * The fields are set before $$robo$init and constructorSite run, so anything reached through
     * those sites sees a filled-in object.
     */
    MbmsDownloadServiceBase$4(MbmsDownloadServiceBase base, int uid, DownloadRequest request, IDownloadStatusListener listener) {
        this.base = base;
        this.uid = uid;
        this.downloadRequest = request;
        this.listener = listener;
        $$robo$init();
        constructorSite(this, base, uid, request, listener);
    }

    /**
     * Leaves base, uid, downloadRequest and listener unset, null or 0.
     */
    public MbmsDownloadServiceBase$4() {
        $$robo$init();
    }

    /**
     * A non-null __robo_data__ is never replaced, so repeated calls keep the first value returned
     * by initializingSite.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 caches the CallSite. It is built from the bootstrap handle, the name __constructor__,
     * the site type and the handle to the private body. A LinkageError from linking is cached as
     * well, so every later construction rethrows that same error and nothing is relinked.
     */
    private static void constructorSite(final MbmsDownloadServiceBase$4 self, final MbmsDownloadServiceBase base, final int uid, final DownloadRequest request, final IDownloadStatusListener listener) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked =
                    Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, base, uid, request, listener);
        } catch (Throwable t) {
            // Rethrows the target's throwable unchanged, checked or not, with no wrapping.
            throw Linkage.pass(t);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrap with an extra trailing int parameter and binds 0 at
     * index 4, which leaves the four-parameter shape of bootstrapType. A reflective failure is
     * converted by failure and cached in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked =
                    Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
            CallSite.class,
            new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class }
        );
    }
    /**
     * The receiver comes first, followed by constructorType's four parameters, in the order
     * invokeExact passes them in constructorSite.
     */
    private static MethodType constructorSiteType() {
        return MethodType.methodType(
            void.class,
            new Class<?>[] { MbmsDownloadServiceBase$4.class, MbmsDownloadServiceBase.class, int.class, DownloadRequest.class, IDownloadStatusListener.class }
        );
    }

    /**
     * findSpecial with this class as the special caller gives a non-virtual handle to the private
     * body, taking the receiver as its first argument. Cell 2 caches it.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked =
                    Linkage.keep(2, MethodHandles.lookup().findSpecial(MbmsDownloadServiceBase$4.class, "$$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_4$__constructor__", constructorType(), MbmsDownloadServiceBase$4.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        return MethodType.methodType(
            void.class,
            new Class<?>[] { MbmsDownloadServiceBase.class, int.class, DownloadRequest.class, IDownloadStatusListener.class }
        );
    }

    /**
     * Same pattern as constructorSite on cell 3, with a site type that takes only the receiver.
     */
    private static void binderDiedSite(final MbmsDownloadServiceBase$4 self) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked =
                    Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "binderDied", binderDiedSiteType(), binderDiedHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType binderDiedSiteType() {
        return MethodType.methodType(
            void.class,
            new Class<?>[] { MbmsDownloadServiceBase$4.class }
        );
    }
    /**
     * Cell 4 caches a non-virtual handle to the private binderDied body. binderDiedType has no
     * parameters, and findSpecial adds the receiver.
     */
    private static MethodHandle binderDiedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked =
                    Linkage.keep(4, MethodHandles.lookup().findSpecial(MbmsDownloadServiceBase$4.class, "$$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_4$binderDied", binderDiedType(), MbmsDownloadServiceBase$4.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType binderDiedType() {
        return MethodType.methodType(
            void.class,
            new Class<?>[] { }
        );
    }

    /**
     * Links through bootstrapInitHandle, and so passes no target handle, then returns whatever the
     * site yields for this object; $$robo$init stores that value in __robo_data__.
     */
    private static Object initializingSite(final MbmsDownloadServiceBase$4 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked =
                    Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * bootstrapInit is looked up with its three-parameter type and used as is, with no bound extra
     * argument. Cell 6 caches it.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked =
                    Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(
            CallSite.class,
            new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class }
        );
    }
    private static MethodType initializingType() {
        return MethodType.methodType(
            Object.class,
            new Class<?>[] { MbmsDownloadServiceBase$4.class }
        );
    }

    // Lazily linked call sites and method handles, one cell per site; link failures are kept and rethrown.
    private static final class Linkage {
        Linkage(Object v, LinkageError e) { this.value = v; this.error = e; }
        /**
         * compareAndSet fills only an empty slot, and reading the slot back means threads that
         * race to link all get the first entry stored, whether it holds a value or an error.
         */
        static Linkage keep(int n, Object v, LinkageError e) {
            cells.compareAndSet(n, null, new Linkage(v, e)); return cells.get(n);
        }
        /**
         * A cached error is thrown on every call, so a failed link stays failed.
         */
        Object get() { if (error != null) throw error; return value; }
        final Object value; final LinkageError error;
        /**
         * Seven slots, indexed 0 to 6 by the methods above.
         */
        static final AtomicReferenceArray<Linkage>
        cells = new AtomicReferenceArray<>(7);
        /**
         * Calls the bootstrap with the lookup, name, type and any target handle. a[2] is the
         * expected MethodType, so a site whose target has any other type is rejected. Errors pass
         * through, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle b, Object... a) {
            try {
                Object cs = b.invokeWithArguments(a);
                if (!(cs instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)cs).getTarget().type().equals(a[2])) throw new WrongMethodTypeException();
                return cs;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, invokes it, and
         * passes the result through an identity handle for the class in a[2], which converts the
         * result to that type.
         */
        static Object constant(MethodHandle b, Object... a) {
            try {
                if (b.type().parameterCount() < 2 || b.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) a[2]).invoke(b.invokeWithArguments(a));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * An existing LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
         * anything else maps to IncompatibleClassChangeError, with the cause attached, or the
         * exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException r) {
            if (r.getCause() instanceof LinkageError) return (LinkageError) r.getCause();
            LinkageError e = new IncompatibleClassChangeError(r.getMessage());
            if (r instanceof IllegalAccessException) e = new IllegalAccessError(r.getMessage());
            if (r instanceof NoSuchMethodException) e = new NoSuchMethodError(r.getMessage());
            if (r instanceof NoSuchFieldException) e = new NoSuchFieldError(r.getMessage());
            e.initCause(r.getCause() == null ? r : r.getCause()); return e;
        }
        /**
         * The unchecked cast to the inferred T lets checked exceptions leave methods that declare
         * none. The RuntimeException return type only lets callers write throw, and nothing is
         * ever returned.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
