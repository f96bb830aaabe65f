/*
 * Runnable that, when run, hides the owning Editor's text action mode if one is present, with each
 * entry point routed through lazily linked method-handle call sites. The constructor stores the
 * editor, fills __robo_data__ from the init site, then dispatches the constructor site. run()
 * dispatches the run site, whose direct handle is the private body that calls hide(0L). Each site
 * and handle is built once from InvokeDynamicSupport and cached in a seven-cell Linkage table
 * shared by all instances, so a link failure is recorded once and rethrown on every later call
 * instead of being retried.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Editor$3 implements Runnable, ShadowedObject {

    /**
     * Holds whatever the init site returns; $$robo$init writes it only while it is still null, and
     * $$robo$getData hands it back.
     */
    public Object __robo_data__;

    /**
     * Empty body: the real setup is the field assignment in Editor$3(Editor). constructorHandle
     * looks this method up by its exact name and type, so renaming it makes the first construction
     * fail with NoSuchMethodError, and every later construction fails the same way.
     */
    private void $$robo$$android_widget_Editor_3$__constructor__(Editor editor){}

    /**
     * Does nothing when no action mode is active; otherwise it passes a duration of 0 to hide. The
     * editor field is read at call time, so the object it holds at that moment is the one used.
     */
    private final void $$robo$$android_widget_Editor_3$run() {
        if (editor.mTextActionMode != null) {
            editor.mTextActionMode.hide(0L);
        }
    }

    /**
     * Forwards to the prefixed empty body, which is also the method the constructor site's direct
     * handle points at.
     */
    private void __constructor__(Editor editor) {
        $$robo$$android_widget_Editor_3$__constructor__(editor);
    }

    /**
     * editor is assigned before $$robo$init, so it is already set when initSite receives this.
     * constructorSite then runs the linked constructor target with the same argument.
     */
    Editor$3(Editor editor) {
        this.editor = editor;
        $$robo$init();
        constructorSite(this, editor);
    }

    /**
     * Runs whatever target the run call site holds. Cell 3 is linked on the first call, and a link
     * failure is thrown here on this call and on every later one.
     */
    @Override public void run() {
        runSite(this);
    }

    /**
     * No-argument constructor: it only fills __robo_data__. editor stays null and constructorSite
     * is not called.
     */
    public Editor$3(){$$robo$init();}

    /**
     * The null check lets repeated calls keep the first stored result. If initSite returned null,
     * the next call asks for a value again.
     */
    protected void $$robo$init(){
        if(__robo_data__ == null) __robo_data__ = initSite(this);
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first use, cell 0 is linked by giving the bootstrap the lookup, the name
     * "__constructor__", the (Editor$3, Editor)void site type and the handle to the empty body. A
     * failure from the bootstrap, or from building either handle, is caught as a LinkageError and
     * stored in cell 0.
     */
    private static void constructorSite(Editor$3 self, Editor editor) {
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

        // invokeExact needs the exact (Editor$3, Editor)void shape. Linkage.site has already
        // checked that the target type equals constructorSiteType, so a mismatch surfaces at link
        // time.
        try {
            ((CallSite) site$.get())
                .getTarget()
                .invokeExact(self, editor);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 holds the bootstrap shared by the constructor and run sites. findStatic looks up
     * bootstrap with four parameters plus a trailing int, and insertArguments binds 0 at index 4.
     * The result is a (Lookup, String, MethodType, MethodHandle)CallSite handle that Linkage.site
     * can call with four arguments.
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
                // Reflective lookup failures are turned into the matching LinkageError so they fit
                // the cell's error slot.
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
     * The receiver comes first, then the constructor argument. This must equal constructorHandle's
     * type after findSpecial prepends the receiver.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters$ = {Editor$3.class, Editor.class};
        return MethodType.methodType(void.class, parameters$);
    }

    /**
     * In cell 2, findSpecial with Editor$3 as the special caller binds the private method without
     * virtual dispatch. The returned handle takes the receiver first, so (Editor)void becomes
     * (Editor$3, Editor)void.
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
                                Editor$3.class,
                                "$$robo$$android_widget_Editor_3$__constructor__",
                                constructorHandleType(),
                                Editor$3.class), null);
            } catch (ReflectiveOperationException e) {
                site$ = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                site$ = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) site$.get();
    }

    private static MethodType constructorHandleType() {
        Class<?>[] parameters$ = {Editor.class};
        return MethodType.methodType(void.class, parameters$);
    }

    /**
     * This follows the constructorSite scheme using cells 3 and 4. The site is named "run" and
     * typed (Editor$3)void.
     */
    private static void runSite(Editor$3 self) {
        Linkage site$ = Linkage.cells.get(3);
        if (site$ == null) {
            try {
                site$ = Linkage
                    .keep(3,
                        Linkage.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(), "run",
                            runSiteType(), runHandle()),
                        null);
            } catch (LinkageError e) {
                site$ = Linkage.keep(3, null, e);
            }
        }

        try {
            ((CallSite) site$.get())
                .getTarget()
                .invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType runSiteType() {
        Class<?>[] parameters$ = {Editor$3.class};
        return MethodType.methodType(void.class, parameters$);
    }

    /**
     * Cell 4 holds a direct handle to the private run body. It has no declared parameters, so its
     * type becomes (Editor$3)void once findSpecial adds the receiver.
     */
    private static MethodHandle runHandle() {
        Linkage site$ = Linkage.cells.get(4);
        if (site$ == null) {
            try {
                site$ = Linkage
                    .keep(4,
                        MethodHandles
                            .lookup()
                            .findSpecial(
                                Editor$3.class,
                                "$$robo$$android_widget_Editor_3$run",
                                runHandleType(),
                                Editor$3.class), null);
            } catch (ReflectiveOperationException e) {
                site$ = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                site$ = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) site$.get();
    }

    private static MethodType runHandleType() {
        Class<?>[] parameters$ = {};
        return MethodType.methodType(void.class, parameters$);
    }

    /**
     * Cell 5 is built by a separate bootstrap from cell 6 that takes only lookup, name and type,
     * with no target handle. The site is named "initializing", and its target's Object result
     * becomes __robo_data__.
     */
    private static Object initSite(Editor$3 self) {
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
            return ((CallSite) site$.get())
                .getTarget()
                .invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 6 holds bootstrapInit, found with exactly three parameters, so unlike bootstrapHandle
     * no extra argument is bound.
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
        Class<?>[] parameters$ = {Editor$3.class};
        return MethodType.methodType(Object.class, parameters$);
    }

    // Lazily linked call sites and handles; each cell is set once, keeping either the value or the link failure.
    private static final class Linkage {

        /**
         * One cell for each index 0 to 6 used above. Each cell starts null and is filled only by
         * keep.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(
            7);

        /**
         * Callers store either a value with a null error, or a null value with an error.
         */
        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only on an empty cell. If two threads link the same cell at once,
         * the first stored entry wins, both get it back from cells.get, and the other freshly
         * built value is dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call, so a failed link is never retried. Otherwise it
         * returns the value, which callers cast to CallSite or MethodHandle.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] must be the MethodType, because the target's type is compared against it. Errors
         * pass through unchanged. Any other throwable is wrapped in BootstrapMethodError,
         * including the ClassCastException thrown here for a non-CallSite result and the
         * WrongMethodTypeException for a type mismatch.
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
         * The bootstrap must have at least two parameters, the first being Lookup. Its result goes
         * through identity for the class in args[2], which converts it to that type or throws.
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
         * A LinkageError cause is returned as is. Otherwise the subtype picks the error:
         * IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
         * IncompatibleClassChangeError. The error keeps the message and takes the original cause,
         * or the exception itself when it has no cause.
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
            // The cast to T is erased, so the throwable leaves unchanged. The RuntimeException
            // return type only lets callers write throw Linkage.pass(t).
            throw (T) t;
        }
    }

    /**
     * Set only by the one-argument constructor and read by the private run body.
     */
    Editor editor;
}
