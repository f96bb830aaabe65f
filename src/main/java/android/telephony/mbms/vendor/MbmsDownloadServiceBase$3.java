/*
 * Wraps an IDownloadStatusListener as a MbmsDownloadServiceBase.VendorDownloadStatusListener and,
 * when onRemoteException is called, reports the user id and the download request's subscription id
 * to the outer object's onAppCallbackDied. The constructor body and onRemoteException are reached
 * only through CallSites from Robolectric's InvokeDynamicSupport, each wrapping a findSpecial
 * handle to the matching $$robo$$ method. Handles and sites are kept in this class's own Linkage
 * array, filled lazily on first use, with a failed link cached and rethrown on later calls.
 * Per-object data is created during construction and kept in __robo_data__.
 */
package android.telephony.mbms.vendor;

import android.os.RemoteException;
import android.telephony.mbms.DownloadRequest;
import android.telephony.mbms.IDownloadStatusListener;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MbmsDownloadServiceBase$3 extends MbmsDownloadServiceBase.VendorDownloadStatusListener
  implements ShadowedObject
{
  /**
   * Filled once from the "initializing" call site and returned by $$robo$getData.
   */
  public Object __robo_data__;
  /**
   * Read by the onRemoteException body; only the four-argument constructor sets these.
   */
  int val$uid;
  DownloadRequest val$downloadRequest;
  MbmsDownloadServiceBase this$0;

  /**
   * Target of the constructor call site; its body is empty, so all setup is in the constructor's
   * own assignments and super(listener).
   */
  private void $$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_3$__constructor__(MbmsDownloadServiceBase outer, IDownloadStatusListener listener, int uid, DownloadRequest downloadRequest) {
  }

  /**
   * The subscription id is read from the request when the exception arrives, not at construction;
   * this needs this$0 and val$downloadRequest as set by the four-argument constructor.
   */
  private final void $$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_3$onRemoteException(RemoteException exception)
  {
    this.this$0.onAppCallbackDied(this.val$uid, this.val$downloadRequest.getSubscriptionId());
  }

  private void __constructor__(MbmsDownloadServiceBase outer, IDownloadStatusListener listener, int uid, DownloadRequest downloadRequest) {
    $$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_3$__constructor__(outer, listener, uid, downloadRequest);
  }

  MbmsDownloadServiceBase$3(MbmsDownloadServiceBase outer, IDownloadStatusListener listener, int uid, DownloadRequest downloadRequest) {
    // The captured fields are assigned ahead of super(listener), so they already hold their values
    // while the superclass constructor runs.
    this.this$0 = outer;
    this.val$uid = uid;
    this.val$downloadRequest = downloadRequest;
    super(listener);
    // Runs after super(listener) and before callConstructor, so the per-object data exists when
    // the linked constructor target runs.
    $$robo$init();
    callConstructor(this, outer, listener, uid, downloadRequest);
  }

  @Override
  protected void onRemoteException(RemoteException e)
  {
    // Goes through cell 3, passing the exception object as it was given; whatever the target
    // throws is rethrown unchanged.
    callOnRemoteException(this, e);
  }

  /**
   * Creates only the per-object data: this$0 and val$downloadRequest stay null and val$uid stays
   * 0.
   */
  public MbmsDownloadServiceBase$3() {
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // The null check makes repeated calls for the same object harmless; the data is created only
    // once.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initializeData(this);
    }
  }

  @Override
  public Object $$robo$getData() { return __robo_data__; }

  /**
   * Links cell 0 on the first call and caches the site or its error. invokeExact needs the
   * argument types to equal constructorType exactly: (MbmsDownloadServiceBase$3,
   * MbmsDownloadServiceBase, IDownloadStatusListener, int, DownloadRequest) returning void.
   */
  private static void callConstructor(MbmsDownloadServiceBase$3 receiver, MbmsDownloadServiceBase outer, IDownloadStatusListener listener, int uid, DownloadRequest downloadRequest)
  {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        Object callSite = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle());
        linkage = Linkage.keep(0, callSite, null);
      } catch (LinkageError linkageError) {
        // The error is kept in the cell, so later calls fail the same way without linking again.
        linkage = Linkage.keep(0, null, linkageError);
      }
    }
    try {
      CallSite callSite = (CallSite) linkage.get();
      callSite.getTarget().invokeExact(receiver, outer, listener, uid, downloadRequest);
    } catch (Throwable thrown) {
      // Linkage.pass lets checked exceptions from the target leave this method unwrapped.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        // InvokeDynamicSupport.bootstrap is looked up with bootstrapType plus a trailing int, and
        // insertArguments binds that int, at position 4, to 0. The bound handle then takes lookup,
        // name, type and handle, the four arguments site() supplies.
        MethodHandle handle = MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0);
        linkage = Linkage.keep(1, handle, null);
      } catch (ReflectiveOperationException reflectiveError) {
        // failure() maps the reflective exception to the matching LinkageError before it is
        // cached.
        linkage = Linkage.keep(1, null, Linkage.failure(reflectiveError));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[] { MbmsDownloadServiceBase$3.class, MbmsDownloadServiceBase.class, IDownloadStatusListener.class, int.class, DownloadRequest.class });
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial prepends the receiver: originalConstructorType (MbmsDownloadServiceBase,
        // IDownloadStatusListener, int, DownloadRequest) gives a handle whose first parameter is
        // MbmsDownloadServiceBase$3, the shape of constructorType.
        MethodHandle handle = MethodHandles.lookup().findSpecial(MbmsDownloadServiceBase$3.class,
            "$$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_3$__constructor__", originalConstructorType(),
            MbmsDownloadServiceBase$3.class);
        linkage = Linkage.keep(2, handle, null);
      } catch (ReflectiveOperationException reflectiveError) {
        linkage = Linkage.keep(2, null, Linkage.failure(reflectiveError));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(2, null, linkageError);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType originalConstructorType() {
    return MethodType.methodType(void.class, new Class<?>[] { MbmsDownloadServiceBase.class, IDownloadStatusListener.class, int.class, DownloadRequest.class });
  }

  /**
   * Cells 3 and 4: the site's target must have type (MbmsDownloadServiceBase$3, RemoteException)
   * returning void, matching the invokeExact call below.
   */
  private static void callOnRemoteException(MbmsDownloadServiceBase$3 receiver, RemoteException exception)
  {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        Object callSite = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onRemoteException", onRemoteExceptionType(), onRemoteExceptionHandle());
        linkage = Linkage.keep(3, callSite, null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(3, null, linkageError);
      }
    }
    try {
      CallSite callSite = (CallSite) linkage.get();
      callSite.getTarget().invokeExact(receiver, exception);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType onRemoteExceptionType() {
    return MethodType.methodType(void.class, new Class<?>[] { MbmsDownloadServiceBase$3.class, RemoteException.class });
  }

  private static MethodHandle onRemoteExceptionHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        MethodHandle handle = MethodHandles.lookup().findSpecial(MbmsDownloadServiceBase$3.class,
            "$$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_3$onRemoteException", originalOnRemoteExceptionType(),
            MbmsDownloadServiceBase$3.class);
        linkage = Linkage.keep(4, handle, null);
      } catch (ReflectiveOperationException reflectiveError) {
        linkage = Linkage.keep(4, null, Linkage.failure(reflectiveError));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(4, null, linkageError);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType originalOnRemoteExceptionType() {
    // Only the exception parameter; findSpecial adds the receiver in front, which yields
    // onRemoteExceptionType.
    return MethodType.methodType(void.class, new Class<?>[] { RemoteException.class });
  }

  /**
   * Cells 5 and 6: site() gets just the lookup, the name "initializing" and initType, because
   * bootstrapInitType has exactly those three parameters and no implementation handle is bound.
   */
  private static Object initializeData(MbmsDownloadServiceBase$3 receiver)
  {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        Object callSite = Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType());
        linkage = Linkage.keep(5, callSite, null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(5, null, linkageError);
      }
    }
    try {
      CallSite callSite = (CallSite) linkage.get();
      // The Object cast keeps the call's return type equal to initType's, which invokeExact
      // checks.
      return (Object) callSite.getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
        linkage = Linkage.keep(6, handle, null);
      } catch (ReflectiveOperationException reflectiveError) {
        linkage = Linkage.keep(6, null, Linkage.failure(reflectiveError));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(6, null, linkageError);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType initType() {
    return MethodType.methodType(Object.class, new Class<?>[] { MbmsDownloadServiceBase$3.class });
  }

  // Lazily resolved call sites and method handles, one cell per link; a failed link keeps its error.
  private static final class Linkage
  {
    /**
     * Seven cells: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
     * onRemoteException site, 4 onRemoteException handle, 5 init site, 6 bootstrapInit handle;
     * MbmsDownloadServiceBase$2 has its own separate array.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    /**
     * A set error takes precedence: get() throws it and value is then not used.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error)
    {
      Linkage created = new Linkage(value, error);
      // Only an empty cell is written, so concurrent first calls all end up with the same stored
      // Linkage, whichever thread stored it first.
      cells.compareAndSet(cell, null, created);
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) throw this.error;
      return this.value;
    }

    /**
     * Example: an IllegalAccessException with no cause yields an IllegalAccessError carrying its
     * message, with the exception itself as the cause. A non-linkage cause becomes the new error's
     * cause instead, and a LinkageError cause is returned directly.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      Throwable cause = thrown.getCause();
      if ((cause instanceof LinkageError)) return (LinkageError) thrown.getCause();
      IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) error = new IllegalAccessError(thrown.getMessage());
      if ((thrown instanceof NoSuchMethodException)) error = new NoSuchMethodError(thrown.getMessage());
      if ((thrown instanceof NoSuchFieldException)) error = new NoSuchFieldError(thrown.getMessage());
      Throwable initialCause = thrown.getCause();
      if (initialCause == null) initialCause = thrown;
      error.initCause(initialCause);
      return error;
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        MethodType bootstrapType = bootstrap.type();
        int parameterCount = bootstrapType.parameterCount();
        if (parameterCount < 2) {
          throw new BootstrapMethodError();
        }
        Class<?> firstParameter = bootstrapType.parameterType(0);
        if (firstParameter != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Class<?> constantType = (Class<?>) arguments[2];
        MethodHandle identity = MethodHandles.identity(constantType);
        Object bootstrapped = bootstrap.invokeWithArguments(arguments);
        return identity.invoke(bootstrapped);
      }
      catch (Error error)
      {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try {
        // The bootstrap receives lookup, name, MethodType and, for the constructor and
        // onRemoteException sites, the implementation handle.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        CallSite callSite = (CallSite) made;
        MethodHandle target = callSite.getTarget();
        MethodType targetType = target.type();
        // For the onRemoteException site, arguments[2] is onRemoteExceptionType, so a target of
        // any other type fails with WrongMethodTypeException, which the catch below turns into a
        // BootstrapMethodError.
        if (!targetType.equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        // Errors are rethrown as they are, while other throwables become BootstrapMethodError, a
        // LinkageError the callers cache.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      // The cast to T hides checked exceptions from the compiler; the method never returns, so its
      // RuntimeException result exists only to let callers write throw Linkage.pass(thrown).
      throw (T) thrown;
    }
  }
}
