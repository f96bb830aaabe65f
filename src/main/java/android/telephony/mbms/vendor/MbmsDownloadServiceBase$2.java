/*
 * Holds a user id, a subscription id and the outer MbmsDownloadServiceBase, and on binderDied
 * reports both ids to the outer object's onAppCallbackDied. Neither the constructor body nor
 * binderDied runs directly: each is dispatched through a CallSite built by Robolectric's
 * InvokeDynamicSupport.bootstrap, which is handed a findSpecial handle to the matching $$robo$$
 * method. Every handle and call site is resolved on first use and cached in the Linkage array, so
 * later calls reuse it and a failed resolution keeps rethrowing the same error. Per-object data
 * from InvokeDynamicSupport.bootstrapInit is stored in __robo_data__ before the constructor call
 * site is invoked.
 */
package android.telephony.mbms.vendor;

import android.os.IBinder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MbmsDownloadServiceBase$2 implements IBinder.DeathRecipient, ShadowedObject {
  /**
   * Per-object data from the "initializing" call site; $$robo$init sets it at most once and
   * $$robo$getData returns it.
   */
  public Object __robo_data__;
  /**
   * Values read by the binderDied body; only the three-argument constructor sets them.
   */
  int val$uid;
  int val$subscriptionId;
  MbmsDownloadServiceBase this$0;

  /**
   * Target of the constructor call site; its body is empty, so the field assignments in the
   * constructor below are the only state it leaves behind.
   */
  private void $$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_2$__constructor__(MbmsDownloadServiceBase outer, int uid, int subscriptionId) {
  }

  /**
   * Target of the binderDied call site; it needs this$0, val$uid and val$subscriptionId as set by
   * the three-argument constructor.
   */
  private final void $$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_2$binderDied() {
    this.this$0.onAppCallbackDied(this.val$uid, this.val$subscriptionId);
  }

  private void __constructor__(MbmsDownloadServiceBase outer, int uid, int subscriptionId) {
    $$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_2$__constructor__(outer, uid, subscriptionId);
  }

  MbmsDownloadServiceBase$2(MbmsDownloadServiceBase outer, int uid, int subscriptionId) {
    // Fields are assigned before anything is dispatched, so the call-site targets reached from
    // here already see them.
    this.this$0 = outer;
    this.val$uid = uid;
    this.val$subscriptionId = subscriptionId;
    // Data is created before callConstructor, so it exists when the bootstrap-linked constructor
    // target runs.
    $$robo$init();
    callConstructor(this, outer, uid, subscriptionId);
  }

  @Override
  public void binderDied()
  {
    // Goes through cell 3; anything the target throws, checked or not, reaches the caller
    // unchanged through Linkage.pass.
    callBinderDied(this);
  }

  /**
   * Sets up only the per-object data; this$0 stays null and both ids stay 0, so binderDied needs
   * an object from the other constructor.
   */
  public MbmsDownloadServiceBase$2() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // The null check keeps the data from being created twice if this runs more than once for one
    // object.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initializeData(this);
    }
  }

  public Object $$robo$getData() { return __robo_data__; }

  /**
   * On first call links cell 0: site() calls the bootstrap with the lookup, the name
   * "__constructor__", constructorType and the handle from constructorHandle, then keep() caches
   * the site or the error. invokeExact needs argument types exactly equal to constructorType:
   * (MbmsDownloadServiceBase$2, MbmsDownloadServiceBase, int, int) returning void.
   */
  private static void callConstructor(MbmsDownloadServiceBase$2 receiver, MbmsDownloadServiceBase outer, int uid, int subscriptionId)
  {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        Object callSite = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle());
        linkage = Linkage.keep(0, callSite, null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(0, null, linkageError);
      }
    }
    try {
      CallSite callSite = (CallSite) linkage.get();
      callSite.getTarget().invokeExact(receiver, outer, uid, subscriptionId);
    } catch (Throwable thrown) {
      // Linkage.pass rethrows without wrapping, so the caller sees the target's own exception.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrap with bootstrapType plus a trailing int, then
   * insertArguments fixes that int, at position 4, to 0. The bound handle takes exactly the four
   * arguments of bootstrapType, which are the lookup, name, type and handle that site() passes
   * after it.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        MethodHandle handle = MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0);
        linkage = Linkage.keep(1, handle, null);
      } catch (ReflectiveOperationException reflectiveError) {
        // failure() turns a reflective exception into a LinkageError, so every cached error is of
        // one kind.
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
    return MethodType.methodType(void.class, new Class<?>[] { MbmsDownloadServiceBase$2.class, MbmsDownloadServiceBase.class, int.class, int.class });
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial on an instance method puts the receiver first: originalConstructorType
        // (MbmsDownloadServiceBase, int, int) becomes a handle of type (MbmsDownloadServiceBase$2,
        // MbmsDownloadServiceBase, int, int), the same shape as constructorType.
        MethodHandle handle = MethodHandles.lookup().findSpecial(MbmsDownloadServiceBase$2.class,
            "$$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_2$__constructor__", originalConstructorType(),
            MbmsDownloadServiceBase$2.class);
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
    return MethodType.methodType(void.class, new Class<?>[] { MbmsDownloadServiceBase.class, int.class, int.class });
  }

  /**
   * Uses cells 3 and 4 in the same way as callConstructor; the site's target must have type
   * (MbmsDownloadServiceBase$2) returning void, with the receiver as its only argument.
   */
  private static void callBinderDied(MbmsDownloadServiceBase$2 receiver)
  {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        Object callSite = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "binderDied", binderDiedType(), binderDiedHandle());
        linkage = Linkage.keep(3, callSite, null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(3, null, linkageError);
      }
    }
    try {
      CallSite callSite = (CallSite) linkage.get();
      callSite.getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType binderDiedType() {
    return MethodType.methodType(void.class, new Class<?>[] { MbmsDownloadServiceBase$2.class });
  }

  private static MethodHandle binderDiedHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        MethodHandle handle = MethodHandles.lookup().findSpecial(MbmsDownloadServiceBase$2.class,
            "$$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_2$binderDied", originalBinderDiedType(),
            MbmsDownloadServiceBase$2.class);
        linkage = Linkage.keep(4, handle, null);
      } catch (ReflectiveOperationException reflectiveError) {
        linkage = Linkage.keep(4, null, Linkage.failure(reflectiveError));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(4, null, linkageError);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType originalBinderDiedType() {
    // No parameters; findSpecial adds the receiver, which gives binderDiedType.
    return MethodType.methodType(void.class, new Class<?>[0]);
  }

  /**
   * Unlike the other sites, no implementation handle is passed: site() gets only the lookup, the
   * name "initializing" and initType, matching the three parameters of bootstrapInitType.
   */
  private static Object initializeData(MbmsDownloadServiceBase$2 receiver)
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
      // The cast to Object keeps the call's type equal to initType, as invokeExact requires.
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
    return MethodType.methodType(Object.class, new Class<?>[] { MbmsDownloadServiceBase$2.class });
  }

  // Lazily resolved call sites and method handles, one cell per link; a failed link keeps its error.
  private static final class Linkage
  {
    /**
     * Seven cells, one per link: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
     * binderDied site, 4 binderDied handle, 5 init site, 6 bootstrapInit handle. The array is
     * static to this nested class.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    /**
     * At most one of value and error is used: get() throws error when it is set, otherwise returns
     * value.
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
      // compareAndSet only fills an empty cell, so when two threads race the first stored Linkage
      // wins, both get it back, and the other new one is dropped.
      cells.compareAndSet(cell, null, created);
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) throw this.error;
      return this.value;
    }

    /**
     * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
     * message and the exception as its cause. A cause that is already a LinkageError is returned
     * as it is, and any other reflective exception type falls back to
     * IncompatibleClassChangeError.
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
        // arguments is lookup, name, type and, for the constructor and binderDied sites, the
        // implementation handle.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        CallSite callSite = (CallSite) made;
        MethodHandle target = callSite.getTarget();
        MethodType targetType = target.type();
        // arguments[2] is the caller's MethodType, for example binderDiedType; a target of any
        // other type throws WrongMethodTypeException, which the catch below wraps in
        // BootstrapMethodError.
        if (!targetType.equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        // Errors pass through unwrapped; because BootstrapMethodError is a LinkageError as well,
        // callers can cache every failure from here.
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
      // The unchecked cast lets a checked exception leave without a throws clause; nothing is ever
      // returned, and the RuntimeException return type only lets callers write throw
      // Linkage.pass(thrown).
      throw (T) thrown;
    }
  }
}
