/*
 * Runnable that commits one animation frame for a single AnimationFrameCallback on its
 * AnimationHandler, using the provider's current frame time. Construction, per-object data setup
 * and run do not execute their bodies directly; each goes through a CallSite from Robolectric's
 * InvokeDynamicSupport bootstrap methods, which receives the private body method as a handle.
 * Linkage stores each resolved site, handle or link failure in one of seven cells shared by every
 * instance, keeping only the first result stored for a cell. The two-argument constructor stores
 * handler and callback, fills the object's data, then runs the constructor call site.
 */
package android.animation;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AnimationHandler$2 implements Runnable, ShadowedObject {
  /**
   * Returns the value the initializing call site produced for this object, or null before
   * $$robo$init has run.
   */
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Sets __robo_data__ only while it is null, so repeated calls do not run the initializing site
   * again; both constructors call this.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initializingSite(this);
    }
  }

  /**
   * Gets this object's data through the "initializing" site in cell 5, whose target must have type
   * (AnimationHandler$2)Object.
   */
  private static Object initializingSite(AnimationHandler$2 $$robo$obj) {
    Linkage $$robo$site = Linkage.cells.get(5);
    if ($$robo$site == null) {
      try {
        // A bootstrap result that is not a CallSite, or whose target type differs from
        // initializingType(), becomes an error; the LinkageError is stored so every later call
        // rethrows it.
        $$robo$site = Linkage.keep(5, Linkage.site(AnimationHandler$2.initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      }
      catch (LinkageError $$robo$linkage) {
        $$robo$site = Linkage.keep(5, null, $$robo$linkage);
      }
    }
    try {
      // The cast to Object keeps the invocation type identical to the site type, which invokeExact
      // requires.
      return (Object) ((CallSite) $$robo$site.get()).getTarget().invokeExact($$robo$obj);
    }
    catch (Throwable $$robo$throwable) {
      throw Linkage.<RuntimeException>pass($$robo$throwable);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrapInit with the (Lookup, String, MethodType)CallSite
   * shape and keeps the handle or its failure in cell 6.
   */
  private static MethodHandle initHandle() {
    Linkage $$robo$site = Linkage.cells.get(6);
    if ($$robo$site == null) {
      try {
        $$robo$site = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      }
      catch (ReflectiveOperationException $$robo$linkage) {
        $$robo$site = Linkage.keep(6, null, Linkage.failure($$robo$linkage));
      }
      catch (LinkageError $$robo$linkage) {
        $$robo$site = Linkage.keep(6, null, $$robo$linkage);
      }
    }
    return (MethodHandle) $$robo$site.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initializingType() {
    return MethodType.methodType(Object.class, AnimationHandler$2.class);
  }


  /**
   * Link cache for this class: cells 0 to 6 hold the constructor site, bootstrap handle,
   * constructor body handle, run site, run body handle, initializing site and bootstrapInit
   * handle.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final java.lang.Object value;
    final java.lang.LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value; 
      this.error = error; 
    }

    /**
     * Only an empty cell is written; a thread that loses the race returns the entry already
     * stored, so all callers share the same result.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error)); 
      return cells.get(cell); 
    }

    /**
     * Throws the stored error on every use, so a failed link fails each later call the same way.
     */
    Object get() {
      if (error != null) throw error; 
      return value; 
    }

    /**
     * args holds lookup, name, expected type and any extra arguments, and args[2] is the type the
     * site's target must equal; Errors propagate as thrown, and other throwables are wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle handle, Object... args) {
      try {
        Object object = handle.invokeWithArguments(args); 
        if (!(object instanceof CallSite)) throw new ClassCastException(); 
        if (!(((CallSite) object).getTarget().type().equals((args)[2]))) throw new WrongMethodTypeException(); 
        return object; 
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle handle, Object... args) {
      try {
        if (!(handle.type().parameterCount() >= 2) || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class<?>) ((args)[2])).invoke(handle.invokeWithArguments(args)); 
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Turns a reflective exception into a LinkageError: IllegalAccessException gives
     * IllegalAccessError, NoSuchFieldException gives NoSuchFieldError, and an unlisted type gives
     * IncompatibleClassChangeError; a LinkageError cause is returned directly.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage()); 
      if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage()); 
      if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage()); 
      if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage()); 
      error.initCause((cause.getCause() == null) ? cause : cause.getCause());
      return error; 
    }

    /**
     * Rethrows any throwable without declaring it, by way of the unchecked cast to T; it never
     * returns.
     */
    @SuppressWarnings("unchecked") 
    static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
      throw (T) cause; 
    }
  }

  /**
   * Callback whose frame is committed; set only by the two-argument constructor.
   */
  AnimationHandler.AnimationFrameCallback callback;

  /**
   * Handler that commits the frame; set only by the two-argument constructor.
   */
  AnimationHandler handler;

  private void __constructor__(AnimationHandler handler, AnimationHandler.AnimationFrameCallback callback) {
    $$robo$$android_animation_AnimationHandler_2$__constructor__(handler, callback);
  }

  /**
   * Empty body that the constructor call site receives as its handle.
   */
  private void $$robo$$android_animation_AnimationHandler_2$__constructor__(AnimationHandler handler, AnimationHandler.AnimationFrameCallback callback){
  }


  AnimationHandler$2(AnimationHandler handler, AnimationHandler.AnimationFrameCallback callback) {
    // Both fields are assigned before the call sites run, so they hold their values whatever the
    // constructor site does.
    this.handler = handler;
    this.callback = callback;
    $$robo$init();
    constructSite(this, handler, callback);
  }

  /**
   * Leaves handler and callback null and skips the constructor call site.
   */
  public AnimationHandler$2() {
    $$robo$init();
  }

  /**
   * Runs the constructor site from cell 0, with target type (AnimationHandler$2, AnimationHandler,
   * AnimationFrameCallback)void and the body handle passed to the bootstrap.
   */
  private static void constructSite(AnimationHandler$2 $$robo$obj, AnimationHandler handler, AnimationHandler.AnimationFrameCallback callback) {
    Linkage $$robo$site = Linkage.cells.get(0);
    if ($$robo$site == null) {
      try {
        $$robo$site = Linkage.keep(0, Linkage.site(AnimationHandler$2.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      }
      catch (LinkageError $$robo$linkage) {
        $$robo$site = Linkage.keep(0, null, $$robo$linkage);
      }
    }
    try {
      ((CallSite) $$robo$site.get()).getTarget().invokeExact($$robo$obj, handler, callback);
    }
    catch (Throwable $$robo$throwable) {
      throw Linkage.<RuntimeException>pass($$robo$throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage $$robo$site = Linkage.cells.get(1);
    if ($$robo$site == null) {
      try {
        // bootstrap has a trailing int parameter; insertArguments fixes it to 0 at index 4, after
        // lookup, name, type and handle, so the handle fits the four-argument call made in
        // Linkage.site.
        $$robo$site = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
      }
      catch (ReflectiveOperationException $$robo$linkage) {
        $$robo$site = Linkage.keep(1, null, Linkage.failure($$robo$linkage));
      }
      catch (LinkageError $$robo$linkage) {
        $$robo$site = Linkage.keep(1, null, $$robo$linkage);
      }
    }
    return (MethodHandle) $$robo$site.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, AnimationHandler$2.class, AnimationHandler.class, AnimationHandler.AnimationFrameCallback.class);
  }

  /**
   * findSpecial with this class as caller puts the receiver in front of constructorImplType's
   * parameters, giving exactly constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage $$robo$site = Linkage.cells.get(2);
    if ($$robo$site == null) {
      try {
        $$robo$site = Linkage.keep(2, MethodHandles.lookup().findSpecial(AnimationHandler$2.class, "$$robo$$android_animation_AnimationHandler_2$__constructor__", constructorImplType(), AnimationHandler$2.class), null);
      }
      catch (ReflectiveOperationException $$robo$linkage) {
        $$robo$site = Linkage.keep(2, null, Linkage.failure($$robo$linkage));
      }
      catch (LinkageError $$robo$linkage) {
        $$robo$site = Linkage.keep(2, null, $$robo$linkage);
      }
    }
    return (MethodHandle) $$robo$site.get();
  }

  private static MethodType constructorImplType() {
    return MethodType.methodType(void.class, AnimationHandler.class, AnimationHandler.AnimationFrameCallback.class);
  }

  @Override
  public void run() {
    // All work happens in the body method reached through the call site.
    runSite(this);
  }

  private final void $$robo$$android_animation_AnimationHandler_2$run(){
    {
      // Reads the frame time from the provider when run executes, not when the object was created.
      handler.commitAnimationFrame(callback, handler.getProvider().getFrameTime());
    }
  }

  /**
   * Runs the run call site kept in cell 3, whose target type is (AnimationHandler$2)void.
   */
  private static void runSite(AnimationHandler$2 $$robo$obj) {
    Linkage $$robo$site = Linkage.cells.get(3);
    if ($$robo$site == null) {
      try {
        $$robo$site = Linkage.keep(3, Linkage.site(AnimationHandler$2.bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle()), null);
      }
      catch (LinkageError $$robo$linkage) {
        $$robo$site = Linkage.keep(3, null, $$robo$linkage);
      }
    }
    try {
      ((CallSite) $$robo$site.get()).getTarget().invokeExact($$robo$obj);
    }
    catch (Throwable $$robo$throwable) {
      throw Linkage.<RuntimeException>pass($$robo$throwable);
    }
  }

  private static MethodType runSiteType() {
    return MethodType.methodType(void.class, AnimationHandler$2.class);
  }

  /**
   * Non-virtual handle to the run body, kept in cell 4; with the receiver in front its type equals
   * runSiteType.
   */
  private static MethodHandle runHandle() {
    Linkage $$robo$site = Linkage.cells.get(4);
    if ($$robo$site == null) {
      try {
        $$robo$site = Linkage.keep(4, MethodHandles.lookup().findSpecial(AnimationHandler$2.class, "$$robo$$android_animation_AnimationHandler_2$run", runType(), AnimationHandler$2.class), null);
      }
      catch (ReflectiveOperationException $$robo$linkage) {
        $$robo$site = Linkage.keep(4, null, Linkage.failure($$robo$linkage));
      }
      catch (LinkageError $$robo$linkage) {
        $$robo$site = Linkage.keep(4, null, $$robo$linkage);
      }
    }
    return (MethodHandle) $$robo$site.get();
  }

  private static MethodType runType() {
    return MethodType.methodType(void.class);
  }


  /**
   * Holds the initializing site's result for this object; null means setup has not run.
   */
  public Object __robo_data__;
}
