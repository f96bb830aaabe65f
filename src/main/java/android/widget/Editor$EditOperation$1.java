/*
 * Rebuilds Editor.EditOperation objects from a Parcel and makes arrays of them, as a
 * Parcelable.ClassLoaderCreator. The one-argument createFromParcel passes a null class loader, and
 * the two-argument form passes the given one. Each public method and the constructor forward
 * through a call site built by InvokeDynamicSupport.bootstrap around a handle to the matching
 * private body, so that site's target is what runs. The eleven slots of Linkage.cells, shared by
 * every instance, each hold one site or handle linked on first use, or the error from linking it.
 * The instance's data object is obtained through its own init call site before the constructor
 * body is dispatched.
 */
package android.widget;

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

public class Editor$EditOperation$1 implements Parcelable.ClassLoaderCreator<Editor.EditOperation>, ShadowedObject {
    /**
     * Data object from the init call site, set at most once per instance by $$robo$init and read
     * back through $$robo$getData.
     */
    public Object __robo_data__;

    /**
     * Empty constructor body, reached only via the handle in cell 2.
     */
    private void $$robo$$android_widget_Editor_EditOperation_1$__constructor__() {
    }

    private final Editor.EditOperation $$robo$$android_widget_Editor_EditOperation_1$createFromParcel(Parcel parcel) {
        // Takes the same EditOperation parcel constructor as the two-argument body, with the
        // loader fixed to null.
        return new Editor.EditOperation(parcel, null);
    }

    private final Editor.EditOperation $$robo$$android_widget_Editor_EditOperation_1$createFromParcel(Parcel parcel, ClassLoader classLoader) {
        return new Editor.EditOperation(parcel, classLoader);
    }

    /**
     * A negative i throws NegativeArraySizeException, which reaches the caller of newArray
     * unchanged through Linkage.pass.
     */
    private final Editor.EditOperation[] $$robo$$android_widget_Editor_EditOperation_1$newArray(int i) {
        return new Editor.EditOperation[i];
    }

    private void __constructor__() {
        $$robo$$android_widget_Editor_EditOperation_1$__constructor__();
    }

    /**
     * Init runs before the constructor site, so the data lookup has already happened when the
     * constructor body is dispatched.
     */
    Editor$EditOperation$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    @Override
    public Editor.EditOperation createFromParcel(Parcel parcel) {
        // Dispatches through cell 3, whose target type is (Editor$EditOperation$1,
        // Parcel)EditOperation.
        return invokeCreateFromParcel(this, parcel);
    }

    @Override
    public Editor.EditOperation createFromParcel(Parcel parcel, ClassLoader classLoader) {
        // Both createFromParcel sites use the same name but are kept in separate cells, 3 and 5,
        // with different types. Each therefore reaches its own body.
        return invokeCreateFromParcelWithLoader(this, parcel, classLoader);
    }

    @Override
    public Editor.EditOperation[] newArray(int i) {
        // Dispatches through cell 7; the int is passed unboxed, matching the site type
        // (Editor$EditOperation$1, int)EditOperation[].
        return invokeNewArray(this, i);
    }

