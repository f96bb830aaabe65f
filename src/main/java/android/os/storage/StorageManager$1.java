/*
 * Completes a CompletableFuture with the extras bundle when a task listener reports it has
 * finished. The constructor and both callbacks do not run their bodies directly. Each one calls a
 * static invoker that, on first use, builds a call site through InvokeDynamicSupport and hands it
 * a handle to the matching private $$robo$$ method. The invoker then calls that site's target.
 * Built sites and handles are cached in Linkage.cells, one slot per use, so later calls skip the
 * lookups. Construction stores the manager and future, creates instance data through initData, and
 * only then goes through invokeConstructor.
 */
package android.os.storage;

import android.os.IVoldTaskListener;
import android.os.PersistableBundle;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Handed out as an IVoldTaskListener; the future it holds is the only place a result is delivered.
 */
public class StorageManager$1 extends IVoldTaskListener.Stub implements ShadowedObject {
   /**
    * Holds whatever initData returned for this instance; once it is non-null, $$robo$init leaves
    * it alone.
    */
   public Object __robo_data__;
   /**
    * Receives the extras of onFinished only; the int status is not recorded anywhere, and a null
    * bundle completes the future with null.
    */
   CompletableFuture result;
   StorageManager storageManager;

   private final void $$robo$$android_os_storage_StorageManager_1$onFinished(int status, PersistableBundle extras) {
      // CompletableFuture accepts only its first completion, so a repeated onFinished call leaves
      // the first bundle in place.
      this.result.complete(extras);
   }

   /**
    * Status updates have no effect here; the future stays pending until onFinished arrives.
    */
   private final void $$robo$$android_os_storage_StorageManager_1$onStatus(int status, PersistableBundle extras) {
   }

   private void __constructor__(StorageManager manager, CompletableFuture future) {
      this.$$robo$$android_os_storage_StorageManager_1$__constructor__(manager, future);
   }

   private void $$robo$$android_os_storage_StorageManager_1$__constructor__(StorageManager manager, CompletableFuture future) {
   }

   /**
    * Both references are assigned before the superclass constructor runs. Instance data is created
    * next, and the routed constructor body reached last is empty, so all visible setup happens in
    * this constructor.
    */
   StorageManager$1(StorageManager manager, CompletableFuture future) {
      this.storageManager = manager;
      this.result = future;
      super();
      // Runs before invokeConstructor, so __robo_data__ is already set when the routed body is
      // reached.
      this.$$robo$init();
      invokeConstructor(this, manager, future);
   }

   /**
    * Goes through call-site cell 3; cell 4 holds the handle to the private body.
    */
   public void onStatus(int status, PersistableBundle extras) {
      invokeOnStatus(this, status, extras);
   }

   /**
    * Goes through cell 5 to the private body, whose handle is in cell 6; that body completes the
    * future.
    */
   public void onFinished(int status, PersistableBundle extras) {
      invokeOnFinished(this, status, extras);
   }

   /**
    * Only instance data is set up here; storageManager and result stay null.
    */
   public StorageManager$1() {
      this.$$robo$init();
   }

