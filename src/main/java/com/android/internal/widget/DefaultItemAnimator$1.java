/*
 * Runnable that, when run, passes each queued change in its list to
 * DefaultItemAnimator.animateChangeImpl, then empties the list and removes it from the animator's
 * mMovesList. Both the constructor body and the run body are reached indirectly: static helpers
 * build CallSites through Robolectric's InvokeDynamicSupport bootstrap methods, starting from
 * handles to the private $$robo$$ bodies, and invoke the sites' targets. Per-instance data is
 * fetched from an "initializing" call site and kept in __robo_data__. The nested Linkage class
 * caches every handle, call site or link error in a seven-slot static array, so later calls reuse
 * the first stored result instead of linking again.
 */
package com.android.internal.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DefaultItemAnimator$1 implements Runnable, ShadowedObject {

    /**
     * Per-instance data returned by the "initializing" call site; stays null until $$robo$init
     * runs and is handed out by $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Batch of DefaultItemAnimator.MoveInfo entries; it is the very list passed to the
     * constructor, so clearing it in run is visible to anyone else holding it.
     */
    ArrayList moves;
    DefaultItemAnimator animator;

    protected void $$robo$init() {
        // The null check makes repeated calls harmless: the call site is consulted only while no
        // data has been stored.
        if (__robo_data__ == null) {
            __robo_data__ = _$init$_(this);
        }
    }

    /**
     * Leaves animator and moves null; only the per-instance data is set.
     */
    public DefaultItemAnimator$1() {
        $$robo$init();
    }

    DefaultItemAnimator$1(DefaultItemAnimator animator, ArrayList list) {
        // Both fields are assigned before initialization and before the dispatched constructor
        // body, so they are already set when that body runs.
        this.animator = animator;
        moves = list;
        $$robo$init();
        constructorSite(this, animator, list);
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private void $$robo$$com_android_internal_widget_DefaultItemAnimator_1$__constructor__(DefaultItemAnimator animator,
            ArrayList moves) {}

    private final void $$robo$$com_android_internal_widget_DefaultItemAnimator_1$run() {
        // Unchecked cast: each element is read as a MoveInfo, and its holder and start and end
        // coordinates are passed on in list order.
        for (DefaultItemAnimator.MoveInfo moveInfo : (ArrayList<DefaultItemAnimator.MoveInfo>) moves) {
            animator.animateMoveImpl(moveInfo.holder, moveInfo.fromX, moveInfo.fromY, moveInfo.toX, moveInfo.toY);
        }
        // Clearing only after the loop matters, since clearing first would leave nothing to
        // animate.
        moves.clear();
        animator.mMovesList.remove(moves);
    }

    private void __constructor__(DefaultItemAnimator animator, ArrayList list) {
        $$robo$$com_android_internal_widget_DefaultItemAnimator_1$__constructor__(animator, list);
    }

    @Override
    public void run() {
        // Goes through the static helper so the call reaches the private body through a linked
        // CallSite rather than a direct call.
        run(this);
    }

    // Dispatches the constructor body through Robolectric's invokedynamic bootstrap.
    private static void constructorSite(final DefaultItemAnimator$1 obj, final DefaultItemAnimator animator,
            final ArrayList moves) {
        // Slot 0 holds the constructor call site; when empty it is linked here, and a LinkageError
        // from linking is stored so every later construction rethrows it.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // link calls the bootstrap with (lookup, "__constructor__", constructorType,
                // constructorHandle) and rejects any result that is not a CallSite whose target
                // type equals constructorType.
                linkage = Linkage.keep(0, Linkage.link(bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorHandle()), null);
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs exact types; link already checked that the target is
        // (DefaultItemAnimator$1, DefaultItemAnimator, ArrayList)void, which matches these
        // arguments.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(obj, animator, moves);
        }
        catch (Throwable throwable) {
            // pass rethrows the original throwable unchanged, checked or not; its RuntimeException
            // return type only lets this be written as a throw.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle shared by the constructor and run call sites.
        final Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // The looked-up type is (Lookup, String, MethodType, MethodHandle, int)CallSite;
                // insertArguments fixes the int at index 4 to 0, leaving a four-argument handle
                // that matches what link passes.
                return (MethodHandle) Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null).get();
            }
            catch (ReflectiveOperationException e) {
                // Reflective lookup failures are turned into matching LinkageErrors and cached, so
                // get() throws them now and on each later call.
                return (MethodHandle) Linkage.keep(1, null, Linkage.failure(e)).get();
            }
            catch (LinkageError e) {
                return (MethodHandle) Linkage.keep(1, null, e).get();
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[] { DefaultItemAnimator$1.class, DefaultItemAnimator.class, ArrayList.class });
    }

    private static MethodHandle constructorHandle() {
        final Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as caller binds straight to the private constructor
                // body; adding the receiver gives (DefaultItemAnimator$1, DefaultItemAnimator,
                // ArrayList)void, equal to constructorType.
                return (MethodHandle) Linkage.keep(2, MethodHandles.lookup().findSpecial(DefaultItemAnimator$1.class, "$$robo$$com_android_internal_widget_DefaultItemAnimator_1$__constructor__", robotConstructorType(), DefaultItemAnimator$1.class), null).get();
            }
            catch (ReflectiveOperationException e) {
                return (MethodHandle) Linkage.keep(2, null, Linkage.failure(e)).get();
            }
            catch (LinkageError e) {
                return (MethodHandle) Linkage.keep(2, null, e).get();
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType robotConstructorType() {
        return MethodType.methodType(Void.TYPE, new Class[] { DefaultItemAnimator.class, ArrayList.class });
    }

    // Dispatches run() through Robolectric's invokedynamic bootstrap.
    private static void run(final DefaultItemAnimator$1 obj) {
        // Slot 3 holds the run call site, linked the first time any instance runs; a stored link
        // error is rethrown on every later run.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.link(bootstrapHandle(),
                    MethodHandles.lookup(),
                    "run",
                    runType(),
                    runHandle()), null);
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        // link checked that the target type equals runType, (DefaultItemAnimator$1)void, which is
        // exactly what this invokeExact passes.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType runType() {
        return MethodType.methodType(Void.TYPE, new Class[] { DefaultItemAnimator$1.class });
    }

    private static MethodHandle runHandle() {
        final Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // robotRunType is ()void; findSpecial prepends the receiver, giving
                // (DefaultItemAnimator$1)void, the runType that link requires.
                return (MethodHandle) Linkage.keep(4, MethodHandles.lookup().findSpecial(DefaultItemAnimator$1.class, "$$robo$$com_android_internal_widget_DefaultItemAnimator_1$run", robotRunType(), DefaultItemAnimator$1.class), null).get();
            }
            catch (ReflectiveOperationException e) {
                return (MethodHandle) Linkage.keep(4, null, Linkage.failure(e)).get();
            }
            catch (LinkageError e) {
                return (MethodHandle) Linkage.keep(4, null, e).get();
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType robotRunType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    // Obtains the Robolectric instance data through the "initializing" bootstrap.
    private static Object _$init$_(final DefaultItemAnimator$1 obj) {
        // Slot 5 holds the "initializing" call site; its bootstrap takes no method handle, so only
        // lookup, name and type are passed.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.link(_$init$_BootstrapHandle(), MethodHandles.lookup(), "initializing", _$init$_Type()), null);
            }
            catch (final LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            // The (Object) cast fixes the invokeExact return type as Object, matching
            // _$init$_Type, (DefaultItemAnimator$1)Object, exactly.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle _$init$_BootstrapHandle() {
        // Slot 6 caches the handle to InvokeDynamicSupport.bootstrapInit, typed (Lookup, String,
        // MethodType)CallSite.
        final Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                return (MethodHandle) Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", _$init$_BootstrapType()), null).get();
            }
            catch (ReflectiveOperationException e) {
                return (MethodHandle) Linkage.keep(6, null, Linkage.failure(e)).get();
            }
            catch (LinkageError e) {
                return (MethodHandle) Linkage.keep(6, null, e).get();
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType _$init$_BootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType _$init$_Type() {
        return MethodType.methodType(Object.class, new Class[] { DefaultItemAnimator$1.class });
    }

    /**
     * Static cache of handles and call sites for this class; each entry holds either a value or
     * the LinkageError that producing it raised.
     */
    private static final class Linkage
    {
        /**
         * Seven slots, indexed 0 to 6 by the helpers above; a null slot means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int n, final Object value, final LinkageError error) {
            // compareAndSet keeps only the first stored entry: if two threads link at once both
            // may run the bootstrap, but both get back the single entry that won.
            Linkage.cells.compareAndSet(n, null, new Linkage(value, error));
            return Linkage.cells.get(n);
        }

        Object get() {
            // A stored error is thrown again on each access, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object link(final MethodHandle methodHandle, final Object... array) {
            try {
                // Arguments are laid out as (lookup, name, type[, handle]), so index 2 is the
                // MethodType the call site's target must have.
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                // Errors, LinkageErrors included, pass through untouched; any other throwable,
                // such as the ClassCastException or WrongMethodTypeException above, becomes a
                // BootstrapMethodError, which callers catch as a LinkageError.
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // Only handles taking a Lookup first plus at least one more parameter are
                // accepted; the produced value goes through an identity handle for the class in
                // array[2], which checks it against that class.
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<Object>)array[2]).invoke(methodHandle.invokeWithArguments(array));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is; otherwise the default
            // IncompatibleClassChangeError is replaced by the closer match, so a
            // NoSuchMethodException without cause becomes a NoSuchMethodError whose cause is that
            // exception.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // The cast to T is unchecked under erasure, so t is thrown as it is and no checked
            // exception has to be declared by callers.
            throw (T)t;
        }

        static {
            cells = new AtomicReferenceArray<Linkage>(7);
        }
    }
}
