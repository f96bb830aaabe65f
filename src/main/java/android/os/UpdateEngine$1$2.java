/*
 * A Runnable that holds an error code and, when run, passes it to onPayloadApplicationComplete on
 * the callback held by its outer UpdateEngine$1 object. The constructor and run dispatch through
 * call sites made by InvokeDynamicSupport.bootstrap, each given the matching private $$robo$$ body
 * as its target handle. A separate initializing site supplies __robo_data__. Sites, handles and
 * linkage errors are built on first use and cached in the seven slots of Linkage.cells, which all
 * instances share.
 */
package android.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class UpdateEngine$1$2
  implements Runnable, ShadowedObject
{
  /**
   * Outer object whose val$callback gets the result; left null by the no-argument constructor.
   */
  UpdateEngine$1 outer;
  /**
   * Code passed unchanged to onPayloadApplicationComplete.
   */
  int errorCode;
  /**
   * Does nothing because the constructor has already assigned both fields before the constructor
   * site runs.
   */
  private void $$robo$$android_os_UpdateEngine_1_2$__constructor__(UpdateEngine$1 outer, int errorCode) {}
  /**
   * Body reached by the run call site; a null outer makes it throw NullPointerException.
   */
  private final void $$robo$$android_os_UpdateEngine_1_2$run() {
    this.outer.val$callback.onPayloadApplicationComplete(this.errorCode);
  }
  
  /**
   * Named __constructor__ like the name given to the bootstrap; it only forwards to the $$robo$$
   * body.
   */
  private void __constructor__(UpdateEngine$1 outer, int errorCode){ $$robo$$android_os_UpdateEngine_1_2$__constructor__(outer, errorCode); }

  /**
   * Fields first, then per-instance data, then the constructor site. This order lets the site's
   * target see a complete object.
   */
  UpdateEngine$1$2(UpdateEngine$1 outer, int errorCode){
    this.outer = outer;
    this.errorCode = errorCode;
    $$robo$init();
    invokeConstructor(this, outer, errorCode);
  }

  /**
   * Dispatches through slot 3, which is linked on the first run and reused afterwards.
   */
  public void run(){ invokeRun(this); }

  /**
   * Null until $$robo$init asks the initializing site; $$robo$getData returns it unchanged.
   */
  public Object __robo_data__;
  /**
   * Leaves outer null and errorCode 0, and only sets up the per-instance data.
   */
  public UpdateEngine$1$2() {
     $$robo$init();
  }
    
  /**
   * Asks the initializing site only while the data is still null, so normally once per instance.
   */
  protected void $$robo$init() {
      if (__robo_data__ == null) {
          __robo_data__ = invokeInitializing(this);
      }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

/**
 * Links slot 0 on first use. Racing threads may each build a site, but only the first stored one
 * is kept and used by both. A LinkageError is stored in the slot too, so every later call rethrows
 * it.
 */
private static void invokeConstructor(final UpdateEngine$1$2 self, final UpdateEngine$1 outer, final int errorCode) {
  Linkage linkage = Linkage.cells.get(0);
  if (linkage == null)
    try
    {
      linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
    }
    catch (LinkageError error)
    {
      linkage = Linkage.keep(0, null, error);
    }
  // A cached error is thrown by get; target exceptions leave unwrapped through pass.
  try
  {
    ((CallSite)linkage.get()).getTarget().invokeExact(self, outer, errorCode);
    return;
  }
  catch (Throwable throwable)
  {
    throw Linkage.pass(throwable);
  }
}

/**
 * Binds the trailing int parameter of bootstrap, at index 4, to 0, so the handle matches
 * bootstrapType; slot 1 is shared by the constructor and run sites.
 */
private static MethodHandle bootstrapHandle() {
  Linkage linkage = Linkage.cells.get(1);
  if (linkage == null)
    try
    {
      linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
    }
    catch (ReflectiveOperationException reflectiveOperationException)
    {
      // Turns the reflection failure into a LinkageError so the slot can cache it.
      linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
    }
    catch (LinkageError linkageError)
    {
      linkage = Linkage.keep(1, null, linkageError);
    }
  return (MethodHandle)linkage.get();
}

/**
 * The argument list site passes to the bootstrap: lookup, name, call type and target handle.
 */
private static MethodType bootstrapType() {
  Class[] parameters = new Class[4];
  parameters[0] = MethodHandles.Lookup.class;
  parameters[1] = String.class;
  parameters[2] = MethodType.class;
  parameters[3] = MethodHandle.class;
  return MethodType.methodType(CallSite.class, parameters);
}

/**
 * Receiver, outer and errorCode; site checks that the call site's target has exactly this type.
 */
private static MethodType constructorType() {
  Class[] parameters = new Class[3];
  parameters[0] = UpdateEngine$1$2.class;
  parameters[1] = UpdateEngine$1.class;
  parameters[2] = int.class;
  return MethodType.methodType(Void.TYPE, parameters);
}

/**
 * findSpecial with this class as caller reaches the private constructor body directly; slot 2.
 */
private static MethodHandle constructorHandle() {
  Linkage linkage = Linkage.cells.get(2);
  if (linkage == null)
    try
    {
      linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(UpdateEngine$1$2.class, "$$robo$$android_os_UpdateEngine_1_2$__constructor__", constructorTargetType(), UpdateEngine$1$2.class), null);
    }
    catch (ReflectiveOperationException reflectiveOperationException)
    {
      linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
    }
    catch (LinkageError linkageError)
    {
      linkage = Linkage.keep(2, null, linkageError);
    }
  return (MethodHandle)linkage.get();
}

/**
 * findSpecial prepends the receiver, which turns these two parameters into constructorType.
 */
private static MethodType constructorTargetType() {
  Class[] parameters = new Class[2];
  parameters[0] = UpdateEngine$1.class;
  parameters[1] = int.class;
  return MethodType.methodType(Void.TYPE, parameters);
}

/**
 * Same steps as invokeConstructor, using slot 3 and runHandle.
 */
private static void invokeRun(final UpdateEngine$1$2 self) {
  Linkage linkage = Linkage.cells.get(3);
  if (linkage == null)
    try
    {
      linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
    }
    catch (LinkageError error)
    {
      linkage = Linkage.keep(3, null, error);
    }
  try
  {
    ((CallSite)linkage.get()).getTarget().invokeExact(self);
    return;
  }
  catch (Throwable throwable)
  {
    throw Linkage.pass(throwable);
  }
}

private static MethodType runType() {
  Class[] parameters = new Class[1];
  parameters[0] = UpdateEngine$1$2.class;
  return MethodType.methodType(Void.TYPE, parameters);
}

/**
 * Slot 4: handle to the private run body.
 */
private static MethodHandle runHandle() {
  Linkage linkage = Linkage.cells.get(4);
  if (linkage == null)
    try
    {
      linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(UpdateEngine$1$2.class, "$$robo$$android_os_UpdateEngine_1_2$run", runTargetType(), UpdateEngine$1$2.class), null);
    }
    catch (ReflectiveOperationException reflectiveOperationException)
    {
      linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
    }
    catch (LinkageError linkageError)
    {
      linkage = Linkage.keep(4, null, linkageError);
    }
  return (MethodHandle)linkage.get();
}

