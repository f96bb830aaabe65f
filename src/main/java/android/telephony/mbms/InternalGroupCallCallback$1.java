/*
 * Defers an error report to the app callback held by an InternalGroupCallCallback: run hands the
 * stored error code and message to outer.mAppCallback.onError. The four-argument constructor
 * stores its values in fields, then calls $$robo$init and constructorSite. run goes through
 * runSite, so both the constructor body and the run body are reached through call sites made by
 * InvokeDynamicSupport rather than by direct calls. The nested Linkage class keeps each call site,
 * method handle or linkage failure in one of seven static cells, which all instances of this class
 * share.
 */
package android.telephony.mbms;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class InternalGroupCallCallback$1 implements Runnable, ShadowedObject {
  /**
   * Per-instance data from the init call site; it stays null until $$robo$init fills it.
   */
  public Object __robo_data__;

  /**
   * Target of the constructor call site. Its body is empty, so run later reads the fields that the
   * constructor assigned before it called constructorSite.
   */
  private void $$robo$$android_telephony_mbms_InternalGroupCallCallback_1$__constructor__(InternalGroupCallCallback callback, final int errorCode, final String message){}

  /**
   * Target of the run call site. It reads outer, errorCode and message, so it relies on the
   * four-argument constructor; after the no-argument constructor, outer is null and this line
   * throws NullPointerException.
   */
  private final void $$robo$$android_telephony_mbms_InternalGroupCallCallback_1$run(){
        outer.mAppCallback.onError(errorCode, message);
      }

  private void __constructor__(InternalGroupCallCallback callback, final int errorCode, final String message){$$robo$$android_telephony_mbms_InternalGroupCallCallback_1$__constructor__(callback, errorCode, message);}

  public void run(){
        // The $$robo$$ run body is not called directly. runSite links it on first use, and any
        // throwable from onError propagates unchanged.
        runSite(this);
      }
  /**
   * Links cell 0 on first call. The bootstrap handle from cell 1 receives this class's lookup, the
   * name __constructor__, constructorType and the handle from cell 2. Linkage.site accepts the
   * result only if its target type equals constructorType, and later calls reuse the kept site.
   */
  private static void constructorSite(InternalGroupCallCallback$1 instance, InternalGroupCallCallback callback, int errorCode, String message){
    Linkage linked = Linkage.cells.get(0);
    // If two threads link at once, the compare-and-set in keep lets only the first result into the
    // cell, and both threads continue with that result.
    if (linked == null) {
        try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
        } catch (LinkageError e) {
            // A LinkageError is kept in the cell, so every later call rethrows that same error
            // from get instead of linking again.
            linked = Linkage.keep(0, null, e);
        }
    }
    // invokeExact needs the static argument types to match constructorType exactly: the receiver,
    // then the callback, an int and a String, with a void result.
    try{
        ((CallSite) linked.get()).getTarget().invokeExact(instance, callback, errorCode, message);
    }catch(Throwable t){
        // Going through pass rethrows checked throwables from the target without wrapping them.
        throw Linkage.pass(t);
    }
}

/**
 * Same pattern as constructorSite, with the site in cell 3 and its target handle in cell 4;
 * runType takes only the instance.
 */
static void runSite(InternalGroupCallCallback$1 instance){
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
        try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(3, null, e);
        }
    }
    try{
        ((CallSite) linked.get()).getTarget().invokeExact(instance);
    }catch(Throwable t){
        throw Linkage.pass(t);
    }
}

