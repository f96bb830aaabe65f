/*
 * Builds a Runnable that, when run, calls onFailure with the stored reason on the listener held by
 * the stored wrapper. The constructor, run and per-instance setup do not call their bodies
 * directly. Each goes through a call site made once by Robolectric's InvokeDynamicSupport
 * bootstrap methods and cached in Linkage.cells. Slots 0–2 serve construction, 3–4 serve run, and
 * 5–6 serve setup. A link failure is cached too, so every later call through that slot throws the
 * same LinkageError.
 */
package android.app.backup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** Instrumented runnable that reports a transport selection failure to the wrapped listener. */
public class BackupManager$SelectTransportListenerWrapper$2 implements Runnable, ShadowedObject {
  BackupManager.SelectTransportListenerWrapper wrapper;
  int reason;
  /**
   * Private hook that just forwards to the empty constructor body below.
   */
  private void __constructor__(BackupManager.SelectTransportListenerWrapper wrapper, int reason) { $$robo$$android_app_backup_BackupManager_SelectTransportListenerWrapper_2$__constructor__(wrapper, reason); }
  BackupManager$SelectTransportListenerWrapper$2(BackupManager.SelectTransportListenerWrapper wrapper, int reason) {
    // The fields are assigned before setup and the constructor call site run, so both already see
    // the wrapper and reason. invokeConstructor passes the same arguments again.
    this.wrapper = wrapper;this.reason = reason;$$robo$init();invokeConstructor(this, wrapper, reason); }
  /**
   * Dispatches through the cached run call site. By default that site targets the private run body
   * below, reached through runHandle.
   */
  public void run() { invokeRun(this); }

  /**
   * Empty on purpose: the two-arg constructor already assigns the fields itself.
   */
  private void $$robo$$android_app_backup_BackupManager_SelectTransportListenerWrapper_2$__constructor__(BackupManager.SelectTransportListenerWrapper wrapper, int reason) {}
  private final void $$robo$$android_app_backup_BackupManager_SelectTransportListenerWrapper_2$run() {
// A null wrapper or a null mListener throws NullPointerException here, when the task runs rather
// than when it is built.
wrapper.mListener.onFailure(reason); }

