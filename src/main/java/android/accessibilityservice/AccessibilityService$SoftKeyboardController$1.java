/*
 * A Runnable whose run passes the stored show mode and controller to the stored listener's
 * onShowModeChanged, but with construction, run and per-instance setup each routed through a call
 * site that is linked lazily through InvokeDynamicSupport bootstrap methods. The three-argument
 * constructor stores its arguments, fills __robo_data__ through linkInit, and then invokes the
 * linked constructor site. run goes through linkRun to a site whose bootstrap is handed the handle
 * of the private run body. The seven Linkage cells are shared by every instance. Each cell keeps
 * the first site, handle or linkage error recorded for it, so later calls reuse the result or
 * rethrow the same error.
 */
package android.accessibilityservice;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AccessibilityService$SoftKeyboardController$1
implements Runnable, ShadowedObject {
    /**
     * Holds the value returned by linkInit and handed out by $$robo$getData; it stays null until
     * $$robo$init has run.
     */
    public Object __robo_data__;
    AccessibilityService.SoftKeyboardController.OnShowModeChangedListener listener;
    int showMode;
    AccessibilityService.SoftKeyboardController controller;

    /**
     * The empty body here is what constructorHandle resolves, so the handle given to the
     * constructor call site's bootstrap does nothing when invoked.
     */
    private void $$robo$$android_accessibilityservice_AccessibilityService_SoftKeyboardController_1$__constructor__(AccessibilityService.SoftKeyboardController softKeyboardController, AccessibilityService.SoftKeyboardController.OnShowModeChangedListener onShowModeChangedListener, int n) {
    }

    /**
     * This is the method that runHandle resolves for the run call site. With a null listener, as
     * left by the no-argument constructor, this line throws NullPointerException.
     */
    final private void $$robo$$android_accessibilityservice_AccessibilityService_SoftKeyboardController_1$run() {
        this.listener.onShowModeChanged(this.controller, this.showMode);
    }

    private void __constructor__(AccessibilityService.SoftKeyboardController softKeyboardController, AccessibilityService.SoftKeyboardController.OnShowModeChangedListener onShowModeChangedListener, int n) {
        this.$$robo$$android_accessibilityservice_AccessibilityService_SoftKeyboardController_1$__constructor__(softKeyboardController, onShowModeChangedListener, n);
    }

    /**
     * The fields are assigned before $$robo$init and linkConstructor, so anything those calls
     * reach already sees the controller, listener and mode set.
     */
    AccessibilityService$SoftKeyboardController$1(AccessibilityService.SoftKeyboardController softKeyboardController, AccessibilityService.SoftKeyboardController.OnShowModeChangedListener onShowModeChangedListener, int n) {
        this.controller = softKeyboardController;
        this.listener = onShowModeChangedListener;
        this.showMode = n;
        this.$$robo$init();
        AccessibilityService$SoftKeyboardController$1.linkConstructor(this, softKeyboardController, onShowModeChangedListener, n);
    }

    @Override
    public void run() {
        AccessibilityService$SoftKeyboardController$1.linkRun(this);
    }

    /**
     * Leaves listener and controller null and showMode 0, and only sets up __robo_data__.
     */
    public AccessibilityService$SoftKeyboardController$1() {
        this.$$robo$init();
    }

    protected void $$robo$init() {
        // The null check keeps the value from a repeated call. If linkInit returns null, the next
        // call links and invokes again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = AccessibilityService$SoftKeyboardController$1.linkInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Uses cell 0. On first use it asks the shared bootstrap for a site named "__constructor__"
     * with constructorType, passing the private constructor body's handle. It then calls the
     * site's target with exactly the four static argument types that constructorType declares, as
     * invokeExact requires.
     */
    private static void linkConstructor(AccessibilityService$SoftKeyboardController$1 runnable, AccessibilityService.SoftKeyboardController softKeyboardController, AccessibilityService.SoftKeyboardController.OnShowModeChangedListener onShowModeChangedListener, int n) {
        Linkage linkage = (Linkage)Linkage.cells.get(0);
        if (linkage == null) {
            try {
                Object object = Linkage.site((MethodHandle)AccessibilityService$SoftKeyboardController$1.bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"__constructor__", (Object)AccessibilityService$SoftKeyboardController$1.constructorType(), (Object)AccessibilityService$SoftKeyboardController$1.constructorHandle());
                linkage = Linkage.keep(0, object, null);
            }
            catch (LinkageError linkageError) {
                // Caching the error means later constructions do not retry linking. linkage.get()
                // rethrows this same error.
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(runnable, softKeyboardController, onShowModeChangedListener, n);
            return;
        }
        catch (Throwable throwable) {
            // pass rethrows the throwable unchanged, checked or not. The declared RuntimeException
            // return exists only so that the throw statement compiles.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Uses cell 1, and is shared by the constructor and run sites. It looks up
     * InvokeDynamicSupport.bootstrap with (Lookup, String, MethodType, MethodHandle, int)
     * returning CallSite. It then binds the int to 0 at position 4, so callers supply only the
     * four leading arguments.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = (Linkage)Linkage.cells.get(1);
        if (linkage == null) {
            try {
                Object object = MethodHandles.insertArguments(MethodHandles.lookup().findStatic((Class)InvokeDynamicSupport.class, (String)"bootstrap", (MethodType)AccessibilityService$SoftKeyboardController$1.bootstrapType().appendParameterTypes(int.class)), 4, 0);
                linkage = Linkage.keep(1, object, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    /**
     * The receiver comes first because findSpecial on an instance method yields a handle taking
     * the receiver before the declared parameters. That gives (this class, controller, listener,
     * int)void, the type Linkage.site checks the target against.
     */
    private static MethodType constructorType() {
        Class[] classArray = new Class[]{AccessibilityService$SoftKeyboardController$1.class, AccessibilityService.SoftKeyboardController.class, AccessibilityService.SoftKeyboardController.OnShowModeChangedListener.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Uses cell 2. findSpecial with this class as the special caller gives a non-virtual handle,
     * so an override could not replace the private body. superConstructorType omits the receiver
     * because findSpecial prepends it.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = (Linkage)Linkage.cells.get(2);
        if (linkage == null) {
            try {
                Object object = MethodHandles.lookup().findSpecial(AccessibilityService$SoftKeyboardController$1.class, "$$robo$$android_accessibilityservice_AccessibilityService_SoftKeyboardController_1$__constructor__", AccessibilityService$SoftKeyboardController$1.superConstructorType(), AccessibilityService$SoftKeyboardController$1.class);
                linkage = Linkage.keep(2, object, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType superConstructorType() {
        Class[] classArray = new Class[]{AccessibilityService.SoftKeyboardController.class, AccessibilityService.SoftKeyboardController.OnShowModeChangedListener.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Same pattern as linkConstructor, using cell 3, the name "run", runType and runHandle. The
     * target is invoked with just the receiver.
     */
    private static void linkRun(AccessibilityService$SoftKeyboardController$1 runnable) {
        Linkage linkage = (Linkage)Linkage.cells.get(3);
        if (linkage == null) {
            try {
                Object object = Linkage.site((MethodHandle)AccessibilityService$SoftKeyboardController$1.bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"run", (Object)AccessibilityService$SoftKeyboardController$1.runType(), (Object)AccessibilityService$SoftKeyboardController$1.runHandle());
                linkage = Linkage.keep(3, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(runnable);
            return;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType runType() {
        Class[] classArray = new Class[]{AccessibilityService$SoftKeyboardController$1.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Uses cell 4. The handle comes out as (this class)void, matching runType once findSpecial
     * adds the receiver to superRunType's empty parameter list.
     */
    private static MethodHandle runHandle() {
        Linkage linkage = (Linkage)Linkage.cells.get(4);
        if (linkage == null) {
            try {
                Object object = MethodHandles.lookup().findSpecial(AccessibilityService$SoftKeyboardController$1.class, "$$robo$$android_accessibilityservice_AccessibilityService_SoftKeyboardController_1$run", AccessibilityService$SoftKeyboardController$1.superRunType(), AccessibilityService$SoftKeyboardController$1.class);
                linkage = Linkage.keep(4, object, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType superRunType() {
        Class[] classArray = new Class[]{};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Uses cell 5. Unlike the other sites, its bootstrap is InvokeDynamicSupport.bootstrapInit
     * with only a lookup, the name "initializing" and initType, and no method handle.
     */
    private static Object linkInit(AccessibilityService$SoftKeyboardController$1 runnable) {
        Object object;
        Linkage linkage = (Linkage)Linkage.cells.get(5);
        if (linkage == null) {
            try {
                Object site = Linkage.site((MethodHandle)AccessibilityService$SoftKeyboardController$1.initHandle(), (Object)MethodHandles.lookup(), (Object)"initializing", (Object)AccessibilityService$SoftKeyboardController$1.initType());
                linkage = Linkage.keep(5, site, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            // The (Object) cast makes the call's static return type Object, so it exactly matches
            // initType's (this class)Object as invokeExact demands.
            object = (Object)((CallSite)linkage.get()).getTarget().invokeExact(runnable);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
        return object;
    }

    /**
     * Uses cell 6, and caches the bootstrapInit handle whose type initBootstrapType gives.
     */
    private static MethodHandle initHandle() {
        Linkage linkage = (Linkage)Linkage.cells.get(6);
        if (linkage == null) {
            try {
                Object object = MethodHandles.lookup().findStatic((Class)InvokeDynamicSupport.class, (String)"bootstrapInit", (MethodType)AccessibilityService$SoftKeyboardController$1.initBootstrapType());
                linkage = Linkage.keep(6, object, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType initType() {
        Class[] classArray = new Class[]{AccessibilityService$SoftKeyboardController$1.class};
        return MethodType.methodType(Object.class, classArray);
    }

    // Caches each lazily linked call site or method handle, or the linkage error it raised.
    private static final class Linkage {
        /**
         * The slots are 0 the constructor site, 1 the bootstrap handle, 2 the constructor handle,
         * 3 the run site, 4 the run handle, 5 the init site and 6 the init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new entry only into an empty cell. Reading the cell back
         * means a thread that loses a race adopts the winner's entry, even when the winner stored
         * an error and the loser succeeded.
         */
        static Linkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new Linkage(object, linkageError));
            return (Linkage)cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args is (lookup, name, type, …), so args[2] is the expected MethodType. The
         * ClassCastException and WrongMethodTypeException thrown inside are not Errors, so the
         * second catch wraps them in BootstrapMethodError. Errors from the bootstrap pass through
         * unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first. identity(args[2]).invoke then
         * converts the bootstrap's result to the class in args[2]; for example, an Integer result
         * with int.class as args[2] is unboxed.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to the matching Error subclass, and
         * any other exception becomes IncompatibleClassChangeError. The new error's cause is the
         * exception's own cause, or the exception when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            IncompatibleClassChangeError icce = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                icce = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                icce = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                icce = new NoSuchFieldError(e.getMessage());
            }
            icce.initCause(e.getCause() == null ? (Throwable)e : e.getCause());
            return icce;
        }

        /**
         * The unchecked cast to T is erased, so no cast happens at run time. Any Throwable,
         * checked ones included, escapes callers that declare no throws clause.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
