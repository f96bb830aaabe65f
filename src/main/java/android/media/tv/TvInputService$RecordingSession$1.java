/*
 * Runnable that reports a tuned channel: run calls onTuned on the RecordingSession's
 * mSessionCallback with the stored channel URI. The call is skipped when no callback is set, and a
 * RemoteException is logged as a warning instead of propagating. The constructor and run go
 * through static helpers that link call sites via InvokeDynamicSupport.bootstrap to the private
 * $$robo$$ methods. Each call site, handle or linkage error is cached in one of seven
 * Linkage.cells slots. __robo_data__ is filled once from the "initializing" call site.
 */
package android.media.tv;

import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TvInputService$RecordingSession$1 implements Runnable, ShadowedObject {
  /**
   * URI passed to onTuned, set by the main constructor and not changed afterwards.
   */
  Uri channelUri;
  /**
   * RecordingSession whose mSessionCallback run reads.
   */
  TvInputService.RecordingSession outer;
  public Object __robo_data__;

  /**
   * Empty target of the linked constructor call site (slot 0); both fields are already assigned.
   */
  private void $$robo$$android_media_tv_TvInputService_RecordingSession_1$__constructor__(TvInputService.RecordingSession session, Uri uri) {

  }

  private final void $$robo$$android_media_tv_TvInputService_RecordingSession_1$run() {
    try {
      // The callback is read when run executes, not when this object is built; if it is null
      // nothing is reported.
      if (outer.mSessionCallback != null) {
        outer.mSessionCallback.onTuned(channelUri);
      }
    } catch (RemoteException e) {
      // Only RemoteException is caught; the failure is logged with tag "TvInputService" and run
      // returns normally.
      Log.w("TvInputService", "error in notifyTuned", e);
    }
  }

  private void __constructor__(TvInputService.RecordingSession session, Uri uri) {
    $$robo$$android_media_tv_TvInputService_RecordingSession_1$__constructor__(session,uri);
  }

  /**
   * Both fields are set before $$robo$init and the linked constructor body run.
   */
  TvInputService$RecordingSession$1(TvInputService.RecordingSession session, Uri uri) {
    outer = session;
    channelUri = uri;
    $$robo$init();
    invokeConstructor(this,session,uri);
  }

  /**
   * Routed through invokeRun: call site slot 3, target handle slot 4.
   */
  @java.lang.Override
  public void run()
  {invokeRun(this);
  }

  /**
   * Initializes only __robo_data__; channelUri and outer stay null.
   */
  public TvInputService$RecordingSession$1()
  {$$robo$init();
  }

  protected void $$robo$init() {
    // The null check keeps the first stored value if the method is called again.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Fills slot 0 on first use with the call site or its LinkageError; get() rethrows a cached
   * error on every later call. invokeExact needs exactly (this class, RecordingSession, Uri)void.
   */
  private static void invokeConstructor(TvInputService$RecordingSession$1 instance, TvInputService.RecordingSession p0, Uri p1) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, p0, p1);
    } catch (Throwable t) {
      // pass throws t itself, so the surrounding throw is never reached.
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        // Binding 0 to parameter 4 drops the appended int, leaving bootstrapType's four
        // parameters.
        linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] params_bootstrapType = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, params_bootstrapType);
  }

  private static MethodType constructorType() {
    Class<?>[] params_constructorType = {TvInputService$RecordingSession$1.class, TvInputService.RecordingSession.class, android.net.Uri.class};
    return MethodType.methodType(void.class, params_constructorType);
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial prepends the receiver to the looked-up type. For example, (RecordingSession,
        // Uri)void becomes (this class, RecordingSession, Uri)void, equal to constructorType as
        // site() checks.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(TvInputService$RecordingSession$1.class, "$$robo$$android_media_tv_TvInputService_RecordingSession_1$__constructor__", outerConstructorType(), TvInputService$RecordingSession$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType outerConstructorType() {
    Class<?>[] params_outerConstructorType = {TvInputService.RecordingSession.class, android.net.Uri.class};
    return MethodType.methodType(void.class, params_outerConstructorType);
  }

  private static void invokeRun(TvInputService$RecordingSession$1 instance) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Type checked by site() for the run call site; the receiver is the only parameter.
   */
  private static MethodType runType() {
    Class<?>[] params_runType = {TvInputService$RecordingSession$1.class};
    return MethodType.methodType(void.class, params_runType);
  }

  private static MethodHandle runHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(TvInputService$RecordingSession$1.class, "$$robo$$android_media_tv_TvInputService_RecordingSession_1$run", noArgVoidType(), TvInputService$RecordingSession$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Receiver-free type of the private run method; findSpecial turns it into runType.
   */
  private static MethodType noArgVoidType() {
    Class<?>[] params_noArgVoidType = {};
    return MethodType.methodType(void.class, params_noArgVoidType);
  }

  /**
   * Uses bootstrapInit, which takes no target handle; the result is stored by $$robo$init.
   */
  private static Object invokeInitializing(TvInputService$RecordingSession$1 instance) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] params_bootstrapInitType = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, params_bootstrapInitType);
  }

  private static MethodType initializingType() {
    Class<?>[] params_initializingType = {TvInputService$RecordingSession$1.class};
    return MethodType.methodType(Object.class, params_initializingType);
  }

  /** Caches call sites and method handles, or the linkage error raised while resolving them. */
  private static final class Linkage {
    final Object value;

    final LinkageError error;

    /**
     * Seven slots, indices 0 to 6: constructor site and handle, bootstrap handle, run site and
     * handle, initializing site and bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first entry stored in a slot survives; every caller gets that entry back, even
     * after losing a race.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Rejects a result that is not a CallSite or whose target type differs from
     * bootstrapMetadata[2]. Errors pass through; other throwables become BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... bootstrapMetadata) {
      try {
        Object result = bootstrap.invokeWithArguments(bootstrapMetadata);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(bootstrapMetadata[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... bootstrapMetadata) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class) bootstrapMetadata[2]).invoke(bootstrap.invokeWithArguments(bootstrapMetadata));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned directly. Otherwise the most specific match wins, for
     * example IllegalAccessException becomes IllegalAccessError, and its cause is set to e's cause
     * or to e.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    /**
     * Rethrows t unchanged, with checked types hidden by the erased cast.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
