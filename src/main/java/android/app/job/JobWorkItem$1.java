/*
 * Provides the Parcelable.Creator for JobWorkItem, routing construction, createFromParcel and
 * newArray through call sites from Robolectric's InvokeDynamicSupport bootstraps instead of
 * invoking the private body methods directly. Each public method passes its receiver and arguments
 * to a static helper. On first use the helper links a CallSite and stores it, or stores the
 * LinkageError from linking, in one slot of the shared Linkage.cells array. Each bootstrap call
 * receives a findSpecial handle to the matching private body. The constructor calls $$robo$init
 * first, which fills __robo_data__ through the "initializing" site, and then the constructor site.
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

public class JobWorkItem$1 implements Parcelable.Creator<JobWorkItem>, ShadowedObject {

    /**
     * Set from the "initializing" call site's result; it is null until $$robo$init runs, and
     * $$robo$getData returns it as stored.
     */
    public Object __robo_data__;

    /**
     * Assigns __robo_data__ only while it is null, so the first non-null result is kept; a null
     * result from callInit lets a later call run the site again.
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
        $$robo$$android_app_job_JobWorkItem_1$__constructor__();
    }

    private void $$robo$$android_app_job_JobWorkItem_1$__constructor__() {
    }

    @Override
    public JobWorkItem createFromParcel(Parcel parcel) {
        // Delegates to the "createFromParcel" call site, so the target chosen by the bootstrap,
        // not the body below, decides what is returned.
        return callCreateFromParcel(this, parcel);
    }

    /**
     * Body given to the bootstrap through the findSpecial handle in cell 4; it reads a JobWorkItem
     * from the parcel with the JobWorkItem(Parcel) constructor.
     */
    private final JobWorkItem $$robo$$android_app_job_JobWorkItem_1$createFromParcel(Parcel parcel) {
        return new JobWorkItem(parcel);
    }

    @Override
    public JobWorkItem[] newArray(int size) {
        return callNewArray(this, size);
    }

    private final JobWorkItem[] $$robo$$android_app_job_JobWorkItem_1$newArray(int size) {
        // A size of zero gives an empty array; a negative size makes this line throw
        // NegativeArraySizeException.
        return new JobWorkItem[size];
    }

    /**
     * $$robo$init must run first so that __robo_data__ is already set when the constructor call
     * site is invoked.
     */
    JobWorkItem$1() {
        $$robo$init();
        callConstructor(this);
    }

    /**
     * Links cell 0 once, giving the bootstrap the lookup, the name "__constructor__", the type
     * (JobWorkItem$1)void and the body handle. The catch takes only LinkageError, which covers the
     * BootstrapMethodError that site wraps other failures in and the cached errors thrown back by
     * the handle helpers.
     */
    private static void callConstructor(JobWorkItem$1 instance) {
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
        // Because get() is inside the try, a cached linking error is rethrown through pass
        // unchanged, the same way as any exception from the target.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException> pass(thrown);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrap with parameters (Lookup, String, MethodType,
     * MethodHandle, int) and fixes the int at index 4 to 0. The resulting four-parameter handle
     * matches bootstrapType, which is what site is called with.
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
                // The reflective failure is converted to a LinkageError and cached, so every later
                // request for cell 1 throws the same error without a new lookup.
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
        return MethodType.methodType(void.class, new Class<?>[] { JobWorkItem$1.class });
    }

    /**
     * findSpecial, with this class as the special caller, binds the private body non-virtually and
     * adds the receiver as the first parameter: ()void becomes (JobWorkItem$1)void, equal to
     * constructorType, as site requires.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(JobWorkItem$1.class,
                        "$$robo$$android_app_job_JobWorkItem_1$__constructor__",
                        noArgsVoidType(),
                        JobWorkItem$1.class),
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
     * Repeats the link-once pattern on cell 3; invokeExact needs exactly (JobWorkItem$1,
     * Parcel)JobWorkItem, given by the static argument types and the cast on the result.
     */
    private static JobWorkItem callCreateFromParcel(JobWorkItem$1 instance, Parcel parcel) {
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
            return ((JobWorkItem) ((CallSite) linked.get()).getTarget().invokeExact(instance, parcel));
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException> pass(thrown);
        }
    }

    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(JobWorkItem.class, new Class<?>[] { JobWorkItem$1.class, Parcel.class });
    }

    /**
     * createFromParcelType (Parcel)JobWorkItem plus the receiver gives (JobWorkItem$1,
     * Parcel)JobWorkItem, the type createFromParcelSiteType asks for.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(JobWorkItem$1.class,
                        "$$robo$$android_app_job_JobWorkItem_1$createFromParcel",
                        createFromParcelType(),
                        JobWorkItem$1.class),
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
        return MethodType.methodType(JobWorkItem.class, new Class<?>[] { Parcel.class });
    }

    /**
     * Links cell 5 with newArrayHandle; its (int)JobWorkItem[] type gains the receiver and becomes
     * (JobWorkItem$1, int)JobWorkItem[], equal to newArraySiteType.
     */
    private static JobWorkItem[] callNewArray(JobWorkItem$1 instance, int size) {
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
            return ((JobWorkItem[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size));
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException> pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        return MethodType.methodType(JobWorkItem[].class, new Class<?>[] { JobWorkItem$1.class, int.class });
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(JobWorkItem$1.class,
                        "$$robo$$android_app_job_JobWorkItem_1$newArray",
                        newArrayType(),
                        JobWorkItem$1.class),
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
        return MethodType.methodType(JobWorkItem[].class, new Class<?>[] { int.class });
    }

    /**
     * Uses bootstrapInit with three arguments and no body handle, unlike the other sites; site
     * compares the target with (JobWorkItem$1)Object. The value returned becomes __robo_data__.
     */
    private static Object callInit(JobWorkItem$1 instance) {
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
     * Looked up with the three-parameter initBootstrapType and used as is, without binding any
     * argument as bootstrapHandle does.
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
        return MethodType.methodType(Object.class, new Class<?>[] { JobWorkItem$1.class });
    }

    /**
     * Thread-shared lazy store of linking results: slots 0 to 8 hold the constructor site,
     * bootstrap handle, constructor body handle, createFromParcel site and handle, newArray site
     * and handle, init site and init bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        /**
         * get throws error when it is non-null and otherwise returns value.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet from null stores an entry; racing threads that linked too
         * get that stored entry back, so all threads see one shared value or one shared error.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error; else return value;
        }

        /**
         * arguments[2] is the requested MethodType, and the CallSite's target must equal it.
         * Otherwise WrongMethodTypeException is thrown; like the ClassCastException for a
         * non-CallSite result, it is not an Error and so ends up wrapped in BootstrapMethodError.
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
         * Converts a reflective exception into a LinkageError. An existing LinkageError cause is
         * returned directly; otherwise IncompatibleClassChangeError is the default, replaced by
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the matching type. For
         * example, an IllegalAccessException with no cause becomes an IllegalAccessError caused by
         * that exception.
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
         * Rethrows any Throwable, checked or not, without declaring it, since the unchecked cast
         * to T is erased. It never returns; the RuntimeException return type only lets callers
         * write throw.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
