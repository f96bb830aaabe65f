/*
 * Menu-item click listener that passes its stored suggestion to the owning Editor's
 * replaceWithSuggestion and reports the click as handled, with each entry point going through
 * lazily linked method-handle call sites. The constructor stores editor and info, fills
 * __robo_data__ from the init site, then dispatches the constructor site. onMenuItemClick
 * dispatches a site whose direct handle is the private body. Sites and handles are built once into
 * a seven-cell Linkage table shared by all instances, and a link failure is stored and rethrown on
 * later calls instead of being retried.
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

public class Editor$4 implements MenuItem.OnMenuItemClickListener, ShadowedObject {

    /**
     * Whatever the init site returned for this object. $$robo$init assigns it only while it is
     * null.
     */
    public Object __robo_data__;

    /**
     * Empty body that constructorHandle finds by exact name and (Editor, SuggestionInfo)void type.
     * Changing either makes every construction fail with NoSuchMethodError.
     */
    private void $$robo$$android_widget_Editor_4$__constructor__(Editor editor, Editor.SuggestionInfo info){}

    /**
     * The clicked item is ignored and true is returned, which under the MenuItem listener contract
     * marks the click as consumed. The suggestion used is the info captured at construction.
     */
    private final boolean $$robo$$android_widget_Editor_4$onMenuItemClick(MenuItem item) {
        editor.replaceWithSuggestion(info);
        return true;
    }

    /**
     * Forwards to the prefixed empty body, the same method the constructor site's direct handle
     * targets.
     */
    private void __constructor__(Editor editor, Editor.SuggestionInfo info) {
        $$robo$$android_widget_Editor_4$__constructor__(editor, info);
    }

    /**
     * Both fields are assigned before $$robo$init, so they are already set when initSite receives
     * this. constructorSite then runs the linked constructor target with the same two arguments.
     */
    Editor$4(Editor editor, Editor.SuggestionInfo info) {
        this.editor = editor;
        this.info = info;
        $$robo$init();
        constructorSite(this, editor, info);
    }

    /**
     * The boolean comes straight from the linked target. Cell 3 is linked on the first click, and
     * a link failure is thrown on that click and on every later one.
     */
    @Override public boolean onMenuItemClick(MenuItem menuItem) {
        return onMenuItemClickSite(this, menuItem);
    }

    /**
     * Only fills __robo_data__. editor and info stay null and constructorSite is skipped.
     */
    public Editor$4(){$$robo$init();}

    /**
     * Calling this again keeps the first non-null result. A null result means the next call asks
     * initSite again.
     */
    protected void $$robo$init(){
        if(__robo_data__ == null) __robo_data__ = initSite(this);
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first use, cell 0 is linked by passing the bootstrap the lookup, "__constructor__", the
     * (Editor$4, Editor, SuggestionInfo)void site type and the handle to the empty body. Any
     * LinkageError raised while building it is stored in cell 0 and thrown by get below.
     */
    private static void constructorSite(Editor$4 self, Editor editor, Editor.SuggestionInfo info) {
        Linkage site$ = Linkage.cells.get(0);
        if (site$ == null) {
            try {
                site$ = Linkage
                    .keep(0,
                        Linkage.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(), "__constructor__",
                            constructorSiteType(), constructorHandle()),
                        null);
            } catch (LinkageError e) {
                site$ = Linkage.keep(0, null, e);
            }
        }

        // invokeExact requires the exact three-argument void shape, which Linkage.site has already
        // checked against constructorSiteType.
        try {
            ((CallSite) site$.get())
                .getTarget()
                .invokeExact(self, editor, info);
        } catch (Throwable t) {
            // Rethrows the target's throwable as it is, checked or not, without wrapping.
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1: bootstrap is looked up with the four bootstrap parameters plus an int, and 0 is
     * bound at index 4. The handle Linkage.site receives therefore takes four arguments and
     * returns a CallSite.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage site$ = Linkage.cells.get(1);
        if (site$ == null) {
            try {
                site$ = Linkage
                    .keep(1,
                        MethodHandles.insertArguments(MethodHandles.lookup()
                            .findStatic(InvokeDynamicSupport.class, "bootstrap",
                                bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                site$ = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                site$ = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) site$.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters$ = {MethodHandles.Lookup.class, String.class,
            MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters$);
    }

    /**
     * Receiver first, then editor and info. After findSpecial prepends the receiver to
     * constructorHandleType, the two types are equal, as Linkage.site requires.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters$ = {Editor$4.class, Editor.class,
            Editor.SuggestionInfo.class};
        return MethodType.methodType(void.class, parameters$);
    }

    /**
     * Cell 2: findSpecial with Editor$4 as special caller gives a non-virtual handle to the
     * private body, typed (Editor$4, Editor, SuggestionInfo)void.
     */
    private static MethodHandle constructorHandle() {
        Linkage site$ = Linkage.cells.get(2);
        if (site$ == null) {
            try {
                site$ = Linkage
                    .keep(2,
                        MethodHandles
                            .lookup()
                            .findSpecial(
                                Editor$4.class,
                                "$$robo$$android_widget_Editor_4$__constructor__",
                                constructorHandleType(),
                                Editor$4.class), null);
            } catch (ReflectiveOperationException e) {
                // A missing or inaccessible method becomes the matching LinkageError and is
                // cached, so the lookup is not repeated.
                site$ = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                site$ = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) site$.get();
    }

    private static MethodType constructorHandleType() {
        Class<?>[] parameters$ = {Editor.class, Editor.SuggestionInfo.class};
        return MethodType.methodType(void.class, parameters$);
    }

    /**
     * Uses the constructorSite scheme with cells 3 and 4. The site is named "onMenuItemClick" and
     * typed (Editor$4, MenuItem)boolean.
     */
    private static boolean onMenuItemClickSite(Editor$4 self, MenuItem menuItem) {
        Linkage site$ = Linkage.cells.get(3);
        if (site$ == null) {
            try {
                site$ = Linkage
                    .keep(3,
                        Linkage.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(), "onMenuItemClick",
                            onMenuItemClickSiteType(), onMenuItemClickHandle()),
                        null);
            } catch (LinkageError e) {
                site$ = Linkage.keep(3, null, e);
            }
        }

        try {
            // The cast to boolean matches the site's boolean return, as invokeExact requires.
            return (boolean) ((CallSite) site$.get())
                .getTarget()
                .invokeExact(self, menuItem);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType onMenuItemClickSiteType() {
        Class<?>[] parameters$ = {Editor$4.class, MenuItem.class};
        return MethodType.methodType(boolean.class, parameters$);
    }

    /**
     * Cell 4: direct handle to the private click body. The declared (MenuItem)boolean becomes
     * (Editor$4, MenuItem)boolean with the receiver added.
     */
    private static MethodHandle onMenuItemClickHandle() {
        Linkage site$ = Linkage.cells.get(4);
        if (site$ == null) {
            try {
                site$ = Linkage
                    .keep(4,
                        MethodHandles
                            .lookup()
                            .findSpecial(
                                Editor$4.class,
                                "$$robo$$android_widget_Editor_4$onMenuItemClick",
                                onMenuItemClickHandleType(),
                                Editor$4.class), null);
            } catch (ReflectiveOperationException e) {
                site$ = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                site$ = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) site$.get();
    }

    private static MethodType onMenuItemClickHandleType() {
        Class<?>[] parameters$ = {MenuItem.class};
        return MethodType.methodType(boolean.class, parameters$);
    }

    /**
     * Cell 5 uses the three-argument init bootstrap from cell 6, with no target handle. The site
     * is named "initializing", and its target's Object result becomes __robo_data__.
     */
    private static Object initSite(Editor$4 self) {
        Linkage site$ = Linkage.cells.get(5);
        if (site$ == null) {
            try {
                site$ = Linkage
                    .keep(5,
                        Linkage.site(
                            initBootstrapHandle(),
                            MethodHandles.lookup(), "initializing",
                            initSiteType()),
                        null);
            } catch (LinkageError e) {
                site$ = Linkage.keep(5, null, e);
            }
        }

        try {
            // The (Editor$4)Object call shape must match initSiteType exactly.
            return ((CallSite) site$.get())
                .getTarget()
                .invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 6 holds bootstrapInit, found with exactly three parameters, so no argument is bound.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage site$ = Linkage.cells.get(6);
        if (site$ == null) {
            try {
                site$ = Linkage
                    .keep(6,
                        MethodHandles
                            .lookup()
                            .findStatic(
                                InvokeDynamicSupport.class,
                                "bootstrapInit",
                                initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                site$ = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                site$ = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) site$.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters$ = {MethodHandles.Lookup.class, String.class,
            MethodType.class};
        return MethodType.methodType(CallSite.class, parameters$);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters$ = {Editor$4.class};
        return MethodType.methodType(Object.class, parameters$);
    }

    // Lazily linked call sites and handles; each cell is set once, keeping either the value or the link failure.
    private static final class Linkage {

        /**
         * Indexes 0 to 6 above map one-to-one onto these cells. Each starts null and is written
         * once by keep.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(
            7);

        final Object value;

        /**
         * Non-null only for entries recorded after a failed link, whose value is then null.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet on an empty cell stores anything. A racing thread's entry
         * is dropped, and both threads read back the stored one.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on each call rather than relinked. Otherwise the value is
         * returned for the caller to cast.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The result must be a CallSite whose target type equals args[2], the MethodType. Errors
         * pass through unchanged. Anything else, such as the ClassCastException or
         * WrongMethodTypeException thrown here, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects a bootstrap with fewer than two parameters or a first parameter other than
         * Lookup. Its result is then converted by identity for the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if ((bootstrap.type().parameterCount() < 2)
                    || (bootstrap.type()
                        .parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles
                    .identity((Class<?>) args[2])
                    .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A wrapped LinkageError cause is returned directly. Otherwise the exception type selects
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError
         * by default. The new error keeps the message and has its cause set to the original cause,
         * or to the exception when there is none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError e2 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                e2 = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                e2 = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                e2 = new NoSuchFieldError(e.getMessage());
            }
            e2.initCause((e.getCause() == null) ? e : e.getCause());
            return e2;
        }

        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // T is erased, so no cast happens at run time and the throwable escapes unchanged.
            throw (T) t;
        }
    }

    /**
     * Suggestion captured by the two-argument constructor and passed to replaceWithSuggestion on
     * click.
     */
    android.widget.Editor.SuggestionInfo info;
    Editor editor;
}
