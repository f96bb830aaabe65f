/*
 * Handles a click that deletes the text covered by the editor's suggestion range span, taking one
 * following space with it when the range is a whole word, and then hides the popup. The public
 * constructor and onClick reach their private $$robo$$ bodies only through call sites returned by
 * InvokeDynamicSupport bootstrap methods, each linked on first use. Linkage.cells caches those
 * call sites, the method handles used to build them and any error from building them, one slot per
 * item, shared by all instances.
 */
package android.widget;

import android.text.Editable;
import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Editor$SuggestionsPopupWindow$2 implements View.OnClickListener, ShadowedObject {
    public Object __robo_data__;
    /**
     * Gives access to the editor (this$0) whose text view and suggestion range span the click
     * uses; only the one-argument constructor sets it.
     */
    Editor.SuggestionsPopupWindow popup;

    private void $$robo$$android_widget_Editor_SuggestionsPopupWindow_2$__constructor__(Editor.SuggestionsPopupWindow suggestionsPopupWindow) {
    }

    /**
     * Both span offsets are read before deleting, since deleteText_internal changes the text they
     * index.
     */
    private final void $$robo$$android_widget_Editor_SuggestionsPopupWindow_2$onClick(View v) {
        Editable text = (Editable) popup.this$0.mTextView.getText();
        int spanUnionStart = text.getSpanStart(popup.this$0.mSuggestionRangeSpan);
        int spanUnionEnd = text.getSpanEnd(popup.this$0.mSuggestionRangeSpan);
        // An unattached span gives -1 and an empty range fails the second test, so only a real,
        // non-empty range is deleted.
        if (spanUnionStart >= 0 && spanUnionEnd > spanUnionStart) {
            // Also remove one following space when the range is a whole word between spaces
            if (spanUnionEnd < text.length() && Character.isSpaceChar(text.charAt(spanUnionEnd)) && (spanUnionStart == 0 || Character.isSpaceChar(text.charAt(spanUnionStart - 1)))) {
                // Example: in "a bad b" with the range on "bad" at 2..5, offsets 5 and 1 are
                // spaces, so the end becomes 6 and "bad " is removed, leaving "a b". A range
                // starting at offset 0 needs only the following space, and a range reaching the
                // end of the text is never extended.
                spanUnionEnd++;
            }
            popup.this$0.mTextView.deleteText_internal(spanUnionStart, spanUnionEnd);
        }
        // Hiding runs on every click, including when the range was invalid and nothing was
        // deleted.
        popup.hideWithCleanUp();
    }

    private void __constructor__(Editor.SuggestionsPopupWindow suggestionsPopupWindow) {
        $$robo$$android_widget_Editor_SuggestionsPopupWindow_2$__constructor__(suggestionsPopupWindow);
    }

    /**
     * popup is assigned before the call sites run, so the private constructor body and init hook
     * see it; __robo_data__ is filled before the constructor call site is invoked.
     */
    Editor$SuggestionsPopupWindow$2(Editor.SuggestionsPopupWindow suggestionsPopupWindow) {
        popup = suggestionsPopupWindow;
        $$robo$init();
        callSite$0(this, suggestionsPopupWindow);
    }

    @Override
    public void onClick(View view) {
        callSite$1(this, view);
    }

    /**
     * This form runs only the init hook and leaves popup unset.
     */
    public Editor$SuggestionsPopupWindow$2() {
        $$robo$init();
    }

    /**
     * Links and calls the init call site only while __robo_data__ is null, so a non-null value is
     * kept across repeated calls.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = callSite$2(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void callSite$0(Editor$SuggestionsPopupWindow$2 instance, Editor.SuggestionsPopupWindow suggestionsPopupWindow) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, suggestionsPopupWindow);
        } catch (Throwable thrown) {
            // Any throwable from the target, including checked ones, leaves unchanged through
            // Linkage.pass.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        Linkage constant = Linkage.cells.get(1);
        if (constant == null) {
            try {
                // The trailing int of bootstrap is fixed at 0 by insertArguments, giving the
                // (Lookup, String, MethodType, MethodHandle) shape of type$0.
                constant = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e)  {
                constant = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                constant = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) constant.get();
    }

    private static MethodType type$0() {
        MethodType methodType = MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
        return methodType;
    }

    private static MethodType type$1() {
        MethodType methodType = MethodType.methodType(Void.TYPE, new Class[]{Editor$SuggestionsPopupWindow$2.class, Editor.SuggestionsPopupWindow.class});
        return methodType;
    }

    private static MethodHandle handle$1() {
        Linkage constant = Linkage.cells.get(2);
        if (constant == null) {
            try {
                // findSpecial adds the receiver, turning type$2 into type$1, the exact type the
                // slot-0 call site must have.
                constant = Linkage.keep(2, MethodHandles.lookup().findSpecial(Editor$SuggestionsPopupWindow$2.class, "$$robo$$android_widget_Editor_SuggestionsPopupWindow_2$__constructor__", type$2(), Editor$SuggestionsPopupWindow$2.class), null);
            } catch (ReflectiveOperationException e)  {
                constant = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                constant = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) constant.get();
    }

    private static MethodType type$2() {
        MethodType methodType = MethodType.methodType(Void.TYPE, new Class[]{Editor.SuggestionsPopupWindow.class});
        return methodType;
    }

    private static void callSite$1(Editor$SuggestionsPopupWindow$2 instance, View view) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(handle$0(), MethodHandles.lookup(), "onClick", type$3(), handle$2()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, view);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType type$3() {
        MethodType methodType = MethodType.methodType(Void.TYPE, new Class[]{Editor$SuggestionsPopupWindow$2.class, View.class});
        return methodType;
    }

    private static MethodHandle handle$2() {
        Linkage constant = Linkage.cells.get(4);
        if (constant == null) {
            try {
                // Likewise type$4 plus the receiver equals type$3, the type the slot-3 call site
                // is checked against.
                constant = Linkage.keep(4, MethodHandles.lookup().findSpecial(Editor$SuggestionsPopupWindow$2.class, "$$robo$$android_widget_Editor_SuggestionsPopupWindow_2$onClick", type$4(), Editor$SuggestionsPopupWindow$2.class), null);
            } catch (ReflectiveOperationException e)  {
                constant = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                constant = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) constant.get();
    }

    private static MethodType type$4() {
        MethodType methodType = MethodType.methodType(Void.TYPE, new Class[]{View.class});
        return methodType;
    }

    /**
     * Slot 5 holds the init call site, built by bootstrapInit with no target handle; its result
     * becomes __robo_data__.
     */
    private static Object callSite$2(Editor$SuggestionsPopupWindow$2 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle handle$3() {
        Linkage constant = Linkage.cells.get(6);
        if (constant == null) {
            try {
                constant = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
            } catch (ReflectiveOperationException e)  {
                constant = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                constant = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) constant.get();
    }

    private static MethodType type$5() {
        MethodType methodType = MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
        return methodType;
    }

    private static MethodType type$6() {
        MethodType methodType = MethodType.methodType(Object.class, new Class[]{Editor$SuggestionsPopupWindow$2.class});
        return methodType;
    }

    /**
     * Caches each resolved call site or method handle, or the error from resolving it, in a fixed slot.
     */
    private static final class Linkage {
        /**
         * Seven slots read by index: 0, 3 and 5 hold call sites, 1 and 6 bootstrap handles, 2 and
         * 4 private-method handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // A slot is written once; a thread that loses a race discards its own Linkage and
            // returns the stored one.
            cells.compareAndSet(cell, null, new Linkage(value,error));
            return cells.get(cell);
        }

        /**
         * Returns the cached call site or handle, or rethrows the cached error so every later use
         * fails the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * stu holds lookup, name, requested type and any extra arguments, passed in that order to
         * the bootstrap factory; the result must be a CallSite whose target type equals the
         * requested type.
         */
        static Object site(MethodHandle factory, Object... stu) {
            try {
                Object result = factory.invokeWithArguments(stu);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(stu[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                // Errors pass through unchanged; any other throwable from the bootstrap is wrapped
                // in BootstrapMethodError.
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Accepts only a factory with at least two parameters whose first is a Lookup.
         */
        static Object constant(MethodHandle factory, Object... stu) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke on identity for the class in stu[2] converts the factory's result to that
                // class; a mismatch raises ClassCastException, which ends up wrapped in
                // BootstrapMethodError.
                return MethodHandles.identity((Class)stu[2]).invoke(factory.invokeWithArguments(stu));
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * The error follows the exception type: IllegalAccessException gives IllegalAccessError,
         * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
         * NoSuchFieldError, anything else IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the exception's own cause when present, otherwise the
            // exception itself.
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        /**
         * Declared to return RuntimeException but never returns; it rethrows its argument as is.
         */
        static  <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
