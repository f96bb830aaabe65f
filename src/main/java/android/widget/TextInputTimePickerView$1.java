/*
 * Implements the `TextWatcher` that a `TextInputTimePickerView` attaches to its hour field, with
 * Robolectric's `InvokeDynamicSupport` standing between each callback and its body. Each public
 * callback calls a static helper. The helper links a `CallSite` through a Robolectric bootstrap on
 * first use, caches it in one slot of `Linkage.cells`, and invokes its target. For each callback,
 * that target is built from the matching private `$$robo$$...` method. The only real behaviour is
 * in `afterTextChanged`: it hands the typed text to the outer view and may move focus to the
 * minute field. Construction must set `outer` and `context` before the linked constructor runs.
 */
package android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.accessibility.AccessibilityManager;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements `ShadowedObject`, so Robolectric can read per-instance data through `$$robo$getData`.
 */
public class TextInputTimePickerView$1 implements TextWatcher, ShadowedObject {
    /**
     * Runs `callInitializing` at most once per instance, because it only runs while
     * `__robo_data__` is still null. Both constructors call it.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }
    /**
     * Per-instance object returned by the `initializing` call site. It stays null until
     * `$$robo$init` runs.
     */
    public Object __robo_data__;
    public Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * Empty target of the `__constructor__` call site. The `outer` and `context` fields are
     * already assigned by the real constructor before this runs.
     */
    private void $$robo$$android_widget_TextInputTimePickerView_1$__constructor__(TextInputTimePickerView view, Context context) {
    }

    private final void $$robo$$android_widget_TextInputTimePickerView_1$beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    private final void $$robo$$android_widget_TextInputTimePickerView_1$onTextChanged(CharSequence s, int start, int before, int count) {
    }
    /**
     * Body reached through cell 7. It acts only after an edit is finished, so it sees the complete
     * field text.
     */
    private final void $$robo$$android_widget_TextInputTimePickerView_1$afterTextChanged(Editable s) {
        // Focus moves only when the outer view accepts the text and the text has two or more
        // characters. For example, "1" stays put even if accepted, while "12" moves on to the
        // minutes.
        if (outer.parseAndSetHourInternal(s.toString()) && s.length() > 1) {
            // More than one hour digit entered, move focus to the minute view.
            final AccessibilityManager am = (AccessibilityManager)
                    context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (!am.isEnabled()) {
                // Focus only jumps when accessibility is off.
                outer.mMinuteEditText.requestFocus();
            }
        }
    }
    /**
     * Calls the private implementation directly, without the linked call site.
     */
    private void __constructor__(TextInputTimePickerView view, Context context) {
        $$robo$$android_widget_TextInputTimePickerView_1$__constructor__(view, context);
    }

