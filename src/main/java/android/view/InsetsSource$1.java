/*
 * A Parcelable.Creator for InsetsSource whose Parcelable methods are routed through call sites
 * linked at runtime by Robolectric's InvokeDynamicSupport, rather than calling their bodies
 * directly. The bodies sit in the private $$robo$$ methods. Each is found with findSpecial and
 * handed to a bootstrap, and the CallSite it returns is invoked with invokeExact. Every handle and
 * call site is linked lazily into a shared, fixed set of nine Linkage cells, so each is resolved
 * at most once per class. Constructing an instance runs the initializing site before the
 * constructor site, so the instance data exists before any routed body runs.
 */
package android.view;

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

public class InsetsSource$1 implements Parcelable.Creator<InsetsSource>, ShadowedObject {
    /**
     * The constructor body has nothing to do; constructorHandle passes it to the bootstrap of the
     * constructor call site.
     */
    private void $$robo$$android_view_InsetsSource_1$__constructor__() {
    }

    /**
     * Builds the InsetsSource through its Parcel constructor; this body is reached only through
     * createFromParcelHandle and cell 3's call site.
     */
    private final InsetsSource $$robo$$android_view_InsetsSource_1$createFromParcel(Parcel in) {
        return new InsetsSource(in);
    }

    /**
     * A negative size throws NegativeArraySizeException here, and invokeNewArray rethrows it
     * unwrapped through Linkage.pass.
     */
    private final InsetsSource[] $$robo$$android_view_InsetsSource_1$newArray(int size) {
        return new InsetsSource[size];
    }

    /**
     * Holds whatever the initializing call site returned; $$robo$init fills it and $$robo$getData
     * exposes it.
     */
    public Object __robo_data__;

    private void __constructor__() {
        $$robo$$android_view_InsetsSource_1$__constructor__();
    }

    InsetsSource$1() {
        // Init must come first so that __robo_data__ is already set when the constructor call site
        // runs.
        $$robo$init();
        invokeConstructor(this);
    }

    @Override // android.os.Parcelable.Creator
    public InsetsSource createFromParcel(Parcel parcel) {
        // Delegates to the linked call site in cell 3, not to the $$robo$$ body directly.
        return invokeCreateFromParcel(this, parcel);
    }

    @Override // android.os.Parcelable.Creator
    public InsetsSource[] newArray(int i) {
        return invokeNewArray(this, i);
    }

    protected void $$robo$init() {
        // The null check makes initialization run once per instance, unless the site itself
        // returns null.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void invokeConstructor(InsetsSource$1 o) {
        // Cell 0 caches the constructor CallSite; on first use it is built from the bootstrap
        // handle, this class's lookup, the name, the site type and the direct handle.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // A cached failure is rethrown on every later call, so a broken link fails the same way
        // each time instead of being retried.
        if (linkage.error != null) {
            throw linkage.error;
        }
        // invokeExact demands an exact type match; a void statement with one InsetsSource$1
        // argument matches constructorType.
        try {
            ((CallSite) linkage.value).getTarget().invokeExact(o);
        } catch (Throwable t) {
            // Any throwable from the target, checked or not, is rethrown as-is instead of being
            // wrapped.
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // The bootstrap is looked up with an extra trailing int parameter; insertArguments
                // binds position 4 to 0, leaving the four-parameter shape of bootstrapType that
                // Linkage.site invokes with four arguments.
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (IllegalAccessException | NoSuchMethodException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(1, null, e2);
            }
        }
        if (linkage.error != null) {
            throw linkage.error;
        }
        return (MethodHandle) linkage.value;
    }

