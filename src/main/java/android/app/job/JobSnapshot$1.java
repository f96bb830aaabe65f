/*
 * Implements Parcelable.Creator for JobSnapshot by sending the constructor, createFromParcel and
 * newArray through call sites built by Robolectric's InvokeDynamicSupport bootstrap methods, not
 * by calling the private body methods directly. Each public entry point hands its receiver and
 * arguments to a static helper. On first use that helper links a CallSite and caches it, or caches
 * the LinkageError from linking, in one slot of the shared Linkage.cells array. The bootstrap is
 * given a findSpecial handle to the matching private body method. Construction first runs
 * $$robo$init, which fills __robo_data__ through the "initializing" site, and only then invokes
 * the constructor site.
 */
package android.app.job;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class JobSnapshot$1
        implements Parcelable.Creator<JobSnapshot>, ShadowedObject {

    /**
     * Holds the object returned by the "initializing" call site; it stays null until $$robo$init
     * runs, and $$robo$getData returns it unchanged.
     */
    public Object __robo_data__;

    /**
     * Fills __robo_data__ only while it is null, so repeated calls keep the first non-null result;
     * if callInit returns null, the next call invokes the site again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = callInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private void __constructor__() {
        $$robo$$android_app_job_JobSnapshot_1$__constructor__();
    }

    private void $$robo$$android_app_job_JobSnapshot_1$__constructor__() {
    }

    @Override
    public JobSnapshot createFromParcel(Parcel parcel) {
        // Goes through the "createFromParcel" call site rather than the private body below, so the
        // target installed by the bootstrap produces the result.
        return callCreateFromParcel(this, parcel);
    }

    /**
     * Body passed to the bootstrap as the findSpecial handle cached in cell 4; it builds the
     * JobSnapshot from the parcel with the JobSnapshot(Parcel) constructor.
     */
    private final JobSnapshot $$robo$$android_app_job_JobSnapshot_1$createFromParcel(Parcel parcel) {
        return new JobSnapshot(parcel);
    }

    @Override
    public JobSnapshot[] newArray(int size) {
        return callNewArray(this, size);
    }

    private final JobSnapshot[] $$robo$$android_app_job_JobSnapshot_1$newArray(int size) {
        // A negative size makes this array creation throw NegativeArraySizeException; zero gives
        // an empty array.
        return new JobSnapshot[size];
    }

    /**
     * Order matters: $$robo$init sets __robo_data__ before callConstructor runs the constructor
     * call site.
     */
    JobSnapshot$1() {
        $$robo$init();
        callConstructor(this);
    }

    /**
     * Links cell 0 once by giving the bootstrap the lookup, the name "__constructor__", the type
     * (JobSnapshot$1)void and the body handle. Only LinkageError is caught and cached, which
     * covers the BootstrapMethodError that site wraps other failures in and the errors the handle
     * helpers rethrow from their own cells.
     */
    private static void callConstructor(JobSnapshot$1 instance) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        constructorType(),
                        constructorHandle()),
                        (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, (Object)null, error);
            }
        }
        // get() runs inside the try, so a cached linking error thrown here reaches pass and leaves
        // unchanged, as does any exception thrown by the target.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException> pass(thrown);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap with parameters (Lookup, String, MethodType,
     * MethodHandle, int) and binds the int at index 4 to 0. That leaves the four-parameter shape
     * of bootstrapType that the three call-site helpers pass to site.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrap",
                        bootstrapType().appendParameterTypes(int.class)), 4, 0),
                        (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                // A failed reflective lookup is turned into the matching LinkageError before it is
                // cached, so every later use of cell 1 throws that same error.
                linked = Linkage.keep(1, (Object)null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, (Object)null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class<?>[] { JobSnapshot$1.class });
    }

    /**
     * findSpecial with this class as the special caller binds the private body without virtual
     * dispatch and prepends the receiver: noArgsVoidType ()void becomes (JobSnapshot$1)void, which
     * equals constructorType, so the type check in site passes.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(JobSnapshot$1.class,
                        "$$robo$$android_app_job_JobSnapshot_1$__constructor__",
                        noArgsVoidType(),
                        JobSnapshot$1.class),
                        (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, (Object)null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, (Object)null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgsVoidType() {
        return MethodType.methodType(void.class, new Class<?>[] { });
    }

    /**
     * Same link-once pattern as callConstructor, on cell 3; invokeExact needs the call to match
     * (JobSnapshot$1, Parcel)JobSnapshot exactly, which the cast on the result and the static
     * argument types provide.
     */
    private static JobSnapshot callCreateFromParcel(JobSnapshot$1 instance, Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "createFromParcel",
                        createFromParcelSiteType(),
                        createFromParcelHandle()),
                        (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, (Object)null, error);
            }
        }
        try {
            return ((JobSnapshot) ((CallSite) linked.get()).getTarget().invokeExact(instance, parcel));
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException> pass(thrown);
        }
    }

    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(JobSnapshot.class, new Class<?>[] { JobSnapshot$1.class, Parcel.class });
    }

    /**
     * The handle built from createFromParcelType, (Parcel)JobSnapshot, gains the receiver and
     * becomes (JobSnapshot$1, Parcel)JobSnapshot, matching createFromParcelSiteType.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(JobSnapshot$1.class,
                        "$$robo$$android_app_job_JobSnapshot_1$createFromParcel",
                        createFromParcelType(),
                        JobSnapshot$1.class),
                        (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, (Object)null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, (Object)null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(JobSnapshot.class, new Class<?>[] { Parcel.class });
    }

    /**
     * Links cell 5 with newArrayHandle, whose (int)JobSnapshot[] type becomes (JobSnapshot$1,
     * int)JobSnapshot[] after findSpecial and so equals newArraySiteType.
     */
    private static JobSnapshot[] callNewArray(JobSnapshot$1 instance, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "newArray",
                        newArraySiteType(),
                        newArrayHandle()),
                        (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, (Object)null, error);
            }
        }
        try {
            return ((JobSnapshot[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size));
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException> pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        return MethodType.methodType(JobSnapshot[].class, new Class<?>[] { JobSnapshot$1.class, int.class });
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(JobSnapshot$1.class,
                        "$$robo$$android_app_job_JobSnapshot_1$newArray",
                        newArrayType(),
                        JobSnapshot$1.class),
                        (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, (Object)null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, (Object)null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(JobSnapshot[].class, new Class<?>[] { int.class });
    }

    /**
     * Unlike the other sites, this one uses bootstrapInit with three arguments and no body handle;
     * site checks the target against the type (JobSnapshot$1)Object. The result becomes
     * __robo_data__.
     */
    private static Object callInit(JobSnapshot$1 instance) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(),
                        MethodHandles.lookup(),
                        "initializing",
                        initSiteType()),
                        (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, (Object)null, error);
            }
        }
        try {
            return ((Object) ((CallSite) linked.get()).getTarget().invokeExact(instance));
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException> pass(thrown);
        }
    }

    /**
     * Resolved with the three-parameter initBootstrapType as is; unlike bootstrapHandle, no
     * argument is bound.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrapInit",
                        initBootstrapType()),
                        (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, (Object)null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, (Object)null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, new Class<?>[] { JobSnapshot$1.class });
    }

    /**
     * Lazy cache of linking results shared by all threads: slots 0 to 8 hold the constructor site,
     * bootstrap handle, constructor body handle, createFromParcel site and handle, newArray site
     * and handle, init site and init bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        /**
         * get returns value unless error is non-null, in which case it throws error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first of racing threads store its entry; every
         * caller gets the stored one back, so all threads share one value or one error even if
         * several linked at once.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error; else return value;
        }

        /**
         * arguments[2] is the requested MethodType, and the returned CallSite's target must have
         * exactly that type. A mismatch throws WrongMethodTypeException and a non-CallSite result
         * throws ClassCastException; since neither is an Error, both are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is;
         * otherwise the default is IncompatibleClassChangeError, replaced by IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError for the matching exception. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError)thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
            return error;
        }

        /**
         * Throws any Throwable without declaring it: the cast to T is unchecked and erased, so
         * checked exceptions from invokeExact leave unchanged. It never returns; the
         * RuntimeException return type only lets callers write throw.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
