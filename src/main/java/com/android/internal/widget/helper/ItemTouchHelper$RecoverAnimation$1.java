/*
 * On each frame, this ValueAnimator update listener copies the animator's animated fraction into a
 * RecoverAnimation through setFraction. Its constructor and onAnimationUpdate are routed through
 * Robolectric call sites. The two-argument constructor stores the animation and the owning
 * ItemTouchHelper in fields, runs $$robo$init to fill __robo_data__ from the "initializing" site,
 * then links and invokes the constructor site with the same arguments. onAnimationUpdate hands
 * (this, animator) to a cached site whose target reaches the private $$robo$$ body through a
 * findSpecial handle. Linkage$ keeps each site and handle, or its failure, in seven static slots
 * shared by all instances.
 */
package com.android.internal.widget.helper;

import android.animation.ValueAnimator;

import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

public class ItemTouchHelper$RecoverAnimation$1 implements ValueAnimator.AnimatorUpdateListener, ShadowedObject {
  /**
   * The fields are assigned before any linking, so they hold the arguments regardless of what the
   * linked constructor body does; here that body is empty.
   */
  ItemTouchHelper$RecoverAnimation$1(ItemTouchHelper.RecoverAnimation animation, ItemTouchHelper owner) {
    recoverAnimation = animation;
    helper = owner;
    $$robo$init();
    linkConstructor(this, animation, owner);
  }

  /**
   * This constructor only fills __robo_data__. It links no constructor site, and recoverAnimation
   * and helper stay null, so the update body would throw NullPointerException for such an
   * instance.
   */
  public ItemTouchHelper$RecoverAnimation$1() {
    $$robo$init();
  }

  /**
   * Forwards both arguments to the empty body, which neither reads nor stores them.
   */
  private void __constructor__(ItemTouchHelper.RecoverAnimation animation, ItemTouchHelper owner) {
    $$robo$$com_android_internal_widget_helper_ItemTouchHelper_RecoverAnimation_1$__constructor__(animation, owner);
  }

  private void $$robo$$com_android_internal_widget_helper_ItemTouchHelper_RecoverAnimation_1$__constructor__(ItemTouchHelper.RecoverAnimation animation, ItemTouchHelper owner) {
  }

  @Override
  public void onAnimationUpdate(ValueAnimator valueAnimator) {
    linkOnAnimationUpdate(this, valueAnimator);
  }

  private final void $$robo$$com_android_internal_widget_helper_ItemTouchHelper_RecoverAnimation_1$onAnimationUpdate(ValueAnimator valueAnimator) {
    // getAnimatedFraction is the fraction used in the animator's most recent frame. Passing it to
    // setFraction on every update keeps the recovery animation in step with the animator's timing.
    recoverAnimation.setFraction(valueAnimator.getAnimatedFraction());
  }

  protected void $$robo$init() {
    // Because of the null check, only the first call per instance consults the linked site, and
    // later calls keep the stored object.
    if ( __robo_data__ == null ) {
      __robo_data__ = linkInit(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Set only by the two-argument constructor; the code here stores it but never reads it.
   */
  ItemTouchHelper helper;

  /**
   * Read by the update body on every frame, so it must be non-null whenever an update reaches that
   * body.
   */
  ItemTouchHelper.RecoverAnimation recoverAnimation;

  /**
   * Filled by the "initializing" site during construction and returned by $$robo$getData.
   */
  public Object __robo_data__;

  // Caches linked call sites and method handles, one slot per link.
  private static final class Linkage$ {
    /**
     * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 onAnimationUpdate site,
     * 4 its body, 5 initializing site, 6 init bootstrap handle; null means not yet linked.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

    final Object value;

    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first stored entry per slot survives a race, and the returned entry is always the
     * one in the slot, not necessarily the one built here.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrowing the stored error makes a failed link fail identically on every later use rather
     * than retrying the lookup.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
      throw (T) x;
    }

    /**
     * A LinkageError cause is reused directly; otherwise the exception type selects
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException caught) {
      if (caught.getCause() instanceof LinkageError) return (LinkageError) caught.getCause();
      LinkageError error = new IncompatibleClassChangeError(caught.getMessage());
      if (caught instanceof IllegalAccessException) error = new IllegalAccessError(caught.getMessage());
      if (caught instanceof NoSuchMethodException) error = new NoSuchMethodError(caught.getMessage());
      if (caught instanceof NoSuchFieldException) error = new NoSuchFieldError(caught.getMessage());
      error.initCause(caught.getCause() == null ? caught : caught.getCause());
      return error;
    }

    /**
     * Index 2 of parameters is the expected MethodType, and a site whose target type differs is
     * rejected.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... parameters) {
      try {
        java.lang.Object result = (java.lang.Object) bootstrap.invokeWithArguments(parameters);
        if (! (result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
        if (! ((java.lang.invoke.CallSite) result).getTarget().type().equals(parameters[2])) throw new java.lang.invoke.WrongMethodTypeException();
        return result;
      } catch (Error x) {
        throw x;
      } catch (Throwable x) {
        throw new BootstrapMethodError(x);
      }
    }

    /**
     * Rejects a bootstrap without a leading Lookup and a second parameter, then checks its result
     * against the class at parameters[2] through an identity handle.
     */
    static Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... parameters) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
      } catch (Error x) {
        throw x;
      } catch (Throwable x) {
        throw new BootstrapMethodError(x);
      }
    }
  }

