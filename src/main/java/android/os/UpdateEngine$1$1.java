/*
 * A Runnable that holds a status code and a progress value and, when run, passes both to
 * onStatusUpdate on the callback held by its outer UpdateEngine$1 object. The constructor and run
 * do not run their bodies directly. Each one goes through a call site made by
 * InvokeDynamicSupport.bootstrap, which is given the matching private $$robo$$ method as its last
 * argument. Call sites, handles and any linkage error are built lazily and cached in the seven
 * slots of Linkage.cells, which all instances share. The per-instance __robo_data__ comes from a
 * separate initializing call site.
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

public class UpdateEngine$1$1
  implements Runnable, ShadowedObject
{
  /**
   * Outer object whose val$callback gets the update when run executes; the no-argument constructor
   * leaves it null.
   */
  UpdateEngine$1 outer;
  /**
   * Status code, passed unchanged as the first argument of onStatusUpdate.
   */
  int status;
  /**
   * Progress value, passed unchanged as the second argument of onStatusUpdate.
   */
  float percent;
  /**
   * Empty body: the constructor assigns the fields itself, so the constructor call site has
   * nothing left to do when it reaches this method.
   */
  private void $$robo$$android_os_UpdateEngine_1_1$__constructor__(UpdateEngine$1 outer, int status, float percent) {}
  /**
   * Target of the run call site; it reads outer, so it throws NullPointerException on an instance
   * built with the no-argument constructor.
   */
  private final void $$robo$$android_os_UpdateEngine_1_1$run() {
    this.outer.val$callback.onStatusUpdate(this.status, this.percent);
  }
  
  /**
   * Carries the name __constructor__, the same name invokeConstructor passes to the bootstrap, and
   * forwards straight to the $$robo$$ body.
   */
  private void __constructor__(UpdateEngine$1 outer, int status, float percent){ $$robo$$android_os_UpdateEngine_1_1$__constructor__(outer, status, percent); }

  /**
   * Order matters: fields are set first, then $$robo$init creates the per-instance data, and only
   * then is the constructor call site invoked, so whatever it reaches sees a fully set object.
   */
  UpdateEngine$1$1(UpdateEngine$1 outer, int status, float percent){
    this.outer = outer;
    this.status = status;
    this.percent = percent;
    $$robo$init();
    invokeConstructor(this, outer, status, percent);
  }

  /**
   * Every run goes through slot 3: the first call links the site and later calls reuse it.
   */
  public void run(){ invokeRun(this); }

  /**
   * Per-instance data from the initializing call site; null until $$robo$init runs, and returned
   * as is by $$robo$getData.
   */
  public Object __robo_data__;
  public UpdateEngine$1$1() {
     $$robo$init();
  }
    
  /**
   * The null check means the initializing site is asked at most once per instance, unless it
   * returned null.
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
 * Slot 0 caches the constructor call site. If two threads race, both may build a site, but keep
 * stores only the first and both use it. A LinkageError is cached as well, so later calls rethrow
 * it instead of retrying.
 */
private static void invokeConstructor(final UpdateEngine$1$1 self, final UpdateEngine$1 outer, final int status, final float percent) {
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
  // get rethrows a cached error, and any Throwable from the target leaves unchanged through pass.
  try
  {
    ((CallSite)linkage.get()).getTarget().invokeExact(self, outer, status, percent);
    return;
  }
  catch (Throwable throwable)
  {
    throw Linkage.pass(throwable);
  }
}

/**
 * Finds bootstrap with an extra trailing int parameter and binds position 4 to 0, which leaves a
 * handle of the four-parameter bootstrapType; cached in slot 1 and shared by the constructor and
 * run sites.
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
      // Reflection failures become the matching LinkageError so they can be cached and rethrown
      // like linkage errors.
      linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
    }
    catch (LinkageError linkageError)
    {
      linkage = Linkage.keep(1, null, linkageError);
    }
  return (MethodHandle)linkage.get();
}

/**
 * Lookup, name, call type and target handle, returning a CallSite: the shape that site calls the
 * bootstrap with.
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
 * Receiver first, then the constructor arguments; site rejects a call site whose target type
 * differs from this.
 */
