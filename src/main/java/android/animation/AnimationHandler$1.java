/*
 * Frame callback that drives an AnimationHandler: each frame runs the handler's animation step at
 * the provider's frame time, then reposts itself while animation callbacks remain. Construction,
 * per-object data setup and doFrame do not run their bodies directly; each goes through a CallSite
 * built by Robolectric's InvokeDynamicSupport bootstrap methods, which receives the private body
 * method as a handle. Linkage stores each resolved call site, method handle or link failure in one
 * of seven cells shared by all instances, keeping only the first stored result. The constructor
 * stores the handler, then fills the object's data, then runs the constructor call site.
 */
package android.animation;

import android.view.Choreographer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AnimationHandler$1 implements Choreographer.FrameCallback, ShadowedObject {
  /**
   * Returns whatever the initializing call site produced for this object; stays null until
   * $$robo$init has run.
   */
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Fills __robo_data__ at most once per object, because a non-null value skips the call site;
   * both constructors call this.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initializingSite(this);
    }
  }

  /**
   * Gets the object's data from the "initializing" call site, whose target type must be
   * (AnimationHandler$1)Object; the site is resolved once and kept in cell 5.
   */
  private static Object initializingSite(AnimationHandler$1 $$robo$obj) {
    Linkage $$robo$site = Linkage.cells.get(5);
    if ($$robo$site == null) {
      try {
        // Linkage.site turns a bootstrap result that is not a CallSite, or whose target type
        // differs from initializingType(), into an error; any LinkageError is stored so later
        // calls rethrow it.
        $$robo$site = Linkage.keep(5, Linkage.site(AnimationHandler$1.initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      }
      catch (LinkageError $$robo$linkage) {
        $$robo$site = Linkage.keep(5, null, $$robo$linkage);
      }
    }
    try {
      // The cast to Object makes the invocation type match the site type exactly, as invokeExact
      // requires.
      return (Object) ((CallSite) $$robo$site.get()).getTarget().invokeExact($$robo$obj);
    }
    catch (Throwable $$robo$throwable) {
      // pass rethrows the original throwable unchanged, checked or not; the surrounding throw only
      // lets the method end without a return value.
      throw Linkage.<RuntimeException>pass($$robo$throwable);
    }
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrapInit with the three-argument bootstrap shape and keeps
   * the handle or its failure in cell 6; reflective exceptions are converted by Linkage.failure.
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
    return MethodType.methodType(Object.class, AnimationHandler$1.class);
  }


  /**
   * Per-class cache of link results. Cells 0 to 6 hold the constructor site, bootstrap handle,
   * constructor body handle, doFrame site, doFrame body handle, initializing site and
   * bootstrapInit handle.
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
     * compareAndSet stores only into an empty cell, so when two threads resolve the same cell both
     * get back the first entry stored and share one site or one error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error)); 
      return cells.get(cell); 
    }

    /**
     * A stored error is thrown on every use, so a failed link fails each later call the same way
     * instead of being retried.
     */
    Object get() {
      if (error != null) throw error; 
      return value; 
    }

    /**
     * args holds lookup, name, expected type and any extra arguments; args[2] is the type the
     * returned site's target must have. Errors pass through as thrown, any other throwable is
     * wrapped in BootstrapMethodError.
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
     * Maps a reflective exception to the matching LinkageError, e.g. NoSuchMethodException becomes
     * NoSuchMethodError and an unlisted type becomes IncompatibleClassChangeError; a cause that is
     * already a LinkageError is returned as is.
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
     * The unchecked cast to T lets callers rethrow any throwable without declaring it; the method
     * never returns normally.
     */
    @SuppressWarnings("unchecked") 
    static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
      throw (T) cause; 
    }
  }

  /**
   * Handler whose frames this callback drives; only the one-argument constructor sets it.
   */
  AnimationHandler handler;

  private void __constructor__(AnimationHandler handler) {
    $$robo$$android_animation_AnimationHandler_1$__constructor__(handler);
  }

  /**
   * Empty body that the constructor call site receives as its handle.
   */
  private void $$robo$$android_animation_AnimationHandler_1$__constructor__(AnimationHandler handler){
  }


  AnimationHandler$1(AnimationHandler handler) {
    // Stored before the call sites run, so the field is set whatever the constructor call site
    // does.
    this.handler = handler;
    $$robo$init();
    constructSite(this, handler);
  }

  /**
   * Leaves handler null and runs only the data setup, not the constructor call site.
   */
  public AnimationHandler$1() {
    $$robo$init();
  }

  /**
   * Runs the constructor call site from cell 0; its bootstrap gets the body handle as an extra
   * argument, and its target type is (AnimationHandler$1, AnimationHandler)void.
   */
  private static void constructSite(AnimationHandler$1 $$robo$obj, AnimationHandler handler) {
    Linkage $$robo$site = Linkage.cells.get(0);
    if ($$robo$site == null) {
      try {
        $$robo$site = Linkage.keep(0, Linkage.site(AnimationHandler$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      }
      catch (LinkageError $$robo$linkage) {
        $$robo$site = Linkage.keep(0, null, $$robo$linkage);
      }
    }
    try {
      ((CallSite) $$robo$site.get()).getTarget().invokeExact($$robo$obj, handler);
    }
    catch (Throwable $$robo$throwable) {
      throw Linkage.<RuntimeException>pass($$robo$throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage $$robo$site = Linkage.cells.get(1);
    if ($$robo$site == null) {
      try {
        // The bootstrap method takes a trailing int; insertArguments binds 0 at position 4, after
        // lookup, name, type and handle, leaving the four-argument shape that Linkage.site
        // supplies.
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
    return MethodType.methodType(void.class, AnimationHandler$1.class, AnimationHandler.class);
  }

  /**
   * findSpecial with this class as caller gives a non-virtual handle whose type has the receiver
   * added in front of constructorImplType, which makes it (AnimationHandler$1,
   * AnimationHandler)void, equal to constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage $$robo$site = Linkage.cells.get(2);
    if ($$robo$site == null) {
      try {
        $$robo$site = Linkage.keep(2, MethodHandles.lookup().findSpecial(AnimationHandler$1.class, "$$robo$$android_animation_AnimationHandler_1$__constructor__", constructorImplType(), AnimationHandler$1.class), null);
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
    return MethodType.methodType(void.class, AnimationHandler.class);
  }

  @Override
  public void doFrame(long frameTimeNanos) {
    // frameTimeNanos reaches the body through the call site, but the body does not read it.
    doFrameSite(this, frameTimeNanos);
  }

  private final void $$robo$$android_animation_AnimationHandler_1$doFrame(long frameTimeNanos){
    {
      // Uses the provider's current frame time rather than the frameTimeNanos argument.
      handler.doAnimationFrame(handler.getProvider().getFrameTime());
      // Reposting only while callbacks remain ends the loop: with two registered callbacks each
      // frame posts another, and once the list is empty no further frame is requested.
      if (handler.mAnimationCallbacks.size() > 0) {
        handler.getProvider().postFrameCallback(this);
      }
    }
  }

  /**
   * Runs the doFrame call site kept in cell 3, with target type (AnimationHandler$1, long)void.
   */
  private static void doFrameSite(AnimationHandler$1 $$robo$obj, long frameTimeNanos) {
    Linkage $$robo$site = Linkage.cells.get(3);
    if ($$robo$site == null) {
      try {
        $$robo$site = Linkage.keep(3, Linkage.site(AnimationHandler$1.bootstrapHandle(), MethodHandles.lookup(), "doFrame", doFrameSiteType(), doFrameHandle()), null);
      }
      catch (LinkageError $$robo$linkage) {
        $$robo$site = Linkage.keep(3, null, $$robo$linkage);
      }
    }
    try {
      ((CallSite) $$robo$site.get()).getTarget().invokeExact($$robo$obj, frameTimeNanos);
    }
    catch (Throwable $$robo$throwable) {
      throw Linkage.<RuntimeException>pass($$robo$throwable);
    }
  }

  private static MethodType doFrameSiteType() {
    return MethodType.methodType(void.class, AnimationHandler$1.class, long.class);
  }

  /**
   * Non-virtual handle to the doFrame body, kept in cell 4; the receiver added in front makes its
   * type match doFrameSiteType.
   */
  private static MethodHandle doFrameHandle() {
    Linkage $$robo$site = Linkage.cells.get(4);
    if ($$robo$site == null) {
      try {
        $$robo$site = Linkage.keep(4, MethodHandles.lookup().findSpecial(AnimationHandler$1.class, "$$robo$$android_animation_AnimationHandler_1$doFrame", doFrameType(), AnimationHandler$1.class), null);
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

  private static MethodType doFrameType() {
    return MethodType.methodType(void.class, long.class);
  }


  /**
   * Holds the initializing call site's result; null means this object's data has not been set up
   * yet.
   */
  public Object __robo_data__;
}
