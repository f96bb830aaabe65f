/*
 * Implements the Parcelable.Creator for MagnificationSpec, routing construction, newArray and
 * createFromParcel through call sites built at runtime by Robolectric's InvokeDynamicSupport
 * instead of running their bodies directly. Each public method calls a static helper, which links
 * a CallSite to the matching private $$robo$$ method the first time and then invokes its target
 * with invokeExact. Every call site, direct handle and bootstrap handle, along with any error met
 * while linking it, lives in one slot of the static Linkage.cells array, so all instances share
 * one linking per item. Construction first runs $$robo$init, which fills __robo_data__ from the
 * initializing site, and only then the constructor site.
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

public class MagnificationSpec$1 implements Parcelable.Creator<MagnificationSpec>, ShadowedObject {
    /**
     * Holds the object produced by the initializing call site; $$robo$init writes it only when it
     * is still null, and $$robo$getData returns it.
     */
    public Object __robo_data__;

    /**
     * Empty constructor body, reached through the call site linked in cell 0.
     */
    private void $$robo$$android_view_MagnificationSpec_1$__constructor__() {
    }

    /**
     * Body behind newArray, reached through cell 3: a size of 0 gives an empty array, and a
     * negative size throws NegativeArraySizeException, which passes back to the caller unchanged.
     */
    private final MagnificationSpec[] $$robo$$android_view_MagnificationSpec_1$newArray(int size) {
        return new MagnificationSpec[size];
    }

    /**
     * Body behind createFromParcel, reached through cell 5.
     */
    private final MagnificationSpec $$robo$$android_view_MagnificationSpec_1$createFromParcel(Parcel parcel) {
        // Builds an empty MagnificationSpec and then fills it from the parcel with initFromParcel,
        // rather than through a Parcel constructor.
        MagnificationSpec spec = new MagnificationSpec();
        spec.initFromParcel(parcel);
        return spec;
    }

    private void __constructor__() {
        $$robo$$android_view_MagnificationSpec_1$__constructor__();
    }

    /**
     * $$robo$init must come first so __robo_data__ is already set when the routed constructor body
     * runs through cell 0.
     */
    MagnificationSpec$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Goes through invokeNewArray, so the private body runs only by way of its linked call site,
     * the same as createFromParcel below.
     */
    public MagnificationSpec[] newArray(int i) {
        return invokeNewArray(this, i);
    }

    public MagnificationSpec createFromParcel(Parcel parcel) {
        return invokeCreateFromParcel(this, parcel);
    }

    /**
     * Links and calls the initializing site in cell 7 only while __robo_data__ is null, so a value
     * already present is kept.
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
     * On first use this links cell 0, passing the bootstrap handle the lookup, the name
     * __constructor__, the site type (MagnificationSpec$1)void and the handle to the empty body. A
     * LinkageError here is stored in the cell, so every later construction throws the same error
     * rather than linking again.
     */
    private static void invokeConstructor(MagnificationSpec$1 this_) {
        Object linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, (Object)null, error);
            }
        }

        // With no result used, the call type is (MagnificationSpec$1)void, which site() has
        // already checked equals the target's type; throwables from the body are rethrown
        // unchanged by pass.
        try {
            ((CallSite)((Linkage)linked).get()).getTarget().invokeExact(this_);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }

    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap with the four bootstrap parameters followed by an
     * int, and binds that int to 0 at index 4 with insertArguments. The resulting handle matches
     * the four arguments site() supplies. A ReflectiveOperationException is converted by failure
     * and stored in cell 1, just as a LinkageError is.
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
        // Lookup, name, site type and target handle, returning CallSite; this is the call shape
        // site() uses for the bootstrap.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class[] parameters = new Class[]{MagnificationSpec$1.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial with this class as caller gives a non-virtual handle to the private body with
     * the receiver added in front, so ()void becomes (MagnificationSpec$1)void, the type site()
     * checks against.
     */
    private static MethodHandle constructorHandle() {
        Object linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(MagnificationSpec$1.class, "$$robo$$android_view_MagnificationSpec_1$__constructor__", noArgsVoidType(), MagnificationSpec$1.class), (LinkageError)null);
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
     * Cell 3 holds the newArray call site, with type (MagnificationSpec$1,int)MagnificationSpec[],
     * whose target comes from the handle in cell 4; a linking error is stored and rethrown the
     * same way as for the constructor.
     */
    private static MagnificationSpec[] invokeNewArray(MagnificationSpec$1 this_, int i) {
        Object linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, (Object)null, error);
            }
        }

        try {
            // The cast and the primitive int make the call type exactly
            // (MagnificationSpec$1,int)MagnificationSpec[]; a different call type would make
            // invokeExact throw WrongMethodTypeException.
            return (MagnificationSpec[])((CallSite)((Linkage)linked).get()).getTarget().invokeExact(this_, i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        Class[] parameters = new Class[]{MagnificationSpec$1.class, Integer.TYPE};
        return MethodType.methodType(MagnificationSpec[].class, parameters);
    }

    /**
     * Cell 4 holds the direct handle to the private newArray body, where adding the receiver turns
     * (int)MagnificationSpec[] into the site type.
     */
    private static MethodHandle newArrayHandle() {
        Object linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(MagnificationSpec$1.class, "$$robo$$android_view_MagnificationSpec_1$newArray", newArrayType(), MagnificationSpec$1.class), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, (Object)null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, (Object)null, error);
            }
        }

        return (MethodHandle)((Linkage)linked).get();
    }

    private static MethodType newArrayType() {
        Class[] parameters = new Class[]{Integer.TYPE};
        return MethodType.methodType(MagnificationSpec[].class, parameters);
    }

    /**
     * Cell 5 holds the createFromParcel call site, with type
     * (MagnificationSpec$1,Parcel)MagnificationSpec, backed by the handle in cell 6; the result
     * cast keeps invokeExact's type equal to that site type.
     */
    private static MagnificationSpec invokeCreateFromParcel(MagnificationSpec$1 this_, Parcel parcel) {
        Object linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, (Object)null, error);
            }
        }

        try {
            return (MagnificationSpec)((CallSite)((Linkage)linked).get()).getTarget().invokeExact(this_, parcel);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class[] parameters = new Class[]{MagnificationSpec$1.class, Parcel.class};
        return MethodType.methodType(MagnificationSpec.class, parameters);
    }

    /**
     * Cell 6 holds the direct handle to the private createFromParcel body; the added receiver
     * turns (Parcel)MagnificationSpec into the site type.
     */
    private static MethodHandle createFromParcelHandle() {
        Object linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(MagnificationSpec$1.class, "$$robo$$android_view_MagnificationSpec_1$createFromParcel", createFromParcelType(), MagnificationSpec$1.class), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, (Object)null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, (Object)null, error);
            }
        }

        return (MethodHandle)((Linkage)linked).get();
    }

    private static MethodType createFromParcelType() {
        Class[] parameters = new Class[]{Parcel.class};
        return MethodType.methodType(MagnificationSpec.class, parameters);
    }

    /**
     * This site is bootstrapped by bootstrapInit from cell 8 and, unlike the others, gets no
     * target handle, only lookup, name and the type (MagnificationSpec$1)Object.
     */
    private static Object invokeInitializing(MagnificationSpec$1 this_) {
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
     * Cell 8 holds InvokeDynamicSupport.bootstrapInit, looked up with the three-parameter
     * bootstrap shape and with no argument inserted.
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
        Class[] parameters = new Class[]{MagnificationSpec$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily links call sites and caches them, or the error met while linking, per cell.
    private static final class Linkage {
        /**
         * One cell for each of the nine linked items; a null cell means that item has not been
         * linked yet. Since the array is static, every instance reuses the same links.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        /**
         * Only one of value and error is set by keep; get uses error to decide between throwing
         * and returning.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores a result only if the cell is still null, then returns whatever the cell holds, so
         * threads that link the same cell at once all end up using the first stored Linkage. For
         * example, if two threads race on cell 5, the second one's CallSite is discarded.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, (Linkage)null, new Linkage(value, error));
            return (Linkage)cells.get(cell);
        }

        /**
         * A stored failure is thrown again as the very same LinkageError instance each time the
         * cell is read.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap, rejects a result that is not a CallSite with ClassCastException,
         * and rejects a target whose type differs from arguments[2], the requested site type, with
         * WrongMethodTypeException. Those non-Error throwables are wrapped in BootstrapMethodError
         * so callers can store them, while Errors thrown by the bootstrap pass through unwrapped.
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
         * Converts a reflective lookup failure into a LinkageError. If the cause is already a
         * LinkageError it is returned directly; otherwise the error type follows the exception
         * type, with IncompatibleClassChangeError as the fallback. For example, an
         * IllegalAccessException without a cause becomes an IllegalAccessError carrying the same
         * message, with the exception itself as its cause.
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