private static MethodType constructorType() {
  Class[] parameters = new Class[4];
  parameters[0] = UpdateEngine$1$1.class;
  parameters[1] = UpdateEngine$1.class;
  parameters[2] = int.class;
  parameters[3] = float.class;
  return MethodType.methodType(Void.TYPE, parameters);
}

/**
 * findSpecial with this class as caller binds the private constructor body without virtual
 * dispatch; cached in slot 2.
 */
private static MethodHandle constructorHandle() {
  Linkage linkage = Linkage.cells.get(2);
  if (linkage == null)
    try
    {
      linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(UpdateEngine$1$1.class, "$$robo$$android_os_UpdateEngine_1_1$__constructor__", constructorTargetType(), UpdateEngine$1$1.class), null);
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
 * No receiver here: findSpecial prepends it, which gives exactly constructorType.
 */
private static MethodType constructorTargetType() {
  Class[] parameters = new Class[3];
  parameters[0] = UpdateEngine$1.class;
  parameters[1] = int.class;
  parameters[2] = float.class;
  return MethodType.methodType(Void.TYPE, parameters);
}

/**
 * Same pattern as invokeConstructor, on slot 3, with runHandle as the target given to the
 * bootstrap.
 */
private static void invokeRun(final UpdateEngine$1$1 self) {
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
  parameters[0] = UpdateEngine$1$1.class;
  return MethodType.methodType(Void.TYPE, parameters);
}

/**
 * Slot 4 caches the handle to the private run body.
 */
private static MethodHandle runHandle() {
  Linkage linkage = Linkage.cells.get(4);
  if (linkage == null)
    try
    {
      linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(UpdateEngine$1$1.class, "$$robo$$android_os_UpdateEngine_1_1$run", runTargetType(), UpdateEngine$1$1.class), null);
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

private static MethodType runTargetType() {
  // Empty parameter list; findSpecial adds the receiver, which matches runType.
  Class[] parameters = new Class[0];
  return MethodType.methodType(Void.TYPE, parameters);
}

/**
 * Links slot 5 with bootstrapInit, which takes no target handle, and returns the site's result for
 * this instance.
 */
private static Object invokeInitializing(final UpdateEngine$1$1 self) {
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
 * Plain lookup of bootstrapInit with no bound arguments; cached in slot 6.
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
  parameters[0] = UpdateEngine$1$1.class;
  return MethodType.methodType(Object.class, parameters);
}

// Caches each linked call site or method handle (or the linkage error) in a fixed slot.
private static final class Linkage {
  /**
   * Slots 0 to 6, one per site or handle above; never cleared, so a link or a failure lasts as
   * long as the class does.
   */
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
  final Object value;
  final LinkageError error;

  /**
   * compareAndSet fills only an empty slot. The read-back lets a caller that lost the race get the
   * winner's entry instead of its own.
   */
  static Linkage keep(int cell, Object value, LinkageError error) {
    cells.compareAndSet(cell, null, new Linkage(value, error));
    return cells.get(cell);
  }

  /**
   * Throws the cached error on each call, so a failed link fails the same way every time.
   */
  Object get() {
    if (this.error != null)
      throw this.error;
    return this.value;
  }

  /**
   * Calls the bootstrap with lookup, name, type and any extra arguments. A result that is not a
   * CallSite, or whose target type differs from arguments[2], throws inside the try and so reaches
   * the caller wrapped in BootstrapMethodError. An Error passes through unwrapped.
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
   * Requires a bootstrap taking at least two parameters with a Lookup first, then converts its
   * result to the class in arguments[2] through an identity handle.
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
   * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
   * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
   * NoSuchFieldError, and anything else to IncompatibleClassChangeError. The cause is the
   * exception's own cause if it has one, else the exception itself.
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
   * Rethrows any Throwable, checked or not, without wrapping; the return type only lets callers
   * write throw pass(...).
   */
  static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
    throw ((T) thrown);
  }

  /**
   * In every call here exactly one of value and error is non-null.
   */
  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }
}
}
