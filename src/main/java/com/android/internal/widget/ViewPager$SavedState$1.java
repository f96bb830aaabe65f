/*
 * Serves as the Parcelable creator for ViewPager.SavedState. It builds one state from a Parcel,
 * with or without a ClassLoader, or an empty array of a given size. Each public method forwards to
 * a static invoker. The invoker resolves a call site through Robolectric's InvokeDynamicSupport
 * bootstrap, passing a handle to a private body method, then calls that site's target with exact
 * types. The body methods do the actual work: the one-argument parcel form passes a null loader to
 * the same SavedState constructor as the loader form. The nested Linkage class caches every
 * resolved site, handle or failure in an eleven-cell static table shared by all instances, so
 * resolution happens once per cell and a failure sticks.
 */
package com.android.internal.widget;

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

/**
 * Both createFromParcel overloads share one name, so each gets its own site cell and body-handle
 * cell, and only the method types tell them apart.
 */
public class ViewPager$SavedState$1 implements Parcelable.ClassLoaderCreator<ViewPager.SavedState>, ShadowedObject
{
    private void __constructor__() {
        $$robo$$com_android_internal_widget_ViewPager_SavedState_1$__constructor__();
    }

    /**
     * Fills __robo_data__ before dispatching the constructor through call-site cell 0.
     */
    ViewPager$SavedState$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    private void $$robo$$com_android_internal_widget_ViewPager_SavedState_1$__constructor__() {
    }

    /**
     * Passes the caller's loader straight to the SavedState constructor.
     */
    private final ViewPager.SavedState $$robo$$com_android_internal_widget_ViewPager_SavedState_1$createFromParcel(Parcel source, ClassLoader loader) {
        return new com.android.internal.widget.ViewPager.SavedState(source, loader);
    }

    /**
     * Uses the same SavedState constructor as the loader form, with null as the loader.
     */
    private final ViewPager.SavedState $$robo$$com_android_internal_widget_ViewPager_SavedState_1$createFromParcel(Parcel in) {
        return new com.android.internal.widget.ViewPager.SavedState(in, null);
    }

    /**
     * A size of 0 yields an empty array; a negative size throws NegativeArraySizeException.
     */
    private final ViewPager.SavedState[] $$robo$$com_android_internal_widget_ViewPager_SavedState_1$newArray(int size) {
        return new com.android.internal.widget.ViewPager.SavedState[size];
    }

    /**
     * Set once by $$robo$init from the init call site.
     */
    public Object __robo_data__;

    /**
     * Skips the init call site when data is already present, so repeated calls keep the first
     * value.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null)
            __robo_data__ = initializeData(this);
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Casts the invoker's result; the call site's return type was checked to be SavedState when it
     * was resolved.
     */
    public ViewPager.SavedState createFromParcel(Parcel source, ClassLoader loader) {
        return (ViewPager.SavedState) invokeCreateFromParcelWithLoader(this, source, loader);
    }

    public ViewPager.SavedState createFromParcel(Parcel in) {
        return (ViewPager.SavedState) invokeCreateFromParcel(this, in);
    }

    public ViewPager.SavedState[] newArray(int size) {
        return (ViewPager.SavedState[]) invokeNewArray(this, size);
    }

