/*
 * Routes binder requests for account suggestions into a PhoneAccountSuggestionService, passing
 * each call through a call site that is linked on first use and cached. onAccountSuggestionRequest
 * calls linkOnAccountSuggestionRequest. On first use, that method gets the InvokeDynamicSupport
 * bootstrap handle and a handle to the private request body, asks the bootstrap for a site and
 * checks the site's type. Later calls reuse the cached site. Construction takes the same path for
 * the empty constructor body, and $$robo$init fills __robo_data__ through linkInit. All instances
 * share the static Linkage.cells, and any failure stored there is rethrown on every later use.
 */
package android.telecom;

import com.android.internal.telecom.IPhoneAccountSuggestionService;

import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Binder stub whose constructor and onAccountSuggestionRequest forward through call sites cached
 * from Robolectric's InvokeDynamicSupport. cells holds seven slots, 0 to 6, one per call site or
 * handle.
 */
@SuppressWarnings("unchecked")
public class PhoneAccountSuggestionService$1 extends IPhoneAccountSuggestionService.Stub implements ShadowedObject {
  /**
   * Holds whatever the init call site returned for this instance. It stays null until the first
   * $$robo$init call and is returned unchanged by $$robo$getData.
   */
  public java.lang.Object __robo_data__;

  /**
   * The service this stub feeds. The request body writes into its mCallbackMap and then calls its
   * onAccountSuggestionRequest, so a stub built without a service has nothing to forward to.
   */
  PhoneAccountSuggestionService service;

  /**
   * Empty body reached through the handle in cell 2. Its (PhoneAccountSuggestionService)void
   * signature must stay in step with constructorImplType and the name string in
   * constructorImplHandle, or the lookup fails and that failure is cached.
   */
  private void $$robo$$android_telecom_PhoneAccountSuggestionService_1$__constructor__(PhoneAccountSuggestionService service) {
    /* do nothing by default */
  }
  /**
   * Whatever the request body throws, checked or not, reaches the binder caller unchanged, because
   * linkOnAccountSuggestionRequest rethrows it through Linkage.pass.
   */
  @java.lang.Override
  public void onAccountSuggestionRequest(
      com.android.internal.telecom.IPhoneAccountSuggestionCallback callback,
      java.lang.String number) {
    // Forwards to the call site in cell 3, which is built with a handle to the private body below.
    linkOnAccountSuggestionRequest(this, callback, number);
  }

  /**
   * Private and final, so findSpecial in requestImplHandle binds exactly this method. Any rename
   * or parameter change must be copied into that name string and into requestImplType.
   */
  private final void $$robo$$android_telecom_PhoneAccountSuggestionService_1$onAccountSuggestionRequest(
      com.android.internal.telecom.IPhoneAccountSuggestionCallback callback,
      java.lang.String number) {
    // The callback is recorded under number before the service is told, so it is already present
    // when the service handles the request.
    service.mCallbackMap.put(number, callback);
    service.onAccountSuggestionRequest(number);
  }

  /**
   * service is assigned before $$robo$init and the constructor call site run, so both see it set.
   */
  PhoneAccountSuggestionService$1(PhoneAccountSuggestionService service) {
    this.service = service;
    // Init runs before the constructor site, so __robo_data__ is already set when the constructor
    // target runs.
    $$robo$init();
    // Links cell 0 on the first construction of any instance. If that link failed, this and every
    // later construction throw the same cached error.
    linkConstructor(this, service);
  }

  /**
   * Leaves service null and invokes no constructor call site; only $$robo$init runs.
   */
  public PhoneAccountSuggestionService$1() {
    $$robo$init();
  }

  /**
   * Calls the same empty body that the constructor call site targets.
   */
  private void __constructor__(PhoneAccountSuggestionService service) {
    $$robo$$android_telecom_PhoneAccountSuggestionService_1$__constructor__(service);
  }

