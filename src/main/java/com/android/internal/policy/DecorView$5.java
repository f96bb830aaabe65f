/*
 * Animator listener for DecorView's primary action mode fade: when the animation starts it makes
 * the action mode view visible, and when it ends it pins the view's alpha at 1 and clears
 * DecorView.mFadeAnim. The public callbacks and the constructor do not run this logic themselves.
 * Each one invokes a call site that Robolectric's InvokeDynamicSupport builds from a handle to the
 * matching private $$robo$$ method. The static Linkage.cells array, shared by all instances,
 * caches four call sites (constructor, start, end, initializing), three real method handles and
 * two bootstrap handles, each kept as either a value or a linkage error.
 */
package com.android.internal.policy;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DecorView$5 extends AnimatorListenerAdapter implements ShadowedObject {
    /**
     * Per-object data; null until $$robo$init stores the initializing call site's result, then
     * kept as is.
     */
    public Object __robo_data__;
    /**
     * Owner whose action mode view and mFadeAnim the callbacks change; only the one-argument
     * constructor sets it.
     */
    DecorView decorView;

    /**
     * Empty body: the dispatched constructor step adds nothing after decorView is assigned.
     */
    private void $$robo$$com_android_internal_policy_DecorView_5$__constructor__(DecorView decorView) {
    }

    DecorView$5(DecorView decorView) {
        // The field is set before $$robo$init and bindConstructor run, so neither sees it null.
        this.decorView = decorView;
        $$robo$init();
        bindConstructor(this, decorView);
    }

    private final void $$robo$$com_android_internal_policy_DecorView_5$onAnimationStart(Animator animation) {
        // The view is made visible when the animation starts, so the view is shown while
        // its alpha climbs from 0.
        this.decorView.mPrimaryActionModeView.setVisibility(View.VISIBLE);
    }

    private final void $$robo$$com_android_internal_policy_DecorView_5$onAnimationEnd(Animator animation) {
        // Forces full opacity at the end, also covering a fade that stopped short of 1, since a
        // cancelled Animator still calls onAnimationEnd on its listeners.
        this.decorView.mPrimaryActionModeView.setAlpha(1.0f);
        // Drops DecorView's reference to this animator, so after the fade mFadeAnim holds null.
        this.decorView.mFadeAnim = null;
    }

    private void __constructor__(DecorView decorView) {
        $$robo$$com_android_internal_policy_DecorView_5$__constructor__(decorView);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Neither callback calls the AnimatorListenerAdapter version; each goes through its own
        // call site, cell 3 for start and cell 5 for end.
        bindAnimationStart(this, animation);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        bindAnimationEnd(this, animation);
    }

    protected void $$robo$init() {
        // Guarded by the null check, so a second call keeps the first stored data.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = bindInitializing(this);
        }
    }

    /**
     * decorView stays null here and both callbacks dereference it, so working callbacks need an
     * instance from the one-argument constructor, which is also the only one that runs the
     * __constructor__ site.
     */
    public DecorView$5() {
        super();
        $$robo$init();
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void bindConstructor(DecorView$5 instance, DecorView decorView) {
        try {
            // invokeExact requires the call type (DecorView$5, DecorView)void exactly; failures,
            // including a cached LinkageError from cell 0, are rethrown unwrapped by Linkage.pass.
            constructorHandler().invokeExact(instance, decorView);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle constructorHandler() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Built from the bootstrap in cell 1 and the constructor handle in cell 2; site
                // checks the target type against constructorInvocationType.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandler(), MethodHandles.lookup(), "__constructor__", constructorInvocationType(), constructorActualHandler()), (LinkageError) null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, (Object) null, e);
            }
        }
        return ((CallSite) linkage.get()).getTarget();
    }

    private static MethodHandle bootstrapHandler() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // bootstrap is looked up with a trailing int parameter, which insertArguments at
                // index 4 binds to 0, so the handle takes exactly the lookup, name, type and
                // handle that site passes.
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapInvocationType().appendParameterTypes(int.class)), 4, 0), (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                // failure turns the reflective exception into a LinkageError so it can be cached
                // in the cell like other link errors.
                linkage = Linkage.keep(1, (Object) null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(1, (Object) null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInvocationType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class);
    }

    private static MethodType constructorInvocationType() {
        return MethodType.methodType(Void.TYPE, DecorView$5.class, DecorView.class);
    }

    private static MethodHandle constructorActualHandler() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // (DecorView)void plus the receiver that findSpecial prepends gives (DecorView$5,
                // DecorView)void, the constructor site's type.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(DecorView$5.class, "$$robo$$com_android_internal_policy_DecorView_5$__constructor__", superConstructorInvocationType(), DecorView$5.class), (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, (Object) null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(2, (Object) null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType superConstructorInvocationType() {
        return MethodType.methodType(Void.TYPE, DecorView.class);
    }

    private static void bindAnimationStart(DecorView$5 instance, Animator animation) {
        try {
            // Exact type (DecorView$5, Animator)void, matching animatorInvocationType.
            animationStartHandler().invokeExact(instance, animation);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle animationStartHandler() {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                // The start and end sites share animatorInvocationType and the bootstrap in cell
                // 1; they differ only in name and real handle.
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandler(), MethodHandles.lookup(), "onAnimationStart", animatorInvocationType(), animationStartActualHandler()), (LinkageError) null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, (Object) null, e);
            }
        }
        return ((CallSite) linkage.get()).getTarget();
    }

    private static MethodType animatorInvocationType() {
        return MethodType.methodType(Void.TYPE, DecorView$5.class, Animator.class);
    }

    private static MethodHandle animationStartActualHandler() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // animatorArgumentType is (Animator)void; findSpecial adds the DecorView$5
                // receiver, making it equal to animatorInvocationType.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(DecorView$5.class, "$$robo$$com_android_internal_policy_DecorView_5$onAnimationStart", animatorArgumentType(), DecorView$5.class), (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, (Object) null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(4, (Object) null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType animatorArgumentType() {
        return MethodType.methodType(Void.TYPE, Animator.class);
    }

    private static void bindAnimationEnd(DecorView$5 instance, Animator animation) {
        try {
            animationEndHandler().invokeExact(instance, animation);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle animationEndHandler() {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                // Linked separately from the start site, so a failure here is stored in cell 5
                // only and does not stop onAnimationStart from dispatching.
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandler(), MethodHandles.lookup(), "onAnimationEnd", animatorInvocationType(), animationEndActualHandler()), (LinkageError) null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, (Object) null, e);
            }
        }
        return ((CallSite) linkage.get()).getTarget();
    }

    private static MethodHandle animationEndActualHandler() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // Cell 6 holds the handle to the private onAnimationEnd body that the end site is
                // built from.
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(DecorView$5.class, "$$robo$$com_android_internal_policy_DecorView_5$onAnimationEnd", animatorArgumentType(), DecorView$5.class), (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, (Object) null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(6, (Object) null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static Object bindInitializing(DecorView$5 instance) {
        try {
            // The Object local keeps the exact call type at (DecorView$5)Object, as
            // initInvocationType declares.
            Object invokeExact = initializingHandler().invokeExact(instance);
            return invokeExact;
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initializingHandler() {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                // The initializing site uses the three-argument bootstrapInit from cell 8, so site
                // receives only lookup, name and type, with no real handle.
                linkage = Linkage.keep(7, Linkage.site(initBootstrapHandler(), MethodHandles.lookup(), "initializing", initInvocationType()), (LinkageError) null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, (Object) null, e);
            }
        }
        return ((CallSite) linkage.get()).getTarget();
    }

    private static MethodHandle initBootstrapHandler() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                // bootstrapInit is looked up with type (Lookup, String, MethodType)CallSite, and
                // no argument is bound.
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapInvocationType()), (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, (Object) null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(8, (Object) null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapInvocationType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initInvocationType() {
        return MethodType.methodType(Object.class, DecorView$5.class);
    }

    // Lazily linked call sites and method handles; each cell keeps either the value or the linkage error.
    private static final class Linkage {
        /**
         * Nine cells, indices 0 to 8, one per call site or handle used above; each starts null and
         * is written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object obj, LinkageError error) {
            // A Linkage is stored only into a null cell; a thread that loses the race gets back
            // the one already stored, so every caller sees the same value or error.
            cells.compareAndSet(i, null, new Linkage(obj, error));
            return cells.get(i);
        }

        Object get() {
            // A stored error is thrown on every access, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrapMethod, Object... arguments) {
            try {
                // arguments[2] is the MethodType in (lookup, name, type, ...); the CallSite's
                // target must have exactly that type, e.g. (DecorView$5, Animator)void for both
                // animation sites.
                Object sitedPayload = bootstrapMethod.invokeWithArguments(arguments);
                if (!(sitedPayload instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) sitedPayload).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return sitedPayload;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... arguments) {
            try {
                if (bootstrapMethod.type().parameterCount() >= 2 && bootstrapMethod.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrapMethod.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            LinkageError error;
            // Example: an IllegalAccessException with no LinkageError cause yields an
            // IllegalAccessError with the same message; a cause that already is a LinkageError is
            // returned unchanged.
            if (!(ex.getCause() instanceof LinkageError)) {
                error = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    error = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(ex.getMessage());
                }
                // initCause attaches the original cause if there is one, else the reflective
                // exception itself.
                error.initCause(ex.getCause() == null ? ex : ex.getCause());
            } else {
                error = (LinkageError) ex.getCause();
            }
            return error;
        }

        // Rethrows any throwable unchanged without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
