/*
 * Builds a Runnable bound to one RecyclerView that starts the view's pending item animations and
 * then clears its posted-runner flag. run() reaches that body only through a CallSite linked on
 * first use by InvokeDynamicSupport.bootstrap, with a findSpecial handle to the private
 * $$robo$$com_android_internal_widget_RecyclerView_2$run as target. The one-argument constructor
 * stores the view, fills __robo_data__ through a second site bootstrapped by bootstrapInit, and
 * then dispatches through a constructor site to an empty body. The nested Linkage keeps every
 * built site, handle or linkage error in one of seven atomic slots, so each is built at most once
 * per slot and reused by all instances.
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

/**
 * run and the one-argument constructor use the static helpers, which link call sites lazily,
 * instead of invoking the private bodies.
 */
public class RecyclerView$2 implements Runnable, ShadowedObject {
    /**
     * Required non-null by the run body, which reads mItemAnimator and writes
     * mPostedAnimatorRunner on it. The no-argument constructor never sets it.
     */
    RecyclerView recyclerView;

    /**
     * Target of the slot 0 site; the view argument is accepted but not used here.
     */
    private void $$robo$$com_android_internal_widget_RecyclerView_2$__constructor__(RecyclerView view) {
    }

    /**
     * Control goes through runSite and the slot 3 site rather than straight to the body.
     */
    @Override
    public void run() {
        runSite(this);
    }

    /**
     * Calls the empty body directly, bypassing the slot 0 site.
     */
    private void __constructor__(RecyclerView view) {
        $$robo$$com_android_internal_widget_RecyclerView_2$__constructor__(view);
    }

    /**
     * Assigns the view first, then $$robo$init, then the constructor site, so both the field and
     * __robo_data__ are set before the site's target runs.
     */
    RecyclerView$2(RecyclerView view) {
        this.recyclerView = view;
        $$robo$init();
        constructorSite(this, view);
    }

    /**
     * Only the data object is initialised; recyclerView stays null and no constructor site is
     * invoked.
     */
    public RecyclerView$2() {
        $$robo$init();
    }

    /**
     * Example: with an item animator set, it runs pending animations and then clears the flag.
     * With mItemAnimator null, only the flag is cleared.
     */
    private final void $$robo$$com_android_internal_widget_RecyclerView_2$run() {
        if (recyclerView.mItemAnimator != null) {
            recyclerView.mItemAnimator.runPendingAnimations();
        }
        // Cleared after the animator call, whether or not an animator exists, and only if
        // runPendingAnimations returns normally.
        recyclerView.mPostedAnimatorRunner = false;
    }

    /**
     * Yields whatever $$robo$init stored, or null before it has run.
     */
    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * The null check makes later calls skip the site; a null result from initSite leaves the field
     * null, so the site is invoked again next time.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    /**
     * Written only by $$robo$init; holds the Object returned by the slot 5 site.
     */
    public Object __robo_data__;

