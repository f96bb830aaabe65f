/*
 * Watches a text field and, once an edit is finished, hands the whole text to the owning
 * TextInputTimePickerView through parseAndSetMinuteInternal; the before and on-change bodies are
 * empty. Each public entry point, including the picker-taking constructor, calls a static helper
 * that lazily links a CallSite through Robolectric's InvokeDynamicSupport and invokes its target,
 * giving the bootstrap a direct handle to the matching private $$robo$$ body. Linked sites,
 * handles and linking errors live in the eleven slots of Linkage.cells, shared by all instances,
 * and only the first result stored in a slot is kept and reused. Both constructors run $$robo$init
 * to fill __robo_data__ through the initializing call site.
 */
package android.widget;

import android.text.Editable;
import android.text.TextWatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TextInputTimePickerView$2 implements TextWatcher, ShadowedObject {
    /**
     * Holds the object returned by the initializing call site; null until $$robo$init runs, and
     * read back through $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Picker that receives the edited text; only the one-argument constructor assigns it, and the
     * no-argument constructor leaves it null.
     */
    TextInputTimePickerView owner;

    private void $$robo$$android_widget_TextInputTimePickerView_2$__constructor__(TextInputTimePickerView picker) {
    }

    private final void $$robo$$android_widget_TextInputTimePickerView_2$beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    private final void $$robo$$android_widget_TextInputTimePickerView_2$onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private final void $$robo$$android_widget_TextInputTimePickerView_2$afterTextChanged(Editable s) {
        // Passes the full text of the field, not only the changed range, so the picker reparses
        // the whole value after every edit.
        this.owner.parseAndSetMinuteInternal(s.toString());
    }

    private void __constructor__(TextInputTimePickerView picker) {
        $$robo$$android_widget_TextInputTimePickerView_2$__constructor__(picker);
    }

    TextInputTimePickerView$2(TextInputTimePickerView picker) {
        // Assigned before the initializing and constructor call sites run, so their targets
        // already see the picker in place.
        this.owner = picker;
        $$robo$init();
        // Goes through call-site slot 0, whose bootstrap was given a handle to the empty private
        // constructor body.
        invokeConstructor(this, picker);
    }

    @Override // android.text.TextWatcher
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Routed through slot 3 rather than calling the private body directly, so the target
        // installed by the bootstrap decides what runs.
        invokeBeforeTextChanged(this, s, start, count, after);
    }

    @Override // android.text.TextWatcher
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Routed through slot 5, which shares its call type with beforeTextChanged.
        invokeOnTextChanged(this, s, start, before, count);
    }

    @Override // android.text.TextWatcher
    public void afterTextChanged(Editable s) {
        // Routed through slot 7; only this callback's private body does any work.
        invokeAfterTextChanged(this, s);
    }

    public TextInputTimePickerView$2() {
        // Runs only the initializing step; no picker is attached and the constructor call site is
        // never used.
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes the initializing call happen once per object even if $$robo$init is
        // reached again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links slot 0 on first use by running the shared bootstrap with the name __constructor__, the
     * call type (receiver, picker) and the direct handle, then invokes the site's current target.
     */
    private static void invokeConstructor(TextInputTimePickerView$2 receiver, TextInputTimePickerView arg0) {
        Linkage cell = Linkage.cells.get(0);
        // A failed link is cached too, so later calls rethrow the same LinkageError from
        // cell.get() instead of retrying.
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError linkage) {
                cell = Linkage.keep(0, null, linkage);
            }
        }
        // invokeExact needs the static argument and return types to match the site type exactly,
        // here (TextInputTimePickerView$2, TextInputTimePickerView)void; pass rethrows whatever
        // the target throws unchanged, checked exceptions included.
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(receiver, arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap with an extra trailing int parameter and binds that
     * int, at index 4, to 0, leaving a four-parameter handle that site can call with lookup, name,
     * type and handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException thrown) {
                cell = Linkage.keep(1, null, Linkage.failure(thrown));
            } catch (LinkageError linkage) {
                cell = Linkage.keep(1, null, linkage);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType constructorType() {
        Class<?>[] parameterTypes = {TextInputTimePickerView$2.class, TextInputTimePickerView.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * findSpecial with this class as caller gives a handle to the private body without virtual
     * dispatch; its type gains the receiver in front, so (TextInputTimePickerView)void becomes
     * (TextInputTimePickerView$2, TextInputTimePickerView)void, matching constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(TextInputTimePickerView$2.class, "$$robo$$android_widget_TextInputTimePickerView_2$__constructor__", robolectricConstructorType(), TextInputTimePickerView$2.class), null);
            } catch (ReflectiveOperationException thrown) {
                cell = Linkage.keep(2, null, Linkage.failure(thrown));
            } catch (LinkageError linkage) {
                cell = Linkage.keep(2, null, linkage);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType robolectricConstructorType() {
        Class<?>[] parameterTypes = {TextInputTimePickerView.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    private static void invokeBeforeTextChanged(TextInputTimePickerView$2 receiver, CharSequence arg0, int arg1, int arg2, int arg3) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "beforeTextChanged", textChangedType(), beforeTextChangedHandle()), null);
            } catch (LinkageError linkage) {
                cell = Linkage.keep(3, null, linkage);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(receiver, arg0, arg1, arg2, arg3);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by slots 3 and 5, since both callbacks take the receiver plus a CharSequence and
     * three ints.
     */
    private static MethodType textChangedType() {
        Class<?>[] parameterTypes = {TextInputTimePickerView$2.class, CharSequence.class, Integer.TYPE, Integer.TYPE, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    private static MethodHandle beforeTextChangedHandle() {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(TextInputTimePickerView$2.class, "$$robo$$android_widget_TextInputTimePickerView_2$beforeTextChanged", textChangedArgsType(), TextInputTimePickerView$2.class), null);
            } catch (ReflectiveOperationException thrown) {
                cell = Linkage.keep(4, null, Linkage.failure(thrown));
            } catch (LinkageError linkage) {
                cell = Linkage.keep(4, null, linkage);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Leaves out the receiver because findSpecial prepends it, so the resulting handles have
     * exactly the textChangedType shape.
     */
    private static MethodType textChangedArgsType() {
        Class<?>[] parameterTypes = {CharSequence.class, Integer.TYPE, Integer.TYPE, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    private static void invokeOnTextChanged(TextInputTimePickerView$2 receiver, CharSequence arg0, int arg1, int arg2, int arg3) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTextChanged", textChangedType(), onTextChangedHandle()), null);
            } catch (LinkageError linkage) {
                cell = Linkage.keep(5, null, linkage);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(receiver, arg0, arg1, arg2, arg3);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle onTextChangedHandle() {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, MethodHandles.lookup().findSpecial(TextInputTimePickerView$2.class, "$$robo$$android_widget_TextInputTimePickerView_2$onTextChanged", textChangedArgsType(), TextInputTimePickerView$2.class), null);
            } catch (ReflectiveOperationException thrown) {
                cell = Linkage.keep(6, null, Linkage.failure(thrown));
            } catch (LinkageError linkage) {
                cell = Linkage.keep(6, null, linkage);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static void invokeAfterTextChanged(TextInputTimePickerView$2 receiver, Editable arg0) {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
            try {
                cell = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "afterTextChanged", afterTextChangedType(), afterTextChangedHandle()), null);
            } catch (LinkageError linkage) {
                cell = Linkage.keep(7, null, linkage);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(receiver, arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType afterTextChangedType() {
        Class<?>[] parameterTypes = {TextInputTimePickerView$2.class, Editable.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    private static MethodHandle afterTextChangedHandle() {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {
            try {
                cell = Linkage.keep(8, MethodHandles.lookup().findSpecial(TextInputTimePickerView$2.class, "$$robo$$android_widget_TextInputTimePickerView_2$afterTextChanged", afterTextChangedArgsType(), TextInputTimePickerView$2.class), null);
            } catch (ReflectiveOperationException thrown) {
                cell = Linkage.keep(8, null, Linkage.failure(thrown));
            } catch (LinkageError linkage) {
                cell = Linkage.keep(8, null, linkage);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType afterTextChangedArgsType() {
        Class<?>[] parameterTypes = {Editable.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Unlike the other helpers, links through bootstrapInit with only lookup, name and type, and
     * returns the target's Object result, which $$robo$init stores in __robo_data__.
     */
    private static Object invokeInitializing(TextInputTimePickerView$2 receiver) {
        Linkage cell = Linkage.cells.get(9);
        if (cell == null) {
            try {
                cell = Linkage.keep(9, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError linkage) {
                cell = Linkage.keep(9, null, linkage);
            }
        }
        try {
            Object uninitialized = ((CallSite) cell.get()).getTarget().invokeExact(receiver);
            return uninitialized;
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * findStatic must find bootstrapInit with exactly the (Lookup, String, MethodType)CallSite
     * type; otherwise the reflective failure is converted and cached in slot 10.
     */
    private static MethodHandle initHandle() {
        Linkage cell = Linkage.cells.get(10);
        if (cell == null) {
            try {
                cell = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException thrown) {
                cell = Linkage.keep(10, null, Linkage.failure(thrown));
            } catch (LinkageError linkage) {
                cell = Linkage.keep(10, null, linkage);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType initializingType() {
        Class<?>[] parameterTypes = {TextInputTimePickerView$2.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    // Caches lazily linked call sites and handles, or the error that linking raised.
    private static final class Linkage {
        /**
         * One slot per linked item, indexes 0 to 10; a new site or handle needs its own unused
         * index and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps only the first Linkage stored in a slot; a thread that loses the
            // race drops its own result and the re-read returns the winner, so all callers share
            // one site or one error.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                // Rethrowing the stored error on each call makes a failed link fail the same way
                // every time.
                throw this.error;
            }
            return this.value;
        }

        /**
         * args are lookup, name, MethodType and any extra bootstrap arguments; the MethodType must
         * sit at index 2, because the target check below compares against it.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                // A non-CallSite result or a target whose type differs from the requested one is
                // rejected; both exceptions are wrapped below into BootstrapMethodError, a
                // LinkageError that callers cache.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error fail) {
                // Errors pass through unwrapped, so a LinkageError from the bootstrap is cached as
                // it is, while any other Error escapes the callers' LinkageError catch and leaves
                // the slot empty for a later retry.
                throw fail;
            } catch (Throwable wrap) {
                throw new BootstrapMethodError(wrap);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error fail) {
                throw fail;
            } catch (Throwable wrap) {
                throw new BootstrapMethodError(wrap);
            }
        }

        /**
         * Maps a reflective lookup failure to a linkage error: a LinkageError cause is returned as
         * it is; otherwise NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException
         * NoSuchFieldError, IllegalAccessException IllegalAccessError, and anything else
         * IncompatibleClassChangeError, each keeping the message.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError fresh = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                fresh = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                fresh = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                fresh = new NoSuchFieldError(failure.getMessage());
            }
            // The cause is the original cause when there is one, else the reflective exception
            // itself; a NoSuchMethodException with no cause, for example, becomes a
            // NoSuchMethodError caused by that exception.
            fresh.initCause(failure.getCause() == null ? failure : failure.getCause());
            return fresh;
        }

        // Rethrows any throwable without the compiler requiring it to be declared.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so the throwable leaves as it is; the RuntimeException
            // return type only lets callers write throw Linkage.pass(...), and the method never
            // returns normally.
            throw (T) thrown;
        }
    }
}
