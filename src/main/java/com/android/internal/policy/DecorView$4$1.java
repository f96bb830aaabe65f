/*
 * Listens to an animation on the DecorView's primary action mode view. On start it makes that view
 * visible; on end it restores full alpha and clears the DecorView's mFadeAnim reference. Each
 * callback and the constructor route through call sites built lazily by Robolectric's
 * InvokeDynamicSupport bootstrap methods, with the matching private body passed as the
 * implementation handle. A nested Linkage class holds each built call site or handle in one slot
 * of a static array shared by all instances; slots fill once, and a failed link is replayed on
 * every later use. The one-argument constructor stores outer before initializing and before the
 * linked constructor call.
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

public class DecorView$4$1 extends AnimatorListenerAdapter
    implements ShadowedObject
{

    /**
     * Enclosing DecorView$4 instance; both callback bodies reach the DecorView through its
     * decorView field.
     */
    DecorView$4 outer;

    /**
     * Implementation target for the constructor call site; empty because outer is already set by
     * the real constructor.
     */
    private void $$robo$$com_android_internal_policy_DecorView_4_1$__constructor__(DecorView$4 owner)
    {
    }

    /**
     * Only changes visibility; alpha is left to whatever the animation applies.
     */
    private final void $$robo$$com_android_internal_policy_DecorView_4_1$onAnimationStart(Animator animator)
    {
        outer.decorView.mPrimaryActionModeView.setVisibility(View.VISIBLE);
    }

    /**
     * Resets alpha to 1 so the view ends opaque, then drops the DecorView's reference to the
     * animation held in mFadeAnim.
     */
    private final void $$robo$$com_android_internal_policy_DecorView_4_1$onAnimationEnd(Animator animator)
    {
        outer.decorView.mPrimaryActionModeView.setAlpha(1.0F);
        outer.decorView.mFadeAnim = null;
    }

    private void __constructor__(DecorView$4 owner)
    {
        $$robo$$com_android_internal_policy_DecorView_4_1$__constructor__(owner);
    }

    /**
     * Order: outer first, since the callback bodies read it; then $$robo$init for __robo_data__;
     * then the linked constructor with the same owner.
     */
    DecorView$4$1(DecorView$4 owner)
    {
        outer = owner;
        $$robo$init();
        linkConstructor(this, owner);
    }

    /**
     * Hands this and the animator to the call site in slot 3, linked with the private start body
     * as its implementation.
     */
    public void onAnimationStart(Animator animator)
    {
        linkAnimationStart(this, animator);
    }

    /**
     * Same as onAnimationStart, but through slots 5 and 6 and the private end body.
     */
    public void onAnimationEnd(Animator animator)
    {
        linkAnimationEnd(this, animator);
    }

    /**
     * Leaves outer null, so a callback that reaches the real body throws NullPointerException at
     * outer.decorView.
     */
    public DecorView$4$1()
    {
        $$robo$init();
    }

    /**
     * Runs the linked initializer only while __robo_data__ is null, so repeated calls keep the
     * first value.
     */
    protected void $$robo$init()
    {
        if (__robo_data__ == null)
        {
            __robo_data__ = linkInitializing(this);
            return;
        } else
        {
            return;
        }
    }

    public Object $$robo$getData()
    {
        return __robo_data__;
    }

    /**
     * Per-instance value produced by the initializing call site and returned by $$robo$getData.
     */
    public Object __robo_data__;

    /**
     * Slot 0. First use asks the shared bootstrap for a call site named __constructor__ with
     * constructorType, (DecorView$4$1, DecorView$4)void. invokeExact then requires the static
     * argument types to match that type exactly, which this method's parameters do.
     */
    private static final void linkConstructor(DecorView$4$1 listener, DecorView$4 owner)
    {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle()), null);
            }
            catch (LinkageError linkageerror)
            {
                // The error is stored, so linked.get() rethrows it now and on every later
                // construction without another bootstrap attempt.
                linked = Linkage.keep(0, null, linkageerror);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(listener, owner);
        }
        catch (Throwable throwable)
        {
            // Target exceptions leave unchanged through pass; the throw keyword only marks the end
            // of the method for the compiler.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1. InvokeDynamicSupport.bootstrap is looked up with a fifth int parameter, and
     * insertArguments binds that parameter, at index 4, to 0. The remaining handle has
     * bootstrapType and accepts the four arguments Linkage.site passes.
     */
    private static final MethodHandle bootstrapHandle()
    {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            }
            catch (ReflectiveOperationException reflectiveoperationexception)
            {
                linked = Linkage.keep(1, null, Linkage.failure(reflectiveoperationexception));
            }
            catch (LinkageError linkageerror)
            {
                linked = Linkage.keep(1, null, linkageerror);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static final MethodType bootstrapType()
    {
        Class<?> parameters[] = new Class<?>[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static final MethodType constructorType()
    {
        Class<?> parameters[] = new Class<?>[2];
        parameters[0] = DecorView$4$1.class;
        parameters[1] = DecorView$4.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 2. findSpecial with this class as special caller invokes the private body without
     * virtual dispatch and adds the receiver in front, giving (DecorView$4$1, DecorView$4)void,
     * equal to constructorType.
     */
    private static final MethodHandle constructorImplHandle()
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(DecorView$4$1.class, "$$robo$$com_android_internal_policy_DecorView_4_1$__constructor__", constructorImplType(), DecorView$4$1.class), null);
            }
            catch (ReflectiveOperationException reflectiveoperationexception)
            {
                linked = Linkage.keep(2, null, Linkage.failure(reflectiveoperationexception));
            }
            catch (LinkageError linkageerror)
            {
                linked = Linkage.keep(2, null, linkageerror);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static final MethodType constructorImplType()
    {
        Class<?> parameters[] = new Class<?>[1];
        parameters[0] = DecorView$4.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 3 holds the start call site and slot 4 its implementation handle; the site's target
     * must have animationType.
     */
    private static final void linkAnimationStart(DecorView$4$1 listener, Animator animator)
    {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationStart", animationType(), animationStartImplHandle()), null);
            }
            catch (LinkageError linkageerror)
            {
                linked = Linkage.keep(3, null, linkageerror);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(listener, animator);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Shared by both callback call sites: receiver, then the Animator.
     */
    private static final MethodType animationType()
    {
        Class<?> parameters[] = new Class<?>[2];
        parameters[0] = DecorView$4$1.class;
        parameters[1] = Animator.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static final MethodHandle animationStartImplHandle()
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(DecorView$4$1.class, "$$robo$$com_android_internal_policy_DecorView_4_1$onAnimationStart", animationImplType(), DecorView$4$1.class), null);
            }
            catch (ReflectiveOperationException reflectiveoperationexception)
            {
                linked = Linkage.keep(4, null, Linkage.failure(reflectiveoperationexception));
            }
            catch (LinkageError linkageerror)
            {
                linked = Linkage.keep(4, null, linkageerror);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Shared by both private callback bodies; findSpecial adds the receiver, so each handle ends
     * up with animationType.
     */
    private static final MethodType animationImplType()
    {
        Class<?> parameters[] = new Class<?>[1];
        parameters[0] = Animator.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Mirror of linkAnimationStart using slot 5 for the site and slot 6 for the end body; separate
     * slots mean a link failure in one callback does not affect the other.
     */
    private static final void linkAnimationEnd(DecorView$4$1 listener, Animator animator)
    {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", animationType(), animationEndImplHandle()), null);
            }
            catch (LinkageError linkageerror)
            {
                linked = Linkage.keep(5, null, linkageerror);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(listener, animator);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    private static final MethodHandle animationEndImplHandle()
    {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(DecorView$4$1.class, "$$robo$$com_android_internal_policy_DecorView_4_1$onAnimationEnd", animationImplType(), DecorView$4$1.class), null);
            }
            catch (ReflectiveOperationException reflectiveoperationexception)
            {
                linked = Linkage.keep(6, null, Linkage.failure(reflectiveoperationexception));
            }
            catch (LinkageError linkageerror)
            {
                linked = Linkage.keep(6, null, linkageerror);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Slot 7. The call site comes from bootstrapInit in slot 8, given only lookup, name and
     * initType with no implementation handle; its target maps the instance to the Object stored in
     * __robo_data__.
     */
    private static final Object linkInitializing(DecorView$4$1 listener)
    {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch (LinkageError linkageerror)
            {
                linked = Linkage.keep(7, null, linkageerror);
            }
        }
        try
        {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(listener);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    private static final MethodHandle initBootstrapHandle()
    {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null)
        {
            try
            {
                // Found with exactly initBootstrapType, so unlike bootstrapHandle no argument is
                // bound.
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveoperationexception)
            {
                linked = Linkage.keep(8, null, Linkage.failure(reflectiveoperationexception));
            }
            catch (LinkageError linkageerror)
            {
                linked = Linkage.keep(8, null, linkageerror);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static final MethodType initBootstrapType()
    {
        Class<?> parameters[] = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static final MethodType initType()
    {
        Class<?> parameters[] = new Class<?>[1];
        parameters[0] = DecorView$4$1.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and handles, one cell each; a failure is kept and rethrown on every use.
    private static final class Linkage
    {

        /**
         * Nine slots, 0 to 8: constructor site, bootstrap, constructor body, start site, start
         * body, end site, end body, initializing site, init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        final Object value;

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable throwable)
            throws T
        {
            throw (T) throwable;
        }

        /**
         * Calls the bootstrap with lookup, name, type and an optional implementation handle in
         * that order, so arguments[2] is the MethodType the call site's target must have.
         */
        static final Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Both checks throw RuntimeExceptions, which the Throwable branch wraps in
                // BootstrapMethodError; that is a LinkageError, so the link methods store it in
                // their slot.
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            }
            catch (Error err)
            {
                // Errors from the bootstrap, LinkageErrors included, are rethrown as they are.
                throw err;
            }
            catch (Throwable throwable)
            {
                throw new BootstrapMethodError(throwable);
            }
        }

        static final Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error err)
            {
                throw err;
            }
            catch (Throwable throwable)
            {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Converts a reflective lookup failure into a LinkageError. An existing LinkageError cause
         * is returned directly. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error counterparts, and anything else maps to
         * IncompatibleClassChangeError. Example: an IllegalAccessException without a cause yields
         * an IllegalAccessError carrying its message, with the exception itself as cause.
         */
        static final LinkageError failure(ReflectiveOperationException reflectiveoperationexception)
        {
            if (reflectiveoperationexception.getCause() instanceof LinkageError)
                return (LinkageError) reflectiveoperationexception.getCause();
            LinkageError linkageerror = new IncompatibleClassChangeError(reflectiveoperationexception.getMessage());
            if (reflectiveoperationexception instanceof IllegalAccessException)
                linkageerror = new IllegalAccessError(reflectiveoperationexception.getMessage());
            if (reflectiveoperationexception instanceof NoSuchMethodException)
                linkageerror = new NoSuchMethodError(reflectiveoperationexception.getMessage());
            if (reflectiveoperationexception instanceof NoSuchFieldException)
                linkageerror = new NoSuchFieldError(reflectiveoperationexception.getMessage());
            // initCause is legal here because each error was built with a message only, leaving
            // its cause unset.
            linkageerror.initCause(reflectiveoperationexception.getCause() == null ? reflectiveoperationexception : reflectiveoperationexception.getCause());
            return linkageerror;
        }

        /**
         * A stored error takes precedence, so a slot that failed to link throws on every read.
         */
        Object get()
        {
            if (error != null)
                throw error;
            else
                return value;
        }

        /**
         * compareAndSet fills only an empty slot; rereading the slot makes a thread that lost a
         * race adopt the winning entry, whether that entry holds a value or an error.
         */
        static final Linkage keep(int cell, Object obj, LinkageError linkageerror)
        {
            cells.compareAndSet(cell, null, new Linkage(obj, linkageerror));
            return cells.get(cell);
        }

        /**
         * Each entry is immutable and holds either a linked object or the error from linking.
         */
        Linkage(Object obj, LinkageError linkageerror)
        {
            value = obj;
            error = linkageerror;
        }
    }

}
