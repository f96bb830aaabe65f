/*
 * Implements an Animator.AnimatorListener whose only non-empty callback, on animation end, sets
 * display type 1 on the enclosing sprite's mExistingRectangleList, runs its mInvalidator and then
 * runs the captured onAnimationEnd Runnable. The constructor body and all four callbacks are not
 * called directly: each public method goes through a site$N helper that links a call site once
 * using InvokeDynamicSupport.bootstrap and hands it a findSpecial handle to the matching private
 * body. Linked sites, handles and any LinkageError are cached in the thirteen slots of
 * Linkage$.cells. $$robo$init fills __robo_data__ through a separate bootstrapInit site before the
 * constructor site runs.
 */
package android.widget;

import android.animation.Animator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Each listener callback maps to one call-site slot and one body-handle slot; the start, end,
 * cancel and repeat sites all share the type (SmartSelectSprite$1, Animator)void.
 */
public class SmartSelectSprite$1 implements Animator.AnimatorListener, ShadowedObject {
   /**
    * Object returned by the initializing call site, set once by $$robo$init and returned by
    * $$robo$getData.
    */
   public Object __robo_data__;
   /**
    * Callback run last by the end body; if it is null, onAnimationEnd throws only after the
    * display type and invalidator steps have already run.
    */
   Runnable val$onAnimationEnd;
   /**
    * Enclosing sprite whose rectangle list and invalidator the end body uses; it must be set
    * before the animation ends.
    */
   SmartSelectSprite this$0;

   /**
    * Constructor body that handle$1 finds; it does nothing because the real constructor has
    * already stored both values.
    */
   private void $$robo$$android_widget_SmartSelectSprite_1$__constructor__(SmartSelectSprite sprite, Runnable runnable) {
   }

   /**
    * Empty: starting the animation changes nothing here.
    */
   private final void $$robo$$android_widget_SmartSelectSprite_1$onAnimationStart(Animator animator) {
   }

   /**
    * Body reached through handle$3 when the end call site's target delegates to it.
    */
   private final void $$robo$$android_widget_SmartSelectSprite_1$onAnimationEnd(Animator animator) {
      // The display type changes first, so mInvalidator runs against the updated list.
      this.this$0.mExistingRectangleList.setDisplayType(1);
      this.this$0.mInvalidator.run();
      // The caller's callback comes after the sprite's own update, so it sees the changed state.
      this.val$onAnimationEnd.run();
   }

   /**
    * Empty: a cancelled animation neither switches the display type nor runs the callback here.
    */
   private final void $$robo$$android_widget_SmartSelectSprite_1$onAnimationCancel(Animator animator) {
   }

   /**
    * Empty: repeats change nothing here.
    */
   private final void $$robo$$android_widget_SmartSelectSprite_1$onAnimationRepeat(Animator animator) {
   }

   /**
    * Calls the constructor body directly, without going through the call site.
    */
   private void __constructor__(SmartSelectSprite sprite, Runnable runnable) {
      this.$$robo$$android_widget_SmartSelectSprite_1$__constructor__(sprite, runnable);
   }

   /**
    * Stores both fields before $$robo$init and before the constructor site runs, so that site's
    * target sees them set.
    */
   SmartSelectSprite$1(SmartSelectSprite sprite, Runnable runnable) {
      this.this$0 = sprite;
      this.val$onAnimationEnd = runnable;
      this.$$robo$init();
      site$0(this, sprite, runnable);
   }

   /**
    * Routed through site$1, which links slot 3 on its first call.
    */
   public void onAnimationStart(Animator animator) {
      site$1(this, animator);
   }

   /**
    * Routed through site$2; the end body runs only if the linked target delegates to handle$3.
    */
   public void onAnimationEnd(Animator animator) {
      site$2(this, animator);
   }

   public void onAnimationCancel(Animator animator) {
      site$3(this, animator);
   }

   public void onAnimationRepeat(Animator animator) {
      site$4(this, animator);
   }

   /**
    * Sets only __robo_data__; this$0 and val$onAnimationEnd stay null, so the plain end body would
    * throw NullPointerException.
    */
   public SmartSelectSprite$1() {
      this.$$robo$init();
   }