  /**
   * One cached link result. Callers pass exactly one non-null value: either a call site or method
   * handle in value, or the LinkageError hit while producing it in error.
   */
  private static final class Linkage {
    /**
     * Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 request site,
     * 4 request body handle, 5 init site, 6 init bootstrap handle. Slots only go from null to set
     * and are never cleared.
     */
    private static final AtomicReferenceArray cells = new AtomicReferenceArray<Linkage>(7);
    private final java.lang.Object value;
    private final java.lang.LinkageError error;

    private Linkage(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }
    private static Linkage keep(int idx, java.lang.Object value, java.lang.LinkageError error) {
      // The first stored result wins, and losers get the winner's entry. Failures stay cached, so
      // a failed lookup is never retried.
      cells.compareAndSet(idx, null, new Linkage(value, error));
      return (Linkage) cells.get(idx);
    }
    /**
     * Gives every caller the same result as the first link attempt: the stored value, or the
     * stored error thrown again.
     */
    private java.lang.Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * Invokes the bootstrap method {@code bsm} with the given arguments and checks that it returns a
     * call site whose target has the requested type ({@code site[2]}).
     *
     * @param bsm  bootstrap method handle
     * @param site bootstrap arguments: lookup, name, call site type and optional extra arguments
     * @return the call site returned by {@code bsm}
     * @throws BootstrapMethodError if {@code bsm} fails or returns no call site of the requested type
     * @throws Error                if {@code bsm} fails with an {@code Error}
     */
    private static java.lang.Object site(java.lang.invoke.MethodHandle bsm, java.lang.Object... site) {
      try {
        // The site array is spread into the bootstrap's parameters. For bootstrapHandle these are
        // lookup, name, site type and implementation handle; for bootstrapInitHandle they are the
        // first three only.
        java.lang.Object invokec = bsm.invokeWithArguments(site);
        // Neither exception is an Error, so both leave as BootstrapMethodError.
        if (!(invokec instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        // site[2] is the requested type, for example (PhoneAccountSuggestionService$1,
        // IPhoneAccountSuggestionCallback, String)void for the request site.
        boolean targetTypeMatches = ((java.lang.invoke.CallSite) invokec).getTarget().type().equals(site[2]);
        if (!targetTypeMatches) {
          throw new WrongMethodTypeException();
        }
        return invokec;
      } catch (java.lang.Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * Invokes the bootstrap method {@code bsm} for a constant and converts the result to the requested
     * type ({@code site[2]}).
     *
     * @param bsm  bootstrap method handle, taking a {@code Lookup} first
     * @param site bootstrap arguments: lookup, name, constant type and optional extra arguments
     * @return the constant value
     * @throws BootstrapMethodError if {@code bsm} has an unsuitable type or fails
     * @throws Error                if {@code bsm} fails with an {@code Error}
     */
    private static java.lang.Object constant(java.lang.invoke.MethodHandle bsm, java.lang.Object... site) {
      try {
        // A bootstrap for a constant must take at least a Lookup and a name, with the Lookup
        // first.
        boolean notLookupBootstrap = bsm.type().parameterCount() < 2
                || bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class;
        if (notLookupBootstrap) {
          throw new BootstrapMethodError();
        }
        // identity of the class in site[2] casts the bootstrap's result through a generic invoke.
        // A value of another class throws ClassCastException, which is wrapped as
        // BootstrapMethodError.
        return java.lang.invoke.MethodHandles.identity((Class) site[2]).invoke(bsm.invokeWithArguments(site));
      } catch (java.lang.Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * Compute Robolectric linkage error from an unsuccessful Method|Field|Constructor lookup.
     *
     * @param e Method|Field|Constructor lookup error
     * @return representative error of Java linkage errors
     */
    private static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
      // A LinkageError cause is returned as is. Otherwise the error is chosen by exception type,
      // defaulting to IncompatibleClassChangeError, and carries the cause, or the exception itself
      // if there is none.
      if (e.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) e.getCause();
      }
      java.lang.LinkageError sketchOfError = new java.lang.IncompatibleClassChangeError(e.getMessage());
      if (e instanceof java.lang.IllegalAccessException) sketchOfError = new java.lang.IllegalAccessError(e.getMessage());
      if (e instanceof java.lang.NoSuchMethodException) sketchOfError = new java.lang.NoSuchMethodError(e.getMessage());
      if (e instanceof java.lang.NoSuchFieldException) sketchOfError = new java.lang.NoSuchFieldError(e.getMessage());
      sketchOfError.initCause(e.getCause() == null ? e : e.getCause());
      return sketchOfError;
    }
    /**
     * Rethrows {@code Error|Throwable} without declaring it as checked.
     *
     * @param t Error|Throwable
     * @param <T> generic type of Rethrowable to rethrow
     * @return never returns; the return type lets callers write {@code throw pass(t)}
     * @throws T rethrown
     */
    @java.lang.SuppressWarnings("unchecked")
    private static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable t) throws T {
      // Erased cast: t is thrown unchanged, checked or not.
      throw (T) t;
    }
  }

  private static void linkConstructor(PhoneAccountSuggestionService$1 $this, PhoneAccountSuggestionService service) {
    // Once cell 0 is set, whether by success or failure, this read is the whole link step. No lock
    // is taken, and concurrent first calls are settled by keep.
    Linkage site = (Linkage) Linkage.cells.get(0);
    if (site == null) {
      try {
        // bootstrapHandle and constructorImplHandle are evaluated first. A LinkageError they
        // rethrow from their own cells is caught below and cached in cell 0 as well.
        site = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorImplHandle()), null);
      } catch (java.lang.LinkageError e) {
        site = Linkage.keep(0, null, e);
      }
    }
    // The argument types must match constructorSiteType exactly for invokeExact.
    try {
      ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact($this, service);
    } catch (java.lang.Throwable t) {
      // pass always throws, so this throw is never reached; its only purpose is to end the method.
      throw Linkage.pass(t);
    }
  }
  
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage handle = (Linkage) Linkage.cells.get(1);
    if (handle == null) {
      // bootstrap is looked up with an extra trailing int parameter. insertArguments binds 0 at
      // index 4, which leaves exactly the four-parameter bootstrapType that Linkage.site supplies.
      try {
        // Cell 1 is shared by the constructor and request call sites.
        handle = Linkage.keep(1, java.lang.invoke.MethodHandles.insertArguments(java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
      } catch (java.lang.ReflectiveOperationException e) {
        // The reflective failure is turned into a matching LinkageError and cached, so the lookup
        // is never retried.
        handle = Linkage.keep(1, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        handle = Linkage.keep(1, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) handle.get();
  }
  
  private static java.lang.invoke.MethodType bootstrapType() {
    // Its parameters mirror what the link methods pass after the handle: a lookup, the member
    // name, the site type and the implementation handle.
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class);
  }
  
  private static java.lang.invoke.MethodType constructorSiteType() {
    // The receiver comes first, then the constructor argument. Linkage.site rejects any site whose
    // target type is not exactly this.
    return java.lang.invoke.MethodType.methodType(void.class, PhoneAccountSuggestionService$1.class, PhoneAccountSuggestionService.class);
  }
  
  private static java.lang.invoke.MethodHandle constructorImplHandle() {
    Linkage handle = (Linkage) Linkage.cells.get(2);
    if (handle == null) {
      try {
        // findSpecial adds the receiver as the first parameter. So constructorImplType
        // (PhoneAccountSuggestionService)void becomes the site type
        // (PhoneAccountSuggestionService$1, PhoneAccountSuggestionService)void.
        handle = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(PhoneAccountSuggestionService$1.class, "$$robo$$android_telecom_PhoneAccountSuggestionService_1$__constructor__", constructorImplType(), PhoneAccountSuggestionService$1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {
        handle = Linkage.keep(2, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        handle = Linkage.keep(2, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) handle.get();
  }
  
  private static java.lang.invoke.MethodType constructorImplType() {
    return java.lang.invoke.MethodType.methodType(void.class, PhoneAccountSuggestionService.class);
  }
  
  /**
   * Uses the same lazy link pattern as linkConstructor, but on cell 3, with the target bound to
   * the private request body through cell 4.
   */
  private static void linkOnAccountSuggestionRequest(PhoneAccountSuggestionService$1 $this, com.android.internal.telecom.IPhoneAccountSuggestionCallback callback, java.lang.String number) {
    Linkage site = (Linkage) Linkage.cells.get(3);
    if (site == null) {
      try {
        // A cached error from bootstrapHandle or requestImplHandle surfaces here and is then also
        // stored in cell 3.
        site = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onAccountSuggestionRequest", requestSiteType(), requestImplHandle()), null);
      } catch (java.lang.LinkageError e) {
        site = Linkage.keep(3, null, e);
      }
    }
    // callback and number keep their declared static types here so that invokeExact matches
    // requestSiteType.
    try {
      ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact($this, callback, number);
    } catch (java.lang.Throwable t) {
      throw Linkage.pass(t);
    }
  }
  
  private static java.lang.invoke.MethodType requestSiteType() {
    return java.lang.invoke.MethodType.methodType(void.class, PhoneAccountSuggestionService$1.class, com.android.internal.telecom.IPhoneAccountSuggestionCallback.class, java.lang.String.class);
  }
  
  private static java.lang.invoke.MethodHandle requestImplHandle() {
    Linkage handle = (Linkage) Linkage.cells.get(4);
    if (handle == null) {
      try {
        handle = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(PhoneAccountSuggestionService$1.class, "$$robo$$android_telecom_PhoneAccountSuggestionService_1$onAccountSuggestionRequest", requestImplType(), PhoneAccountSuggestionService$1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {
        handle = Linkage.keep(4, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        handle = Linkage.keep(4, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) handle.get();
  }
  
  private static java.lang.invoke.MethodType requestImplType() {
    // This is the private body's own signature without the receiver. findSpecial prepends the
    // receiver to produce requestSiteType, which Linkage.site then checks.
    return java.lang.invoke.MethodType.methodType(void.class, com.android.internal.telecom.IPhoneAccountSuggestionCallback.class, java.lang.String.class);
  }
  
  @Override protected void $$robo$init() {
    // Both constructors call this explicitly. Only the first call stores data, so a repeated call
    // keeps the existing value.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }
  
  /**
   * Returns null only before the first $$robo$init call, or when the init target itself returned
   * null.
   */
  @Override public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }
  
  private static java.lang.Object linkInit(PhoneAccountSuggestionService$1 $this) {
    // Cell 5 holds the init site. Its target takes the instance and returns the object that
    // $$robo$init stores.
    Linkage site = (Linkage) Linkage.cells.get(5);
    if (site == null) {
      try {
        // The init site is built without a target handle, matching the three-parameter
        // bootstrapInitType.
        site = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (java.lang.LinkageError e) {
        site = Linkage.keep(5, null, e);
      }
    }
    try {
      // The (Object) cast makes the call type (PhoneAccountSuggestionService$1)Object, which
      // equals initSiteType as invokeExact requires.
      return (java.lang.Object) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact($this);
    } catch (java.lang.Throwable t) {
      throw Linkage.pass(t);
    }
  }
  
  private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
    Linkage handle = (Linkage) Linkage.cells.get(6);
    if (handle == null) {
      try {
        // bootstrapInit is looked up with its three-parameter type, and unlike bootstrap no
        // argument is bound to it.
        handle = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (java.lang.ReflectiveOperationException e) {
        handle = Linkage.keep(6, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        handle = Linkage.keep(6, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) handle.get();
  }
  
  private static java.lang.invoke.MethodType bootstrapInitType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class);
  }
  
  private static java.lang.invoke.MethodType initSiteType() {
    // Only the receiver goes in and Object comes out, so each instance gets its own init result.
    return java.lang.invoke.MethodType.methodType(Object.class, PhoneAccountSuggestionService$1.class);
  }
}