    /**
     * Picker whose hour text this watcher parses and whose `mMinuteEditText` may receive focus.
     */
    TextInputTimePickerView outer;
    /**
     * Used only to look up the accessibility service in `afterTextChanged`.
     */
    Context context;
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Routed through the cell-3 call site, whose target is the empty `$$robo$$`
        // `beforeTextChanged` method.
        callBeforeTextChanged(this, s, start, count, after);
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Routed through the cell-5 call site, whose target is the empty `$$robo$$`
        // `onTextChanged` method.
        callOnTextChanged(this, s, start, before, count);
    }
    @Override
    public void afterTextChanged(Editable s) {
        // Routed through the cell-7 call site, whose target is the parsing and focus logic above.
        callAfterTextChanged(this, s);
    }
    /**
     * Order matters here. The fields are set first, then `$$robo$init` fills `__robo_data__`, and
     * only then is the linked constructor invoked.
     */
    TextInputTimePickerView$1(TextInputTimePickerView view, Context context) {
        outer = view;
        this.context = context;
        $$robo$init();
        callConstructor(this, view, context);
    }

    /**
     * Leaves `outer` and `context` null, so `afterTextChanged` would fail on `outer` if this
     * instance received text.
     */
    public TextInputTimePickerView$1() {
        $$robo$init();
    }

    /**
     * One cached result of linking: either a value or the `LinkageError` that linking raised.
     * Caching failures means a broken link fails the same way on every later call instead of being
     * retried.
     */
    private static final class Linkage {
        /**
         * Eleven slots, indexed 0 to 10, one per call site or method handle used in this class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into a cell wins. A thread that loses the race gets the winner's
         * `Linkage`, so all callers share a single linked value or a single error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error, if any, on every access.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap and checks that it produced a `CallSite`. `args[2]` is the `MethodType`
         * requested by the caller, and the site's target must have exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // For example, `callConstructor` requests `(TextInputTimePickerView$1,
                // TextInputTimePickerView, Context)void`, and a target of any other type is
                // rejected.
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Turns a reflective lookup exception into the `LinkageError` that the caller caches.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a `LinkageError` is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The most specific match wins. A `NoSuchMethodException` becomes `NoSuchMethodError`,
            // an `IllegalAccessException` becomes `IllegalAccessError`, and anything else becomes
            // `IncompatibleClassChangeError`.
            LinkageError e = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                e = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(thrown.getMessage());
            }
            // The original exception is kept as the cause, or its own cause if it has one.
            e.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return e;
        }

        /**
         * Rethrows any `Throwable` without declaring it, by using an unchecked cast to `T`. Its
         * `RuntimeException` return type lets callers write `throw pass(e)`.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Cell 0 holds the constructor call site, which is linked with the shared bootstrap and the
     * cell-2 handle.
     */
    private static void callConstructor(TextInputTimePickerView$1 receiver, TextInputTimePickerView view, Context context) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // The casts make the call's symbolic type match the target type exactly, as `invokeExact`
        // requires.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact((TextInputTimePickerView$1) receiver,
                    (TextInputTimePickerView) view, (Context) context);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle that the constructor and all three text callbacks share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // `InvokeDynamicSupport.bootstrap` takes an extra trailing `int`. Binding argument
                // index 4 to 0 leaves a handle of exactly `bootstrapType()`.
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",
                        bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Standard bootstrap shape: lookup, name, type, plus the implementation handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class,
                MethodHandle.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver comes first because the call-site target takes the instance as an explicit
     * argument.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[] { TextInputTimePickerView$1.class, TextInputTimePickerView.class,
                Context.class };
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * `findSpecial` with this class as caller binds the private method without virtual dispatch.
     * The resulting handle prepends the receiver, so `(TextInputTimePickerView, Context)void`
     * becomes `(TextInputTimePickerView$1, TextInputTimePickerView, Context)void`, matching
     * `constructorType()`.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(TextInputTimePickerView$1.class,
                        "$$robo$$android_widget_TextInputTimePickerView_1$__constructor__",
                        innerConstructorType(), TextInputTimePickerView$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Lacks the receiver because `findSpecial` adds it.
     */
    private static MethodType innerConstructorType() {
        Class<?>[] parameters = new Class<?>[] { TextInputTimePickerView.class, Context.class };
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same lazy pattern as `callConstructor`, using cell 3 for the site and cell 4 for the handle.
     */
    private static void callBeforeTextChanged(TextInputTimePickerView$1 receiver, CharSequence s,
            int start, int count, int after) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "beforeTextChanged", textChangedType(), beforeTextChangedHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact((TextInputTimePickerView$1) receiver,
                    (CharSequence) s, (int) start, (int) count, (int) after);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Shared by `beforeTextChanged` and `onTextChanged`, since both take a `CharSequence` and
     * three `int`s.
     */
    private static MethodType textChangedType() {
        Class<?>[] parameters = new Class<?>[] { TextInputTimePickerView$1.class, CharSequence.class, int.class,
                int.class, int.class };
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 4. Its handle type is `textChangedImplType()` with the receiver prepended.
     */
    private static MethodHandle beforeTextChangedHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(TextInputTimePickerView$1.class,
                        "$$robo$$android_widget_TextInputTimePickerView_1$beforeTextChanged",
                        textChangedImplType(), TextInputTimePickerView$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Receiver-free form that both text-change methods share.
     */
    private static MethodType textChangedImplType() {
        Class<?>[] parameters = new Class<?>[] { CharSequence.class, int.class, int.class, int.class };
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 5 for the site and cell 6 for the handle. It reuses `textChangedType()` and the cell-1
     * bootstrap.
     */
    private static void callOnTextChanged(TextInputTimePickerView$1 receiver, CharSequence s,
            int start, int before, int count) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "onTextChanged", textChangedType(), onTextChangedHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact((TextInputTimePickerView$1) receiver,
                    (CharSequence) s, (int) start, (int) before, (int) count);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 6, linked the same way as cell 4 but for the `onTextChanged` body.
     */
    private static MethodHandle onTextChangedHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(TextInputTimePickerView$1.class,
                        "$$robo$$android_widget_TextInputTimePickerView_1$onTextChanged",
                        textChangedImplType(), TextInputTimePickerView$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Cell 7 for the site and cell 8 for the handle.
     */
    private static void callAfterTextChanged(TextInputTimePickerView$1 receiver, Editable target) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "afterTextChanged", afterTextChangedType(), afterTextChangedHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }
        // `target` is already declared `Editable`, so only the receiver needs a cast for an exact
        // match.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact((TextInputTimePickerView$1) receiver, target);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * The receiver plus one `Editable`, with a `void` result.
     */
    private static MethodType afterTextChangedType() {
        Class<?>[] parameters = new Class<?>[] { TextInputTimePickerView$1.class, Editable.class };
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 8, the handle for the body that parses the hour and may move focus.
     */
    private static MethodHandle afterTextChangedHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findSpecial(TextInputTimePickerView$1.class,
                        "$$robo$$android_widget_TextInputTimePickerView_1$afterTextChanged",
                        afterTextChangedImplType(), TextInputTimePickerView$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Receiver-free form. `findSpecial` turns it into `afterTextChangedType()`.
     */
    private static MethodType afterTextChangedImplType() {
        Class<?>[] parameters = new Class<?>[] { Editable.class };
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 9 holds the `initializing` site. It uses its own bootstrap from cell 10 and passes no
     * implementation handle.
     */
    private static Object callInitializing(TextInputTimePickerView$1 receiver) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(),
                        "initializing", initializingType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(9, null, e);
            }
        }
        try {
            // The `(Object)` cast matches the target's `Object` return type, which `invokeExact`
            // also checks.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact((TextInputTimePickerView$1) receiver);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 10. It looks up `bootstrapInit` with its plain three-argument type, so it needs no
     * `insertArguments` step.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(10, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(10, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Like `bootstrapType()` but without the trailing `MethodHandle`.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver in, a data object out. `$$robo$init` stores this result in `__robo_data__`.
     */
    private static MethodType initializingType() {
        Class<?>[] parameters = new Class<?>[] { TextInputTimePickerView$1.class };
        return MethodType.methodType(Object.class, parameters);
    }
}
