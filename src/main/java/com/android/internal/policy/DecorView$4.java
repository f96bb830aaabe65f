/*
 * Runnable that shows DecorView's primary action mode popup pinned to the top of the window and
 * then reveals the action mode view, either by fading its alpha from 0 to 1 or by switching it
 * straight to opaque and visible. Its public run and its constructor do not run that logic
 * directly. Each one invokes a call site that Robolectric's InvokeDynamicSupport builds from a
 * handle to the matching private $$robo$$ method. Call sites and handles are cached per index in
 * the static Linkage.cells array, which all instances share, and a failed lookup is cached as an
 * error that every later call rethrows. Each instance also keeps per-object data in __robo_data__,
 * filled by $$robo$init during construction.
 */
package com.android.internal.policy;

import android.animation.ObjectAnimator;
import android.view.Gravity;
import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DecorView$4 implements Runnable, ShadowedObject {
    /**
     * Per-object data returned by $$robo$getData; set once by $$robo$init from the initializing
     * call site and left as is while non-null.
     */
    public Object __robo_data__;
    /**
     * The DecorView whose popup, action mode view and fade animator run reads and replaces; only
     * the one-argument constructor sets it.
     */
    DecorView decorView;

    /**
     * Target of the __constructor__ call site; its empty body means the dispatched constructor
     * step changes nothing beyond the field assigned before it.
     */
    private void $$robo$$com_android_internal_policy_DecorView_4$__constructor__(DecorView decorView) {
    }

    DecorView$4(DecorView decorView) {
        // decorView is assigned before $$robo$init and the dispatched constructor call, so both
        // already see the field set.
        this.decorView = decorView;
        $$robo$init();
        bindConstructor(this, decorView);
    }

    private final void $$robo$$com_android_internal_policy_DecorView_4$run() {
        // Anchors the popup to the window of the action mode view: gravity TOP | FILL_HORIZONTAL
        // with x and y offsets of 0 places it at the top edge, stretched across the width.
        this.decorView.mPrimaryActionModePopup.showAtLocation(this.decorView.mPrimaryActionModeView.getApplicationWindowToken(),
                Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        // Called before mFadeAnim is overwritten below, so any animator it still references
        // reaches this call first.
        this.decorView.endOnGoingFadeAnimation();
        // When animating, the attached listener handles the rest of the reveal and the method
        // returns early, which skips the direct alpha and visibility set below.
        if (this.decorView.shouldAnimatePrimaryActionModeView()) {
            // ALPHA from 0.0f to 1.0f: the view starts fully transparent and ends fully opaque.
            this.decorView.mFadeAnim = ObjectAnimator.ofFloat(this.decorView.mPrimaryActionModeView, View.ALPHA, 0.0f, 1.0f);
            this.decorView.mFadeAnim.addListener(new DecorView$4$1(this));
            this.decorView.mFadeAnim.start();
            return;
        }
        // Without animation the view goes straight to opaque and visible.
        this.decorView.mPrimaryActionModeView.setAlpha(1.0f);
        this.decorView.mPrimaryActionModeView.setVisibility(View.VISIBLE);
    }

    private void __constructor__(DecorView decorView) {
        $$robo$$com_android_internal_policy_DecorView_4$__constructor__(decorView);
    }

    @Override
    public void run() {
        // Goes through the run call site rather than calling the $$robo$$ run body directly, so
        // the call site's current target decides what run does.
        bindRun(this);
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    protected void $$robo$init() {
        // The null check means a later call keeps the first stored value.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = bindInitializing(this);
        }
    }

    /**
     * decorView stays null here and run dereferences it; only the one-argument constructor also
     * invokes the __constructor__ call site.
     */
    public DecorView$4() {
        $$robo$init();
    }

    private static void bindConstructor(DecorView$4 instance, DecorView decorView) {
        try {
            // invokeExact needs the static call type to be exactly (DecorView$4, DecorView)void,
            // matching constructorInvocationType; any Throwable, including a cached LinkageError,
            // is rethrown unwrapped by Linkage.pass.
            constructorHandler().invokeExact(instance, decorView);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle constructorHandler() {
        // Cell 0 holds the constructor call site, built from the bootstrap in cell 1 and the real
        // constructor handle in cell 2; if two threads link at once, only the first stored result
        // is kept.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandler(), MethodHandles.lookup(), "__constructor__", constructorInvocationType(), constructorActualHandler()), (LinkageError) null);
            } catch (LinkageError e) {
                // A failed link is stored too, so later calls rethrow the same error from get
                // instead of retrying.
                linkage = Linkage.keep(0, (Object) null, e);
            }
        }
        // The target is read from the call site on each call rather than cached here.
        return ((CallSite) linkage.get()).getTarget();
    }

    private static MethodHandle bootstrapHandler() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // bootstrap takes five parameters (Lookup, String, MethodType, MethodHandle, int);
                // insertArguments at position 4 binds the int to 0, leaving a four-argument handle
                // that fits the four values site passes.
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapInvocationType().appendParameterTypes(int.class)), 4, 0), (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                // failure turns the reflective exception into a LinkageError so it fits the error
                // slot of the cell.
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
        return MethodType.methodType(Void.TYPE, DecorView$4.class, DecorView.class);
    }

    private static MethodHandle constructorActualHandler() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial prepends the receiver: (DecorView)void becomes (DecorView$4,
                // DecorView)void, which equals constructorInvocationType, as site requires.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(DecorView$4.class, "$$robo$$com_android_internal_policy_DecorView_4$__constructor__", superConstructorInvocationType(), DecorView$4.class), (LinkageError) null);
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

    private static void bindRun(DecorView$4 instance) {
        try {
            // Exact call type (DecorView$4)void; using the call as a statement with no result
            // gives the void return.
            runHandler().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle runHandler() {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandler(), MethodHandles.lookup(), "run", runInvocationType(), runActualHandler()), (LinkageError) null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, (Object) null, e);
            }
        }
        return ((CallSite) linkage.get()).getTarget();
    }

    private static MethodType runInvocationType() {
        return MethodType.methodType(Void.TYPE, DecorView$4.class);
    }

    private static MethodHandle runActualHandler() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // voidInvocationType is ()void; with the receiver prepended by findSpecial it
                // becomes (DecorView$4)void, equal to runInvocationType.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(DecorView$4.class, "$$robo$$com_android_internal_policy_DecorView_4$run", voidInvocationType(), DecorView$4.class), (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, (Object) null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(4, (Object) null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType voidInvocationType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    private static Object bindInitializing(DecorView$4 instance) {
        try {
            // The Object local keeps the exact call type at (DecorView$4)Object, as
            // initInvocationType declares; a different result type would fail the invokeExact type
            // check.
            Object invokeExact = initializingHandler().invokeExact(instance);
            return invokeExact;
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initializingHandler() {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                // Unlike the constructor and run sites, the initializing site is built by
                // bootstrapInit from only lookup, name and type, with no real method handle.
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandler(), MethodHandles.lookup(), "initializing", initInvocationType()), (LinkageError) null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, (Object) null, e);
            }
        }
        return ((CallSite) linkage.get()).getTarget();
    }

    private static MethodHandle initBootstrapHandler() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapInvocationType()), (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, (Object) null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(6, (Object) null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapInvocationType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initInvocationType() {
        return MethodType.methodType(Object.class, DecorView$4.class);
    }

    // Lazily linked call sites and method handles; each cell keeps either the value or the linkage error.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object obj, LinkageError error) {
            // compareAndSet writes only into an empty cell, so when two threads race, the loser's
            // Linkage is dropped and both return the one stored first.
            cells.compareAndSet(i, null, new Linkage(obj, error));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrapMethod, Object... arguments) {
            try {
                // arguments are (lookup, name, type, ...), so arguments[2] is the expected
                // MethodType that the target is checked against below.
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
            // A LinkageError cause is returned as is; otherwise a matching error is built, e.g.
            // NoSuchMethodException becomes NoSuchMethodError, and any other kind becomes
            // IncompatibleClassChangeError.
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
                // The cause is the original cause when present, else the reflective exception
                // itself, so its stack trace is kept.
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
