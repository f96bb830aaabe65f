/*
 * Listener for one view-holder move animation. On start it reports the move starting to the
 * DefaultItemAnimator. On cancel it zeroes the view's translation on each axis that moved. On end
 * it detaches itself, reports the move finished, drops the holder from mMoveAnimations and asks
 * the animator to finish if it can. The public callbacks and the six-argument constructor do not
 * run their bodies directly: a static call helper lazily links a CallSite through a bootstrap from
 * InvokeDynamicSupport, passing a special handle to the matching private $$robo$$ method, then
 * invokes the site's target. Linked sites, handles and linking errors are cached in the static
 * Linkage.cells array, cells 0 to 10.
 */
package com.android.internal.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DefaultItemAnimator$6 extends AnimatorListenerAdapter implements ShadowedObject {
   /**
    * Shared animator that drives the move; onAnimationEnd clears its listener.
    */
   ViewPropertyAnimator animation;
   /**
    * Only compared with zero here, to decide whether a cancel must reset translationX.
    */
   int deltaX;
   int deltaY;
   RecyclerView.ViewHolder holder;
   DefaultItemAnimator itemAnimator;
   View view;

   /**
    * Has an empty body; constructorHandle resolves this method and passes it to the bootstrap for
    * the __constructor__ site, so the public constructor's own field assignments are the only
    * state set here.
    */
   private void $$robo$$com_android_internal_widget_DefaultItemAnimator_6$__constructor__(DefaultItemAnimator itemAnimator, RecyclerView.ViewHolder holder, int deltaX, View view, int deltaY, ViewPropertyAnimator animation) {
   }

   /**
    * Puts the view back at zero translation only on the axes that had a nonzero delta: with deltaX
    * = 12 and deltaY = 0, translationX becomes 0 and translationY is not touched.
    */
   private final void $$robo$$com_android_internal_widget_DefaultItemAnimator_6$onAnimationCancel(Animator animator) {
      if (this.deltaX != 0) {
         this.view.setTranslationX(0.0F);
      }

      if (this.deltaY != 0) {
         this.view.setTranslationY(0.0F);
      }
   }

   /**
    * Under Animator's listener contract, end also follows a cancel, so this cleanup runs in both
    * cases. The listener is cleared first because the ViewPropertyAnimator belongs to the view and
    * is reused, and later animations must not call back here. The holder is removed from
    * mMoveAnimations before dispatchFinishedWhenDone, so that call sees the list without it.
    */
   private final void $$robo$$com_android_internal_widget_DefaultItemAnimator_6$onAnimationEnd(Animator animator) {
      this.animation.setListener(null);
      this.itemAnimator.dispatchMoveFinished(this.holder);
      this.itemAnimator.mMoveAnimations.remove(this.holder);
      this.itemAnimator.dispatchFinishedWhenDone();
   }

   private final void $$robo$$com_android_internal_widget_DefaultItemAnimator_6$onAnimationStart(Animator animator) {
      this.itemAnimator.dispatchMoveStarting(this.holder);
   }

   /**
    * Per-object value from the "initializing" call site, set once by $$robo$init and returned by
    * $$robo$getData.
    */
   public Object __robo_data__;

   private void __constructor__(DefaultItemAnimator itemAnimator, RecyclerView.ViewHolder holder, int deltaX, View view, int deltaY, ViewPropertyAnimator animation) {
      this.$$robo$$com_android_internal_widget_DefaultItemAnimator_6$__constructor__(itemAnimator, holder, deltaX, view, deltaY, animation);
   }

   /**
    * Fields are assigned before $$robo$init and callConstructor run, so they are already in place
    * for whatever the linked constructor target does.
    */
   DefaultItemAnimator$6(
      DefaultItemAnimator itemAnimator, RecyclerView.ViewHolder holder, int deltaX, View view, int deltaY, ViewPropertyAnimator animation
   ) {
      super();
      this.itemAnimator = itemAnimator;
      this.holder = holder;
      this.deltaX = deltaX;
      this.view = view;
      this.deltaY = deltaY;
      this.animation = animation;
      this.$$robo$init();
      callConstructor(this, itemAnimator, holder, deltaX, view, deltaY, animation);
   }

   public void onAnimationStart(Animator animator) {
      callOnAnimationStart(this, animator);
   }

   public void onAnimationCancel(Animator animator) {
      callOnAnimationCancel(this, animator);
   }

   public void onAnimationEnd(Animator animator) {
      callOnAnimationEnd(this, animator);
   }

   /**
    * Sets only __robo_data__; every listener field keeps its default of null or 0.
    */
   public DefaultItemAnimator$6() {
      this.$$robo$init();
   }

   /**
    * The null check makes a second call a no-op, so the initializing site runs at most once per
    * object.
    */
   protected void $$robo$init() {
      if (this.__robo_data__ == null) {
         this.__robo_data__ = callInitializing(this);
      }
   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * Uses cell 0. If linking fails, the LinkageError is cached and get() rethrows it on this call
    * and on every later one, so linking is tried only once.
    */
   private static void callConstructor(DefaultItemAnimator$6 target, DefaultItemAnimator itemAnimator, RecyclerView.ViewHolder holder, int deltaX, View view, int deltaY, ViewPropertyAnimator animation) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // bootstrapHandle and constructorHandle run inside this try, so their cached
            // LinkageErrors are also caught and stored in cell 0.
            linked = Linkage.keep(0, Linkage.site(
               bootstrapHandle(),
               MethodHandles.lookup(),
               "__constructor__",
               constructorType(),
               constructorHandle()
            ), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      // invokeExact needs the target's type to equal constructorType exactly, and Linkage.site
      // checks this before the site is stored.
      try {
         ((CallSite)linked.get())
            .getTarget()
            .invokeExact(target, itemAnimator, holder, deltaX, view, deltaY, animation);
      } catch (Throwable thrown) {
         // Rethrows whatever the target threw, checked or not, without wrapping it.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the bootstrap handle shared by the constructor site and the three callback
    * sites.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            // The lookup adds an int to the four-parameter bootstrap type. insertArguments then
            // binds position 4 to 0, which leaves a handle that takes the usual Lookup, name, type
            // and handle arguments.
            linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The receiver comes first, ahead of the six constructor arguments, so this type matches the
    * special handle from constructorHandle.
    */
   private static MethodType constructorType() {
      Class<?>[] parameters = new Class<?>[]{
         DefaultItemAnimator$6.class,
         DefaultItemAnimator.class,
         RecyclerView.ViewHolder.class,
         Integer.TYPE,
         View.class,
         Integer.TYPE,
         ViewPropertyAnimator.class
      };
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * findSpecial with this class as caller gives a non-virtual handle to the private method. Its
    * type is constructorSpecialType with the receiver added in front.
    */
   private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup()
               .findSpecial(DefaultItemAnimator$6.class, "$$robo$$com_android_internal_widget_DefaultItemAnimator_6$__constructor__", constructorSpecialType(), DefaultItemAnimator$6.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   /**
    * Leaves out the receiver, because findSpecial adds it.
    */
   private static MethodType constructorSpecialType() {
      Class<?>[] parameters = new Class<?>[]{
         DefaultItemAnimator.class, RecyclerView.ViewHolder.class, Integer.TYPE, View.class, Integer.TYPE, ViewPropertyAnimator.class
      };
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Same pattern as callConstructor, using cells 3 and 4. The callback body is reached only
    * through the site's target.
    */
   private static void callOnAnimationStart(DefaultItemAnimator$6 target, Animator animator) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationStart", animatorVoidType(), startHandle()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(target, animator);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Shared by all three callback sites: a receiver and an Animator, returning void.
    */
   private static MethodType animatorVoidType() {
      Class<?>[] parameters = new Class<?>[]{DefaultItemAnimator$6.class, Animator.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Cell 4; the receiver-less type comes from animatorParamType.
    */
   private static MethodHandle startHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, MethodHandles.lookup()
               .findSpecial(DefaultItemAnimator$6.class, "$$robo$$com_android_internal_widget_DefaultItemAnimator_6$onAnimationStart", animatorParamType(), DefaultItemAnimator$6.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   private static MethodType animatorParamType() {
      Class<?>[] parameters = new Class<?>[]{Animator.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Cells 5 and 6; otherwise the same as callOnAnimationStart.
    */
   private static void callOnAnimationCancel(DefaultItemAnimator$6 target, Animator animator) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationCancel", animatorVoidType(), cancelHandle()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(target, animator);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle cancelHandle() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, MethodHandles.lookup()
               .findSpecial(DefaultItemAnimator$6.class, "$$robo$$com_android_internal_widget_DefaultItemAnimator_6$onAnimationCancel", animatorParamType(), DefaultItemAnimator$6.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   /**
    * Cells 7 and 8; otherwise the same as callOnAnimationStart.
    */
   private static void callOnAnimationEnd(DefaultItemAnimator$6 target, Animator animator) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", animatorVoidType(), endHandle()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(target, animator);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle endHandle() {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, MethodHandles.lookup()
               .findSpecial(DefaultItemAnimator$6.class, "$$robo$$com_android_internal_widget_DefaultItemAnimator_6$onAnimationEnd", animatorParamType(), DefaultItemAnimator$6.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(8, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   /**
    * Unlike the other sites, no target handle is passed to the bootstrap, and the result is
    * returned as the object's data.
    */
   private static Object callInitializing(DefaultItemAnimator$6 target) {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.site(
               initBootstrapHandle(), MethodHandles.lookup(), "initializing", initingType()
            ), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }

      try {
         return (Object)((CallSite)linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * bootstrapInit is looked up with the three-parameter type as is, with no extra int bound,
    * unlike bootstrapHandle.
    */
   private static MethodHandle initBootstrapHandle() {
      Linkage linked = Linkage.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(10, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   private static MethodType initBootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initingType() {
      Class<?>[] parameters = new Class<?>[]{DefaultItemAnimator$6.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Caches each lazily linked call site or method handle, or the error raised while linking it.
   private static final class Linkage {
      /**
       * Eleven cells, one per linked item, indexed 0 to 10 by the helpers above.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
      /**
       * In every keep call here, exactly one of value and error is non-null.
       */
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      // Rethrows any throwable unchecked.
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The cast is erased, so nothing is checked and the throwable leaves as it is. The
         // RuntimeException return type only lets callers write throw.
         throw (T)thrown;
      }

      /**
       * compareAndSet installs the entry only if the cell is still empty. If two threads link at
       * once, both return the first stored entry and the losing result is dropped.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cached failure is thrown again on every access instead of linking again.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[0] is the Lookup, [1] the name and [2] the requested MethodType. The result must
       * be a CallSite whose target has exactly that type.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Rejects a bootstrap whose first parameter is not a Lookup. It then runs the bootstrap and
       * passes its result through identity for the Class in arguments[2], which converts or
       * rejects it for that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Turns a reflective failure into the matching LinkageError. A NoSuchMethodException with no
       * cause becomes a NoSuchMethodError caused by that exception. Any type not listed becomes an
       * IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            Throwable cause;
            // The error's cause is the exception's own cause when it has one, or else the
            // exception itself.
            if (thrown.getCause() == null) {
               cause = thrown;
            } else {
               cause = thrown.getCause();
            }

            error.initCause(cause);
            return error;
         }
      }
   }
}
