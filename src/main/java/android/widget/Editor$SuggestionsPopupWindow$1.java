/*
 * Handles a click that adds the misspelled word under the suggestions popup to the user
 * dictionary. It finds the word's span, copies its text and launches a dictionary-insert intent
 * carrying the word and locale. It then removes the span, puts the caret after the word, rechecks
 * spelling over that range and hides the popup. The public constructor and onClick do not run this
 * work themselves: each goes through a call site built by an InvokeDynamicSupport bootstrap
 * method, which is given a handle to the matching private $$robo$$ method. Resolved call sites,
 * handles and resolution errors are cached in the seven slots of Linkage.cells, which all
 * instances share.
 */
package android.widget;

import android.content.Intent;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.style.SuggestionSpan;
import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Editor$SuggestionsPopupWindow$1 implements View.OnClickListener, ShadowedObject {
    public Object __robo_data__;
    /**
     * The popup whose editor (this$0), text view and misspelled-span info the click reads; only
     * the one-argument constructor sets it, before any call site runs.
     */
    Editor.SuggestionsPopupWindow popup;

    /**
     * Empty body: the slot-0 call site is built with a handle to this method, so dispatching
     * construction through it does no further work here.
     */
    private void $$robo$$android_widget_Editor_SuggestionsPopupWindow_1$__constructor__(Editor.SuggestionsPopupWindow popup) {
    }

    private final void $$robo$$android_widget_Editor_SuggestionsPopupWindow_1$onClick(View v) {
        SuggestionSpan misspelledSpan = popup.this$0.findEquivalentSuggestionSpan(popup.mMisspelledSpanInfo);
        // With no equivalent span the click does nothing and the popup stays shown.
        if (misspelledSpan == null) return;
        Editable text = (Editable) popup.this$0.mTextView.getText();
        int spanStart = text.getSpanStart(misspelledSpan);
        int spanEnd = text.getSpanEnd(misspelledSpan);
        // getSpanStart returns -1 for a span no longer attached to the text, and an empty or
        // inverted range is skipped too, so only a non-empty word reaches the intent; e.g. a span
        // over "teh" at 4..7 passes and yields originalText "teh".
        if (spanStart < 0 || spanEnd <= spanStart) return;
        String originalText = TextUtils.substring(text, spanStart, spanEnd);
        Intent intent = new Intent("com.android.settings.USER_DICTIONARY_INSERT");
        intent.putExtra("word", originalText);
        intent.putExtra("locale", popup.this$0.mTextView.getTextServicesLocale().toString());
        // The flag is ORed into the existing flags so any already set are kept;
        // FLAG_ACTIVITY_NEW_TASK is needed when starting an activity from a context that is not an
        // Activity.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        popup.this$0.mTextView.startActivityAsTextOperationUserIfNecessary(intent);
        // spanStart and spanEnd were read before this removal, so the selection and spell-check
        // steps below still use the word's range.
        text.removeSpan(popup.mMisspelledSpanInfo.mSuggestionSpan);
        // Collapses the selection to the word's end, e.g. offset 7 for the span at 4..7.
        Selection.setSelection(text, spanEnd);
        // Re-runs spell checking over that same range, 4..7 in the example, now that its span is
        // gone.
        popup.this$0.updateSpellCheckSpans(spanStart, spanEnd, false);
        popup.hideWithCleanUp();
    }

    private void __constructor__(Editor.SuggestionsPopupWindow suggestionsPopupWindow) {
        $$robo$$android_widget_Editor_SuggestionsPopupWindow_1$__constructor__(suggestionsPopupWindow);
    }

    /**
     * popup is stored first so the init hook and the constructor call site both see it;
     * __robo_data__ is filled before construction is dispatched.
     */
    Editor$SuggestionsPopupWindow$1(Editor.SuggestionsPopupWindow suggestionsPopupWindow) {
        popup = suggestionsPopupWindow;
        $$robo$init();
        callSite$0(this, suggestionsPopupWindow);
    }

    @Override
    public void onClick(View view) {
        callSite$1(this, view);
    }

    public Editor$SuggestionsPopupWindow$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = callSite$2(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 caches the constructor call site: the first caller links it, and later callers reuse
     * the stored site or rethrow the stored error. invokeExact needs the target type to be exactly
     * (Editor$SuggestionsPopupWindow$1, SuggestionsPopupWindow)void, which Linkage.site checks.
     */
    private static void callSite$0(Editor$SuggestionsPopupWindow$1 instance, Editor.SuggestionsPopupWindow suggestionsPopupWindow) {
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
        } catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    private static MethodHandle handle$0() {
        Linkage constant = Linkage.cells.get(1);
        if (constant == null) {
            try {
                // The bootstrap method takes a trailing int; insertArguments binds position 4 to
                // 0, leaving the four-parameter shape of type$0 that Linkage.site calls with
                // lookup, name, type and target handle.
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
        MethodType methodType = MethodType.methodType(Void.TYPE, new Class[]{Editor$SuggestionsPopupWindow$1.class, Editor.SuggestionsPopupWindow.class});
        return methodType;
    }

    private static MethodHandle handle$1() {
        Linkage constant = Linkage.cells.get(2);
        if (constant == null) {
            try {
                // findSpecial on a private method, with this class as caller, yields a handle
                // whose type is type$2 with the receiver prepended, which is exactly type$1.
                constant = Linkage.keep(2, MethodHandles.lookup().findSpecial(Editor$SuggestionsPopupWindow$1.class, "$$robo$$android_widget_Editor_SuggestionsPopupWindow_1$__constructor__", type$2(), Editor$SuggestionsPopupWindow$1.class), null);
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

    private static void callSite$1(Editor$SuggestionsPopupWindow$1 instance, View view) {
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
        } catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    private static MethodType type$3() {
        MethodType methodType = MethodType.methodType(Void.TYPE, new Class[]{Editor$SuggestionsPopupWindow$1.class, View.class});
        return methodType;
    }

    private static MethodHandle handle$2() {
        Linkage constant = Linkage.cells.get(4);
        if (constant == null) {
            try {
                constant = Linkage.keep(4, MethodHandles.lookup().findSpecial(Editor$SuggestionsPopupWindow$1.class, "$$robo$$android_widget_Editor_SuggestionsPopupWindow_1$onClick", type$4(), Editor$SuggestionsPopupWindow$1.class), null);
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

    private static Object callSite$2(Editor$SuggestionsPopupWindow$1 instance) {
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
        } catch (Throwable thrown) { throw Linkage.pass(thrown); }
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
        MethodType methodType = MethodType.methodType(Object.class, new Class[]{Editor$SuggestionsPopupWindow$1.class});
        return methodType;
    }

    /**
     * Caches each resolved call site or method handle, or the error from resolving it, in a fixed slot.
     */
    private static final class Linkage {
        /**
         * One slot per linked item: 0, 3 and 5 hold call sites, 1 and 6 bootstrap handles, 2 and 4
         * handles to private methods; a null slot is not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first value stored, so racing threads all get the
            // winner, and a later error never replaces a stored success.
            cells.compareAndSet(cell, null, new Linkage(value,error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every use; linking is not retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle factory, Object... stu) {
            try {
                Object result = factory.invokeWithArguments(stu);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // stu[2] is the MethodType the caller asked for; a site with any other target type
                // would make the later invokeExact fail, so it is rejected here instead.
                if (!((CallSite)result).getTarget().type().equals(stu[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle factory, Object... stu) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)stu[2]).invoke(factory.invokeWithArguments(stu));
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a linkage error, returning a LinkageError cause as is; e.g.
         * a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message
         * and that exception as its cause.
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
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        /**
         * Rethrows any throwable, checked or not, without wrapping, because the cast to T is
         * unchecked and erased; the RuntimeException return type lets callers write throw pass(t)
         * so the compiler sees the branch end.
         */
        static  <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
