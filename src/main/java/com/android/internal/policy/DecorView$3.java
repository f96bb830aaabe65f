/*
 * Defers hiding a color view: its run body resets the view held by a DecorView.ColorViewState to
 * full alpha and makes it invisible. Construction, run and per-instance setup do not execute
 * directly. Each goes through a call site built on first use by Robolectric's InvokeDynamicSupport
 * bootstrap methods, with the matching private body passed in as the implementation handle. The
 * nested Linkage class keeps each built call site or handle in one slot of a static array shared
 * by all instances, so each slot is linked once and a linking failure is replayed on later calls.
 * The two-argument constructor stores its fields before the linked constructor call runs.
 */
package com.android.internal.policy;

import android.view.View;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DecorView$3
    implements Runnable, ShadowedObject
{

    /**
     * Owning DecorView, set only by the two-argument constructor; the run body does not read it.
     */
    DecorView decorView;
    /**
     * Holder of the view that run hides; null after the no-argument constructor, in which case the
     * run body throws NullPointerException at state.view.
     */
    DecorView.ColorViewState state;

    /**
     * Implementation target for the constructor call site; it is empty because the real
     * constructor has already stored both fields before linking.
     */
    private void $$robo$$com_android_internal_policy_DecorView_3$__constructor__(DecorView view, DecorView.ColorViewState colorviewstate)
    {
    }

    /**
     * Alpha goes back to fully opaque before the view is hidden. INVISIBLE keeps the view's layout
     * space.
     */
    private final void $$robo$$com_android_internal_policy_DecorView_3$run()
    {
        state.view.setAlpha(1.0F);
        state.view.setVisibility(View.INVISIBLE);
    }

    private void __constructor__(DecorView view, DecorView.ColorViewState colorviewstate)
    {
        $$robo$$com_android_internal_policy_DecorView_3$__constructor__(view, colorviewstate);
    }

    /**
     * Order matters: fields first, then $$robo$init so __robo_data__ exists, then the linked
     * constructor, which receives the same two arguments.
     */
    DecorView$3(DecorView view, DecorView.ColorViewState colorviewstate)
    {
        decorView = view;
        state = colorviewstate;
        $$robo$init();
        linkConstructor(this, view, colorviewstate);
    }

    /**
     * Does not touch state itself; it passes this to the call site linked in slot 3, which was
     * built with the private run body as its implementation handle.
     */
    public void run()
    {
        linkRun(this);
    }

    /**
     * Only sets up __robo_data__; it skips linkConstructor and leaves both fields null.
     */
    public DecorView$3()
    {
        $$robo$init();
    }

    /**
     * The linked initializer runs only while __robo_data__ is still null, so calling this again
     * keeps the first value.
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
     * Per-instance value returned by the initializing call site and exposed through
     * $$robo$getData.
     */
    public Object __robo_data__;

    /**
     * Uses slot 0. On first call it asks the shared bootstrap for a call site named
     * __constructor__ whose target must have constructorType, passing constructorImplHandle as the
     * implementation. invokeExact needs the static argument types to equal that type exactly,
     * which this method's parameter types satisfy.
     */
    private static final void linkConstructor(DecorView$3 runnable, DecorView decorview, DecorView.ColorViewState colorviewstate)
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
                // A failed link is stored rather than retried, so linked.get() below rethrows the
                // same error on this and every later construction.
                linked = Linkage.keep(0, null, linkageerror);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(runnable, decorview, colorviewstate);
        }
        catch (Throwable throwable)
        {
            // Throwables from the target, checked or not, leave unchanged; the throw keyword only
            // tells the compiler the method ends here, since pass never returns.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1. Looks up InvokeDynamicSupport.bootstrap with the four bootstrapType parameters plus
     * a trailing int, then binds that int, at index 4, to 0, leaving a handle of exactly
     * bootstrapType that Linkage.site can call with four arguments.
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
                // Reflective lookup failures are turned into the matching LinkageError by
                // Linkage.failure, so they are kept like any other linkage error.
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

    /**
     * Call-site shape for the constructor: receiver first, then the two constructor arguments,
     * returning void.
     */
    private static final MethodType constructorType()
    {
        Class<?> parameters[] = new Class<?>[3];
        parameters[0] = DecorView$3.class;
        parameters[1] = DecorView.class;
        parameters[2] = DecorView.ColorViewState.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 2. findSpecial with this class as special caller reaches the private body without
     * virtual dispatch and prepends the receiver, so the handle's type is (DecorView$3, DecorView,
     * ColorViewState)void, matching constructorType.
     */
    private static final MethodHandle constructorImplHandle()
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(DecorView$3.class, "$$robo$$com_android_internal_policy_DecorView_3$__constructor__", constructorImplType(), DecorView$3.class), null);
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

    /**
     * Parameters of the private body without the receiver, which findSpecial adds.
     */
    private static final MethodType constructorImplType()
    {
        Class<?> parameters[] = new Class<?>[2];
        parameters[0] = DecorView.class;
        parameters[1] = DecorView.ColorViewState.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Same pattern as linkConstructor, using slot 3 for the call site and slot 4 for the run body
     * handle; the call-site type is runType, (DecorView$3)void.
     */
    private static final void linkRun(DecorView$3 runnable)
    {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runImplHandle()), null);
            }
            catch (LinkageError linkageerror)
            {
                linked = Linkage.keep(3, null, linkageerror);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(runnable);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    private static final MethodType runType()
    {
        Class<?> parameters[] = new Class<?>[1];
        parameters[0] = DecorView$3.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static final MethodHandle runImplHandle()
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
        {
            try
            {
                // runImplType is ()void, so after findSpecial adds the receiver this handle has
                // type (DecorView$3)void, equal to runType.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(DecorView$3.class, "$$robo$$com_android_internal_policy_DecorView_3$run", runImplType(), DecorView$3.class), null);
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

    private static final MethodType runImplType()
    {
        Class<?> parameters[] = new Class<?>[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 5. Uses the separate bootstrapInit method from slot 6, which receives only lookup, name
     * and type with no implementation handle; the target must have initType, taking the instance
     * and returning the Object that becomes __robo_data__.
     */
    private static final Object linkInitializing(DecorView$3 runnable)
    {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch (LinkageError linkageerror)
            {
                linked = Linkage.keep(5, null, linkageerror);
            }
        }
        try
        {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(runnable);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    private static final MethodHandle initBootstrapHandle()
    {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null)
        {
            try
            {
                // bootstrapInit is looked up with exactly initBootstrapType, so unlike
                // bootstrapHandle no argument needs binding.
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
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
        parameters[0] = DecorView$3.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and handles, one cell each; a failure is kept and rethrown on every use.
    private static final class Linkage
    {

        /**
         * Seven slots, 0 to 6: constructor site, bootstrap, constructor body, run site, run body,
         * initializing site, init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable throwable)
            throws T
        {
            throw (T) throwable;
        }

        /**
         * Every caller passes lookup, name, type and, optionally, an implementation handle in that
         * order, so arguments[2] is always the MethodType the call site's target must have.
         */
        static final Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(arguments);
                // A non-CallSite result or a target of the wrong type is a RuntimeException, so
                // the Throwable branch below wraps it in BootstrapMethodError, which the link
                // methods catch as a LinkageError.
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            }
            catch (Error err)
            {
                // Errors, including LinkageErrors from the bootstrap itself, pass through
                // unwrapped.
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
         * Maps a reflective lookup exception to a LinkageError. A LinkageError cause is returned
         * as is; otherwise the error type follows the exception class, defaulting to
         * IncompatibleClassChangeError. Example: a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError with the same message whose cause is that exception.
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
            linkageerror.initCause(reflectiveoperationexception.getCause() == null ? reflectiveoperationexception : reflectiveoperationexception.getCause());
            return linkageerror;
        }

        /**
         * A stored error takes precedence over the value, so a slot that failed to link throws on
         * every read.
         */
        Object get()
        {
            if (error != null)
                throw error;
            else
                return value;
        }

        /**
         * First writer wins: compareAndSet fills only an empty slot, and the slot is reread so a
         * thread that lost a race uses the winner's entry, success or failure, instead of its own.
         */
        static final Linkage keep(int cell, Object obj, LinkageError linkageerror)
        {
            cells.compareAndSet(cell, null, new Linkage(obj, linkageerror));
            return cells.get(cell);
        }

        /**
         * Holds either a linked object or the error that prevented linking.
         */
        Linkage(Object obj, LinkageError linkageerror)
        {
            value = obj;
            error = linkageerror;
        }
    }

}