  /**
   * Bootstraps cell 0 as a "__constructor__" site typed (self, RecoverAnimation,
   * ItemTouchHelper)void over the body handle; a LinkageError, including one rethrown from a
   * cached handle, is stored in the slot.
   */
  private static void linkConstructor(ItemTouchHelper$RecoverAnimation$1 self, ItemTouchHelper.RecoverAnimation animation, ItemTouchHelper owner) {
    ItemTouchHelper$RecoverAnimation$1.Linkage$ link = ItemTouchHelper$RecoverAnimation$1.Linkage$.cells.get(0);
    if (link == null) {
      try {
        link = ItemTouchHelper$RecoverAnimation$1.Linkage$.keep(0, ItemTouchHelper$RecoverAnimation$1.Linkage$.site(ItemTouchHelper$RecoverAnimation$1.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", ItemTouchHelper$RecoverAnimation$1.constructorType(), ItemTouchHelper$RecoverAnimation$1.constructorHandle()), null);
      } catch (LinkageError error) {
        link = ItemTouchHelper$RecoverAnimation$1.Linkage$.keep(0, null, error);
      }
    }
    // The static types of self, animation and owner must match constructorType exactly for
    // invokeExact to accept the call.
    try {
      ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(self, animation, owner);
      return;
    } catch (Throwable x) {
      throw ItemTouchHelper$RecoverAnimation$1.Linkage$.pass(x);
    }
  }

  /**
   * Finds InvokeDynamicSupport.bootstrap with a trailing int parameter and binds that int to 0 at
   * position 4, leaving the four-parameter shape of bootstrapType.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    ItemTouchHelper$RecoverAnimation$1.Linkage$ link = ItemTouchHelper$RecoverAnimation$1.Linkage$.cells.get(1);
    if (link == null) {
      try {
        link = ItemTouchHelper$RecoverAnimation$1.Linkage$.keep(1, java.lang.invoke.MethodHandles.insertArguments(java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", ItemTouchHelper$RecoverAnimation$1.bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
      } catch (ReflectiveOperationException x) {
        link = ItemTouchHelper$RecoverAnimation$1.Linkage$.keep(1, null, ItemTouchHelper$RecoverAnimation$1.Linkage$.failure(x));
      } catch (LinkageError error) {
        link = ItemTouchHelper$RecoverAnimation$1.Linkage$.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) link.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class});
  }

  /**
   * Lists the receiver first, followed by the two constructor arguments; this must equal the body
   * handle's type after findSpecial prepends the receiver.
   */
  private static java.lang.invoke.MethodType constructorType() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[]{com.android.internal.widget.helper.ItemTouchHelper$RecoverAnimation$1.class, com.android.internal.widget.helper.ItemTouchHelper.RecoverAnimation.class, com.android.internal.widget.helper.ItemTouchHelper.class});
  }