    private static MethodType bootstrapType() {
        // These are the lookup, name, site type and direct target handle that Linkage.site passes
        // in that order.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, InsetsSource$1.class);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // With findSpecial the receiver becomes the first parameter, so the handle's type
                // is (InsetsSource$1)void, which equals constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(InsetsSource$1.class, "$$robo$$android_view_InsetsSource_1$__constructor__", voidNoArgsType(), InsetsSource$1.class), null);
            } catch (IllegalAccessException | NoSuchMethodException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(2, null, e2);
            }
        }
        if (linkage.error != null) {
            throw linkage.error;
        }
        return (MethodHandle) linkage.value;
    }

    private static MethodType voidNoArgsType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    private static InsetsSource invokeCreateFromParcel(InsetsSource$1 o, Parcel p0) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        if (linkage.error != null) {
            throw linkage.error;
        }
        try {
            // The cast is part of the invokeExact signature; without it the call would be typed as
            // returning Object and fail with WrongMethodTypeException.
            return (InsetsSource) ((CallSite) linkage.value).getTarget().invokeExact(o, p0);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(InsetsSource.class, InsetsSource$1.class, Parcel.class);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // The resulting handle type, (InsetsSource$1, Parcel)InsetsSource, is exactly
                // createFromParcelSiteType, which Linkage.site checks the target against.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(InsetsSource$1.class, "$$robo$$android_view_InsetsSource_1$createFromParcel", createFromParcelType(), InsetsSource$1.class), null);
            } catch (IllegalAccessException | NoSuchMethodException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(4, null, e2);
            }
        }
        if (linkage.error != null) {
            throw linkage.error;
        }
        return (MethodHandle) linkage.value;
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(InsetsSource.class, Parcel.class);
    }

    private static InsetsSource[] invokeNewArray(InsetsSource$1 o, int p0) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        if (linkage.error != null) {
            throw linkage.error;
        }
        try {
            // Integer.TYPE in newArraySiteType matches the primitive int argument here; a boxed
            // Integer would not match under invokeExact.
            return (InsetsSource[]) ((CallSite) linkage.value).getTarget().invokeExact(o, p0);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType newArraySiteType() {
        return MethodType.methodType(InsetsSource[].class, InsetsSource$1.class, Integer.TYPE);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(InsetsSource$1.class, "$$robo$$android_view_InsetsSource_1$newArray", newArrayType(), InsetsSource$1.class), null);
            } catch (IllegalAccessException | NoSuchMethodException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(6, null, e2);
            }
        }
        if (linkage.error != null) {
            throw linkage.error;
        }
        return (MethodHandle) linkage.value;
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(InsetsSource[].class, Integer.TYPE);
    }

    private static Object invokeInitializing(InsetsSource$1 o) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                // Unlike the other sites, bootstrapInit receives no direct handle, so its site is
                // built from the lookup, name and type alone.
                linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }
        if (linkage.error != null) {
            throw linkage.error;
        }
        try {
            return (Object) ((CallSite) linkage.value).getTarget().invokeExact(o);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                // bootstrapInit is looked up with its exact three-parameter type, so no argument
                // needs binding as for the main bootstrap.
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (IllegalAccessException | NoSuchMethodException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(8, null, e2);
            }
        }
        if (linkage.error != null) {
            throw linkage.error;
        }
        return (MethodHandle) linkage.value;
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, InsetsSource$1.class);
    }

    // Lazily linked call sites and method handles, one per cell; a failed link is kept and rethrown on every use.
    private static final class Linkage {
        /**
         * Cells 0 to 8 hold, in order, the constructor site, the bootstrap handle, the constructor
         * handle, the createFromParcel site and handle, the newArray site and handle, the
         * initializing site and the bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first value stored in a cell is kept; a thread that loses the race discards
            // its own result and returns the winner's, so every caller sees one linkage.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) result;
                // args[2] is the requested MethodType, so a bootstrap that returns a site of a
                // different shape is rejected before invokeExact could misbehave.
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Non-Error failures, including the ClassCastException and
                // WrongMethodTypeException above, become a BootstrapMethodError, a LinkageError
                // that the callers cache in their cell.
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // If reflection already wrapped a LinkageError, that error is reused; otherwise, for
            // example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the
            // same message and the exception itself as its cause.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        // Rethrows any throwable without the compiler requiring it to be declared.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The unchecked cast to T is erased, so the original throwable is thrown unchanged;
            // the RuntimeException return type only lets callers write throw Linkage.pass(t), and
            // the method never returns.
            throw (T) throwable;
        }
    }
}
