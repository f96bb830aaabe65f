/*
 * Progress listener that MbmsDownloadServiceBase builds around an app's IDownloadProgressListener
 * by extending VendorDownloadProgressListener. When a RemoteException reaches onRemoteException,
 * it tells the service that the app callback died, passing the stored uid and the request's
 * subscription id. The constructor stores base, uid and request, hands the listener to the
 * superclass, and then runs $$robo$init and the constructor call site. onRemoteException and
 * construction reach their private $$robo$$ bodies only through call sites linked lazily by
 * Robolectric's InvokeDynamicSupport bootstrap. Linkage caches each site, handle or link error in
 * one slot of a seven-cell array owned by this class, and the first stored entry is reused.
 */
package android.telephony.mbms.vendor;

import android.os.RemoteException;
import android.telephony.mbms.DownloadRequest;
import android.telephony.mbms.IDownloadProgressListener;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MbmsDownloadServiceBase$5 extends MbmsDownloadServiceBase.VendorDownloadProgressListener implements ShadowedObject {

    private void __constructor__(MbmsDownloadServiceBase base, IDownloadProgressListener listener, int uid, DownloadRequest request) {
        $$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_5$__constructor__(base, listener, uid, request);
    }

    private void $$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_5$__constructor__(MbmsDownloadServiceBase base, IDownloadProgressListener listener, int uid, DownloadRequest request) {
    }

    /**
     * Runs only through the site linked in cell 3. The exception is accepted but not inspected:
     * any RemoteException leads to the same onAppCallbackDied report.
     */
    private final void $$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_5$onRemoteException(RemoteException e) {
        base.onAppCallbackDied(uid, downloadRequest.getSubscriptionId());
    }

    /**
     * Service notified on a remote failure. It is null after the no-argument constructor, where
     * onRemoteException would throw NullPointerException.
     */
    MbmsDownloadServiceBase base;

    int uid;

    /**
     * Used only for getSubscriptionId when reporting the dead callback.
     */
    DownloadRequest downloadRequest;
    @Override
    protected void onRemoteException(RemoteException e) {
        onRemoteExceptionSite(this, e);
    }

    public Object __robo_data__;
    /**
     * The listener is not stored here but goes to the superclass. uid and request are kept for the
     * later onAppCallbackDied report.
     */
    MbmsDownloadServiceBase$5(MbmsDownloadServiceBase base, IDownloadProgressListener listener, int uid, DownloadRequest request) {
        this.base = base;
        this.uid = uid;
        this.downloadRequest = request;
        super(listener);
        $$robo$init();
        constructorSite(this, base, listener, uid, request);
    }

    /**
     * Runs only the data setup; base, uid, downloadRequest and the superclass listener are left
     * unset.
     */
    public MbmsDownloadServiceBase$5() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 caches the CallSite, linked with the name __constructor__ and a type whose parameters
     * are the receiver and then the listener, uid and request in constructor order. A LinkageError
     * is cached too and rethrown by every later construction.
     */
    private static void constructorSite(final MbmsDownloadServiceBase$5 self, final MbmsDownloadServiceBase base, final IDownloadProgressListener listener, final int uid, final DownloadRequest request) {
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
            ((CallSite) linked.get()).getTarget().invokeExact(self, base, listener, uid, request);
        } catch (Throwable t) {
            // pass rethrows the target's throwable unchanged, so checked exceptions reach the
            // caller without wrapping.
            throw Linkage.pass(t);
        }
    }

    /**
     * Binds 0 as the trailing int argument of InvokeDynamicSupport.bootstrap at index 4, so the
     * handle matches bootstrapType's four parameters. Any lookup failure is stored in cell 1 as a
     * LinkageError.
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
     * Must equal the linked target's type exactly, because Linkage.site compares them and
     * invokeExact needs an exact match.
     */
    private static MethodType constructorSiteType() {
        return MethodType.methodType(
            void.class,
            new Class<?>[] { MbmsDownloadServiceBase$5.class, MbmsDownloadServiceBase.class, IDownloadProgressListener.class, int.class, DownloadRequest.class }
        );
    }

    /**
     * findSpecial with this class as the caller binds the private body non-virtually, and the
     * receiver becomes the leading parameter. Cell 2 caches the result.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked =
                    Linkage.keep(2, MethodHandles.lookup().findSpecial(MbmsDownloadServiceBase$5.class, "$$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_5$__constructor__", constructorType(), MbmsDownloadServiceBase$5.class), null);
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
            new Class<?>[] { MbmsDownloadServiceBase.class, IDownloadProgressListener.class, int.class, DownloadRequest.class }
        );
    }

    /**
     * Cell 3 caches the site for onRemoteException, built and cached with the same error handling
     * as constructorSite, and its target receives the object and the exception.
     */
    private static void onRemoteExceptionSite(final MbmsDownloadServiceBase$5 self, final RemoteException e) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked =
                    Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onRemoteException", onRemoteExceptionSiteType(), onRemoteExceptionHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, e);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType onRemoteExceptionSiteType() {
        return MethodType.methodType(
            void.class,
            new Class<?>[] { MbmsDownloadServiceBase$5.class, RemoteException.class }
        );
    }
    /**
     * Cell 4 caches a non-virtual handle to the private onRemoteException body, found with the
     * single RemoteException parameter of onRemoteExceptionType.
     */
    private static MethodHandle onRemoteExceptionHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked =
                    Linkage.keep(4, MethodHandles.lookup().findSpecial(MbmsDownloadServiceBase$5.class, "$$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_5$onRemoteException", onRemoteExceptionType(), MbmsDownloadServiceBase$5.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onRemoteExceptionType() {
        return MethodType.methodType(
            void.class,
            new Class<?>[] { RemoteException.class }
        );
    }

    /**
     * Links with bootstrapInitHandle and no target handle. The value the site returns for this
     * object is what $$robo$init keeps in __robo_data__.
     */
    private static Object initializingSite(final MbmsDownloadServiceBase$5 self) {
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
     * bootstrapInit is used with its three-parameter type unchanged. A reflective failure becomes
     * a LinkageError through failure and is cached in cell 6.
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
            new Class<?>[] { MbmsDownloadServiceBase$5.class }
        );
    }

    // Lazily linked call sites and method handles, one cell per site; link failures are kept and rethrown.
    private static final class Linkage {
        Linkage(Object v, LinkageError e) { this.value = v; this.error = e; }
        /**
         * Only an empty slot is filled, and reading it back makes every racing caller use the
         * first stored entry, so all threads link to the same site or share the same error.
         */
        static Linkage keep(int n, Object v, LinkageError e) {
            cells.compareAndSet(n, null, new Linkage(v, e)); return cells.get(n);
        }
        /**
         * Throws the cached error on each call, so a slot that failed to link is never retried.
         */
        Object get() { if (error != null) throw error; return value; }
        final Object value; final LinkageError error;
        /**
         * One slot per site or handle, indexed 0 to 6; these slots belong to this class alone.
         */
        static final AtomicReferenceArray<Linkage>
        cells = new AtomicReferenceArray<>(7);
        /**
         * a[2] holds the expected MethodType, so a site whose target has a different type fails
         * with WrongMethodTypeException. Errors propagate, and anything else becomes a
         * BootstrapMethodError.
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
         * Accepts only bootstraps whose first of at least two parameters is a Lookup, then
         * converts the bootstrap's result through an identity handle for the class in a[2].
         */
        static Object constant(MethodHandle b, Object... a) {
            try {
                if (b.type().parameterCount() < 2 || b.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) a[2]).invoke(b.invokeWithArguments(a));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * An existing LinkageError cause is returned unchanged. Otherwise the reflective exception
         * maps to IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
         * IncompatibleClassChangeError, with the original cause, or the exception itself,
         * attached.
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
         * The cast to T is unchecked, so any throwable, checked ones included, leaves as is. The
         * RuntimeException return type exists only so that callers can write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
