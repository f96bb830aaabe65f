/*
 * Wraps a SyncStatusObserver as an ISyncStatusObserver.Stub and sends construction,
 * onStatusChanged and per-instance initialization through lazily linked call sites. Each call
 * helper reads a static Linkage cell, links it on first use through an InvokeDynamicSupport
 * bootstrap, then calls the site target with invokeExact. Method sites are handed findSpecial
 * handles to the private $$robo$$ bodies, but what actually runs is whatever CallSite the
 * bootstrap returned. The cells are static, so every instance and thread shares them, and a
 * linkage failure stays in its cell and is rethrown on each later call. Construction must set
 * callback, then run $$robo$init, then the constructor site.
 */
package android.content;

import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Meets ShadowedObject through __robo_data__ and $$robo$getData; both constructors fill that field
 * by calling $$robo$init.
 */
public class ContentResolver$2 extends ISyncStatusObserver.Stub implements ShadowedObject {
  /**
   * Holds the object returned by the initializing call site; stays null until that call returns a
   * non-null value.
   */
  public java.lang.Object __robo_data__;
  /**
   * Read by the private onStatusChanged body; only the one-argument constructor assigns it.
   */
  android.content.SyncStatusObserver callback;

  /**
   * Target of the cell 2 handle; the constructor call site passes the receiver and the callback
   * here, and the body does nothing with them.
   */
  private void $$robo$$android_content_ContentResolver_2$__constructor__(SyncStatusObserver callback) {}

  /**
   * Throws NullPointerException when callback is null.
   */
  private final void $$robo$$android_content_ContentResolver_2$onStatusChanged(int which) throws RemoteException {
     callback.onStatusChanged(which);
  }

  private void __constructor__(final SyncStatusObserver callback) {
    $$robo$$android_content_ContentResolver_2$__constructor__(callback);
  }

  /**
   * callback is set before linking runs, so it holds even though the private constructor body is
   * empty.
   */
  ContentResolver$2(SyncStatusObserver callback) {
    // The field is assigned directly, and $$robo$init runs before callConstructor, so both the
    // data and the callback exist when the constructor site's target is invoked.
    super();
    this.callback = callback;
    $$robo$init();
    callConstructor(this, callback);
  }

  @Override public void onStatusChanged(int which) throws RemoteException {
    // Goes through the call site, not a direct call to the private body, so the bootstrap decides
    // which target runs.
    callOnStatusChanged(this, which);
  }

  /**
   * callback stays null here.
   */
  public ContentResolver$2() {
    // Only $$robo$init runs here, so this path never links or calls the constructor site in cell
    // 0.
    super();
    $$robo$init();

  }

  @Override
  protected void $$robo$init() {
    // Runs the initializing call once per instance; a null result means it runs again on the next
    // call.
    if (__robo_data__ == null) __robo_data__ = callInitializing(this);
  }

  /**
   * Returns null while the initializing call has not yet produced a value.
   */
  @Override
  public java.lang.Object $$robo$getData() { return __robo_data__; }

  /**
   * Links cell 0 on first use with the site name __constructor__, constructorType and the cell 2
   * target, using the bootstrap from cell 1, then calls it.
   */
  private static void callConstructor(ContentResolver$2 instance, SyncStatusObserver callback) {
    Linkage site = Linkage.cells.get(0);
    java.lang.Throwable thrown;
    if (site == null) {
      try {
        site = Linkage.keep(0,/* site.keep */ Linkage.site(/* site.bootstrap */
            siteBootstrap(),/* site.lookup */
            MethodHandles.lookup(),/* site.name */
            "__constructor__",/* site.type */
            constructorType(),/* site.target */
            constructorHandle()),null);
      } catch (java.lang.LinkageError caught) {
        // The LinkageError may come from siteBootstrap or constructorHandle rethrowing their own
        // kept failure, or from site wrapping a bootstrap failure in BootstrapMethodError; storing
        // it means linking is never retried.
        site = /* keep.site */ Linkage.keep(0,null,caught);
      }
    }

    // site.get() sits inside this try, so a kept linkage failure is caught as well and rethrown by
    // pass. The static argument types (ContentResolver$2, SyncStatusObserver) and the void result
    // must equal constructorType, or invokeExact throws.
    try {
      ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(instance,callback);
      return;
    } catch (java.lang.Throwable caught) {
      thrown = caught;
    }

    // A RemoteException or any other throwable from the target reaches the caller unchanged.
    throw /* pass */ Linkage.pass(thrown);
  }

