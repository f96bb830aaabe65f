/*
 * Wraps a ViewPager in a Runnable whose run and constructor do not run their bodies directly but
 * go through call sites made by Robolectric's InvokeDynamicSupport bootstrap. Each call site is
 * handed a private body method as its target. The run body sets the pager's scroll state to idle
 * and then calls populate. Construction first builds per-instance data through a separate init
 * call site, then dispatches the constructor. The nested Linkage class holds every resolved
 * handle, call site or linkage error in one static seven-cell table shared by all instances, so
 * each is looked up once and then reused.
 */
package com.android.internal.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/*
 * Resets the pager's scroll state to idle and repopulates its pages.
 */
public class ViewPager$3 implements Runnable, ShadowedObject
{
    private void __constructor__(com.android.internal.widget.ViewPager viewPager) {
        $$robo$$com_android_internal_widget_ViewPager_3$__constructor__(viewPager);
    }

    /**
     * Stores the pager first, then fills __robo_data__, then dispatches the constructor through
     * call-site cell 0 with the same pager.
     */
    ViewPager$3(com.android.internal.widget.ViewPager viewPager) {
        this.viewPager = viewPager;
        $$robo$init();
        invokeConstructor(this, viewPager);
    }

    /**
     * Only fills the per-instance data; viewPager stays null, and the run body dereferences it.
     */
    public ViewPager$3() {
        $$robo$init();
    }

    private void $$robo$$com_android_internal_widget_ViewPager_3$__constructor__(com.android.internal.widget.ViewPager viewPager) {
    }

    /**
     * Looked up by name in runSpecialHandle and handed to the bootstrap as the target for the run
     * call site.
     */
    private final void $$robo$$com_android_internal_widget_ViewPager_3$run() {
        viewPager.setScrollState(com.android.internal.widget.ViewPager.SCROLL_STATE_IDLE);
        this.viewPager.populate();
    }

    ViewPager viewPager;

    /**
     * Holds whatever the init call site returns for this instance; null until $$robo$init runs.
     */
    public Object __robo_data__;

    /**
     * A non-null value is never replaced, so a second call does not invoke the init call site
     * again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null)
            __robo_data__ = initializeData(this);
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Does not touch the pager itself; all work goes through invokeRun and call-site cell 3.
     */
    public void run() {
        invokeRun(this);
    }