    /**
     * Slot 0. The first caller links the "__constructor__" site with the type (RecyclerView$2,
     * RecyclerView)void. Every call then invokes its target with invokeExact, whose argument types
     * must equal that type.
     */
    private static void constructorSite(RecyclerView$2 instance, RecyclerView view) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
            } catch (LinkageError error) {
                // A bootstrap failure is cached in slot 0, so later constructions rethrow the same
                // error instead of relinking.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, view);
        } catch (Throwable thrown) {
            // pass lets checked throwables from the target propagate unwrapped, even though this
            // method declares none.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1. The looked-up bootstrap takes a fifth int parameter; insertArguments fixes it at 0,
     * so the handle accepts exactly the four values site() supplies.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException exception) {
                // The ReflectiveOperationException is converted by failure into a LinkageError,
                // since slots hold only LinkageErrors.
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (Lookup, String, MethodType, MethodHandle) to CallSite. The trailing int is added separately
     * in bootstrapHandle.
     */
    private static MethodType bootstrapType() {
        Class methodTypeClass = java.lang.invoke.MethodType.class;
        Class callSiteClass = java.lang.invoke.CallSite.class;
        Class methodHandleClass = java.lang.invoke.MethodHandle.class;
        Class stringClass = java.lang.String.class;
        Class lookupClass = java.lang.invoke.MethodHandles.Lookup.class;
        Class parameters[] = {
            lookupClass, stringClass, methodTypeClass, methodHandleClass
        };
        return MethodType.methodType(callSiteClass, parameters);
    }

    /**
     * site() compares this with the linked target's type; any mismatch fails linking with a
     * BootstrapMethodError.
     */
    private static MethodType constructorSiteType() {
        Class viewClass = com.android.internal.widget.RecyclerView.class;
        Class returnType = java.lang.Void.TYPE;
        Class ownerClass = RecyclerView$2.class;
        Class parameters[] = {
            ownerClass, viewClass
        };
        return MethodType.methodType(returnType, parameters);
    }

    /**
     * Slot 2. findSpecial prepends the RecyclerView$2 receiver, so the handle's type is
     * (RecyclerView$2, RecyclerView)void, the same as constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(RecyclerView$2.class, "$$robo$$com_android_internal_widget_RecyclerView_2$__constructor__", constructorHandleType(), RecyclerView$2.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(2, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The receiver is left out because findSpecial adds it.
     */
    private static MethodType constructorHandleType() {
        Class viewClass = com.android.internal.widget.RecyclerView.class;
        Class returnType = java.lang.Void.TYPE;
        Class parameters[] = {
            viewClass
        };
        return MethodType.methodType(returnType, parameters);
    }

    /**
     * Slot 3. Links "run" with the type (RecyclerView$2)void and the slot 4 handle as target; a
     * cached failure is rethrown on every run.
     */
    private static void runSite(RecyclerView$2 instance) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runSiteType() {
        Class returnType = java.lang.Void.TYPE;
        Class ownerClass = RecyclerView$2.class;
        Class parameters[] = {
            ownerClass
        };
        return MethodType.methodType(returnType, parameters);
    }

    /**
     * Slot 4. findSpecial on the no-argument body yields a handle taking just the receiver,
     * matching runSiteType.
     */
    private static MethodHandle runHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(RecyclerView$2.class, "$$robo$$com_android_internal_widget_RecyclerView_2$run", runHandleType(), RecyclerView$2.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(4, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType runHandleType() {
        Class returnType = java.lang.Void.TYPE;
        Class parameters[] = {};
        return MethodType.methodType(returnType, parameters);
    }

    /**
     * Slot 5. Passes only lookup, "initializing" and (RecyclerView$2)Object to bootstrapInit, with
     * no target handle; the value returned is stored by $$robo$init.
     */
    private static Object initSite(RecyclerView$2 instance) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 6. bootstrapInit is found with initBootstrapType as it stands, with no bound arguments,
     * unlike the slot 1 bootstrap.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(6, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Three parameters (Lookup, String, MethodType), so site() is called with three arguments for
     * the init site.
     */
    private static MethodType initBootstrapType() {
        Class methodTypeClass = java.lang.invoke.MethodType.class;
        Class callSiteClass = java.lang.invoke.CallSite.class;
        Class stringClass = java.lang.String.class;
        Class lookupClass = java.lang.invoke.MethodHandles.Lookup.class;
        Class parameters[] = {
            lookupClass, stringClass, methodTypeClass
        };
        return MethodType.methodType(callSiteClass, parameters);
    }

    private static MethodType initSiteType() {
        Class returnType = java.lang.Object.class;
        Class ownerClass = RecyclerView$2.class;
        Class parameters[] = {
            ownerClass
        };
        return MethodType.methodType(returnType, parameters);
    }

    // Caches the linked handle or linkage error of each call site slot.
    private static final class Linkage {

        /**
         * Shared by all instances of RecyclerView$2. Indices 0 to 6 are used by constructorSite,
         * bootstrapHandle, constructorHandle, runSite, runHandle, initSite and
         * initBootstrapHandle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        /**
         * A stored entry holds a value with a null error, or a null value with an error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first non-null entry for a slot is kept; a later or losing call gets the stored
         * entry back, so racing threads agree on one result.
         */
        static Linkage keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new Linkage(v, e));
            return cells.get(i);
        }

        /**
         * Throws the stored error if there is one; otherwise returns the handle or call site.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with the given arguments and accepts the result only if it is a
         * CallSite whose target type equals arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Checked here because the callers' invokeExact needs exactly this type.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                // Errors, such as a LinkageError from the bootstrap, are rethrown as they are.
                throw ex;
            } catch (Throwable ex) {
                // Anything else, including the ClassCastException and WrongMethodTypeException
                // thrown above, is wrapped in BootstrapMethodError.
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * A LinkageError already found as the cause is returned unchanged.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // The default is IncompatibleClassChangeError; the checks below replace it for
            // IllegalAccessException, NoSuchMethodException and NoSuchFieldException.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // Example: an IllegalAccessException whose cause is null becomes an IllegalAccessError
            // whose cause is that exception.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Because the cast is unchecked, the same throwable object is thrown, not a wrapper.
            throw (T) t;
        }
    }
}
