/*
 * Builds the OnShowListener that asks the owning DialogPreference to remove its dismiss callbacks
 * once the dialog is shown. Construction and onShow go through call sites linked by Robolectric's
 * InvokeDynamicSupport. Each static site method links its CallSite once, caches it in a Linkage$
 * cell and invokes the target. The bootstrap is given the private $$robo$$ method holding the
 * body. $$robo$init sets __robo_data__ through the bootstrapInit site before the constructor site
 * runs, and a link failure stays cached in its cell.
 */
package android.preference;

import android.content.DialogInterface;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DialogPreference$2 implements DialogInterface.OnShowListener, ShadowedObject {
    /**
     * Filled at most once, while null, by $$robo$init from the bootstrapInit site, and returned by
     * $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Owning preference used by onShow; set before $$robo$init and the constructor site, and null
     * after the no-argument constructor.
     */
    DialogPreference this$0;

    /**
     * Empty body given to the constructor bootstrap through handle$1; construction has no further
     * setup.
     */
    private void $$robo$$android_preference_DialogPreference_2$__constructor__(DialogPreference this$0) {
    }

    /**
     * Body of onShow, reached through handle$2 and cell 3; the dialog argument is unused, and only
     * this$0 must be non-null.
     */
    private final void $$robo$$android_preference_DialogPreference_2$onShow(DialogInterface dialog) {
        this$0.removeDismissCallbacks();
    }

    private void __constructor__(DialogPreference preference) {
        $$robo$$android_preference_DialogPreference_2$__constructor__(preference);
    }

    /**
     * this$0 must come first, then __robo_data__, then the linked constructor call with the same
     * preference.
     */
    DialogPreference$2(DialogPreference preference) {
        this$0 = preference;
        $$robo$init();
        site$0(this, preference);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Runs through cell 3's call site, so the bootstrap's target decides whether
        // removeDismissCallbacks is reached.
        site$1(this, dialog);
    }

    /**
     * Sets up __robo_data__ only; this$0 stays unset and no constructor site is invoked.
     */
    public DialogPreference$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = site$2(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * First use links cell 0 from handle$0, "__constructor__", type$1 and handle$1. A LinkageError
     * here is stored, so every later construction rethrows it from get. Errors from the target are
     * rethrown unwrapped through pass.
     */
    private static void site$0(DialogPreference$2 instance, DialogPreference preference) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, preference);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the shared bootstrap. The int parameter appended to type$0 is fixed at 0 by
     * insertArguments at index 4, so callers supply only Lookup, name, type and handle.
     */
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
        return (MethodHandle) linked.get();
    }

    /**
     * Shape of the bootstrap after binding: Lookup, String, MethodType and MethodHandle in,
     * CallSite out.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Type the constructor site's target must have, as checked by site against arguments[2].
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {DialogPreference$2.class, DialogPreference.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial prepends the receiver DialogPreference$2 to type$2, so the handle's type equals
     * type$1.
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(DialogPreference$2.class,
                        "$$robo$$android_preference_DialogPreference_2$__constructor__", type$2(),
                        DialogPreference$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {DialogPreference.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links cell 3 like site$0 but with the name "onShow", type$3 and handle$2. The dialog is
     * passed on to the target along with the instance.
     */
    private static void site$1(DialogPreference$2 instance, DialogInterface dialog) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "onShow", type$3(), handle$2()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, dialog);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {DialogPreference$2.class, DialogInterface.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 4 holds the private onShow body; its type is (DialogPreference$2, DialogInterface)void
     * once the receiver is added to type$4.
     */
    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(DialogPreference$2.class, "$$robo$$android_preference_DialogPreference_2$onShow",
                        type$4(), DialogPreference$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {DialogInterface.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 5's site comes from bootstrapInit under the name "initializing" with no extra handle.
     * The cast keeps invokeExact's call type at type$6, (DialogPreference$2)Object.
     */
    private static Object site$2(DialogPreference$2 instance) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * bootstrapInit has exactly the type$5 parameters, so, unlike handle$0, nothing is bound.
     */
    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {DialogPreference$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and method handles, one cell each, keeping either the value or the linkage error.
    private static final class Linkage$ {
        /**
         * One cell per site or handle, indices 0 to 6; a null entry means not linked yet.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first stored result survives the compareAndSet. A thread that lost the race
         * returns the stored winner, so all threads use one CallSite or error per cell.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Each call rethrows a stored error, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks the bootstrap result against the requested type in arguments[2]. For example,
         * site$1 requires (DialogPreference$2, DialogInterface)void, and any other type raises
         * WrongMethodTypeException, which ends up wrapped in BootstrapMethodError. Errors are
         * rethrown unwrapped.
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
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a bootstrap that lacks a leading Lookup or has fewer than two parameters.
         * Otherwise it converts the bootstrap's result to the class in arguments[2] through
         * identity, and a failed conversion becomes BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError: IllegalAccessException gives
         * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError and
         * NoSuchFieldException gives NoSuchFieldError. Anything else becomes
         * IncompatibleClassChangeError, and a LinkageError cause is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // Links the cause chain to the deepest known cause, or to the exception itself when it
            // has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to erased T performs no check, so checked exceptions from invokeExact leave
            // without a throws clause. Callers write throw pass(...) so their branch visibly ends.
            throw (T) thrown;
        }
    }
}
