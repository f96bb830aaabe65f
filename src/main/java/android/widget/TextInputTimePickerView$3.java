/*
 * Reports to the enclosing TextInputTimePickerView's listener whether AM or PM was picked in a
 * list, while every call goes through Robolectric's InvokeDynamicSupport so its behavior can be
 * replaced. Each public entry point forwards to a static invoke helper. That helper links a
 * CallSite from a bootstrap handle, a call-site type and a direct handle to the matching private
 * $$robo$$ method, then calls the site's target. Linked sites, handles and link failures live in
 * the shared Linkage$.cells array, one fixed index per item, and the first stored result in each
 * cell is reused by all instances. The one-argument constructor sets this$0 and runs the
 * initializing site before the constructor site.
 */
package android.widget;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Item selection listener of the AM/PM spinner. Calls are routed through
 * Robolectric's invokedynamic bootstrap so that they can be shadowed.
 */
public class TextInputTimePickerView$3 implements AdapterView.OnItemSelectedListener, ShadowedObject {
    /**
     * Per-instance data returned by the initializing call site; $$robo$init fills it only while it
     * is null, and $$robo$getData hands it out.
     */
    public Object __robo_data__;
    /**
     * Enclosing picker whose mListener receives the AM/PM value; the one-argument constructor
     * assigns it before any call site runs.
     */
    TextInputTimePickerView this$0;

    /**
     * Target of the direct handle in cell 2; its body is empty, so a constructor call site whose
     * target is this handle does no further work.
     */
    private void $$robo$$android_widget_TextInputTimePickerView_3$__constructor__(TextInputTimePickerView picker) {}

    /**
     * Original selection behavior, reached through the direct handle in cell 4.
     */
    private final void $$robo$$android_widget_TextInputTimePickerView_3$onItemSelected(AdapterView<?> adapterView,
            View view, int position, long id) {
        // Only position 0 means AM; any other position, for example 1, reports PM, and view and id
        // are not read.
        if (position == 0) {
            this$0.mListener.onValueChanged(TextInputTimePickerView.AMPM, TextInputTimePickerView.AM);
        } else {
            this$0.mListener.onValueChanged(TextInputTimePickerView.AMPM, TextInputTimePickerView.PM);
        }
    }

    /**
     * Original handler for a cleared selection, reached through cell 6; it reports no value.
     */
    private final void $$robo$$android_widget_TextInputTimePickerView_3$onNothingSelected(AdapterView<?> adapterView) {}

    private void __constructor__(TextInputTimePickerView picker) {
        $$robo$$android_widget_TextInputTimePickerView_3$__constructor__(picker);
    }

    TextInputTimePickerView$3(TextInputTimePickerView picker) {
        // Assigned first so that the picker is already in place when the initializing and
        // constructor sites receive this instance.
        this$0 = picker;
        // Fills __robo_data__ before the constructor site runs.
        $$robo$init();
        invokeConstructor(this, picker);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The private handler is reached only through this call site, so whatever target the
        // bootstrap installs decides what a selection does.
        invokeOnItemSelected(this, parent, view, position, id);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        invokeOnNothingSelected(this, parent);
    }