  public Object __robo_data__;
  public BackupManager$SelectTransportListenerWrapper$2() { $$robo$init(); }
  /**
   * The null check makes setup happen at most once per instance, whichever constructor ran.
   */
  protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = invokeInit(this); } }
  public Object $$robo$getData() { return __robo_data__; }

    private static void invokeConstructor(BackupManager$SelectTransportListenerWrapper$2 arg0, BackupManager.SelectTransportListenerWrapper arg1, int arg2) {
        // Slot 0 holds the constructor call site. It is built on first use and shared by all
        // instances after that.
        Linkage r0 = Linkage.cells.get(0);

        if (r0 == null) {
            try {
                r0 = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                r0 = Linkage.keep(0, null, e);
            }
        }

        // invokeExact needs the static argument types to match constructorType exactly: (this
        // class, wrapper, int) returning void. r0.get() rethrows a cached link error before
        // anything is invoked.
        try {
            ((CallSite) r0.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage r0 = Linkage.cells.get(1);

        if (r0 == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // The found bootstrap takes (Lookup, String, MethodType, MethodHandle, int).
                // insertArguments fixes the int at position 4 to 0, which leaves the
                // four-parameter shape of bootstrapType.
                r0 = Linkage.keep(1, MethodHandles.insertArguments(lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                r0 = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e1) {
                r0 = Linkage.keep(1, null, e1);
            }
        }

        return (MethodHandle) r0.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] argClasses = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, argClasses);
    }

    private static MethodType constructorType() {
        // The receiver is the first parameter here because the call site is invoked with the
        // instance as an explicit argument.
        Class<?>[] argClasses = new Class<?>[]{BackupManager$SelectTransportListenerWrapper$2.class, BackupManager.SelectTransportListenerWrapper.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, argClasses);
    }

    private static MethodHandle constructorHandle() {
        Linkage r0 = Linkage.cells.get(2);

        if (r0 == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType constructorSpecialType = constructorSpecialType();
                // findSpecial adds the receiver in front of constructorSpecialType. The handle's
                // type therefore becomes (this, wrapper, int) returning void, which matches
                // constructorType.
                r0 = Linkage.keep(
                    2,
                    lookup.findSpecial(BackupManager$SelectTransportListenerWrapper$2.class, "$$robo$$android_app_backup_BackupManager_SelectTransportListenerWrapper_2$__constructor__", constructorSpecialType, BackupManager$SelectTransportListenerWrapper$2.class),
                    null
                );
            } catch (ReflectiveOperationException e) {
                r0 = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e1) {
                r0 = Linkage.keep(2, null, e1);
            }
        }

        return (MethodHandle) r0.get();
    }

    private static MethodType constructorSpecialType() {
        // No receiver here: findSpecial adds it.
        Class<?>[] argClasses = new Class<?>[]{BackupManager.SelectTransportListenerWrapper.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, argClasses);
    }

    private static void invokeRun(BackupManager$SelectTransportListenerWrapper$2 arg0) {
        Linkage r0 = Linkage.cells.get(3);

        if (r0 == null) {
            try {
                // Slot 3 holds the run call site, linked on first use with runType as the type it
                // must have.
                r0 = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
            } catch (LinkageError e) {
                r0 = Linkage.keep(3, null, e);
            }
        }

        try {
            ((CallSite) r0.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodType runType() {
        Class<?>[] argClasses = new Class<?>[]{BackupManager$SelectTransportListenerWrapper$2.class};
        return MethodType.methodType(Void.TYPE, argClasses);
    }

    private static MethodHandle runHandle() {
        Linkage r0 = Linkage.cells.get(4);

        if (r0 == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType noArgVoidType = noArgVoidType();
                r0 = Linkage.keep(
                    4,
                    lookup.findSpecial(BackupManager$SelectTransportListenerWrapper$2.class, "$$robo$$android_app_backup_BackupManager_SelectTransportListenerWrapper_2$run", noArgVoidType, BackupManager$SelectTransportListenerWrapper$2.class),
                    null
                );
            } catch (ReflectiveOperationException e) {
                r0 = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e1) {
                r0 = Linkage.keep(4, null, e1);
            }
        }

        return (MethodHandle) r0.get();
    }

    private static MethodType noArgVoidType() {
        Class<?>[] argClasses = new Class<?>[]{};
        return MethodType.methodType(Void.TYPE, argClasses);
    }

    private static Object invokeInit(BackupManager$SelectTransportListenerWrapper$2 arg0) {
        Linkage r0 = Linkage.cells.get(5);

        if (r0 == null) {
            try {
                // The setup site is built by bootstrapInit with no handle argument. Its target
                // must return Object, which is stored in __robo_data__.
                r0 = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                r0 = Linkage.keep(5, null, e);
            }
        }

        try {
            return (Object) ((CallSite) r0.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodHandle initHandle() {
        Linkage r0 = Linkage.cells.get(6);

        if (r0 == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType initBootstrapType = initBootstrapType();
                r0 = Linkage.keep(6, lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType), null);
            } catch (ReflectiveOperationException e) {
                r0 = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e1) {
                r0 = Linkage.keep(6, null, e1);
            }
        }

        return (MethodHandle) r0.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] argClasses = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, argClasses);
    }

    private static MethodType initType() {
        Class<?>[] argClasses = new Class<?>[]{BackupManager$SelectTransportListenerWrapper$2.class};
        return MethodType.methodType(Object.class, argClasses);
    }

  private static final class Linkage {
    /**
     * Seven slots, one for each lazily linked value: sites 0, 3 and 5, and handles 1, 2, 4 and 6.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps only the first value stored. Threads that race to link the same slot all
     * get back that first Linkage, and any later results, including errors, are dropped.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A stored error is thrown on every call, so a failed link is never retried.
      if (error != null) { throw error; }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) { throw new ClassCastException(); }
        // args[2] is the requested MethodType, because args are (lookup, name, type, ...).
        // WrongMethodTypeException is not an Error, so the catch below wraps it in
        // BootstrapMethodError. Callers catch that as a LinkageError and cache it.
        if (!((CallSite) result).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); }
        return result;
      } catch (Error e) { throw e;
      } catch (Throwable e) { throw new BootstrapMethodError(e); }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() >= 2 &&
            bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        }
        throw new BootstrapMethodError();
      } catch (Error e) { throw e;
      } catch (Throwable e) { throw new BootstrapMethodError(e); }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as it stands. Otherwise the checks below pick the closest
      // error type; for example, NoSuchMethodException becomes NoSuchMethodError. Anything not
      // matched stays IncompatibleClassChangeError.
      if (e.getCause() instanceof LinkageError) { return (LinkageError) e.getCause(); }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) { error = new IllegalAccessError(e.getMessage()); }
      if (e instanceof NoSuchMethodException) { error = new NoSuchMethodError(e.getMessage()); }
      if (e instanceof NoSuchFieldException)  { error = new NoSuchFieldError(e.getMessage()); }
      // Keeps the underlying cause when there is one, and otherwise the reflective exception
      // itself, so the stack trace reaches the real failure.
      error.initCause(e.getCause() != null ? e.getCause() : e);
      return error;
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
  }
}
