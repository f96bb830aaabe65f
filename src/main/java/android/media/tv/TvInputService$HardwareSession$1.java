/*
 * Relays hardware-session events to the enclosing HardwareSession. On creation it stores the new
 * session, tunes it to the passthrough channel for the hardware input and posts
 * DO_NOTIFY_SESSION_CREATED. Video availability events are forwarded only when they come from the
 * stored session. The constructor and each callback do not run their logic directly: a static
 * invoke helper links a CallSite through InvokeDynamicSupport.bootstrap, and that site targets the
 * matching private $$robo$$ method. Linked sites and handles, or the LinkageError raised while
 * linking them, are cached by slot in Linkage.cells, so each slot is resolved at most once and
 * later calls reuse it or rethrow the error.
 */
package android.media.tv;

import com.android.internal.os.SomeArgs;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TvInputService$HardwareSession$1 extends TvInputManager.SessionCallback implements ShadowedObject {
  /**
   * Enclosing HardwareSession whose fields the callbacks read and write. The main constructor
   * assigns it before any linked call runs.
   */
  TvInputService.HardwareSession outer;
  /**
   * Stays null until $$robo$init stores the result of the "initializing" call site; $$robo$getData
   * returns it as is.
   */
  public Object __robo_data__;

  /**
   * Empty target of the linked constructor call site (slot 0); outer is already assigned by the
   * Java constructor.
   */
  private void $$robo$$android_media_tv_TvInputService_HardwareSession_1$__constructor__(TvInputService.HardwareSession hardwareSession) {
  }

  /**
   * A null session means creation failed, and the branch taken decides what the handler receives.
   */
  private final void $$robo$$android_media_tv_TvInputService_HardwareSession_1$onSessionCreated(TvInputManager.Session session) {
    // Stored first, in both outcomes, so later onVideoAvailable and onVideoUnavailable calls
    // compare against this session; after a failure it becomes null.
    outer.mHardwareSession = session;
    SomeArgs args = SomeArgs.obtain();
    if (session != null) {
      args.arg1 = outer;
      args.arg2 = outer.mProxySession;
      args.arg3 = outer.mProxySessionCallback;
      args.arg4 = session.getToken();
      // Tunes the new session to the passthrough channel URI built from the outer session's
      // hardware input id.
      session.tune(TvContract.buildChannelUriForPassthroughInput(outer.getHardwareInputId()));
    } else {
      // On failure only the proxy session callback is passed on, and the outer session is
      // released.
      args.arg1 = null;
      args.arg2 = null;
      args.arg3 = outer.mProxySessionCallback;
      args.arg4 = null;
      outer.onRelease();
    }
    // DO_NOTIFY_SESSION_CREATED is sent in both branches, so the handler hears about the outcome
    // whether creation succeeded or not.
    outer.mServiceHandler.obtainMessage(TvInputService.ServiceHandler.DO_NOTIFY_SESSION_CREATED, args).sendToTarget();
  }

  private final void $$robo$$android_media_tv_TvInputService_HardwareSession_1$onVideoAvailable(TvInputManager.Session session) {
    // Identity check: once mHardwareSession is replaced, or set to null by a failed creation,
    // events from any other session object are dropped.
    if (outer.mHardwareSession == session) {
      outer.onHardwareVideoAvailable();
    }
  }

  private final void $$robo$$android_media_tv_TvInputService_HardwareSession_1$onVideoUnavailable(TvInputManager.Session session, int reason) {
    // Same identity filter as onVideoAvailable; reason is forwarded unchanged.
    if (outer.mHardwareSession == session) {
      outer.onHardwareVideoUnavailable(reason);
    }
  }

  private void __constructor__(TvInputService.HardwareSession hardwareSession) {
    $$robo$$android_media_tv_TvInputService_HardwareSession_1$__constructor__(hardwareSession);
  }

  /**
   * Order: set outer, run the superclass constructor, fill __robo_data__, then run the linked
   * constructor body with the same argument.
   */
  TvInputService$HardwareSession$1(TvInputService.HardwareSession hardwareSession) {
    outer = hardwareSession;
    super();
    $$robo$init();
    invokeConstructor(this,hardwareSession);
  }

  /**
   * Routed through invokeOnSessionCreated: call site slot 3, target handle slot 4.
   */
  @java.lang.Override
  public void onSessionCreated(TvInputManager.Session session)
  {invokeOnSessionCreated(this,session);
  }

  /**
   * Routed through invokeOnVideoAvailable: call site slot 5, target handle slot 6.
   */
  @java.lang.Override
  public void onVideoAvailable(TvInputManager.Session session)
  {invokeOnVideoAvailable(this,session);
  }

  /**
   * Routed through invokeOnVideoUnavailable: call site slot 7, target handle slot 8.
   */
  @java.lang.Override
  public void onVideoUnavailable(TvInputManager.Session session, int reason)
  {invokeOnVideoUnavailable(this,session,reason);
  }

  /**
   * Only initializes __robo_data__ and leaves outer null.
   */
  public TvInputService$HardwareSession$1()
  {$$robo$init();
  }

  @java.lang.Override
  protected void $$robo$init() {
    // The null check makes repeated calls keep the first stored value.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  @java.lang.Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * On first use, slot 0 is filled with either the linked call site or the LinkageError; get()
   * rethrows a cached error on every later call. invokeExact needs the exact static type (this
   * class, HardwareSession)void, which site() has already checked against constructorType.
   */
  private static void invokeConstructor(TvInputService$HardwareSession$1 instance, TvInputService.HardwareSession p0) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // The metadata order is lookup, name, type, target handle; site() reads index 2, the type,
        // to verify the returned target.
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, p0);
    } catch (Throwable t) {
      // pass throws t itself, so checked throwables propagate unwrapped; the surrounding throw is
      // never reached.
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 is shared by every bootstrapHandle caller in this class.
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        // insertArguments fixes the appended int parameter (position 4) to 0. For example,
        // (Lookup, String, MethodType, MethodHandle, int)CallSite becomes (Lookup, String,
        // MethodType, MethodHandle)CallSite, matching bootstrapType.
        linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
      } catch (ReflectiveOperationException e) {
        // Reflective lookup failures are turned into a LinkageError so they can be cached and
        // rethrown like other linkage errors.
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

  /**
   * The receiver is the first parameter because the call site target takes the instance
   * explicitly.
   */
  private static MethodType constructorType() {
    Class<?>[] params_constructorType = {TvInputService$HardwareSession$1.class, TvInputService.HardwareSession.class};
    return MethodType.methodType(void.class, params_constructorType);
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with this class as the special caller reaches the private method without
        // virtual dispatch and adds the receiver as a leading parameter. So outerConstructorType,
        // (HardwareSession)void, yields (this class, HardwareSession)void, which equals
        // constructorType as site() requires.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(TvInputService$HardwareSession$1.class, "$$robo$$android_media_tv_TvInputService_HardwareSession_1$__constructor__", outerConstructorType(), TvInputService$HardwareSession$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType outerConstructorType() {
    Class<?>[] params_outerConstructorType = {TvInputService.HardwareSession.class};
    return MethodType.methodType(void.class, params_outerConstructorType);
  }

  private static void invokeOnSessionCreated(TvInputService$HardwareSession$1 instance, TvInputManager.Session p0) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onSessionCreated", sessionEventType(), onSessionCreatedHandle()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, p0);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Shared by the onSessionCreated and onVideoAvailable call sites (slots 3 and 5).
   */
  private static MethodType sessionEventType() {
    Class<?>[] params_sessionEventType = {TvInputService$HardwareSession$1.class, TvInputManager.Session.class};
    return MethodType.methodType(void.class, params_sessionEventType);
  }

  private static MethodHandle onSessionCreatedHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(TvInputService$HardwareSession$1.class, "$$robo$$android_media_tv_TvInputService_HardwareSession_1$onSessionCreated", sessionOnlyType(), TvInputService$HardwareSession$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Receiver-free type of the private session methods; findSpecial prepends the receiver to
   * produce sessionEventType.
   */
  private static MethodType sessionOnlyType() {
    Class<?>[] params_sessionOnlyType = {TvInputManager.Session.class};
    return MethodType.methodType(void.class, params_sessionOnlyType);
  }

  private static void invokeOnVideoAvailable(TvInputService$HardwareSession$1 instance, TvInputManager.Session p0) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onVideoAvailable", sessionEventType(), onVideoAvailableHandle()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, p0);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodHandle onVideoAvailableHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(TvInputService$HardwareSession$1.class, "$$robo$$android_media_tv_TvInputService_HardwareSession_1$onVideoAvailable", sessionOnlyType(), TvInputService$HardwareSession$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static void invokeOnVideoUnavailable(TvInputService$HardwareSession$1 instance, TvInputManager.Session p0, int p1) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onVideoUnavailable", videoUnavailableType(), onVideoUnavailableHandle()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(7, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, p0, p1);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * The int parameter carries the unavailability reason.
   */
  private static MethodType videoUnavailableType() {
    Class<?>[] params_videoUnavailableType = {TvInputService$HardwareSession$1.class, TvInputManager.Session.class, int.class};
    return MethodType.methodType(void.class, params_videoUnavailableType);
  }

  private static MethodHandle onVideoUnavailableHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8, MethodHandles.lookup().findSpecial(TvInputService$HardwareSession$1.class, "$$robo$$android_media_tv_TvInputService_HardwareSession_1$onVideoUnavailable", sessionReasonType(), TvInputService$HardwareSession$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Receiver-free form; findSpecial turns it into videoUnavailableType.
   */
  private static MethodType sessionReasonType() {
    Class<?>[] params_sessionReasonType = {TvInputManager.Session.class, int.class};
    return MethodType.methodType(void.class, params_sessionReasonType);
  }

  /**
   * Links through bootstrapInit, which takes no target handle; the target returns an Object that
   * $$robo$init stores.
   */
  private static Object invokeInitializing(TvInputService$HardwareSession$1 instance) {
    Linkage linkage = Linkage.cells.get(9);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(9, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(9, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(10);
    if (linkage == null) {
      try {
        // Unlike bootstrapHandle, no argument is bound: the found handle already has
        // bootstrapInitType's three parameters.
        linkage = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(10, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(10, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] params_bootstrapInitType = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, params_bootstrapInitType);
  }

  private static MethodType initializingType() {
    Class<?>[] params_initializingType = {TvInputService$HardwareSession$1.class};
    return MethodType.methodType(Object.class, params_initializingType);
  }

  /** Caches call sites and method handles, or the linkage error raised while resolving them. */
  private static final class Linkage {
    /**
     * Either value or error is set, never both; value holds a CallSite or MethodHandle.
     */
    final Object value;

    final LinkageError error;

    /**
     * Eleven slots, indices 0 to 10, one per call site or handle used in this class.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(11);

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only into an empty slot, and the slot is then read back. When threads
     * race, each of them gets the first entry stored, so all callers share one call site or one
     * cached error.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Rethrows the cached error on every call, so a failed link is never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Only accepts a CallSite whose target type equals bootstrapMetadata[2], the requested
     * MethodType. Errors pass through unchanged; any other throwable is wrapped in
     * BootstrapMethodError.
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
     * A LinkageError cause is returned as is. Otherwise the last matching check wins: for example,
     * a NoSuchMethodException becomes a NoSuchMethodError, and its cause is set to e's cause or,
     * if that is null, to e.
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
     * The cast to T is erased at run time, so t is thrown as is while the signature declares only
     * an unchecked type.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