/**
 * With the receiver added by findSpecial this equals runType.
 */
private static MethodType runTargetType() {
  Class[] parameters = new Class[0];
  return MethodType.methodType(Void.TYPE, parameters);
}

/**
 * Slot 5 uses bootstrapInit without a target handle; the result becomes __robo_data__ through
 * $$robo$init.
 */
private static Object invokeInitializing(final UpdateEngine$1$2 self) {
  Linkage linkage = Linkage.cells.get(5);
  if (linkage == null)
    try
    {
      linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
    }
    catch (LinkageError error)
    {
      linkage = Linkage.keep(5, null, error);
    }
  try
  {
    return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(self);
  }
  catch (Throwable throwable)
  {
    throw Linkage.pass(throwable);
  }
}

/**
 * Slot 6: bootstrapInit found with no arguments bound.
 */
private static MethodHandle bootstrapInitHandle() {
  Linkage linkage = Linkage.cells.get(6);
  if (linkage == null)
    try
    {
      linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
    }
    catch (ReflectiveOperationException reflectiveOperationException)
    {
      linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
    }
    catch (LinkageError linkageError)
    {
      linkage = Linkage.keep(6, null, linkageError);
    }
  return (MethodHandle)linkage.get();
}

private static MethodType bootstrapInitType() {
  Class[] parameters = new Class[3];
  parameters[0] = MethodHandles.Lookup.class;
  parameters[1] = String.class;
  parameters[2] = MethodType.class;
  return MethodType.methodType(CallSite.class, parameters);
}

