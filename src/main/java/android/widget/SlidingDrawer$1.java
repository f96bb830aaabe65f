/*
 * Implements a Runnable whose run body calls doAnimation on the enclosing SlidingDrawer. The
 * constructor body and run are not called directly: each goes through a site$N helper that links a
 * call site once using InvokeDynamicSupport.bootstrap and hands it a findSpecial handle to the
 * matching private body. Linked sites, handles and any LinkageError are cached in the slots of
 * Linkage$.cells, so each slot is stored at most once and a cached failure is rethrown on later
 * calls. $$robo$init fills __robo_data__ through a separate bootstrapInit site before the
 * constructor site runs.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Both constructors call $$robo$init, so __robo_data__ is set however the object is created.
 */
public class SlidingDrawer$1 implements Runnable, ShadowedObject {
   /**
    * Object returned by the initializing call site; $$robo$init sets it once and $$robo$getData
    * returns it.
    */
   public Object __robo_data__;
   /**
    * Enclosing drawer used by the run body; it must be set before run, or doAnimation throws
    * NullPointerException.
    */
   SlidingDrawer this$0;

   /**
    * Constructor body that handle$1 finds with findSpecial; it ignores the drawer, which the real
    * constructor has already stored.
    */
   private void $$robo$$android_widget_SlidingDrawer_1$__constructor__(SlidingDrawer drawer) {
   }

   /**
    * Body reached through handle$2 when the run call site's target delegates to it.
    */
   private final void $$robo$$android_widget_SlidingDrawer_1$run() {
      this.this$0.doAnimation();
   }

   /**
    * Calls the constructor body directly, without going through the call site.
    */
   private void __constructor__(SlidingDrawer drawer) {
      this.$$robo$$android_widget_SlidingDrawer_1$__constructor__(drawer);
   }

   /**
    * Stores the drawer first, then creates the per-instance data, and only then runs the
    * constructor site, so that site's target sees both this$0 and __robo_data__ already set.
    */
   SlidingDrawer$1(SlidingDrawer drawer) {
      this.this$0 = drawer;
      this.$$robo$init();
      site$0(this, drawer);
   }

   /**
    * Every run goes through site$1 instead of calling the body; the first call also links the
    * site.
    */
   public void run() {
      site$1(this);
   }

   /**
    * Sets only __robo_data__, leaving this$0 null, so the plain run body would throw
    * NullPointerException on such an instance.
    */
   public SlidingDrawer$1() {
      this.$$robo$init();
   }

   /**
    * The null check means the initializing site runs once per instance, provided it returns
    * non-null; a null result would make the next call run it again.
    */
   protected void $$robo$init() {
      if (this.__robo_data__ == null) {
         this.__robo_data__ = site$2(this);
      }

   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * Links slot 0 on first use: the bootstrap from handle$0 gets the name "__constructor__", the
    * call-site type from type$1 and the body handle from handle$1. A LinkageError during linking
    * is stored in the slot, so later calls rethrow it instead of retrying.
    */
   private static void site$0(SlidingDrawer$1 instance, SlidingDrawer drawer) {
      Linkage$ entry = Linkage$.cells.get(0);
      if (entry == null) {
         try {
            entry = Linkage$.keep(
               0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1()), null
            );
         } catch (LinkageError linkError) {
            entry = Linkage$.keep(0, null, linkError);
         }
      }

      // invokeExact needs the argument types to match (SlidingDrawer$1, SlidingDrawer)void
      // exactly; Linkage$.site checked that the target has this type.
      try {
         ((CallSite)entry.get()).getTarget().invokeExact(instance, drawer);
      } catch (Throwable t) {
         // Rethrows the original throwable unchanged, checked ones included, instead of wrapping
         // it.
         throw Linkage$.pass(t);
      }
   }