  /**
   * Cell 1 holds the bootstrap handle shared by the constructor and onStatusChanged sites;
   * callInitializing uses initBootstrap instead.
   */
  private static java.lang.invoke.MethodHandle siteBootstrap() {
    Linkage cell = Linkage.cells.get(1);
    if (cell == null) {
      try {
        // findStatic looks up bootstrap with the four site parameters plus a trailing int;
        // insertArguments fixes that fifth argument, index 4, to 0, which leaves (Lookup, String,
        // MethodType, MethodHandle)CallSite for site() to call with four arguments.
        cell = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",/* cell.type */ siteBootstrapType().appendParameterTypes(int.class)), 4, 0),null);
      } catch (java.lang.ReflectiveOperationException caught) {
        // failure turns the reflective exception into a LinkageError, so the call helpers, which
        // catch only LinkageError, can store it in their own cell.
        cell = Linkage.keep(1,null,Linkage.failure(caught));
      } catch (java.lang.LinkageError caught) {
        cell = Linkage.keep(1,null,caught);
      }
    }
    return (java.lang.invoke.MethodHandle) cell.get();
  }

  private static java.lang.invoke.MethodType siteBootstrapType() {
    // Parameter order matches the arguments given to site(): lookup, name, type, target.
    final Class<?>[] params = {java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class,java.lang.invoke.MethodHandle.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, params);
  }

  /**
   * The site type puts the receiver first, followed by the callback.
   */
  private static java.lang.invoke.MethodType constructorType() {
    final Class<?>[] params = {ContentResolver$2.class,android.content.SyncStatusObserver.class};
    return java.lang.invoke.MethodType.methodType(void.class, params);
  }

