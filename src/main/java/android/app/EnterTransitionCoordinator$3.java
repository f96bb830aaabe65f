/*
 * Reacts to shared elements becoming ready by scheduling the coordinator's enter transition on the
 * decor view's next pre-draw pass. The public listener method does not run its body directly.
 * readySite links, once, a call site made by InvokeDynamicSupport.bootstrap from a handle to the
 * private $$robo$$ body, and invokes its target, so whatever that bootstrap installs decides what
 * runs. Construction follows the same route through constructorSite, and $$robo$init fills
 * __robo_data__ through a separate bootstrapInit call site. Every handle, call site and linking
 * failure is cached in Linkage cells 0 through 6 and shared by all instances.
 */
package android.app;

import android.os.Bundle;
import android.view.View;

import com.android.internal.view.OneShotPreDrawListener;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class EnterTransitionCoordinator$3 implements SharedElementCallback.OnSharedElementsReadyListener, ShadowedObject {
/**
 * Both fields are assigned before any call site runs, so the dispatched body already sees them,
 * and __robo_data__ is filled before the constructor call site is linked or invoked.
 */
EnterTransitionCoordinator$3(EnterTransitionCoordinator enterTransitionCoordinator, Bundle bundle) {
  this.coordinator = enterTransitionCoordinator;
  this.sharedElementState = bundle;
  $$robo$init();
  constructorSite(this, enterTransitionCoordinator, bundle);
}

  /**
   * Bundle passed to startSharedElementTransition once the decor's pre-draw pass runs the
   * scheduled work.
   */
  Bundle sharedElementState;
  EnterTransitionCoordinator coordinator;
  /**
   * Both constructor bodies are empty; constructorHandle resolves the $$robo$$ one directly, so
   * this forwarder is not what the call site targets.
   */
  private void __constructor__(EnterTransitionCoordinator enterTransitionCoordinator, Bundle bundle) {$$robo$$android_app_EnterTransitionCoordinator_3$__constructor__(enterTransitionCoordinator, bundle);}
  private void $$robo$$android_app_EnterTransitionCoordinator_3$__constructor__(EnterTransitionCoordinator enterTransitionCoordinator, Bundle bundle) {
  }

  /**
   * Per-instance value returned by initSite, set at most once by $$robo$init and exposed through
   * $$robo$getData.
   */
  public Object __robo_data__;

  @Override
  public void onSharedElementsReady() {
  // Goes through call site 3 instead of calling the private body, so the body runs only if the
  // bootstrap's target reaches it.
  readySite(this);
 }

/**
 * With no decor view nothing is scheduled. Otherwise the pre-draw listener starts the
 * coordinator's transition, and that transition's callback starts the shared element transition
 * with the saved bundle; invalidate asks for a redraw so a pre-draw pass follows and the listener
 * fires.
 */
private final void $$robo$$android_app_EnterTransitionCoordinator_3$onSharedElementsReady() {
        final View decorView = coordinator.getDecor();
        if (decorView != null) {
            OneShotPreDrawListener.add(decorView, false, () -> coordinator.startTransition(() -> coordinator.startSharedElementTransition(sharedElementState)));
            decorView.invalidate();
        }
    }
  /**
   * Runs only $$robo$init; both fields stay null and no constructor call site is used.
   */
  public EnterTransitionCoordinator$3() {
$$robo$init();
  }
  protected void $$robo$init() {
// initSite runs only while the field is null, so repeat calls keep the first value.
if (__robo_data__ == null) { __robo_data__ = initSite(this); }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * On first use, cell 0 is linked by passing the lookup, name, constructorType and
   * constructorHandle to the bootstrap; a LinkageError raised while linking is cached, so every
   * later construction rethrows it from get instead of retrying.
   */
  private static void constructorSite(EnterTransitionCoordinator$3 __instance, EnterTransitionCoordinator enterTransitionCoordinator, Bundle bundle) {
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
      (( CallSite )linked . get()). getTarget(). invokeExact(__instance, enterTransitionCoordinator, bundle);
      
    }
    catch ( Throwable thrown ) {
      throw Linkage.pass( thrown );
    }
  }

  /**
   * insertArguments fixes the trailing int parameter of bootstrap, at position 4, to 0, leaving
   * the four-parameter shape of bootstrapType that Linkage.site calls with.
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
        // A failed reflective lookup is turned into the matching LinkageError so it is cached and
        // rethrown like any other linking failure.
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
   * The receiver is the first parameter because the target takes the instance explicitly, matching
   * the invokeExact call in constructorSite.
   */
  private static MethodType constructorType() {
    return MethodType. methodType(
          Void. TYPE,
          new Class<?>[] {
              EnterTransitionCoordinator$3. class,
              EnterTransitionCoordinator. class,
              Bundle. class,
          } );
  }

  /**
   * findSpecial with this class as caller gives a handle to the private body whose type puts the
   * receiver before robotConstructorType, turning (EnterTransitionCoordinator, Bundle)void into
   * exactly constructorType, which site then checks.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get( 2 );
    if ( linked == null ) {
      try {
        linked = Linkage.keep( 2, MethodHandles.lookup().
            findSpecial( EnterTransitionCoordinator$3. class, "$$robo$$android_app_EnterTransitionCoordinator_3$__constructor__",
                robotConstructorType(), EnterTransitionCoordinator$3. class ), null );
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
              Bundle. class,
          } );
  }

  /**
   * Cell 3 is linked like the constructor site, using readyType and readyHandle; a cached failure
   * makes every later callback throw.
   */
  private static void readySite(EnterTransitionCoordinator$3 __instance) {
    Linkage linked = Linkage.cells.get( 3 );
    if ( linked == null ) {
      try {
        linked = Linkage.keep( 3, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "onSharedElementsReady", readyType(), readyHandle() ), null );
      }
      catch ( LinkageError error ) {
        linked = Linkage.keep( 3, null, error );
      }
    }
    try {
      (( CallSite )linked . get()). getTarget(). invokeExact(__instance);
      
    }
    catch ( Throwable thrown ) {
      throw Linkage.pass( thrown );
    }
  }

  private static MethodType readyType() {
    return MethodType. methodType(
          Void. TYPE,
          new Class<?>[] {
              EnterTransitionCoordinator$3. class,
          } );
  }

  /**
   * voidType plus the receiver added by findSpecial yields readyType, the type site requires of
   * the call site's target.
   */
  private static MethodHandle readyHandle() {
    Linkage linked = Linkage.cells.get( 4 );
    if ( linked == null ) {
      try {
        linked = Linkage.keep( 4, MethodHandles.lookup().
            findSpecial( EnterTransitionCoordinator$3. class, "$$robo$$android_app_EnterTransitionCoordinator_3$onSharedElementsReady",
                voidType(), EnterTransitionCoordinator$3. class ), null );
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

  private static MethodType voidType() {
    return MethodType. methodType(
          Void. TYPE,
          new Class<?>[] {
          } );
  }

  /**
   * Uses the three-argument bootstrapInit with no target handle; its target must take the instance
   * and return Object, per initType, and the result becomes __robo_data__.
   */
  private static Object initSite(EnterTransitionCoordinator$3 __instance) {
    Linkage linked = Linkage.cells.get( 5 );
    if ( linked == null ) {
      try {
        linked = Linkage.keep( 5, Linkage.site( initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType() ), null );
      }
      catch ( LinkageError error ) {
        linked = Linkage.keep( 5, null, error );
      }
    }
    try {
      return ( Object )(( CallSite )linked . get()). getTarget(). invokeExact(__instance);
      
    }
    catch ( Throwable thrown ) {
      throw Linkage.pass( thrown );
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get( 6 );
    if ( linked == null ) {
      try {
        linked = Linkage.keep( 6, MethodHandles.lookup().
            findStatic( InvokeDynamicSupport. class, "bootstrapInit",
                initBootstrapType() ), null );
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
              EnterTransitionCoordinator$3. class,
          } );
  }

  // Lazily linked call sites and method handles, one cell each; the first result or failure is kept.
  private static final class Linkage {
    /**
     * Seven cells: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 ready site, 4
     * ready handle, 5 init site, 6 init bootstrap handle.
     */
    static final AtomicReferenceArray< Linkage > cells = new AtomicReferenceArray< Linkage >( 7 ) ;

    final Object value;
    final LinkageError error;

    Linkage( Object value, LinkageError error ) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first entry stored in a cell is kept; a thread that loses the race gets the
     * winner's entry back, so all callers share one value or one error per cell.
     */
    static Linkage keep( int index, Object value, LinkageError error ) {
      cells. compareAndSet( index, null, new Linkage( value, error ) );
      return cells. get( index );
    }

    /**
     * A cached failure is rethrown on every access, never retried.
     */
    Object get() {
      if ( error != null )
        throw error;
        
      return value;
    }

    /**
     * Calls the bootstrap with lookup, name, type and any extra handle; a result that is not a
     * CallSite, or whose target type differs from args[2], is rejected. Errors pass through
     * unchanged, and any other throwable is wrapped in BootstrapMethodError.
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
     * Requires a bootstrap whose first parameter is a Lookup, then runs its result through an
     * identity handle of the class in args[2], converting it to that type.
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
     * A LinkageError cause is returned as is. Otherwise the exception kind picks the error, for
     * example NoSuchMethodException becomes NoSuchMethodError, any other kind falls back to
     * IncompatibleClassChangeError, and the cause is the exception's own cause or the exception
     * itself.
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
     * Rethrows any Throwable unchanged, checked ones included; the declared return type only lets
     * callers write throw in front of the call.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T) e;
    }
  }
}
