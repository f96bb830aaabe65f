/*
 * Handler that passes each incoming message to the OnObbStateChangeListener its
 * ObbListenerDelegate currently returns. The constructor and handleMessage do not run their bodies
 * directly. Each one calls a static invoker that, on first use, builds a call site through
 * InvokeDynamicSupport, hands it a handle to the matching private $$robo$$ method, and caches the
 * result in one of seven Linkage cells. Construction stores the delegate and manager, gives the
 * looper to Handler, creates instance data through initData, and then goes through
 * invokeConstructor.
 */
package android.os.storage;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Messages are delivered on the looper passed to the constructor.
 */
public class StorageManager$ObbListenerDelegate$1 extends Handler implements ShadowedObject {
   public Object __robo_data__;
   /**
    * The listener is fetched from this delegate on every message rather than once at construction.
    */
   StorageManager.ObbListenerDelegate listenerDelegate;
   StorageManager storageManager;

   /**
    * Drops the message when getListener() returns null. message.obj must be a String or null, or
    * the cast throws ClassCastException, and arg1 is passed on as the int argument. Example: obj
    * "p" and arg1 2 lead to onObbStateChange("p", 2).
    */
   private final void $$robo$$android_os_storage_StorageManager_ObbListenerDelegate_1$handleMessage(Message message) {
      OnObbStateChangeListener listener = this.listenerDelegate.getListener();
      if(listener != null) {
         listener.onObbStateChange((String)message.obj, message.arg1);
      }
   }

   private void __constructor__(StorageManager.ObbListenerDelegate delegate, Looper looper, StorageManager manager) {
      this.$$robo$$android_os_storage_StorageManager_ObbListenerDelegate_1$__constructor__(delegate, looper, manager);
   }

   private void $$robo$$android_os_storage_StorageManager_ObbListenerDelegate_1$__constructor__(StorageManager.ObbListenerDelegate delegate, Looper looper, StorageManager manager) {
   }

   /**
    * Delegate and manager are stored before Handler's constructor runs. Instance data is created
    * next, and the routed constructor body reached last is empty.
    */
   StorageManager$ObbListenerDelegate$1(StorageManager.ObbListenerDelegate delegate, Looper looper, StorageManager manager) {
      this.listenerDelegate = delegate;
      this.storageManager = manager;
      super(looper);
      // Runs before invokeConstructor, so __robo_data__ already exists when the routed body is
      // reached.
      this.$$robo$init();
      invokeConstructor(this, delegate, looper, manager);
   }

   /**
    * Goes through call-site cell 3; cell 4 holds the private body's handle.
    */
   public void handleMessage(Message message) {
      invokeHandleMessage(this, message);
   }

   /**
    * Only instance data is set up; listenerDelegate and storageManager stay null.
    */
   public StorageManager$ObbListenerDelegate$1() {
      this.$$robo$init();
   }

   /**
    * initData runs only while __robo_data__ is null, so a repeated call keeps the existing value.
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
    * Links cell 0 once and calls the target with exactly (instance, delegate, looper, manager),
    * matching constructorType(), the type Linkage.site checked when it built the site.
    */
   private static void invokeConstructor(StorageManager$ObbListenerDelegate$1 instance, StorageManager.ObbListenerDelegate delegate, Looper looper, StorageManager manager) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // constructorType() is the third bootstrap argument, the type the built target must
            // have.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(instance, delegate, looper, manager);
      } catch (Throwable thrown) {
         // Exceptions from the target, checked ones included, reach the caller unwrapped.
         throw Linkage.<RuntimeException>pass(thrown);
      }
   }

   /**
    * Binds the trailing int of InvokeDynamicSupport.bootstrap to 0 at position 4, leaving the
    * (Lookup, String, MethodType, MethodHandle)CallSite shape of bootstrapType().
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
         } catch (ReflectiveOperationException error) {
            // failure() turns reflective errors into LinkageErrors, so the cell caches them like
            // link errors.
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
      Class[] parameters = new Class[]{StorageManager$ObbListenerDelegate$1.class, StorageManager.ObbListenerDelegate.class, Looper.class, StorageManager.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * findSpecial prepends the receiver, so (ObbListenerDelegate, Looper, StorageManager)void
    * becomes constructorType(), the type required by the call site.
    */
   private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(StorageManager$ObbListenerDelegate$1.class, "$$robo$$android_os_storage_StorageManager_ObbListenerDelegate_1$__constructor__", roboConstructorType(), StorageManager$ObbListenerDelegate$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType roboConstructorType() {
      Class[] parameters = new Class[]{StorageManager.ObbListenerDelegate.class, Looper.class, StorageManager.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Same pattern as invokeConstructor, with the call site in cell 3 and the handleMessage body
    * handle in cell 4.
    */
   private static void invokeHandleMessage(StorageManager$ObbListenerDelegate$1 instance, Message message) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "handleMessage", handleMessageCallType(), handleMessageHandle()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(instance, message);
      } catch (Throwable thrown) {
         throw Linkage.<RuntimeException>pass(thrown);
      }
   }

   /**
    * Equals messageType() with the receiver prepended, which is the type findSpecial returns for
    * the body.
    */
   private static MethodType handleMessageCallType() {
      Class[] parameters = new Class[]{StorageManager$ObbListenerDelegate$1.class, Message.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static MethodHandle handleMessageHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(StorageManager$ObbListenerDelegate$1.class, "$$robo$$android_os_storage_StorageManager_ObbListenerDelegate_1$handleMessage", messageType(), StorageManager$ObbListenerDelegate$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType messageType() {
      Class[] parameters = new Class[]{Message.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Builds a site through bootstrapInit under the name "initializing" with type
    * (StorageManager$ObbListenerDelegate$1)Object and returns what its target produces for this
    * instance.
    */
   private static Object initData(StorageManager$ObbListenerDelegate$1 instance) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            // Only lookup, name and type are passed, because bootstrapInit takes no target handle.
            linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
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
    * Cell 6; no argument is bound, since initBootstrapType() already has the three parameters that
    * initData supplies.
    */
   private static MethodHandle initBootstrapHandle() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType initBootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initType() {
      Class[] parameters = new Class[]{StorageManager$ObbListenerDelegate$1.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Lazily linked call sites and method handles, one cell each; a failed link is kept and rethrown.
   private static final class Linkage {
      /**
       * Seven slots, 0 to 6, each filled by exactly one accessor above, only ever going from null
       * to a Linkage.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
      /**
       * Each keep call supplies either a value with a null error or a null value with an error.
       */
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * If threads race, compareAndSet stores only the first Linkage, and all of them return that
       * stored one.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored failure is rethrown on every read, so the link is never retried.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments are (lookup, name, type, extras...). The result must be a CallSite whose target
       * type equals arguments[2]. For handleMessage that is (StorageManager$ObbListenerDelegate$1,
       * Message)void.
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
            // Errors from the bootstrap pass through unchanged.
            throw error;
         } catch (Throwable thrown) {
            // ClassCastException and WrongMethodTypeException from the checks above end up here,
            // wrapped as BootstrapMethodError, a LinkageError that callers store in the cell.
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
       * A LinkageError cause is returned directly. Otherwise the result is IllegalAccessError,
       * NoSuchMethodError or NoSuchFieldError for the matching reflective exception, and
       * IncompatibleClassChangeError for any other.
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

            // Chains the original cause if there is one, else the exception itself, so the
            // reflective detail is kept.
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
