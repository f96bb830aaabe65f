/*
 * Listens to the animator of a change's old view: on start it reports the change starting for the
 * old holder, and on end it detaches itself, resets the view's alpha and translation, reports the
 * change finished, drops the holder from the owner's change animations and asks the owner to
 * signal when all work is done. The constructor and both callbacks do not run their bodies
 * directly; each calls a static site method that links a CallSite once through
 * InvokeDynamicSupport and invokes its target, built from handles to the private bodies. Linked
 * sites and handles live in one static array of nine cells shared by all instances, and a linking
 * error is stored and rethrown on every later use.
 */
package com.android.internal.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DefaultItemAnimator$7 extends AnimatorListenerAdapter implements ShadowedObject {
    /**
     * Captured state read by the callback bodies; val$changeInfo supplies the old holder,
     * val$oldViewAnim is detached on end and val$view is reset on end.
     */
    DefaultItemAnimator this$0;
    DefaultItemAnimator.ChangeInfo val$changeInfo;
    ViewPropertyAnimator val$oldViewAnim;
    View val$view;
    /**
     * Per-instance object set once by $$robo$init and returned by $$robo$getData.
     */
    public Object __robo_data__;

    DefaultItemAnimator$7(final DefaultItemAnimator this$0, final DefaultItemAnimator.ChangeInfo val$changeInfo, final ViewPropertyAnimator val$oldViewAnim, final View val$view) {
        this.this$0 = this$0;
        this.val$changeInfo = val$changeInfo;
        this.val$oldViewAnim = val$oldViewAnim;
        this.val$view = val$view;
        super();
        $$robo$init();
        // Runs last, after the fields are assigned and the data object exists, so the linked
        // constructor target sees a filled instance.
        site$0(this, this$0, val$changeInfo, val$oldViewAnim, val$view);
    }

    /**
     * Leaves every captured field null; only the data object is set.
     */
    public DefaultItemAnimator$7() {
        $$robo$init();
    }

    @Override
    public void onAnimationStart(final Animator animator) {
        // Goes through site$1, whose target is whatever the bootstrap returns for the name
        // onAnimationStart, with handle$2 to the private body as its argument.
        site$1(this, animator);
    }
    private final void $$robo$$com_android_internal_widget_DefaultItemAnimator_7$onAnimationStart(final Animator animator) {
        this.this$0.dispatchChangeStarting(this.val$changeInfo.oldHolder, true);
    }

    @Override
    public void onAnimationEnd(final Animator animator) {
        site$2(this, animator);
    }
    private final void $$robo$$com_android_internal_widget_DefaultItemAnimator_7$onAnimationEnd(final Animator animator) {
        // Clearing the listener first keeps this animator from calling back into this object
        // again.
        this.val$oldViewAnim.setListener(null);
        // Restores full opacity and zero offset so the view is left at rest whatever values the
        // animation stopped at.
        this.val$view.setAlpha(1.0f);
        this.val$view.setTranslationX(0.0f);
        this.val$view.setTranslationY(0.0f);
        this.this$0.dispatchChangeFinished(this.val$changeInfo.oldHolder, true);
        // Removal comes before dispatchFinishedWhenDone, so that call sees the change animations
        // without this holder.
        this.this$0.mChangeAnimations.remove(this.val$changeInfo.oldHolder);
        this.this$0.dispatchFinishedWhenDone();
    }

    /**
     * Target body for the linked constructor site; it is empty, so the field assignments in the
     * constructor are the only setup.
     */
    private void $$robo$$com_android_internal_widget_DefaultItemAnimator_7$__constructor__(final DefaultItemAnimator this$0, final DefaultItemAnimator.ChangeInfo val$changeInfo, final ViewPropertyAnimator val$oldViewAnim, final View val$view) {
    }

    private void __constructor__(final DefaultItemAnimator this$0, final DefaultItemAnimator.ChangeInfo val$changeInfo, final ViewPropertyAnimator val$oldViewAnim, final View val$view) {
        $$robo$$com_android_internal_widget_DefaultItemAnimator_7$__constructor__(this$0, val$changeInfo, val$oldViewAnim, val$view);
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps the first data object if this runs more than once, as it does from
        // either constructor.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = site$3(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void site$0(DefaultItemAnimator$7 listener, DefaultItemAnimator owner, DefaultItemAnimator.ChangeInfo changeInfo,
            ViewPropertyAnimator oldViewAnim, View view) {
        // Cell 0 holds the constructor call site; the other cells are 1 to 8, one per site or
        // handle method below.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // The call site type is type$1, which puts the receiver first, and handle$1 to the
                // private constructor body is passed to the bootstrap as its extra argument.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1()),
                        null);
            } catch (LinkageError error) {
                // The error is cached instead of thrown here, and get() on the next line throws it
                // now and on every later call.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(listener, owner, changeInfo, oldViewAnim, view);
        } catch (Throwable thrown) {
            // pass rethrows the target's throwable unchanged, checked or not, without wrapping it.
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        // Throws the cached LinkageError if linking failed, so a broken bootstrap fails the same
        // way each time.
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        // Matches the handle from handle$1, since findSpecial puts the receiver class ahead of the
        // type$2 parameters.
        Class<?>[] parameters = {DefaultItemAnimator$7.class, DefaultItemAnimator.class,
                DefaultItemAnimator.ChangeInfo.class, ViewPropertyAnimator.class, View.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds the private body directly, with no
                // virtual dispatch.
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(DefaultItemAnimator$7.class,
                        "$$robo$$com_android_internal_widget_DefaultItemAnimator_7$__constructor__", type$2(),
                        DefaultItemAnimator$7.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {DefaultItemAnimator.class, DefaultItemAnimator.ChangeInfo.class,
                ViewPropertyAnimator.class, View.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void site$1(DefaultItemAnimator$7 listener, Animator animator) {
        // Same pattern as site$0, using cell 3, the name onAnimationStart and handle$2.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "onAnimationStart", type$3(), handle$2()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(listener, animator);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Receiver plus animator; shared by site$1 and site$2, and equal to the types of handle$2 and
     * handle$3 once findSpecial adds the receiver.
     */
    private static MethodType type$3() {
        Class<?>[] parameters = {DefaultItemAnimator$7.class, Animator.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(DefaultItemAnimator$7.class,
                        "$$robo$$com_android_internal_widget_DefaultItemAnimator_7$onAnimationStart", type$4(),
                        DefaultItemAnimator$7.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        // Parameters of the private callback bodies without the receiver.
        Class<?>[] parameters = {Animator.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void site$2(DefaultItemAnimator$7 listener, Animator animator) {
        // Cell 5 holds the onAnimationEnd site, linked to handle$3.
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "onAnimationEnd", type$3(), handle$3()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(listener, animator);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(DefaultItemAnimator$7.class,
                        "$$robo$$com_android_internal_widget_DefaultItemAnimator_7$onAnimationEnd", type$4(),
                        DefaultItemAnimator$7.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static Object site$3(DefaultItemAnimator$7 listener) {
        // Cell 7 holds the data-initializing site, bootstrapped with bootstrapInit and no extra
        // handle.
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(handle$4(), MethodHandles.lookup(), "initializing", type$6()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            // The target takes this instance and returns the object stored in __robo_data__.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(listener);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$4() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                // Unlike handle$0, bootstrapInit is used as found; its type is type$5 with no
                // trailing int.
                linked = Linkage$.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(8, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$5() {
        // Lookup, name and type, the three leading bootstrap parameters.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {DefaultItemAnimator$7.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or method handle, or the error raised while linking it.
    private static final class Linkage$ {
        /**
         * Nine cells, indices 0 to 8, each written at most once.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a cell; a thread that loses the race
            // returns the winner's entry, so all callers share one site or one error.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Either value or error is set; a stored error wins and is thrown.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, so a bootstrap that returns a site of
                // a different type is rejected before any call.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Errors pass as they are; any other throwable from the bootstrap, such as the
                // ClassCastException above, becomes a BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap with fewer than two parameters or one whose first parameter
                // is not a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the class in arguments[2] casts the bootstrap result to that type,
                // throwing if it does not fit.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps reflective lookup failures to the linkage error that a direct call would raise; a
         * LinkageError cause is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The default; for example, a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError whose cause is that exception.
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
            // Keeps the deepest known reason as the cause: the exception's own cause if present,
            // else the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is inferred as RuntimeException at each call, so checked throwables escape
            // unwrapped, and the declared return type lets callers write throw pass(...) to end
            // the method.
            throw (T) thrown;
        }
    }
}