InternalGroupCallCallback$1(InternalGroupCallCallback callback, int errorCode, String message){
    
    // The fields are assigned before $$robo$init and constructorSite, so the init target and the
    // constructor target already see the error code, message and outer callback.
    this.errorCode = errorCode;
    this.message = message;
    this.outer = callback;
    
    // $$robo$init runs before constructorSite, so __robo_data__ is already filled when the
    // constructor call site is linked and invoked.
    this.$$robo$init();
    constructorSite(this, callback, errorCode, message);
}

    /**
     * Leaves errorCode at 0 and message and outer at null.
     */
    public InternalGroupCallCallback$1(){
      this.$$robo$init();
    }

    protected void $$robo$init(){
        // Once initSite has returned a non-null value, later calls return at once. A null result
        // leaves the field null, and the next call asks initSite again.
        if(this.__robo_data__ != null){
            return;
        }

        __robo_data__ = initSite(this);
    }

    public Object $$robo$getData(){
        return this.__robo_data__;
    }

    int errorCode;
    String message;
    InternalGroupCallCallback outer;

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Finds InvokeDynamicSupport.bootstrap with the four bootstrapType parameters plus
                // a trailing int, then binds that int, at position 4, to 0. This leaves a
                // four-argument handle that Linkage.site can call with lookup, name, type and
                // target handle. The constructor site and the run site both use it.
                linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                // failure turns the reflective exception into a matching LinkageError, so it can
                // be kept in the cell like any other linkage failure.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        // The order and types must match the four arguments that constructorSite and runSite pass
        // through Linkage.site.
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = new Class[4];
        // The receiver comes first, then the three constructor arguments. Linkage.site compares
        // the linked target against exactly this type.
        parameters[0] = InternalGroupCallCallback$1.class;
        parameters[1] = InternalGroupCallCallback.class;
        parameters[2] = Integer.TYPE;
        parameters[3] = String.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as the caller gives a handle to the private $$robo$$
                // constructor body without virtual dispatch. The receiver becomes its first
                // parameter, which turns the three roboConstructorType parameters into the four of
                // constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(InternalGroupCallCallback$1.class, "$$robo$$android_telephony_mbms_InternalGroupCallCallback_1$__constructor__", roboConstructorType(), InternalGroupCallCallback$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType roboConstructorType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = InternalGroupCallCallback.class;
        parameters[1] = Integer.TYPE;
        parameters[2] = String.class;
        // Must match the declared parameters of the $$robo$$ constructor body. Otherwise
        // findSpecial throws NoSuchMethodException, which failure turns into NoSuchMethodError.
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodType runType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = InternalGroupCallCallback$1.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Cell 4 holds this handle. Once findSpecial adds the receiver, the zero-parameter
                // roboRunType becomes runType.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(InternalGroupCallCallback$1.class, "$$robo$$android_telephony_mbms_InternalGroupCallCallback_1$run", roboRunType(), InternalGroupCallCallback$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType roboRunType() {
        Class<?>[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static Object initSite(InternalGroupCallCallback$1 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // Cell 5 holds the site from bootstrapInit, linked under the name initializing
                // with initType and no target handle. Its target maps the instance to the Object
                // that $$robo$init stores.
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                // Cell 6. bootstrapInit is looked up with the three initBootstrapType parameters,
                // so nothing needs to be bound, unlike bootstrapHandle.
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = InternalGroupCallCallback$1.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and method handles, one cell per index; a linkage failure is kept and rethrown.
    private static final class Linkage {
        /**
         * Cells are used as follows: 0 constructor site, 1 bootstrap handle, 2 constructor handle,
         * 3 run site, 4 run handle, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        static Object constant(MethodHandle mh, Object... args) {
            try {
                // A handle with fewer than two parameters, or whose first parameter is not Lookup,
                // is refused. Otherwise the result goes through an identity handle of the class in
                // args[2], so a result of another class throws and is wrapped below.
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) {
                // Errors, including LinkageErrors, pass through unwrapped. Only other throwables
                // become BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object site(MethodHandle mh, Object... args) {
            try {
                // args[2] is the expected MethodType. The ClassCastException or
                // WrongMethodTypeException thrown below is caught and wrapped in
                // BootstrapMethodError.
                Object site = mh.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) site).getTarget().type().equals(args[2])) {
                    return site;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Linkage keep(int number, Object value, LinkageError error) {
            // The cell is set only while it is still null, and whatever the cell then holds is
            // returned, so a thread that loses the race drops its own entry and gets the winner's.
            cells.compareAndSet(number, null, new Linkage(value, error));
            return cells.get(number);
        }

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            // The value is returned only when no error was kept. Otherwise the same LinkageError
            // object is thrown on every call.
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is. Otherwise the error class
            // follows the exception type, with IncompatibleClassChangeError for any other. The
            // cause is the original cause if there is one, else the exception itself. For example,
            // a NoSuchMethodException without a cause yields a NoSuchMethodError with the same
            // message, whose cause is that exception.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            Throwable cause = e.getCause() == null ? e : e.getCause();
            error.initCause(cause);
            return error;
        }

        // Rethrows any throwable without it having to be declared.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
