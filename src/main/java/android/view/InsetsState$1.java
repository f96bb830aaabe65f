/*
 * Implements the Parcelable.Creator for InsetsState so that each public entry point, the
 * constructor included, reaches its real body only through a call site built at runtime by
 * Robolectric's InvokeDynamicSupport. Each public method hands off to a static invoke helper. On
 * first use that helper asks a bootstrap handle for a CallSite aimed at the matching private
 * $$robo$$ method, then calls the site's target with invokeExact. Linked sites, handles and
 * linking errors are kept in the shared Linkage.cells array, one cell per item, so later calls
 * reuse the first result. The constructor runs $$robo$init before invokeConstructor so
 * __robo_data__ is in place before any routed body runs.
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

public class InsetsState$1 implements Parcelable.Creator<InsetsState>, ShadowedObject {
    /**
     * Per-instance data returned by the initializing call site; $$robo$init fills it only while it
     * is still null, and $$robo$getData hands it out.
     */
    public Object __robo_data__;

    /**
     * Real constructor body, empty here; it is reached through the call site in cell 0 rather than
     * called directly.
     */
    private void $$robo$$android_view_InsetsState_1$__constructor__() {
    }

    /**
     * Real body behind createFromParcel, reached through the call site in cell 3; it builds the
     * result with the InsetsState(Parcel) constructor.
     */
    private final InsetsState $$robo$$android_view_InsetsState_1$createFromParcel(Parcel in) {
        return new InsetsState(in);
    }

    /**
     * Real body behind newArray: a size of 0 gives an empty array, and a negative size throws
     * NegativeArraySizeException, which invokeNewArray rethrows unchanged.
     */
    private final InsetsState[] $$robo$$android_view_InsetsState_1$newArray(int size) {
        return new InsetsState[size];
    }

    private void __constructor__() {
        $$robo$$android_view_InsetsState_1$__constructor__();
    }

    /**
     * Order matters here: $$robo$init sets __robo_data__ first, and only then does the routed
     * constructor body run through cell 0.
     */
    InsetsState$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Like newArray below, this goes through a static helper, so the private body is reached only
     * via its linked call site.
     */
    public InsetsState createFromParcel(Parcel parcel) {
        return invokeCreateFromParcel(this, parcel);
    }

    public InsetsState[] newArray(int i) {
        return invokeNewArray(this, i);
    }

    /**
     * Asks the initializing call site in cell 7 for this instance's data; the null check keeps a
     * value already in place from being replaced.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links cell 0 on first use by giving the bootstrap handle the lookup, the name
     * __constructor__, the site type (InsetsState$1)void and the direct handle to the empty body.
     * A LinkageError raised while linking is stored in the cell, so this and every later
     * construction rethrows that same error instead of trying again.
     */
    private static void invokeConstructor(InsetsState$1 this_) {
        Object linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, (Object)null, error);
            }
        }

        // The call has no result, so its type is (InsetsState$1)void; site() has already checked
        // that this equals the target's type. Any throwable from the body is rethrown unchanged by
        // pass.
        try {
            ((CallSite)((Linkage)linked).get()).getTarget().invokeExact(this_);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }

    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap with the four bootstrap parameters plus a trailing
     * int, then fixes that int to 0 with insertArguments at index 4. The result takes exactly the
     * lookup, name, type and target handle that site() passes. A ReflectiveOperationException is
     * turned into a LinkageError by failure and stored in cell 1 like any other linking error.
     */
    private static MethodHandle bootstrapHandle() {
        Object linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, (Object)null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)((Linkage)linked).get();
    }

    private static MethodType bootstrapType() {
        // The parameters are lookup, name, call-site type and target handle, returning CallSite,
        // which is the shape site() invokes with.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class[] parameters = new Class[]{InsetsState$1.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial with the class itself as caller binds the private body without virtual dispatch
     * and puts the receiver first. That turns ()void into (InsetsState$1)void, which equals
     * constructorType as site() requires.
     */
    private static MethodHandle constructorHandle() {
        Object linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(InsetsState$1.class, "$$robo$$android_view_InsetsState_1$__constructor__", noArgsVoidType(), InsetsState$1.class), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, (Object)null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, (Object)null, error);
            }
        }

        return (MethodHandle)((Linkage)linked).get();
    }

    private static MethodType noArgsVoidType() {
        Class[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Follows the same linking pattern as invokeConstructor, on cell 3, with site type
     * (InsetsState$1,Parcel)InsetsState and the body handle from cell 4.
     */
    private static InsetsState invokeCreateFromParcel(InsetsState$1 this_, Parcel parcel) {
        Object linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, (Object)null, error);
            }
        }

        try {
            // The cast is part of invokeExact's call type; without it the return type would be
            // Object, no longer equal to the target's type, and the call would throw
            // WrongMethodTypeException.
            return (InsetsState)((CallSite)((Linkage)linked).get()).getTarget().invokeExact(this_, parcel);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class[] parameters = new Class[]{InsetsState$1.class, Parcel.class};
        return MethodType.methodType(InsetsState.class, parameters);
    }

    /**
     * Cell 4 holds the direct handle to the private createFromParcel body; putting the receiver
     * first turns (Parcel)InsetsState into the site type.
     */
    private static MethodHandle createFromParcelHandle() {
        Object linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(InsetsState$1.class, "$$robo$$android_view_InsetsState_1$createFromParcel", createFromParcelType(), InsetsState$1.class), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, (Object)null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, (Object)null, error);
            }
        }

        return (MethodHandle)((Linkage)linked).get();
    }

    private static MethodType createFromParcelType() {
        Class[] parameters = new Class[]{Parcel.class};
        return MethodType.methodType(InsetsState.class, parameters);
    }

    /**
     * Links cell 5 with site type (InsetsState$1,int)InsetsState[], backed by the handle in cell
     * 6. The int stays primitive, so invokeExact's type matches with no boxing.
     */
    private static InsetsState[] invokeNewArray(InsetsState$1 this_, int i) {
        Object linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, (Object)null, error);
            }
        }

        try {
            return (InsetsState[])((CallSite)((Linkage)linked).get()).getTarget().invokeExact(this_, i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        Class[] parameters = new Class[]{InsetsState$1.class, Integer.TYPE};
        return MethodType.methodType(InsetsState[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Object linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(InsetsState$1.class, "$$robo$$android_view_InsetsState_1$newArray", newArrayType(), InsetsState$1.class), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, (Object)null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, (Object)null, error);
            }
        }

        return (MethodHandle)((Linkage)linked).get();
    }

    private static MethodType newArrayType() {
        Class[] parameters = new Class[]{Integer.TYPE};
        return MethodType.methodType(InsetsState[].class, parameters);
    }

    /**
     * Unlike the other sites, cell 7 is linked with bootstrapInit, which takes no target handle,
     * so site() receives only lookup, name and type; the object returned becomes __robo_data__.
     */
    private static Object invokeInitializing(InsetsState$1 this_) {
        Object linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, (Object)null, error);
            }
        }

        try {
            return (Object)((CallSite)((Linkage)linked).get()).getTarget().invokeExact(this_);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8 holds InvokeDynamicSupport.bootstrapInit, resolved with the three-parameter bootstrap
     * shape and no inserted argument.
     */
    private static MethodHandle initHandle() {
        Object linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, (Object)null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, (Object)null, error);
            }
        }

        return (MethodHandle)((Linkage)linked).get();
    }

    private static MethodType bootstrapInitType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class[] parameters = new Class[]{InsetsState$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily links call sites and caches them, or the error met while linking, per cell.
    private static final class Linkage {
        /**
         * Nine cells, one per call site or handle, where a null cell means not yet linked; being
         * static, they are shared by all instances, so each item is linked once for the class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        /**
         * keep passes null for whichever of value and error does not apply, so get either returns
         * the value or throws the error.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first thread that finishes linking win; a thread that
         * lost the race drops its own result and returns the stored one. For example, if two
         * threads link cell 3 at once, both build sites, only the first is stored, and both invoke
         * it.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, (Linkage)null, new Linkage(value, error));
            return (Linkage)cells.get(cell);
        }

        /**
         * Replays a stored linking failure by throwing the same LinkageError instance on every
         * call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap and checks its result: a result that is not a CallSite gives
         * ClassCastException, and a target whose type differs from arguments[2], the requested
         * site type, gives WrongMethodTypeException. Both are wrapped in BootstrapMethodError, a
         * LinkageError that callers store. Other Errors pass through as they are and, not being
         * caught by callers unless they are LinkageErrors, are not stored.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class)arguments[2]).invoke(made);
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
         * it is; otherwise IncompatibleClassChangeError is the default, replaced by
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type. For
         * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
         * message whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        // Rethrows any throwable without declaring it as checked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