    /**
     * Holds either a resolved object (a MethodHandle or CallSite) or the LinkageError that
     * resolving it raised, never consulted per instance.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Cell use: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 run site,
         * 4 run body handle, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        /**
         * compareAndSet only stores into an empty cell, so when two threads resolve the same cell
         * at once, both get back the first Linkage stored rather than their own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every later call, so a failed resolution is not retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type, extra...) and requires a CallSite whose
         * target type equals args[2]; for example, run passes (ViewPager$3)void, and any other
         * target type throws WrongMethodTypeException, which is then wrapped as
         * BootstrapMethodError. Errors pass through unchanged, other throwables are wrapped.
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
         * Rejects a bootstrap with fewer than two parameters or one whose first parameter is not
         * Lookup, then casts the bootstrap's result to the Class in args[2] through an identity
         * handle.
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
         * A LinkageError already carried as cause is returned as is; otherwise, for example, a
         * NoSuchMethodException becomes a NoSuchMethodError with the same message, and any other
         * reflective failure becomes IncompatibleClassChangeError.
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
         * The unchecked cast lets checked throwables from invokeExact escape unwrapped; the return
         * type only lets callers write throw in front.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T { throw (T) cause; }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrap with a trailing int parameter and fixes that int to 0
     * at position 4, leaving a handle shaped like bootstrapType; cached in cell 1.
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
     * invokeExact needs exactly (ViewPager$3, ViewPager)void, the same type as constructorType,
     * which site has already checked against the call site's target.
     */
    private static void invokeConstructor(ViewPager$3 recv, ViewPager viewPager) {
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorSpecialHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(recv, viewPager);
        } catch (Throwable cause) {
            throw Linkage.pass(cause);
        }
    }

    private static java.lang.invoke.MethodType constructorType() {
        return java.lang.invoke.MethodType.methodType(void.class, ViewPager$3.class, ViewPager.class);
    }

    /**
     * findSpecial with ViewPager$3 as caller reaches the private body without virtual dispatch and
     * adds the receiver, turning (ViewPager)void into (ViewPager$3, ViewPager)void; cached in cell
     * 2.
     */
    private static java.lang.invoke.MethodHandle constructorSpecialHandle() {
        Linkage link = Linkage.cells.get(2);
        if (link != null) return (MethodHandle) link.get();
        try {
            return (MethodHandle) Linkage.keep(2, MethodHandles.lookup().findSpecial(ViewPager$3.class, "$$robo$$com_android_internal_widget_ViewPager_3$__constructor__", specialConstructorType(), ViewPager$3.class), null).get();
        } catch (ReflectiveOperationException cause) {
            return ((MethodHandle) Linkage.keep(2, null, Linkage.failure(cause)).get());
        } catch (LinkageError error) {
            return ((MethodHandle) Linkage.keep(2, null, error).get());
        }
    }

    private static java.lang.invoke.MethodType specialConstructorType() {
        return java.lang.invoke.MethodType.methodType(void.class, ViewPager.class);
    }

    /**
     * Resolves the run site once into cell 3, then calls its target with the receiver alone.
     */
    private static void invokeRun(ViewPager$3 recv) {
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runSpecialHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(recv);
        } catch (Throwable cause) {
            throw Linkage.pass(cause);
        }
    }

    private static java.lang.invoke.MethodType runType() {
        return java.lang.invoke.MethodType.methodType(void.class, ViewPager$3.class);
    }

    /**
     * The body's ()void type becomes (ViewPager$3)void once findSpecial adds the receiver,
     * matching runType; cached in cell 4.
     */
    private static java.lang.invoke.MethodHandle runSpecialHandle() {
        Linkage link = Linkage.cells.get(4);
        if (link != null) return (MethodHandle) link.get();
        try {
            return (MethodHandle) Linkage.keep(4, MethodHandles.lookup().findSpecial(ViewPager$3.class, "$$robo$$com_android_internal_widget_ViewPager_3$run", specialRunType(), ViewPager$3.class), null).get();
        } catch (ReflectiveOperationException cause) {
            return ((MethodHandle) Linkage.keep(4, null, Linkage.failure(cause)).get());
        } catch (LinkageError error) {
            return ((MethodHandle) Linkage.keep(4, null, error).get());
        }
    }

    private static java.lang.invoke.MethodType specialRunType() {
        return java.lang.invoke.MethodType.methodType(void.class);
    }

    /**
     * Uses the init bootstrap, which takes no body handle, under the name "initializing"; the site
     * lives in cell 5 and returns the data object for recv.
     */
    private static java.lang.Object initializeData(ViewPager$3 recv) {
        Linkage link = Linkage.cells.get(5);
        if (link == null) {
            try {
                link = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(5, null, error);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) link.get()).getTarget().invokeExact(recv);
        } catch (Throwable cause) {
            throw Linkage.pass(cause);
        }
    }

    /**
     * Unlike bootstrapHandle, no argument is inserted, so the handle keeps the three-parameter
     * bootstrapInitType shape; cached in cell 6.
     */
    private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
        Linkage link = Linkage.cells.get(6);
        if (link != null) return ((MethodHandle) link.get());
        try {
            return ((MethodHandle) Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null).get());
        } catch (java.lang.ReflectiveOperationException cause) {
            return ((MethodHandle) Linkage.keep(6, null, Linkage.failure(cause)).get());
        } catch (LinkageError error) {
            return ((MethodHandle) Linkage.keep(6, null, error).get());
        }
    }

    private static java.lang.invoke.MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static java.lang.invoke.MethodType initType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, ViewPager$3.class);
    }
}
