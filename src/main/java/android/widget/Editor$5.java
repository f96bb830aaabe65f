/*
 * Handles a click on a context-menu item for an outer Editor. The item is first offered to the
 * editor's process-text action handler; if that declines it, the item's id goes to the editor's
 * TextView. Neither construction nor the public click method runs its body directly. Each goes
 * through a call site built by InvokeDynamicSupport.bootstrap around a private method handle, and
 * that site's target is what runs. Every site and handle is linked once on first use and kept in a
 * fixed slot of Linkage.cells, shared by all instances. A per-instance data object is fetched
 * through a separate init call site first.
 */
package android.widget;

import android.view.MenuItem;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Editor$5 implements MenuItem.OnMenuItemClickListener, ShadowedObject {
    /**
     * Per-instance object returned by the init call site; filled at most once by $$robo$init and
     * read back through $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Outer editor whose handler and TextView the click body uses; only the one-argument
     * constructor sets it, and the no-argument constructor leaves it null.
     */
    Editor this$0;

    private void $$robo$$android_widget_Editor_5$__constructor__(Editor editor) {
    }

    /**
     * Click body, reached only through the handle in cell 4. It returns true when the process-text
     * handler consumes the item; otherwise the TextView's answer for the item id decides whether
     * the click counts as handled.
     */
    private final boolean $$robo$$android_widget_Editor_5$onMenuItemClick(MenuItem menuItem) {
        if (this.this$0.mProcessTextIntentActionsHandler.performMenuItemAction(menuItem)) {
            return true;
        }
        return this.this$0.mTextView.onTextContextMenuItem(menuItem.getItemId());
    }

    private void __constructor__(Editor editor) {
        $$robo$$android_widget_Editor_5$__constructor__(editor);
    }

    /**
     * this$0 is assigned first, so the outer editor is already in place when the init and
     * constructor call sites run.
     */
    Editor$5(Editor editor) {
        this.this$0 = editor;
        $$robo$init();
        invokeConstructor(this, editor);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Dispatches through the call site in cell 3, whose target type (Editor$5,
        // MenuItem)boolean was checked to match this exact call shape.
        return invokeOnMenuItemClick(this, menuItem);
    }

    public Editor$5() {
        // Only the data lookup runs here; no constructor call site is used and this$0 stays null.
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check means repeated calls keep the first data object.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initData(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 holds the constructor call site. On first use it is built from the lookup, the name
     * "__constructor__", the type (Editor$5, Editor)void and the body handle from cell 2; later
     * calls reuse the stored Linkage.
     */
    private static void invokeConstructor(Editor$5 $this, Editor editor) {
        Linkage linkage;
        Linkage linkage2 = Linkage.cells.get(0);
        if (linkage2 == null) {
            try {
                // bootstrapHandle() and constructorHandle() run inside this try, so a LinkageError
                // cached in cell 1 or 2 is caught here and also fixed in cell 0. Every later
                // construction then fails with that same error and does not relink.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        } else {
            linkage = linkage2;
        }
        // get() throws a stored failure; otherwise invokeExact, used as a statement, calls with a
        // void return, matching the checked site type, and pass rethrows anything thrown
        // unchanged.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact($this, editor);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage;
        Linkage linkage2 = Linkage.cells.get(1);
        if (linkage2 == null) {
            try {
                // Finds the static bootstrap taking (Lookup, String, MethodType, MethodHandle,
                // int) and binds the int at position 4 to 0. The result takes exactly the four
                // values Linkage.site forwards.
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure, such as a missing bootstrap method, is turned into the
                // matching LinkageError and kept in cell 1.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(1, null, e2);
            }
        } else {
            linkage = linkage2;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Editor$5.class, Editor.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage;
        Linkage linkage2 = Linkage.cells.get(2);
        if (linkage2 == null) {
            try {
                // findSpecial with Editor$5 as its own caller binds the private method
                // non-virtually and prepends the receiver, turning (Editor)void into (Editor$5,
                // Editor)void to fit constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(Editor$5.class, "$$robo$$android_widget_Editor_5$__constructor__", constructorImplType(), Editor$5.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(2, null, e2);
            }
        } else {
            linkage = linkage2;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Editor.class});
    }

    /**
     * Follows the same pattern as invokeConstructor, with cell 3 holding the "onMenuItemClick"
     * site and cell 4 the handle to the private body.
     */
    private static boolean invokeOnMenuItemClick(Editor$5 $this, MenuItem menuItem) {
        Linkage linkage;
        Linkage linkage2 = Linkage.cells.get(3);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onMenuItemClick", onMenuItemClickType(), onMenuItemClickHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        } else {
            linkage = linkage2;
        }
        try {
            // The (boolean) cast is part of the exact call type; without it invokeExact would
            // expect an Object return and throw WrongMethodTypeException.
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact($this, menuItem);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType onMenuItemClickType() {
        return MethodType.methodType(Boolean.TYPE, new Class[]{Editor$5.class, MenuItem.class});
    }

    private static MethodHandle onMenuItemClickHandle() {
        Linkage linkage;
        Linkage linkage2 = Linkage.cells.get(4);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(Editor$5.class, "$$robo$$android_widget_Editor_5$onMenuItemClick", onMenuItemClickImplType(), Editor$5.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(4, null, e2);
            }
        } else {
            linkage = linkage2;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType onMenuItemClickImplType() {
        return MethodType.methodType(Boolean.TYPE, new Class[]{MenuItem.class});
    }

    /**
     * Cell 5 links the "initializing" site through bootstrapInit, which gets only lookup, name and
     * type and no body handle; its target takes the instance and returns the data object.
     */
    private static Object initData(Editor$5 $this) {
        Linkage linkage;
        Linkage linkage2 = Linkage.cells.get(5);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initDataType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        } else {
            linkage = linkage2;
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact($this);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage;
        Linkage linkage2 = Linkage.cells.get(6);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(6, null, e2);
            }
        } else {
            linkage = linkage2;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initDataType() {
        return MethodType.methodType(Object.class, new Class[]{Editor$5.class});
    }

    /* Lazily linked call sites and method handles, one cell each; a linkage failure is kept and rethrown. */
    private static final class Linkage {
        /**
         * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 click site, 4
         * click body, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first Linkage stored in a slot wins. A thread that loses the race gets the
            // winner from the re-read, so all callers share one result, even a failure.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failure is rethrown on every access rather than retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // arguments[2] is the expected MethodType; a result that is not a CallSite, or
                // whose target type differs from it, is rejected.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two bootstrap parameters with a Lookup first. The result is
                // then passed through identity for the class in arguments[2], which casts it to
                // that class or fails.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already carried as the cause is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with
            // the same message, caused by that exception; other subtypes keep the
            // IncompatibleClassChangeError default.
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

        /* Rethrows any throwable unchecked. */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Erasure leaves the cast to T unchecked, so checked exceptions escape undeclared; the
            // RuntimeException return type only lets callers write throw pass(th).
            throw (T) thrown;
        }
    }
}