  /**
   * Resolved once into cell 2; a failed findSpecial is kept and rethrown by get on every call.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage cell = Linkage.cells.get(2);
    if (cell == null) {
      try {
        // findSpecial adds the receiver, so (SyncStatusObserver)void becomes
        // (ContentResolver$2, SyncStatusObserver)void, equal to constructorType.
        cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(ContentResolver$2.class,"$$robo$$android_content_ContentResolver_2$__constructor__",/* cell.type */ constructorTargetType(),ContentResolver$2.class),null);
      } catch (java.lang.ReflectiveOperationException caught) {
        cell = Linkage.keep(2,null,Linkage.failure(caught));
      } catch (java.lang.LinkageError caught) {
        cell = Linkage.keep(2,null,caught);
      }
    }
    return (java.lang.invoke.MethodHandle) cell.get();
  }

  private static java.lang.invoke.MethodType constructorTargetType() {
    final Class<?>[] params = {android.content.SyncStatusObserver.class};
    return java.lang.invoke.MethodType.methodType(void.class, params);
  }

  /**
   * Same pattern as callConstructor, using cell 3, the name onStatusChanged and the cell 4 target.
   * A RemoteException, or the NullPointerException from a null callback, leaves through pass
   * unchanged.
   */
  private static void callOnStatusChanged(ContentResolver$2 instance, int which) {
    Linkage site = Linkage.cells.get(3);
    java.lang.Throwable thrown;
    if (site == null) {
      try {
        site = Linkage.keep(3,/* site.keep */ Linkage.site(/* site.bootstrap */
            siteBootstrap(),/* site.lookup */
            MethodHandles.lookup(),/* site.name */
            "onStatusChanged",/* site.type */
            onStatusChangedType(),/* site.target */
            onStatusChangedHandle()),null);
      } catch (java.lang.LinkageError caught) {
        site = /* keep.site */ Linkage.keep(3,null,caught);
      }
    }

    // The static types (ContentResolver$2, int) with a void result must equal onStatusChangedType
    // for invokeExact to accept the call.
    try {
      ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(instance,which);
      return;
    } catch (java.lang.Throwable caught) {
      thrown = caught;
    }

    throw /* pass */ Linkage.pass(thrown);
  }

  private static java.lang.invoke.MethodType onStatusChangedType() {
    final Class<?>[] params = {ContentResolver$2.class,int.class};
    return java.lang.invoke.MethodType.methodType(void.class, params);
  }

  /**
   * findSpecial adds the receiver, so onStatusChangedTargetType (int)void becomes
   * (ContentResolver$2, int)void, which matches the onStatusChangedType that site() checks.
   */
  private static java.lang.invoke.MethodHandle onStatusChangedHandle() {
    Linkage cell = Linkage.cells.get(4);
    if (cell == null) {
      try {
        cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(ContentResolver$2.class,"$$robo$$android_content_ContentResolver_2$onStatusChanged",/* cell.type */ onStatusChangedTargetType(),ContentResolver$2.class),null);
      } catch (java.lang.ReflectiveOperationException caught) {
        cell = Linkage.keep(4,null,Linkage.failure(caught));
      } catch (java.lang.LinkageError caught) {
        cell = Linkage.keep(4,null,caught);
      }
    }
    return (java.lang.invoke.MethodHandle) cell.get();
  }

  private static java.lang.invoke.MethodType onStatusChangedTargetType() {
    final Class<?>[] params = {int.class};
    return java.lang.invoke.MethodType.methodType(void.class, params);
  }

  /**
   * Links cell 5 once and returns whatever the site target yields for this instance; $$robo$init
   * stores that value in __robo_data__.
   */
  private static java.lang.Object callInitializing(ContentResolver$2 instance) {
    Linkage site = Linkage.cells.get(5);
    java.lang.Throwable thrown;
    if (site == null) {
      try {
        // The init site has no target handle, so its bootstrap takes only lookup, name and type.
        site = Linkage.keep(5,/* site.keep */ Linkage.site(/* site.bootstrap */
            initBootstrap(),/* site.lookup */
            MethodHandles.lookup(),/* site.name */
            "initializing",/* site.type */
            initType()),null);
      } catch (java.lang.LinkageError caught) {
        site = /* keep.site */ Linkage.keep(5,null,caught);
      }
    }

    try {
      // The Object cast fixes the invokeExact return type to match initType.
      return ((java.lang.Object) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(instance));
    } catch (java.lang.Throwable caught) {
      thrown = caught;
    }

    throw /* pass */ Linkage.pass(thrown);
  }

  /**
   * Cell 6 serves only the init site. Unlike cell 1, no argument is inserted, because
   * bootstrapInit is found with the exact three-parameter initBootstrapType.
   */
  private static java.lang.invoke.MethodHandle initBootstrap() {
    Linkage cell = Linkage.cells.get(6);
    if (cell == null) {
      try {
        cell = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",/* cell.type */ initBootstrapType()),null);
      } catch (java.lang.ReflectiveOperationException caught) {
        cell = Linkage.keep(6,null,Linkage.failure(caught));
      } catch (java.lang.LinkageError caught) {
        cell = Linkage.keep(6,null,caught);
      }
    }
    return (java.lang.invoke.MethodHandle) cell.get();
  }

  private static java.lang.invoke.MethodType initBootstrapType() {
    final Class<?>[] params = {java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, params);
  }

  /**
   * The Object result is what $$robo$init assigns to __robo_data__.
   */
  private static java.lang.invoke.MethodType initType() {
    final Class<?>[] params = {ContentResolver$2.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, params);
  }

  /** Lazily linked call sites and handles, one per cell; a linkage failure is kept and rethrown on every use. */
  private static final class Linkage {
    /**
     * One cell per linked item: 0 constructor site, 1 site bootstrap, 2 constructor target, 3
     * onStatusChanged site, 4 its target, 5 init site, 6 init bootstrap. The indices are
     * hard-coded at each use, so they must stay unique.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    /**
     * The linked CallSite or MethodHandle; null when error is set.
     */
    final java.lang.Object value;
    /**
     * Non-null only when linking failed; get then throws it instead of returning value.
     */
    final java.lang.LinkageError error;

    Linkage(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
      // Only the first stored result wins; a racing thread gets the winner's value back. A stored
      // failure is never replaced, so linking is not retried.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    java.lang.Object get() {
      if (error != null) {
        // A kept linkage failure is rethrown on every later call.
        throw error;
      }
      return value;
    }

    /**
     * arguments holds the lookup, the name, the site type and, for method sites, the target
     * handle. The result is returned only when it is a CallSite whose target type equals the site
     * type.
     */
    static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... arguments) {
      try {
        java.lang.Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the site type. The target must match it exactly because callers use
        // invokeExact.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (java.lang.Error caught) {
        // A LinkageError from the bootstrap passes unchanged and the call helpers store it. Any
        // other Error skips their LinkageError handlers, so the cell stays empty and the next call
        // links again.
        throw caught;
      } catch (java.lang.Throwable caught) {
        throw new BootstrapMethodError(caught);
      }
    }

    static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (java.lang.Error caught) {
        throw caught;
      } catch (java.lang.Throwable caught) {
        throw new BootstrapMethodError(caught);
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError: IllegalAccessException gives
     * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException
     * gives NoSuchFieldError, and anything else gives IncompatibleClassChangeError. A cause that
     * is already a LinkageError is returned as is.
     */
    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) thrown.getCause();
      }
      java.lang.LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      // The three exception types are separate subclasses of ReflectiveOperationException, so at
      // most one of these checks replaces the default.
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The new error's cause is the original exception's cause when there is one, else the
      // exception itself; for example, an IllegalAccessException with no cause becomes an
      // IllegalAccessError caused by it.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Rethrows any Throwable, checked ones included, without wrapping, through an unchecked
     * generic cast. It never returns; the return type only lets callers write "throw pass(...)".
     */
    static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