    /**
     * Holds one resolved object or the LinkageError its resolution raised; instances live only in
     * the static cells table.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Cell use: 0 constructor site, 1 bootstrap, 2 constructor body, 3 loader-form site, 4
         * loader-form body, 5 parcel-form site, 6 parcel-form body, 7 newArray site, 8 newArray
         * body, 9 init site, 10 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(11);

        /**
         * Only an empty cell is written, so concurrent resolvers all return the first Linkage
         * stored, whichever thread made it.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a stored failure on each call instead of trying the lookup again.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Requires a CallSite whose target type equals args[2]; for newArray that is
         * (ViewPager$SavedState$1, int)SavedState[], and a mismatch becomes a BootstrapMethodError
         * wrapping WrongMethodTypeException.
         */
        static Object site(final MethodHandle bootstrap, Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                final CallSite site = (CallSite) result;
                if (!site.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch(Error e) {
                throw e;
            } catch(Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters, then casts its
         * result to the Class in args[2] through an identity handle.
         */
        static Object constant(final MethodHandle bootstrap, Object... args) {
            try {
                if (!(bootstrap.type().parameterCount() >= 2) || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch(Error e) {
                throw e;
            } catch(Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Maps reflective failures to linkage errors, e.g. IllegalAccessException to
         * IllegalAccessError; the new error's cause is the inner cause if any, otherwise the
         * exception itself.
         */
        static LinkageError failure(java.lang.ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError link = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) link = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) link = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) link = new NoSuchFieldError(cause.getMessage());
            link.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return link;
        }

        /**
         * Rethrows any throwable, checked or not, without wrapping, by an unchecked generic cast.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T { throw (T) cause; }
    }

    /**
     * Binds the trailing int of InvokeDynamicSupport.bootstrap to 0 at position 4, giving the
     * four-parameter bootstrapType shape; kept in cell 1.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage link = Linkage.cells.get(1);
        if (link != null) return ((MethodHandle) link.get());
        try {
            return ((MethodHandle) Linkage.keep(1, MethodHandles.insertArguments(java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null).get());
        } catch (java.lang.ReflectiveOperationException cause) {
            return ((MethodHandle) Linkage.keep(1, null, Linkage.failure(cause)).get());
        } catch (LinkageError error) {
            return ((MethodHandle) Linkage.keep(1, null, error).get());
        }
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class);
    }

    /**
     * The site target must be exactly (ViewPager$SavedState$1)void for invokeExact to accept the
     * single receiver argument.
     */
    private static void invokeConstructor(ViewPager$SavedState$1 recv) {
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorSpecialHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(recv);
        } catch (Throwable cause) {
            throw Linkage.pass(cause);
        }
    }

    private static java.lang.invoke.MethodType constructorType() {
        return java.lang.invoke.MethodType.methodType(void.class, ViewPager$SavedState$1.class);
    }

    /**
     * findSpecial adds the receiver to the ()void body type, giving (ViewPager$SavedState$1)void;
     * kept in cell 2.
     */
    private static java.lang.invoke.MethodHandle constructorSpecialHandle() {
        Linkage link = Linkage.cells.get(2);
        if (link != null) return (MethodHandle) link.get();
        try {
            return (MethodHandle) Linkage.keep(2, MethodHandles.lookup().findSpecial(ViewPager$SavedState$1.class, "$$robo$$com_android_internal_widget_ViewPager_SavedState_1$__constructor__", specialConstructorType(), ViewPager$SavedState$1.class), null).get();
        } catch (ReflectiveOperationException cause) {
            return ((MethodHandle) Linkage.keep(2, null, Linkage.failure(cause)).get());
        } catch (LinkageError error) {
            return ((MethodHandle) Linkage.keep(2, null, error).get());
        }
    }

    private static java.lang.invoke.MethodType specialConstructorType() {
        return java.lang.invoke.MethodType.methodType(void.class);
    }

    /**
     * Cells 3 and 4 belong to the loader form only; invokeExact needs the receiver, a Parcel and a
     * ClassLoader with a SavedState result.
     */
    private static com.android.internal.widget.ViewPager.SavedState invokeCreateFromParcelWithLoader(ViewPager$SavedState$1 recv, Parcel source, ClassLoader loader) {
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelWithLoaderType(), createFromParcelWithLoaderSpecialHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(3, null, error);
            }
        }
        try {
            return (ViewPager.SavedState) ((CallSite) link.get()).getTarget().invokeExact(recv, source, loader);
        } catch (Throwable cause) {
            throw Linkage.pass(cause);
        }
    }

    private static java.lang.invoke.MethodType createFromParcelWithLoaderType() {
        return java.lang.invoke.MethodType.methodType(com.android.internal.widget.ViewPager.SavedState.class, ViewPager$SavedState$1.class, android.os.Parcel.class, java.lang.ClassLoader.class);
    }

    /**
     * Two private body methods share this name; the (Parcel, ClassLoader) type from
     * specialCreateFromParcelWithLoaderType picks the loader form.
     */
    private static java.lang.invoke.MethodHandle createFromParcelWithLoaderSpecialHandle() {
        Linkage link = Linkage.cells.get(4);
        if (link != null) return (MethodHandle) link.get();
        try {
            return (MethodHandle) Linkage.keep(4, MethodHandles.lookup().findSpecial(ViewPager$SavedState$1.class, "$$robo$$com_android_internal_widget_ViewPager_SavedState_1$createFromParcel", specialCreateFromParcelWithLoaderType(), ViewPager$SavedState$1.class), null).get();
        } catch (ReflectiveOperationException cause) {
            return ((MethodHandle) Linkage.keep(4, null, Linkage.failure(cause)).get());
        } catch (LinkageError error) {
            return ((MethodHandle) Linkage.keep(4, null, error).get());
        }
    }

    private static java.lang.invoke.MethodType specialCreateFromParcelWithLoaderType() {
        return java.lang.invoke.MethodType.methodType(com.android.internal.widget.ViewPager.SavedState.class, android.os.Parcel.class, java.lang.ClassLoader.class);
    }

    /**
     * Cells 5 and 6 belong to the one-argument form, kept apart from the loader form even though
     * both use the name "createFromParcel".
     */
    private static com.android.internal.widget.ViewPager.SavedState invokeCreateFromParcel(ViewPager$SavedState$1 recv, Parcel in) {
        Linkage link = Linkage.cells.get(5);
        if (link == null) {
            try {
                link = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelSpecialHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(5, null, error);
            }
        }
        try {
            return (ViewPager.SavedState) ((CallSite) link.get()).getTarget().invokeExact(recv, in);
        } catch (Throwable cause) {
            throw Linkage.pass(cause);
        }
    }

    private static java.lang.invoke.MethodType createFromParcelType() {
        return java.lang.invoke.MethodType.methodType(com.android.internal.widget.ViewPager.SavedState.class, ViewPager$SavedState$1.class, android.os.Parcel.class);
    }

    /**
     * The (Parcel) type picks the one-argument body, which then supplies the null loader.
     */
    private static java.lang.invoke.MethodHandle createFromParcelSpecialHandle() {
        Linkage link = Linkage.cells.get(6);
        if (link != null) return (MethodHandle) link.get();
        try {
            return (MethodHandle) Linkage.keep(6, MethodHandles.lookup().findSpecial(ViewPager$SavedState$1.class, "$$robo$$com_android_internal_widget_ViewPager_SavedState_1$createFromParcel", specialCreateFromParcelType(), ViewPager$SavedState$1.class), null).get();
        } catch (ReflectiveOperationException cause) {
            return ((MethodHandle) Linkage.keep(6, null, Linkage.failure(cause)).get());
        } catch (LinkageError error) {
            return ((MethodHandle) Linkage.keep(6, null, error).get());
        }
    }

    private static java.lang.invoke.MethodType specialCreateFromParcelType() {
        return java.lang.invoke.MethodType.methodType(com.android.internal.widget.ViewPager.SavedState.class, android.os.Parcel.class);
    }

    /**
     * The int size goes through invokeExact unboxed, so the site's target must take int, not
     * Integer.
     */
    private static com.android.internal.widget.ViewPager.SavedState[] invokeNewArray(ViewPager$SavedState$1 recv, int size) {
        Linkage link = Linkage.cells.get(7);
        if (link == null) {
            try {
                link = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArraySpecialHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(7, null, error);
            }
        }
        try {
            return (ViewPager.SavedState[]) ((CallSite) link.get()).getTarget().invokeExact(recv, size);
        } catch (Throwable cause) {
            throw Linkage.pass(cause);
        }
    }

    private static java.lang.invoke.MethodType newArrayType() {
        return java.lang.invoke.MethodType.methodType(com.android.internal.widget.ViewPager.SavedState[].class, ViewPager$SavedState$1.class, int.class);
    }

    /**
     * findSpecial turns (int)SavedState[] into (ViewPager$SavedState$1, int)SavedState[], matching
     * newArrayType; kept in cell 8.
     */
    private static java.lang.invoke.MethodHandle newArraySpecialHandle() {
        Linkage link = Linkage.cells.get(8);
        if (link != null) return (MethodHandle) link.get();
        try {
            return (MethodHandle) Linkage.keep(8, MethodHandles.lookup().findSpecial(ViewPager$SavedState$1.class, "$$robo$$com_android_internal_widget_ViewPager_SavedState_1$newArray", specialNewArrayType(), ViewPager$SavedState$1.class), null).get();
        } catch (ReflectiveOperationException cause) {
            return ((MethodHandle) Linkage.keep(8, null, Linkage.failure(cause)).get());
        } catch (LinkageError error) {
            return ((MethodHandle) Linkage.keep(8, null, error).get());
        }
    }

    private static java.lang.invoke.MethodType specialNewArrayType() {
        return java.lang.invoke.MethodType.methodType(com.android.internal.widget.ViewPager.SavedState[].class, int.class);
    }

    /**
     * Resolves the "initializing" site once into cell 9 through the init bootstrap, with no body
     * handle, and returns its result for recv.
     */
    private static java.lang.Object initializeData(ViewPager$SavedState$1 recv) {
        Linkage link = Linkage.cells.get(9);
        if (link == null) {
            try {
                link = Linkage.keep(9, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(9, null, error);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) link.get()).getTarget().invokeExact(recv);
        } catch (Throwable cause) {
            throw Linkage.pass(cause);
        }
    }

    /**
     * No argument is inserted here, so the handle keeps the three-parameter bootstrapInitType
     * shape; kept in cell 10.
     */
    private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
        Linkage link = Linkage.cells.get(10);
        if (link != null) return ((MethodHandle) link.get());
        try {
            return ((MethodHandle) Linkage.keep(10, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null).get());
        } catch (java.lang.ReflectiveOperationException cause) {
            return ((MethodHandle) Linkage.keep(10, null, Linkage.failure(cause)).get());
        } catch (LinkageError error) {
            return ((MethodHandle) Linkage.keep(10, null, error).get());
        }
    }

    private static java.lang.invoke.MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static java.lang.invoke.MethodType initType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, ViewPager$SavedState$1.class);
    }
}