   /**
    * Calling this again is harmless, because initData runs only while __robo_data__ is still null.
    */
   protected void $$robo$init() {
      if(this.__robo_data__ == null) {
         this.__robo_data__ = initData(this);
      }

   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * Links cell 0 once, then calls the site's target with exactly (instance, manager, future).
    * invokeExact requires the target type to equal constructorType(), and Linkage.site checks that
    * when the site is built.
    */
   private static void invokeConstructor(StorageManager$1 instance, StorageManager manager, CompletableFuture future) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // The third bootstrap argument, constructorType(), is the type Linkage.site compares
            // the built target against.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
         } catch (LinkageError error) {
            // Once a failure is stored in cell 0, later constructions rethrow it from get()
            // instead of running the bootstrap again.
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(instance, manager, future);
      } catch (Throwable thrown) {
         // Exceptions thrown by the target, including checked ones, reach the caller unwrapped.
         throw Linkage.<RuntimeException>pass(thrown);
      }
   }

   /**
    * Looks up InvokeDynamicSupport.bootstrap as (Lookup, String, MethodType, MethodHandle,
    * int)CallSite and binds the int at position 4 to 0. This leaves the four-parameter
    * bootstrapType() shape, which Linkage.site calls with lookup, name, type and target handle.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
         } catch (ReflectiveOperationException error) {
            // failure() converts a reflective lookup error into the matching LinkageError, so it
            // is cached and rethrown like any other link error.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorType() {
      Class[] parameters = new Class[]{StorageManager$1.class, StorageManager.class, CompletableFuture.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * findSpecial with this class as the caller gives a non-virtual handle to the private body,
    * with the receiver prepended. (StorageManager, CompletableFuture)void therefore becomes
    * (StorageManager$1, StorageManager, CompletableFuture)void, which equals constructorType().
    */
   private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(StorageManager$1.class, "$$robo$$android_os_storage_StorageManager_1$__constructor__", roboConstructorType(), StorageManager$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType roboConstructorType() {
      Class[] parameters = new Class[]{StorageManager.class, CompletableFuture.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Follows the invokeConstructor pattern, with the call site in cell 3 and the private body
    * handle in cell 4.
    */
   private static void invokeOnStatus(StorageManager$1 instance, int status, PersistableBundle extras) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onStatus", callbackType(), onStatusHandle()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(instance, status, extras);
      } catch (Throwable thrown) {
         throw Linkage.<RuntimeException>pass(thrown);
      }
   }

   /**
    * Used by both callbacks as the call-site type: the receiver followed by the int status and the
    * bundle.
    */
   private static MethodType callbackType() {
      Class[] parameters = new Class[]{StorageManager$1.class, Integer.TYPE, PersistableBundle.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * findSpecial prepends the receiver, turning callbackBodyType() into callbackType(), which is
    * what Linkage.site checks.
    */
   private static MethodHandle onStatusHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(StorageManager$1.class, "$$robo$$android_os_storage_StorageManager_1$onStatus", callbackBodyType(), StorageManager$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType callbackBodyType() {
      Class[] parameters = new Class[]{Integer.TYPE, PersistableBundle.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Same as invokeOnStatus, except that it uses cells 5 and 6 and targets the onFinished body.
    */
   private static void invokeOnFinished(StorageManager$1 instance, int status, PersistableBundle extras) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onFinished", callbackType(), onFinishedHandle()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(instance, status, extras);
      } catch (Throwable thrown) {
         throw Linkage.<RuntimeException>pass(thrown);
      }
   }

   private static MethodHandle onFinishedHandle() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(StorageManager$1.class, "$$robo$$android_os_storage_StorageManager_1$onFinished", callbackBodyType(), StorageManager$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Builds a site through InvokeDynamicSupport.bootstrapInit under the name "initializing" with
    * type (StorageManager$1)Object. It returns what that site's target produces for this instance,
    * and $$robo$init stores the result.
    */
   private static Object initData(StorageManager$1 instance) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            // No target handle is passed, because bootstrapInit takes only lookup, name and type.
            linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return site.getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
         throw Linkage.<RuntimeException>pass(thrown);
      }
   }

   /**
    * Unlike bootstrapHandle, no argument is bound here, since initBootstrapType() already matches
    * the three arguments that initData passes.
    */
   private static MethodHandle initBootstrapHandle() {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(8, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType initBootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initType() {
      Class[] parameters = new Class[]{StorageManager$1.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Lazily linked call sites and method handles, one cell each; a failed link is kept and rethrown.
   private static final class Linkage {
      /**
       * Nine slots, 0 to 8, each filled by exactly one accessor above. A slot only ever goes from
       * null to a Linkage and is never cleared.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
      /**
       * keep is always called with either a value and a null error, or a null value and an error.
       */
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Racing threads may each build a Linkage, but compareAndSet stores only the first one.
       * Every caller returns the stored Linkage, so all threads share a single outcome per cell.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored failure is thrown on every read, so a link that failed once keeps failing.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments are (lookup, name, type, extras...). The result is accepted only if it is a
       * CallSite whose target type equals arguments[2], which is the type the later invokeExact
       * uses. For example, for onFinished arguments[2] is callbackType(), (StorageManager$1, int,
       * PersistableBundle)void.
       */
      static Object site(final MethodHandle bootstrap, final Object... arguments) {
         try {
            final Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors from the bootstrap, LinkageErrors included, pass through unchanged.
            throw error;
         } catch (Throwable thrown) {
            // The ClassCastException and WrongMethodTypeException thrown above are not Errors, so
            // they arrive here and are wrapped in a BootstrapMethodError, which callers catch as a
            // LinkageError and cache.
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object made = bootstrap.invokeWithArguments(arguments);
               Object value = MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
               return value;
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective failure to the LinkageError a direct call would raise. A LinkageError
       * cause is returned as is. Otherwise IllegalAccessException becomes IllegalAccessError,
       * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
       * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The chained cause is the exception's own cause when it has one, else the exception
            // itself, so the reflective detail stays reachable from the returned error.
            Throwable cause;
            if(thrown.getCause() == null) {
               cause = thrown;
            } else {
               cause = thrown.getCause();
            }

            error.initCause(cause);
            return error;
         }
      }

      // Rethrows any throwable without declaring it.
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