   /**
    * The initializing site runs once per instance, provided it returns non-null; a null result
    * would make the next call run it again.
    */
   protected void $$robo$init() {
      if (this.__robo_data__ == null) {
         this.__robo_data__ = site$5(this);
      }

   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * Links slot 0 on first use with the name "__constructor__", type$1 and the body handle from
    * handle$1. A LinkageError during linking is cached in the slot and rethrown on every later
    * call.
    */
   private static void site$0(SmartSelectSprite$1 instance, SmartSelectSprite sprite, Runnable runnable) {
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

      // invokeExact needs the argument types to match (SmartSelectSprite$1, SmartSelectSprite,
      // Runnable)void exactly; Linkage$.site checked the target against type$1.
      try {
         ((CallSite)entry.get()).getTarget().invokeExact(instance, sprite, runnable);
      } catch (Throwable t) {
         // Rethrows whatever the target threw, checked exceptions included, without wrapping.
         throw Linkage$.pass(t);
      }
   }

   /**
    * Slot 1 holds InvokeDynamicSupport.bootstrap with its trailing int parameter bound to 0 at
    * index 4. This leaves the four-parameter shape of type$0 that every callback site supplies.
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
    * Bootstrap shape (Lookup, String, MethodType, MethodHandle) returning CallSite.
    */
   private static MethodType type$0() {
      Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
      return MethodType.methodType(CallSite.class, parameterTypes);
   }

   /**
    * Call-site type for the constructor: the receiver, the sprite and the callback, returning
    * void.
    */
   private static MethodType type$1() {
      Class<?>[] parameterTypes = new Class<?>[]{SmartSelectSprite$1.class, SmartSelectSprite.class, Runnable.class};
      return MethodType.methodType(Void.TYPE, parameterTypes);
   }

   /**
    * findSpecial with this class as the special caller calls the private body non-virtually and
    * prepends the receiver, giving the type$1 shape that site checks.
    */
   private static MethodHandle handle$1() {
      Linkage$ entry = Linkage$.cells.get(2);
      if (entry == null) {
         try {
            entry = Linkage$.keep(
               2,
               MethodHandles.lookup()
                  .findSpecial(
                     SmartSelectSprite$1.class,
                     "$$robo$$android_widget_SmartSelectSprite_1$__constructor__",
                     type$2(),
                     SmartSelectSprite$1.class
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
    * Body type without the receiver, which findSpecial adds.
    */
   private static MethodType type$2() {
      Class<?>[] parameterTypes = new Class<?>[]{SmartSelectSprite.class, Runnable.class};
      return MethodType.methodType(Void.TYPE, parameterTypes);
   }

   /**
    * Slot 3 links the "onAnimationStart" site with the start body from handle$2.
    */
   private static void site$1(SmartSelectSprite$1 instance, Animator animator) {
      Linkage$ entry = Linkage$.cells.get(3);
      if (entry == null) {
         try {
            entry = Linkage$.keep(
               3, Linkage$.site(handle$0(), MethodHandles.lookup(), "onAnimationStart", type$3(), handle$2()), null
            );
         } catch (LinkageError linkError) {
            entry = Linkage$.keep(3, null, linkError);
         }
      }

      try {
         ((CallSite)entry.get()).getTarget().invokeExact(instance, animator);
      } catch (Throwable t) {
         throw Linkage$.pass(t);
      }
   }

   /**
    * Shared call-site type for all four callbacks: the receiver plus the Animator.
    */
   private static MethodType type$3() {
      Class<?>[] parameterTypes = new Class<?>[]{SmartSelectSprite$1.class, Animator.class};
      return MethodType.methodType(Void.TYPE, parameterTypes);
   }

   /**
    * Slot 4 caches the start body handle; slots 6, 8 and 10 follow the same pattern for the end,
    * cancel and repeat bodies.
    */
   private static MethodHandle handle$2() {
      Linkage$ entry = Linkage$.cells.get(4);
      if (entry == null) {
         try {
            entry = Linkage$.keep(
               4,
               MethodHandles.lookup()
                  .findSpecial(
                     SmartSelectSprite$1.class,
                     "$$robo$$android_widget_SmartSelectSprite_1$onAnimationStart",
                     type$4(),
                     SmartSelectSprite$1.class
                  ),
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

   /**
    * Body type shared by all four callbacks before findSpecial prepends the receiver.
    */
   private static MethodType type$4() {
      Class<?>[] parameterTypes = new Class<?>[]{Animator.class};
      return MethodType.methodType(Void.TYPE, parameterTypes);
   }

   /**
    * Slot 5 links the "onAnimationEnd" site with the body from handle$3, the only callback body
    * that does work.
    */
   private static void site$2(SmartSelectSprite$1 instance, Animator animator) {
      Linkage$ entry = Linkage$.cells.get(5);
      if (entry == null) {
         try {
            entry = Linkage$.keep(
               5, Linkage$.site(handle$0(), MethodHandles.lookup(), "onAnimationEnd", type$3(), handle$3()), null
            );
         } catch (LinkageError linkError) {
            entry = Linkage$.keep(5, null, linkError);
         }
      }

      try {
         ((CallSite)entry.get()).getTarget().invokeExact(instance, animator);
      } catch (Throwable t) {
         throw Linkage$.pass(t);
      }
   }

   /**
    * Slot 6 caches the end body handle; a failed lookup is converted by failure and cached.
    */
   private static MethodHandle handle$3() {
      Linkage$ entry = Linkage$.cells.get(6);
      if (entry == null) {
         try {
            entry = Linkage$.keep(
               6,
               MethodHandles.lookup()
                  .findSpecial(
                     SmartSelectSprite$1.class,
                     "$$robo$$android_widget_SmartSelectSprite_1$onAnimationEnd",
                     type$4(),
                     SmartSelectSprite$1.class
                  ),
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

   /**
    * Slot 7 links the "onAnimationCancel" site with the body from handle$4.
    */
   private static void site$3(SmartSelectSprite$1 instance, Animator animator) {
      Linkage$ entry = Linkage$.cells.get(7);
      if (entry == null) {
         try {
            entry = Linkage$.keep(
               7, Linkage$.site(handle$0(), MethodHandles.lookup(), "onAnimationCancel", type$3(), handle$4()), null
            );
         } catch (LinkageError linkError) {
            entry = Linkage$.keep(7, null, linkError);
         }
      }

      try {
         ((CallSite)entry.get()).getTarget().invokeExact(instance, animator);
      } catch (Throwable t) {
         throw Linkage$.pass(t);
      }
   }

   /**
    * Slot 8 caches the cancel body handle.
    */
   private static MethodHandle handle$4() {
      Linkage$ entry = Linkage$.cells.get(8);
      if (entry == null) {
         try {
            entry = Linkage$.keep(
               8,
               MethodHandles.lookup()
                  .findSpecial(
                     SmartSelectSprite$1.class,
                     "$$robo$$android_widget_SmartSelectSprite_1$onAnimationCancel",
                     type$4(),
                     SmartSelectSprite$1.class
                  ),
               null
            );
         } catch (ReflectiveOperationException e) {
            entry = Linkage$.keep(8, null, Linkage$.failure(e));
         } catch (LinkageError linkError) {
            entry = Linkage$.keep(8, null, linkError);
         }
      }

      return (MethodHandle)entry.get();
   }

   /**
    * Slot 9 links the "onAnimationRepeat" site with the body from handle$5.
    */
   private static void site$4(SmartSelectSprite$1 instance, Animator animator) {
      Linkage$ entry = Linkage$.cells.get(9);
      if (entry == null) {
         try {
            entry = Linkage$.keep(
               9, Linkage$.site(handle$0(), MethodHandles.lookup(), "onAnimationRepeat", type$3(), handle$5()), null
            );
         } catch (LinkageError linkError) {
            entry = Linkage$.keep(9, null, linkError);
         }
      }

      try {
         ((CallSite)entry.get()).getTarget().invokeExact(instance, animator);
      } catch (Throwable t) {
         throw Linkage$.pass(t);
      }
   }

   /**
    * Slot 10 caches the repeat body handle.
    */
   private static MethodHandle handle$5() {
      Linkage$ entry = Linkage$.cells.get(10);
      if (entry == null) {
         try {
            entry = Linkage$.keep(
               10,
               MethodHandles.lookup()
                  .findSpecial(
                     SmartSelectSprite$1.class,
                     "$$robo$$android_widget_SmartSelectSprite_1$onAnimationRepeat",
                     type$4(),
                     SmartSelectSprite$1.class
                  ),
               null
            );
         } catch (ReflectiveOperationException e) {
            entry = Linkage$.keep(10, null, Linkage$.failure(e));
         } catch (LinkageError linkError) {
            entry = Linkage$.keep(10, null, linkError);
         }
      }

      return (MethodHandle)entry.get();
   }

   /**
    * Slot 11 links through bootstrapInit under the name "initializing", with no body handle; the
    * target maps the instance to its __robo_data__ object.
    */
   private static Object site$5(SmartSelectSprite$1 instance) {
      Linkage$ entry = Linkage$.cells.get(11);
      if (entry == null) {
         try {
            entry = Linkage$.keep(
               11, Linkage$.site(handle$6(), MethodHandles.lookup(), "initializing", type$6()), null
            );
         } catch (LinkageError linkError) {
            entry = Linkage$.keep(11, null, linkError);
         }
      }

      try {
         // The (Object) cast keeps the call's static return type at Object, as invokeExact against
         // type$6 requires.
         return (Object)((CallSite)entry.get()).getTarget().invokeExact(instance);
      } catch (Throwable t) {
         throw Linkage$.pass(t);
      }
   }

   /**
    * Slot 12 holds bootstrapInit as found, with the three-parameter shape of type$5.
    */
   private static MethodHandle handle$6() {
      Linkage$ entry = Linkage$.cells.get(12);
      if (entry == null) {
         try {
            entry = Linkage$.keep(
               12,
               MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()),
               null
            );
         } catch (ReflectiveOperationException e) {
            entry = Linkage$.keep(12, null, Linkage$.failure(e));
         } catch (LinkageError linkError) {
            entry = Linkage$.keep(12, null, linkError);
         }
      }

      return (MethodHandle)entry.get();
   }

   private static MethodType type$5() {
      Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameterTypes);
   }

   private static MethodType type$6() {
      Class<?>[] parameterTypes = new Class<?>[]{SmartSelectSprite$1.class};
      return MethodType.methodType(Object.class, parameterTypes);
   }

   // Lazily linked call sites and handles, each resolved once and cached with any linkage failure.
   private static final class Linkage$ {
      /**
       * Thirteen slots: 0, 3, 5, 7, 9 and 11 hold call sites; 1, 2, 4, 6, 8, 10 and 12 hold method
       * handles.
       */
      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(13);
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
       * Only the first entry stored in an empty slot is kept; a thread that loses the race
       * discards its own entry and returns the winner's.
       */
      static Linkage$ keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new Linkage$(value, error));
         return cells.get(index);
      }

      /**
       * A cached failure is rethrown as the same LinkageError object on every call.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Checks that the bootstrap returned a CallSite whose target type equals args[2]. For
       * example, the end site must have type (SmartSelectSprite$1, Animator)void, or
       * WrongMethodTypeException is wrapped in BootstrapMethodError. Errors are rethrown
       * unchanged.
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
       * Runs the bootstrap only if it has at least two parameters and takes Lookup first, then
       * passes the result through an identity handle for the class in args[2].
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
       * Returns a LinkageError cause as is. Otherwise it picks IllegalAccessError,
       * NoSuchMethodError or NoSuchFieldError for the matching reflective exception, and
       * IncompatibleClassChangeError for any other.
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

            // The cause is the underlying cause when present, otherwise the reflective exception
            // itself.
            result.initCause(exception.getCause() == null ? exception : exception.getCause());
            return result;
         }
      }

      // Rethrows any throwable without declaring it.
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         // The erased cast lets a checked throwable escape undeclared; the return type exists only
         // so callers can write throw pass(t).
         throw (T)throwable;
      }
   }
}