private static MethodType initializingType() {
  Class[] parameters = new Class[1];
  parameters[0] = UpdateEngine$1$2.class;
  return MethodType.methodType(Object.class, parameters);
}

// Caches each linked call site or method handle (or the linkage error) in a fixed slot.
private static final class Linkage {
  /**
   * One slot per site or handle, indexes 0 to 6, never reset.
   */
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
  final Object value;
  final LinkageError error;

  /**
   * The first Linkage stored in a slot wins; reading the slot back gives a losing caller the
   * stored entry.
   */
  static Linkage keep(int cell, Object value, LinkageError error) {
    cells.compareAndSet(cell, null, new Linkage(value, error));
    return cells.get(cell);
  }

  /**
   * A stored error is thrown again on every call instead of relinking.
   */
  Object get() {
    if (this.error != null)
      throw this.error;
    return this.value;
  }

  /**
   * Anything other than a CallSite, or a target whose type is not arguments[2], fails inside the
   * try and is wrapped in BootstrapMethodError; an Error is rethrown unchanged.
   */
  static Object site(MethodHandle bootstrap, Object... arguments) {
    try
    {
      Object made = bootstrap.invokeWithArguments(arguments);
      if (!(made instanceof CallSite))
        throw new ClassCastException();
      if (!((CallSite)made).getTarget().type().equals(arguments[2]))
        throw new WrongMethodTypeException();
      return made;
    }
    catch (Error error)
    {
      throw error;
    }
    catch (Throwable throwable)
    {
      throw new BootstrapMethodError(throwable);
    }
  }

  /**
   * Checks that the bootstrap takes a Lookup first and at least two parameters, then passes its
   * result through an identity handle of the class in arguments[2].
   */
  static Object constant(MethodHandle bootstrap, Object... arguments) {
    try
    {
      if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
        throw new BootstrapMethodError();
      return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
    }
    catch (Error error)
    {
      throw error;
    }
    catch (Throwable throwable)
    {
      throw new BootstrapMethodError(throwable);
    }
  }

  /**
   * Returns a LinkageError cause directly. Otherwise it picks the error by exception type, falling
   * back to IncompatibleClassChangeError, and chains the original cause, or the exception itself
   * when there is none.
   */
  static LinkageError failure(ReflectiveOperationException thrown) {
    if ((thrown.getCause() instanceof LinkageError))
      return (LinkageError)thrown.getCause();
    IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
    if ((thrown instanceof IllegalAccessException))
      error = new IllegalAccessError(thrown.getMessage());
    if ((thrown instanceof NoSuchMethodException))
      error = new NoSuchMethodError(thrown.getMessage());
    if ((thrown instanceof NoSuchFieldException))
      error = new NoSuchFieldError(thrown.getMessage());
    error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
    return error;
  }

  /**
   * Throws the given Throwable as is, even a checked one; nothing is ever returned.
   */
  static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
    throw ((T) thrown);
  }

  /**
   * Callers always pass either a value or an error, never both.
   */
  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }
}
}