    /**
     * Runs only the initializing step; this$0 stays null and the constructor call site is not
     * invoked.
     */
    public TextInputTimePickerView$3() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes repeated calls keep the first data object instead of running the
        // initializing site again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Reads cell 0 first; on a miss it builds the site from the bootstrap handle, this class's
     * lookup, the name __constructor__, the site type and the direct handle, and stores it with
     * keep. A LinkageError while linking is stored in cell 0 instead, so every later constructor
     * call rethrows it. Such an error can be a BootstrapMethodError from site or an error cached
     * by bootstrapHandle.
     */
    private static void invokeConstructor(TextInputTimePickerView$3 self, TextInputTimePickerView picker) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                constructorSiteType(), constructorHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        // invokeExact needs the static argument and return types to equal the site type
        // (TextInputTimePickerView$3, TextInputTimePickerView)void; get() sits inside this try, so
        // a cached LinkageError reaches pass and is rethrown unchanged.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, picker);
        } catch (Throwable thrown) {
            // Writing throw before pass tells the compiler the method ends here; pass itself never
            // returns.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * InvokeDynamicSupport.bootstrap takes a trailing int; insertArguments fixes that argument, at
     * position 4, to 0. This leaves the four-parameter shape described by bootstrapType, which is
     * the shape site calls with.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookups throw checked exceptions; failure turns them into a
                // LinkageError so they can be cached and rethrown like any other link error.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name, site type, original handle: the order in which the invoke helpers pass
        // arguments to Linkage$.site.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {TextInputTimePickerView$3.class, TextInputTimePickerView.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as caller calls the private method without virtual dispatch. The
     * handle's type gets the receiver prepended, so (TextInputTimePickerView)void becomes
     * (TextInputTimePickerView$3, TextInputTimePickerView)void, matching constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(TextInputTimePickerView$3.class,
                        "$$robo$$android_widget_TextInputTimePickerView_3$__constructor__", constructorType(),
                        TextInputTimePickerView$3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {TextInputTimePickerView.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same lazy pattern as invokeConstructor, using cell 3 for the site and cell 4 for its direct
     * handle; parent is declared raw so its static type matches AdapterView in the site type for
     * invokeExact.
     */
    private static void invokeOnItemSelected(TextInputTimePickerView$3 self, AdapterView parent, View view,
            int position, long id) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "onItemSelected",
                                onItemSelectedSiteType(), onItemSelectedHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, parent, view, position, id);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType onItemSelectedSiteType() {
        // Must list the same types, in the same order, as the invokeExact call in
        // invokeOnItemSelected, because site rejects a target whose type differs.
        Class<?>[] parameters = {TextInputTimePickerView$3.class, AdapterView.class, View.class, int.class, long.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle onItemSelectedHandle() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(TextInputTimePickerView$3.class,
                        "$$robo$$android_widget_TextInputTimePickerView_3$onItemSelected", onItemSelectedType(),
                        TextInputTimePickerView$3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onItemSelectedType() {
        Class<?>[] parameters = {AdapterView.class, View.class, int.class, long.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same pattern again, with cell 5 for the site and cell 6 for the direct handle.
     */
    private static void invokeOnNothingSelected(TextInputTimePickerView$3 self, AdapterView parent) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "onNothingSelected",
                                onNothingSelectedSiteType(), onNothingSelectedHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, parent);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType onNothingSelectedSiteType() {
        Class<?>[] parameters = {TextInputTimePickerView$3.class, AdapterView.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle onNothingSelectedHandle() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(TextInputTimePickerView$3.class,
                        "$$robo$$android_widget_TextInputTimePickerView_3$onNothingSelected", onNothingSelectedType(),
                        TextInputTimePickerView$3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onNothingSelectedType() {
        Class<?>[] parameters = {AdapterView.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Unlike the other sites, this one is built with bootstrapInit, gets no original handle, and
     * its target returns a value.
     */
    private static Object invokeInitializing(TextInputTimePickerView$3 self) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                                initializingSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            // The (Object) cast makes invokeExact's return type Object, matching
            // initializingSiteType; without it the call would be typed void and not match.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * bootstrapInit is looked up with exactly the three-parameter type from bootstrapInitType, so
     * no argument needs binding.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                bootstrapInitType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(8, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {TextInputTimePickerView$3.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Lazily linked call sites and method handles, one cell each; a failed
     * link is kept and rethrown on every later use.
     */
    private static final class Linkage$ {
        /**
         * Nine cells: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 and 4
         * onItemSelected, 5 and 6 onNothingSelected, 7 initializing site, 8 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
        /**
         * The linked CallSite or MethodHandle, or null when error holds the failure.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty cell, so when two threads link at once, the
         * later result is dropped and both return the one read back from the cell; a stored
         * failure is never replaced.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Throwing the same stored error makes a failed link fail the same way on every later call
         * rather than retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments is the lookup, the name, the site type and optionally the original handle, so
         * arguments[2] is the MethodType the target must have.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // A non-CallSite result or a target of the wrong type raises a runtime exception
                // here, which the catch below wraps in BootstrapMethodError; Errors pass through
                // unwrapped.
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
         * Requires a bootstrap with at least two parameters and a Lookup first, runs it, then
         * passes the result through an identity handle for the class in arguments[2], which
         * converts the result to that type or fails.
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
         * A NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is that
         * exception; one whose cause is already a LinkageError yields that cause as is. Reflective
         * exceptions of other kinds fall back to IncompatibleClassChangeError.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased at run time, so the original throwable, even a checked one,
            // is thrown without wrapping.
            throw (T) thrown;
        }
    }
}