    protected void $$robo$init() {
        // Repeated calls keep the first data object.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initData(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 holds the constructor site. On first use it is built from the lookup, the name
     * "__constructor__", the type (Editor$EditOperation$1)void and the body handle from cell 2.
     */
    private static void invokeConstructor(Editor$EditOperation$1 $this) {
        Linkage linkage;
        Linkage linkage2 = Linkage.cells.get(0);
        if (linkage2 == null) {
            try {
                // The handle getters run inside this try, so a LinkageError cached in cell 1 or 2
                // is caught here and also fixed in cell 0.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        } else {
            linkage = linkage2;
        }
        // get() rethrows a stored failure; otherwise the void-shaped invokeExact matches the
        // checked site type, and pass rethrows whatever the target throws unchanged.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact($this);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage;
        Linkage linkage2 = Linkage.cells.get(1);
        if (linkage2 == null) {
            try {
                // Binds the bootstrap's trailing int at position 4 to 0. The handle then takes
                // exactly the four values Linkage.site forwards: lookup, name, type and body
                // handle.
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                // For example, an IllegalAccessException with no cause is stored as an
                // IllegalAccessError, and every later call rethrows that same error.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(1, null, e2);
            }
        } else {
            linkage = linkage2;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Editor$EditOperation$1.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage;
        Linkage linkage2 = Linkage.cells.get(2);
        if (linkage2 == null) {
            try {
                // With the class as its own special caller, findSpecial binds the private method
                // non-virtually and prepends the receiver, turning the empty constructorImplType
                // into (Editor$EditOperation$1)void.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(Editor$EditOperation$1.class, "$$robo$$android_widget_Editor_EditOperation_1$__constructor__", constructorImplType(), Editor$EditOperation$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(2, null, e2);
            }
        } else {
            linkage = linkage2;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    /**
     * Cell 3 is the one-argument createFromParcel site and cell 4 its body handle; both are linked
     * on the first call and reused after.
     */
    private static Editor.EditOperation invokeCreateFromParcel(Editor$EditOperation$1 $this, Parcel parcel) {
        Linkage linkage;
        Linkage linkage2 = Linkage.cells.get(3);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        } else {
            linkage = linkage2;
        }
        try {
            // The cast to Editor.EditOperation fixes the return type invokeExact checks; any other
            // call shape would throw WrongMethodTypeException.
            return (Editor.EditOperation) ((CallSite) linkage.get()).getTarget().invokeExact($this, parcel);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(Editor.EditOperation.class, new Class[]{Editor$EditOperation$1.class, Parcel.class});
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linkage;
        Linkage linkage2 = Linkage.cells.get(4);
        if (linkage2 == null) {
            try {
                // The private name is overloaded; createFromParcelImplType, with only Parcel,
                // selects the one-argument body.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(Editor$EditOperation$1.class, "$$robo$$android_widget_Editor_EditOperation_1$createFromParcel", createFromParcelImplType(), Editor$EditOperation$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(4, null, e2);
            }
        } else {
            linkage = linkage2;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType createFromParcelImplType() {
        return MethodType.methodType(Editor.EditOperation.class, new Class[]{Parcel.class});
    }

    private static Editor.EditOperation invokeCreateFromParcelWithLoader(Editor$EditOperation$1 $this, Parcel parcel, ClassLoader classLoader) {
        Linkage linkage;
        Linkage linkage2 = Linkage.cells.get(5);
        if (linkage2 == null) {
            try {
                // Reuses the bootstrap handle in cell 1 but stores the loader variant's site
                // separately in cell 5.
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelLoaderType(), createFromParcelLoaderHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        } else {
            linkage = linkage2;
        }
        try {
            // The three arguments and the cast must match (Editor$EditOperation$1, Parcel,
            // ClassLoader)EditOperation exactly.
            return (Editor.EditOperation) ((CallSite) linkage.get()).getTarget().invokeExact($this, parcel, classLoader);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType createFromParcelLoaderType() {
        return MethodType.methodType(Editor.EditOperation.class, new Class[]{Editor$EditOperation$1.class, Parcel.class, ClassLoader.class});
    }

    private static MethodHandle createFromParcelLoaderHandle() {
        Linkage linkage;
        Linkage linkage2 = Linkage.cells.get(6);
        if (linkage2 == null) {
            try {
                // The Parcel and ClassLoader parameter types pick the two-argument overload of the
                // same private name.
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(Editor$EditOperation$1.class, "$$robo$$android_widget_Editor_EditOperation_1$createFromParcel", createFromParcelLoaderImplType(), Editor$EditOperation$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(6, null, e2);
            }
        } else {
            linkage = linkage2;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType createFromParcelLoaderImplType() {
        return MethodType.methodType(Editor.EditOperation.class, new Class[]{Parcel.class, ClassLoader.class});
    }

    /**
     * Cells 7 and 8 hold the newArray site and body handle, linked on the first array request and
     * reused after.
     */
    private static Editor.EditOperation[] invokeNewArray(Editor$EditOperation$1 $this, int i) {
        Linkage linkage;
        Linkage linkage2 = Linkage.cells.get(7);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        } else {
            linkage = linkage2;
        }
        try {
            // The int stays primitive here; boxing it would change the call type and fail the
            // exact invocation.
            return (Editor.EditOperation[]) ((CallSite) linkage.get()).getTarget().invokeExact($this, i);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(Editor.EditOperation[].class, new Class[]{Editor$EditOperation$1.class, Integer.TYPE});
    }

    private static MethodHandle newArrayHandle() {
        Linkage linkage;
        Linkage linkage2 = Linkage.cells.get(8);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findSpecial(Editor$EditOperation$1.class, "$$robo$$android_widget_Editor_EditOperation_1$newArray", newArrayImplType(), Editor$EditOperation$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(8, null, e2);
            }
        } else {
            linkage = linkage2;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType newArrayImplType() {
        return MethodType.methodType(Editor.EditOperation[].class, new Class[]{Integer.TYPE});
    }

    /**
     * Cell 9 holds the "initializing" site from bootstrapInit, which receives only lookup, name
     * and the type (Editor$EditOperation$1)Object, with no body handle.
     */
    private static Object initData(Editor$EditOperation$1 $this) {
        Linkage linkage;
        Linkage linkage2 = Linkage.cells.get(9);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initDataType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(9, null, e);
            }
        } else {
            linkage = linkage2;
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact($this);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage;
        Linkage linkage2 = Linkage.cells.get(10);
        if (linkage2 == null) {
            try {
                // Unlike the bootstrap in cell 1, this one is used without a bound argument, since
                // its three parameters already match what Linkage.site passes.
                linkage = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(10, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(10, null, e2);
            }
        } else {
            linkage = linkage2;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initDataType() {
        return MethodType.methodType(Object.class, new Class[]{Editor$EditOperation$1.class});
    }

    /* Lazily linked call sites and method handles, one cell each; a linkage failure is kept and rethrown. */
    private static final class Linkage {
        /**
         * Eleven slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 and 4 the
         * one-argument createFromParcel site and body, 5 and 6 the loader variant, 7 and 8
         * newArray, 9 init site, 10 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        /**
         * Linked call site or method handle; null when error is set.
         */
        final Object value;
        /**
         * Non-null when linking failed; get() then throws it on every access.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first Linkage placed in a slot sticks. Concurrent linkers re-read and all
            // return that one, so each slot ends up with a single site even under a race.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are the lookup, name, type and, for body sites, the handle. The result must be
         * a CallSite whose target type equals arguments[2], or it is rejected.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity for the class in arguments[2] casts the bootstrap's result to that
                // class; a mismatch raises ClassCastException, which is wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is used directly, without a new wrapper.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            // The cause is the original cause when there is one, otherwise the reflective
            // exception itself, so the failed lookup stays visible in the trace.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /* Rethrows any throwable unchecked. */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets any throwable, checked or not, leave a method that declares
            // none; callers write throw pass(th) so the compiler sees the path end.
            throw (T) thrown;
        }
    }
}