   /**
    * Slot 1 holds InvokeDynamicSupport.bootstrap with an extra trailing int parameter.
    * insertArguments binds it to 0 at index 4, leaving the four-parameter shape of type$0 that
    * Linkage$.site supplies. Reflective lookup failures become a LinkageError through failure and
    * are cached like other link errors.
    */
   private static MethodHandle handle$0() {
      Linkage$ entry = Linkage$.cells.get(1);
      if (entry == null) {
         try {
            entry = Linkage$.keep(
               1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0().appendParameterTypes(int.class)), 4, 0), null
            );
         } catch (ReflectiveOperationException e) {
            entry = Linkage$.keep(1, null, Linkage$.failure(e));
         } catch (LinkageError linkError) {
            entry = Linkage$.keep(1, null, linkError);
         }
      }

      return (MethodHandle)entry.get();
   }

   /**
    * Bootstrap shape (Lookup, String, MethodType, MethodHandle) returning CallSite; the final
    * MethodHandle is the body handle.
    */
   private static MethodType type$0() {
      Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
      return MethodType.methodType(CallSite.class, parameterTypes);
   }

   /**
    * Call-site type for the constructor: the receiver plus the drawer, returning void.
    */
   private static MethodType type$1() {
      Class<?>[] parameterTypes = new Class<?>[]{SlidingDrawer$1.class, SlidingDrawer.class};
      return MethodType.methodType(Void.TYPE, parameterTypes);
   }

   /**
    * findSpecial with this class as the special caller yields a handle that calls the private body
    * non-virtually; the receiver is added in front, giving (SlidingDrawer$1, SlidingDrawer)void.
    */
   private static MethodHandle handle$1() {
      Linkage$ entry = Linkage$.cells.get(2);
      if (entry == null) {
         try {
            entry = Linkage$.keep(
               2,
               MethodHandles.lookup()
                  .findSpecial(
                     SlidingDrawer$1.class,
                     "$$robo$$android_widget_SlidingDrawer_1$__constructor__",
                     type$2(),
                     SlidingDrawer$1.class
                  ),
               null
            );
         } catch (ReflectiveOperationException e) {
            entry = Linkage$.keep(2, null, Linkage$.failure(e));
         } catch (LinkageError linkError) {
            entry = Linkage$.keep(2, null, linkError);
         }
      }

      return (MethodHandle)entry.get();
   }

   /**
    * Body type without the receiver, which findSpecial prepends.
    */
   private static MethodType type$2() {
      Class<?>[] parameterTypes = new Class<?>[]{SlidingDrawer.class};
      return MethodType.methodType(Void.TYPE, parameterTypes);
   }

   /**
    * Same pattern as site$0, for slot 3, with the name "run" and the body handle from handle$2.
    */
   private static void site$1(SlidingDrawer$1 instance) {
      Linkage$ entry = Linkage$.cells.get(3);
      if (entry == null) {
         try {
            entry = Linkage$.keep(
               3, Linkage$.site(handle$0(), MethodHandles.lookup(), "run", type$3(), handle$2()), null
            );
         } catch (LinkageError linkError) {
            entry = Linkage$.keep(3, null, linkError);
         }
      }

      try {
         ((CallSite)entry.get()).getTarget().invokeExact(instance);
      } catch (Throwable t) {
         throw Linkage$.pass(t);
      }
   }

   private static MethodType type$3() {
      Class<?>[] parameterTypes = new Class<?>[]{SlidingDrawer$1.class};
      return MethodType.methodType(Void.TYPE, parameterTypes);
   }

   /**
    * Slot 4 caches the run body handle, of type (SlidingDrawer$1)void once the receiver is added.
    */
   private static MethodHandle handle$2() {
      Linkage$ entry = Linkage$.cells.get(4);
      if (entry == null) {
         try {
            entry = Linkage$.keep(
               4,
               MethodHandles.lookup()
                  .findSpecial(SlidingDrawer$1.class, "$$robo$$android_widget_SlidingDrawer_1$run", type$4(), SlidingDrawer$1.class),
               null
            );
         } catch (ReflectiveOperationException e) {
            entry = Linkage$.keep(4, null, Linkage$.failure(e));
         } catch (LinkageError linkError) {
            entry = Linkage$.keep(4, null, linkError);
         }
      }

      return (MethodHandle)entry.get();
   }

   private static MethodType type$4() {
      Class<?>[] parameterTypes = new Class<?>[0];
      return MethodType.methodType(Void.TYPE, parameterTypes);
   }

   /**
    * Slot 5 links through bootstrapInit under the name "initializing", with no body handle; the
    * target maps the instance to the object kept in __robo_data__.
    */
   private static Object site$2(SlidingDrawer$1 instance) {
      Linkage$ entry = Linkage$.cells.get(5);
      if (entry == null) {
         try {
            entry = Linkage$.keep(
               5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null
            );
         } catch (LinkageError linkError) {
            entry = Linkage$.keep(5, null, linkError);
         }
      }

      try {
         // The (Object) cast sets the call's static return type to Object, matching type$6 as
         // invokeExact requires.
         return (Object)((CallSite)entry.get()).getTarget().invokeExact(instance);
      } catch (Throwable t) {
         throw Linkage$.pass(t);
      }
   }

   /**
    * Slot 6 holds bootstrapInit as found, with the three-parameter shape of type$5.
    */
   private static MethodHandle handle$3() {
      Linkage$ entry = Linkage$.cells.get(6);
      if (entry == null) {
         try {
            entry = Linkage$.keep(
               6,
               MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()),
               null
            );
         } catch (ReflectiveOperationException e) {
            entry = Linkage$.keep(6, null, Linkage$.failure(e));
         } catch (LinkageError linkError) {
            entry = Linkage$.keep(6, null, linkError);
         }
      }

      return (MethodHandle)entry.get();
   }

   private static MethodType type$5() {
      Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameterTypes);
   }

   private static MethodType type$6() {
      Class<?>[] parameterTypes = new Class<?>[]{SlidingDrawer$1.class};
      return MethodType.methodType(Object.class, parameterTypes);
   }

   // Lazily linked call sites and handles, each resolved once and cached with any linkage failure.
   private static final class Linkage$ {
      /**
       * Slots 0, 3 and 5 hold call sites; slots 1, 2, 4 and 6 hold method handles. The length of 7
       * covers the highest index used.
       */
      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
      /**
       * Every keep call passes null for one of value and error, so each entry holds either a
       * result or a failure.
       */
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs the entry only while the slot is empty, so when threads race, the
       * first stored entry wins and every caller gets that entry back from the re-read.
       */
      static Linkage$ keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new Linkage$(value, error));
         return cells.get(index);
      }

      /**
       * A cached failure is rethrown as the same LinkageError object each time.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap with (lookup, name, type, ...) and rejects a result that is not a
       * CallSite or whose target type differs from args[2], the requested type. Errors pass
       * through unchanged; any other throwable is wrapped in BootstrapMethodError, which callers
       * cache as a LinkageError.
       */
      static Object site(MethodHandle bootstrapMethod, Object... args) {
         try {
            Object result = bootstrapMethod.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               if (!((CallSite)result).getTarget().type().equals(args[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return result;
               }
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * When the bootstrap has at least two parameters and takes Lookup first, returns its result
       * passed through an identity handle for the class in args[2]; otherwise throws
       * BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrapMethod, Object... args) {
         try {
            if (bootstrapMethod.type().parameterCount() >= 2 && bootstrapMethod.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object result = bootstrapMethod.invokeWithArguments(args);
               return MethodHandles.identity((Class<?>)args[2]).invoke(result);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * Returns a LinkageError cause as is. Otherwise IllegalAccessException becomes
       * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException
       * becomes NoSuchFieldError, and anything else becomes IncompatibleClassChangeError. For
       * example, a body method missing at findSpecial yields NoSuchMethodError carrying the
       * lookup's message.
       */
      static LinkageError failure(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               result = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               result = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               result = new NoSuchFieldError(exception.getMessage());
            }

            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            result.initCause(exception.getCause() == null ? exception : exception.getCause());
            return result;
         }
      }

      // Rethrows any throwable without declaring it.
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         // The cast to T is erased, so the throwable propagates unchanged; the RuntimeException
         // return type lets callers write throw pass(t).
         throw (T)throwable;
      }
   }
}
