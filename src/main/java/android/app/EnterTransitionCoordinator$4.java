/*
 * Listens to the shared element transition and reports its start and end to the coordinator,
 * detaching itself from the transition when it ends before reporting completion. Both callbacks
 * and the constructor route through call sites built by Robolectric's
 * InvokeDynamicSupport.bootstrap from handles to the private $$robo$$ bodies, while $$robo$init
 * uses a bootstrapInit call site for per-instance data. Each call site, handle and linking failure
 * is stored once in the nine Linkage cells and reused by every instance, so a linking failure seen
 * once recurs on each later call.
 */
package android.app;

import android.transition.Transition;
import android.transition.TransitionListenerAdapter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class EnterTransitionCoordinator$4 extends TransitionListenerAdapter implements ShadowedObject {
/**
 * The coordinator is stored before $$robo$init and the constructor call site run, so the
 * dispatched body already has it.
 */
EnterTransitionCoordinator$4(EnterTransitionCoordinator enterTransitionCoordinator) {
  this.coordinator = enterTransitionCoordinator;
  $$robo$init();
  constructorSite(this, enterTransitionCoordinator);
}

  /**
   * Receives both transition callbacks; left null by the no-argument constructor.
   */
  EnterTransitionCoordinator coordinator;
  private void __constructor__(EnterTransitionCoordinator enterTransitionCoordinator) {$$robo$$android_app_EnterTransitionCoordinator_4$__constructor__(enterTransitionCoordinator);}
  /**
   * Empty body; constructorHandle targets it, so the call site does no work beyond what the
   * bootstrap adds.
   */
  private void $$robo$$android_app_EnterTransitionCoordinator_4$__constructor__(EnterTransitionCoordinator enterTransitionCoordinator) {
  }

  public Object __robo_data__;

  @Override
  public void onTransitionStart(  Transition transition) {
  // Dispatched through call site 3, with the transition as the only argument after the receiver.
  startSite(this, transition);
 }

  @Override
  public void onTransitionEnd(  Transition transition) {
  // Dispatched through call site 5, which shares its type with the start site.
  endSite(this, transition);
 }

private final void $$robo$$android_app_EnterTransitionCoordinator_4$onTransitionStart(Transition transition) {
        coordinator.sharedElementTransitionStarted();
    }

private final void $$robo$$android_app_EnterTransitionCoordinator_4$onTransitionEnd(Transition transition) {
        // The listener is removed before completion is reported, so this instance gets no further
        // callbacks from that transition and is already detached while
        // sharedElementTransitionComplete runs.
        transition.removeListener(this);
        coordinator.sharedElementTransitionComplete();
    }
  /**
   * Runs only $$robo$init; the coordinator stays null and no constructor call site is used.
   */
  public EnterTransitionCoordinator$4() {
$$robo$init();
  }
  @Override
  protected void $$robo$init() {
// initSite runs only while the field is null, so repeat calls keep the first value.
if (__robo_data__ == null) { __robo_data__ = initSite(this); }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 is linked on first use from the lookup, name, constructorType and constructorHandle; if
   * linking throws a LinkageError, that error is stored and every later construction rethrows it.
   */
  private static void constructorSite(EnterTransitionCoordinator$4 __instance, EnterTransitionCoordinator enterTransitionCoordinator) {
    Linkage linked = Linkage.cells.get( 0 );
    if ( linked == null ) {
      try {
        linked = Linkage.keep( 0, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle() ), null );
      }
      catch ( LinkageError error ) {
        linked = Linkage.keep( 0, null, error );
      }
    }
    try {
      (( CallSite )linked . get()). getTarget(). invokeExact(__instance, enterTransitionCoordinator);
      
    }
    catch ( Throwable thrown ) {
      throw Linkage.pass( thrown );
    }
  }

  /**
   * Position 4 of bootstrap's type is the appended int, here fixed to 0, so the handle matches
   * bootstrapType's four parameters as Linkage.site calls it.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get( 1 );
    if ( linked == null ) {
      try {
        linked = Linkage.keep( 1, MethodHandles.insertArguments(MethodHandles.lookup().
            findStatic( InvokeDynamicSupport. class, "bootstrap",
                bootstrapType().appendParameterTypes(int.class) ), 4, 0), null );
      }
      catch ( ReflectiveOperationException error ) {
        // Reflective lookup failures become the matching LinkageError so they are cached like
        // other linking failures.
        linked = Linkage.keep( 1, null, Linkage.failure( error ) );
      }
      catch ( LinkageError error ) {
        linked = Linkage.keep( 1, null, error );
      }
    }
    return ( MethodHandle )linked . get();
  }

  private static MethodType bootstrapType() {
    return MethodType. methodType(
          CallSite. class,
          new Class<?>[] {
              MethodHandles.Lookup.class,
              String. class,
              MethodType. class,
              MethodHandle. class,
          } );
  }

  /**
   * Receiver first, then the coordinator, matching the invokeExact call in constructorSite.
   */
  private static MethodType constructorType() {
    return MethodType. methodType(
          Void. TYPE,
          new Class<?>[] {
              EnterTransitionCoordinator$4. class,
              EnterTransitionCoordinator. class,
          } );
  }

  /**
   * findSpecial prepends the receiver to robotConstructorType, so (EnterTransitionCoordinator)void
   * becomes (EnterTransitionCoordinator$4, EnterTransitionCoordinator)void, which equals
   * constructorType as site requires.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get( 2 );
    if ( linked == null ) {
      try {
        linked = Linkage.keep( 2, MethodHandles.lookup().
            findSpecial( EnterTransitionCoordinator$4. class, "$$robo$$android_app_EnterTransitionCoordinator_4$__constructor__",
                robotConstructorType(), EnterTransitionCoordinator$4. class ), null );
      }
      catch ( ReflectiveOperationException error ) {
        linked = Linkage.keep( 2, null, Linkage.failure( error ) );
      }
      catch ( LinkageError error ) {
        linked = Linkage.keep( 2, null, error );
      }
    }
    return ( MethodHandle )linked . get();
  }

  private static MethodType robotConstructorType() {
    return MethodType. methodType(
          Void. TYPE,
          new Class<?>[] {
              EnterTransitionCoordinator. class,
          } );
  }

  /**
   * Cell 3 pairs transitionType with startHandle; a failure stored here makes every later start
   * callback throw.
   */
  private static void startSite(EnterTransitionCoordinator$4 __instance, Transition transition) {
    Linkage linked = Linkage.cells.get( 3 );
    if ( linked == null ) {
      try {
        linked = Linkage.keep( 3, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "onTransitionStart", transitionType(), startHandle() ), null );
      }
      catch ( LinkageError error ) {
        linked = Linkage.keep( 3, null, error );
      }
    }
    try {
      (( CallSite )linked . get()). getTarget(). invokeExact(__instance, transition);
      
    }
    catch ( Throwable thrown ) {
      throw Linkage.pass( thrown );
    }
  }

  /**
   * Shared by the start and end sites because both callbacks take the receiver and one Transition.
   */
  private static MethodType transitionType() {
    return MethodType. methodType(
          Void. TYPE,
          new Class<?>[] {
              EnterTransitionCoordinator$4. class,
              Transition. class,
          } );
  }

  /**
   * transitionParamType plus the receiver added by findSpecial gives transitionType, so the check
   * in site passes.
   */
  private static MethodHandle startHandle() {
    Linkage linked = Linkage.cells.get( 4 );
    if ( linked == null ) {
      try {
        linked = Linkage.keep( 4, MethodHandles.lookup().
            findSpecial( EnterTransitionCoordinator$4. class, "$$robo$$android_app_EnterTransitionCoordinator_4$onTransitionStart",
                transitionParamType(), EnterTransitionCoordinator$4. class ), null );
      }
      catch ( ReflectiveOperationException error ) {
        linked = Linkage.keep( 4, null, Linkage.failure( error ) );
      }
      catch ( LinkageError error ) {
        linked = Linkage.keep( 4, null, error );
      }
    }
    return ( MethodHandle )linked . get();
  }

  private static MethodType transitionParamType() {
    return MethodType. methodType(
          Void. TYPE,
          new Class<?>[] {
              Transition. class,
          } );
  }

  /**
   * Cell 5 is linked the same way as the start site but targets the end body through endHandle.
   */
  private static void endSite(EnterTransitionCoordinator$4 __instance, Transition transition) {
    Linkage linked = Linkage.cells.get( 5 );
    if ( linked == null ) {
      try {
        linked = Linkage.keep( 5, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "onTransitionEnd", transitionType(), endHandle() ), null );
      }
      catch ( LinkageError error ) {
        linked = Linkage.keep( 5, null, error );
      }
    }
    try {
      (( CallSite )linked . get()). getTarget(). invokeExact(__instance, transition);
      
    }
    catch ( Throwable thrown ) {
      throw Linkage.pass( thrown );
    }
  }

  /**
   * Reuses transitionParamType, since the end body has the same signature as the start body.
   */
  private static MethodHandle endHandle() {
    Linkage linked = Linkage.cells.get( 6 );
    if ( linked == null ) {
      try {
        linked = Linkage.keep( 6, MethodHandles.lookup().
            findSpecial( EnterTransitionCoordinator$4. class, "$$robo$$android_app_EnterTransitionCoordinator_4$onTransitionEnd",
                transitionParamType(), EnterTransitionCoordinator$4. class ), null );
      }
      catch ( ReflectiveOperationException error ) {
        linked = Linkage.keep( 6, null, Linkage.failure( error ) );
      }
      catch ( LinkageError error ) {
        linked = Linkage.keep( 6, null, error );
      }
    }
    return ( MethodHandle )linked . get();
  }

  /**
   * bootstrapInit gets no target handle; its call site takes the instance and returns Object, per
   * initType, and that value becomes __robo_data__.
   */
  private static Object initSite(EnterTransitionCoordinator$4 __instance) {
    Linkage linked = Linkage.cells.get( 7 );
    if ( linked == null ) {
      try {
        linked = Linkage.keep( 7, Linkage.site( initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType() ), null );
      }
      catch ( LinkageError error ) {
        linked = Linkage.keep( 7, null, error );
      }
    }
    try {
      return ( Object )(( CallSite )linked . get()). getTarget(). invokeExact(__instance);
      
    }
    catch ( Throwable thrown ) {
      throw Linkage.pass( thrown );
    }
  }

  /**
   * Unlike bootstrapHandle, no argument is bound, as bootstrapInit already has the three-parameter
   * shape of initBootstrapType.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get( 8 );
    if ( linked == null ) {
      try {
        linked = Linkage.keep( 8, MethodHandles.lookup().
            findStatic( InvokeDynamicSupport. class, "bootstrapInit",
                initBootstrapType() ), null );
      }
      catch ( ReflectiveOperationException error ) {
        linked = Linkage.keep( 8, null, Linkage.failure( error ) );
      }
      catch ( LinkageError error ) {
        linked = Linkage.keep( 8, null, error );
      }
    }
    return ( MethodHandle )linked . get();
  }

  private static MethodType initBootstrapType() {
    return MethodType. methodType(
          CallSite. class,
          new Class<?>[] {
              MethodHandles.Lookup.class,
              String. class,
              MethodType. class,
          } );
  }

  private static MethodType initType() {
    return MethodType. methodType(
          Object. class,
          new Class<?>[] {
              EnterTransitionCoordinator$4. class,
          } );
  }

  // Lazily linked call sites and method handles, one cell each; the first result or failure is kept.
  private static final class Linkage {
    /**
     * Nine cells: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 start site, 4
     * start handle, 5 end site, 6 end handle, 7 init site, 8 init bootstrap handle.
     */
    static final AtomicReferenceArray< Linkage > cells = new AtomicReferenceArray< Linkage >( 9 ) ;

    final Object value;
    final LinkageError error;

    Linkage( Object value, LinkageError error ) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps only the first entry; a losing thread returns the winner's, so each cell
     * ends with one value or one error for everyone.
     */
    static Linkage keep( int index, Object value, LinkageError error ) {
      cells. compareAndSet( index, null, new Linkage( value, error ) );
      return cells. get( index );
    }

    /**
     * A stored error is thrown on each access, so a failed link is never retried.
     */
    Object get() {
      if ( error != null )
        throw error;
        
      return value;
    }

    /**
     * Runs the bootstrap with the lookup, name, type and optional handle, rejects a result that is
     * not a CallSite or whose target type differs from args[2], lets Errors through and wraps
     * anything else in BootstrapMethodError.
     */
    static Object site( MethodHandle handle, Object... args ) {
      try {
        final Object l_bootstrap = handle. invokeWithArguments( args );
          
        if ( !(l_bootstrap instanceof CallSite) )
          throw new ClassCastException();
        if ( !((CallSite) l_bootstrap). getTarget(). type(). equals( args[2] ) )
          throw new WrongMethodTypeException();
        return l_bootstrap;
      }
      catch ( Error e ) {
        throw e;
      }
      catch ( Throwable e ) {
        throw new BootstrapMethodError( e );
      }
    }

    /**
     * Checks that the bootstrap takes a Lookup first and at least two parameters, then converts
     * its result to the class in args[2] through an identity handle.
     */
    static Object constant( MethodHandle handle, Object... args ) {
      try {
        if ( handle. type(). parameterCount() < 2 || handle. type()
              . parameterType( 0 ) != MethodHandles.Lookup. class )
          throw new BootstrapMethodError();
        
        return MethodHandles.identity( (Class<?>) args[2] )
              . invoke( handle. invokeWithArguments( args ) );
      }
      catch ( Error e ) {
        throw e;
      }
      catch ( Throwable e ) {
        throw new BootstrapMethodError( e );
      }
    }

    /**
     * Keeps a LinkageError cause as is; otherwise maps IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException to their Error forms, falls back to
     * IncompatibleClassChangeError, and sets the cause to the exception's own cause or the
     * exception itself.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if ( e. getCause() instanceof LinkageError ) {
        return (LinkageError) e. getCause();
      }
      LinkageError error = new IncompatibleClassChangeError( e. getMessage() );
      if ( e instanceof IllegalAccessException )
        error = new IllegalAccessError( e. getMessage() );
        
      if ( e instanceof NoSuchMethodException )
        error = new NoSuchMethodError( e. getMessage() );
        
      if ( e instanceof NoSuchFieldException )
        error = new NoSuchFieldError( e. getMessage() );
        
      error. initCause( e. getCause() != null ? e. getCause() : e );
      return error;
    }

    /**
     * Throws the given Throwable unchanged, checked or not; the RuntimeException return type lets
     * callers write throw in front of the call.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T) e;
    }
  }
}