  /**
   * findSpecial with this class as caller reaches the private body directly; reflective failures
   * are turned into LinkageErrors and cached in cell 2.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    ItemTouchHelper$RecoverAnimation$1.Linkage$ link = ItemTouchHelper$RecoverAnimation$1.Linkage$.cells.get(2);
    if (link == null) {
      try {
        link = ItemTouchHelper$RecoverAnimation$1.Linkage$.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(com.android.internal.widget.helper.ItemTouchHelper$RecoverAnimation$1.class, "$$robo$$com_android_internal_widget_helper_ItemTouchHelper_RecoverAnimation_1$__constructor__", ItemTouchHelper$RecoverAnimation$1.implConstructorType(), com.android.internal.widget.helper.ItemTouchHelper$RecoverAnimation$1.class), null);
      } catch (ReflectiveOperationException x) {
        link = ItemTouchHelper$RecoverAnimation$1.Linkage$.keep(2, null, ItemTouchHelper$RecoverAnimation$1.Linkage$.failure(x));
      } catch (LinkageError error) {
        link = ItemTouchHelper$RecoverAnimation$1.Linkage$.keep(2, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) link.get();
  }

  /**
   * Lacks the receiver because findSpecial adds it, giving (self, RecoverAnimation,
   * ItemTouchHelper)void.
   */
  private static java.lang.invoke.MethodType implConstructorType() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[]{com.android.internal.widget.helper.ItemTouchHelper.RecoverAnimation.class, com.android.internal.widget.helper.ItemTouchHelper.class});
  }

  /**
   * Links cell 3 from bootstrapHandle and onAnimationUpdateHandle with type (self,
   * ValueAnimator)void, then invokes the target exactly; thrown failures pass through unwrapped.
   */
  private static void linkOnAnimationUpdate(ItemTouchHelper$RecoverAnimation$1 self, ValueAnimator animator) {
    ItemTouchHelper$RecoverAnimation$1.Linkage$ link = ItemTouchHelper$RecoverAnimation$1.Linkage$.cells.get(3);
    if (link == null) {
      try {
        link = ItemTouchHelper$RecoverAnimation$1.Linkage$.keep(3, ItemTouchHelper$RecoverAnimation$1.Linkage$.site(ItemTouchHelper$RecoverAnimation$1.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onAnimationUpdate", ItemTouchHelper$RecoverAnimation$1.onAnimationUpdateType(), ItemTouchHelper$RecoverAnimation$1.onAnimationUpdateHandle()), null);
      } catch (LinkageError error) {
        link = ItemTouchHelper$RecoverAnimation$1.Linkage$.keep(3, null, error);
      }
    }
    try {
      ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(self, animator);
      return;
    } catch (Throwable x) {
      throw ItemTouchHelper$RecoverAnimation$1.Linkage$.pass(x);
    }
  }

  private static java.lang.invoke.MethodType onAnimationUpdateType() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[]{com.android.internal.widget.helper.ItemTouchHelper$RecoverAnimation$1.class, android.animation.ValueAnimator.class});
  }

  /**
   * Cell 4 holds the special handle to the private update body, resolved once and shared by every
   * instance.
   */
  private static java.lang.invoke.MethodHandle onAnimationUpdateHandle() {
    ItemTouchHelper$RecoverAnimation$1.Linkage$ link = ItemTouchHelper$RecoverAnimation$1.Linkage$.cells.get(4);
    if (link == null) {
      try {
        link = ItemTouchHelper$RecoverAnimation$1.Linkage$.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(com.android.internal.widget.helper.ItemTouchHelper$RecoverAnimation$1.class, "$$robo$$com_android_internal_widget_helper_ItemTouchHelper_RecoverAnimation_1$onAnimationUpdate", ItemTouchHelper$RecoverAnimation$1.implOnAnimationUpdateType(), com.android.internal.widget.helper.ItemTouchHelper$RecoverAnimation$1.class), null);
      } catch (ReflectiveOperationException x) {
        link = ItemTouchHelper$RecoverAnimation$1.Linkage$.keep(4, null, ItemTouchHelper$RecoverAnimation$1.Linkage$.failure(x));
      } catch (LinkageError error) {
        link = ItemTouchHelper$RecoverAnimation$1.Linkage$.keep(4, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) link.get();
  }

  private static java.lang.invoke.MethodType implOnAnimationUpdateType() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[]{android.animation.ValueAnimator.class});
  }

  /**
   * No body handle is passed, so site sees just lookup, "initializing" and initType; the Object
   * the target returns becomes this instance's __robo_data__.
   */
  private static Object linkInit(ItemTouchHelper$RecoverAnimation$1 self) {
    ItemTouchHelper$RecoverAnimation$1.Linkage$ link = ItemTouchHelper$RecoverAnimation$1.Linkage$.cells.get(5);
    if (link == null) {
      try {
        link = ItemTouchHelper$RecoverAnimation$1.Linkage$.keep(5, ItemTouchHelper$RecoverAnimation$1.Linkage$.site(ItemTouchHelper$RecoverAnimation$1.initHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", ItemTouchHelper$RecoverAnimation$1.initType()), null);
      } catch (LinkageError error) {
        link = ItemTouchHelper$RecoverAnimation$1.Linkage$.keep(5, null, error);
      }
    }
    try {
      return (java.lang.Object) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(self);
    } catch (Throwable x) {
      throw ItemTouchHelper$RecoverAnimation$1.Linkage$.pass(x);
    }
  }

  /**
   * Cell 6 holds the handle to InvokeDynamicSupport.bootstrapInit, typed by bootstrapInitType as
   * (Lookup, String, MethodType) returning CallSite.
   */
  private static java.lang.invoke.MethodHandle initHandle() {
    ItemTouchHelper$RecoverAnimation$1.Linkage$ link = ItemTouchHelper$RecoverAnimation$1.Linkage$.cells.get(6);
    if (link == null) {
      try {
        link = ItemTouchHelper$RecoverAnimation$1.Linkage$.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", ItemTouchHelper$RecoverAnimation$1.bootstrapInitType()), null);
      } catch (ReflectiveOperationException x) {
        link = ItemTouchHelper$RecoverAnimation$1.Linkage$.keep(6, null, ItemTouchHelper$RecoverAnimation$1.Linkage$.failure(x));
      } catch (LinkageError error) {
        link = ItemTouchHelper$RecoverAnimation$1.Linkage$.keep(6, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) link.get();
  }

  private static java.lang.invoke.MethodType bootstrapInitType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
  }

  private static java.lang.invoke.MethodType initType() {
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new Class<?>[]{com.android.internal.widget.helper.ItemTouchHelper$RecoverAnimation$1.class});
  }
}
