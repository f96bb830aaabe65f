/*
 * Implements an Interpolator whose curve is a quintic ease-out, with the constructor and
 * getInterpolation each routed through a Robolectric call site instead of running their bodies
 * inline. On first use, each link method builds a CallSite through InvokeDynamicSupport and caches
 * it in one slot of Linkage$.cells. It then invokes the site's target with the receiver and
 * arguments, and that target reaches the private $$robo$$-prefixed body through a findSpecial
 * handle, which is also cached. The constructor runs $$robo$init first, filling __robo_data__ from
 * the linked "initializing" site, and only then links and invokes the constructor site.
 */
package com.android.internal.widget.helper;

import android.view.animation.Interpolator;

import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

public class ItemTouchHelper$Callback$2 implements Interpolator, ShadowedObject {
  /**
   * Delegates straight to the empty $$robo$$ constructor body, so calling it changes no state on
   * the instance.
   */
  private void __constructor__() {
    $$robo$$com_android_internal_widget_helper_ItemTouchHelper_Callback_2$__constructor__();
  }

  /**
   * __robo_data__ is filled before the constructor site in cell 0 is resolved and invoked with
   * this.
   */
  ItemTouchHelper$Callback$2() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  public float getInterpolation(float t) {
    return linkGetInterpolation(this, t);
  }

  private void $$robo$$com_android_internal_widget_helper_ItemTouchHelper_Callback_2$__constructor__() {
  }

  // Quintic ease-out curve.
  private final float $$robo$$com_android_internal_widget_helper_ItemTouchHelper_Callback_2$getInterpolation(float t) {
    // Shifting by one maps inputs 0..1 onto -1..0, so (t-1)^5 + 1 rises from 0 to 1 and flattens
    // near the end; for example t = 0.5 gives -0.5, then -0.03125, then 0.96875, while t = 0 gives
    // 0 and t = 1 gives 1. Inputs are not clamped, so t = 2 returns 2.
    t -= 1.0f;
    return t * t * t * t * t + 1.0f;
  }

  protected void $$robo$init() {
    // The null check means only the first call per instance asks the linked site for data; later
    // calls keep the object already stored.
    if ( __robo_data__ == null ) {
      __robo_data__ = linkInit(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Holds the object returned by the "initializing" call site; it stays null until $$robo$init
   * runs and is read back by $$robo$getData.
   */
  public Object __robo_data__;

  // Caches linked call sites and method handles, one slot per link.
  private static final class Linkage$ {
    /**
     * Seven slots, one per link method: 0 constructor site, 1 bootstrap handle, 2 constructor
     * body, 3 getInterpolation site, 4 its body, 5 initializing site, 6 init bootstrap handle. A
     * null slot means not yet linked.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

    /**
     * Each entry is meaningful through only one of value and error, because keep is passed either
     * a result with a null error or a null value with the failure.
     */
    final Object value;

    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet from null lets the first finished link win; a racing thread drops its own
     * entry and returns the stored one, so all callers share one CallSite or one cached error.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    /**
     * A cached failure is rethrown on every call, so a link that failed once keeps failing the
     * same way and is never retried.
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
     * A LinkageError cause is returned as is; otherwise IllegalAccessException maps to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else stays IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException caught) {
      if (caught.getCause() instanceof LinkageError) return (LinkageError) caught.getCause();
      LinkageError error = new IncompatibleClassChangeError(caught.getMessage());
      if (caught instanceof IllegalAccessException) error = new IllegalAccessError(caught.getMessage());
      if (caught instanceof NoSuchMethodException) error = new NoSuchMethodError(caught.getMessage());
      if (caught instanceof NoSuchFieldException) error = new NoSuchFieldError(caught.getMessage());
      // The cause is the underlying cause when there is one, else the reflective exception itself,
      // so the first stack trace is kept.
      error.initCause(caught.getCause() == null ? caught : caught.getCause());
      return error;
    }

    /**
     * parameters are (lookup, name, MethodType[, body handle]); the returned site's target type
     * must equal parameters[2] exactly.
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
     * Requires a bootstrap whose first of at least two parameters is a Lookup. Its result is
     * passed through an identity handle for the class in parameters[2], so a result of the wrong
     * type surfaces as BootstrapMethodError.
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
   * Bootstraps cell 0 as a "__constructor__" site typed (Callback$2)void over the constructor body
   * handle; a linking failure is cached, so later constructions throw the same error.
   */
  private static void linkConstructor(ItemTouchHelper$Callback$2 self) {
    ItemTouchHelper$Callback$2.Linkage$ link = ItemTouchHelper$Callback$2.Linkage$.cells.get(0);
    if (link == null) {
      try {
        link = ItemTouchHelper$Callback$2.Linkage$.keep(0, ItemTouchHelper$Callback$2.Linkage$.site(ItemTouchHelper$Callback$2.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", ItemTouchHelper$Callback$2.constructorType(), ItemTouchHelper$Callback$2.constructorHandle()), null);
      } catch (LinkageError error) {
        link = ItemTouchHelper$Callback$2.Linkage$.keep(0, null, error);
      }
    }
    // invokeExact needs the static argument types to match constructorType exactly, and pass
    // rethrows whatever the target throws without wrapping it.
    try {
      ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(self);
      return;
    } catch (Throwable x) {
      throw ItemTouchHelper$Callback$2.Linkage$.pass(x);
    }
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrap with an extra trailing int, then fixes that int to 0
   * at index 4, leaving a handle whose type matches bootstrapType.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    ItemTouchHelper$Callback$2.Linkage$ link = ItemTouchHelper$Callback$2.Linkage$.cells.get(1);
    if (link == null) {
      try {
        link = ItemTouchHelper$Callback$2.Linkage$.keep(1, java.lang.invoke.MethodHandles.insertArguments(java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", ItemTouchHelper$Callback$2.bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
      } catch (ReflectiveOperationException x) {
        link = ItemTouchHelper$Callback$2.Linkage$.keep(1, null, ItemTouchHelper$Callback$2.Linkage$.failure(x));
      } catch (LinkageError error) {
        link = ItemTouchHelper$Callback$2.Linkage$.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) link.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class});
  }

  /**
   * The receiver is an explicit first parameter because call site targets take self; findSpecial
   * on implConstructorType prepends it, so the two types agree as site demands.
   */
  private static java.lang.invoke.MethodType constructorType() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[]{com.android.internal.widget.helper.ItemTouchHelper$Callback$2.class});
  }

  /**
   * findSpecial with this class as caller binds directly to the private body without virtual
   * dispatch; a reflective failure is converted by failure and cached in cell 2.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    ItemTouchHelper$Callback$2.Linkage$ link = ItemTouchHelper$Callback$2.Linkage$.cells.get(2);
    if (link == null) {
      try {
        link = ItemTouchHelper$Callback$2.Linkage$.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(com.android.internal.widget.helper.ItemTouchHelper$Callback$2.class, "$$robo$$com_android_internal_widget_helper_ItemTouchHelper_Callback_2$__constructor__", ItemTouchHelper$Callback$2.implConstructorType(), com.android.internal.widget.helper.ItemTouchHelper$Callback$2.class), null);
      } catch (ReflectiveOperationException x) {
        link = ItemTouchHelper$Callback$2.Linkage$.keep(2, null, ItemTouchHelper$Callback$2.Linkage$.failure(x));
      } catch (LinkageError error) {
        link = ItemTouchHelper$Callback$2.Linkage$.keep(2, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) link.get();
  }

  private static java.lang.invoke.MethodType implConstructorType() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[]{});
  }

  /**
   * Links cell 3 like the constructor, with type (Callback$2, float)float; the (float) cast on the
   * invokeExact result is needed for the call type to match exactly.
   */
  private static float linkGetInterpolation(ItemTouchHelper$Callback$2 self, float t) {
    ItemTouchHelper$Callback$2.Linkage$ link = ItemTouchHelper$Callback$2.Linkage$.cells.get(3);
    if (link == null) {
      try {
        link = ItemTouchHelper$Callback$2.Linkage$.keep(3, ItemTouchHelper$Callback$2.Linkage$.site(ItemTouchHelper$Callback$2.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "getInterpolation", ItemTouchHelper$Callback$2.getInterpolationType(), ItemTouchHelper$Callback$2.getInterpolationHandle()), null);
      } catch (LinkageError error) {
        link = ItemTouchHelper$Callback$2.Linkage$.keep(3, null, error);
      }
    }
    try {
      return (float) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(self, t);
    } catch (Throwable x) {
      throw ItemTouchHelper$Callback$2.Linkage$.pass(x);
    }
  }

  private static java.lang.invoke.MethodType getInterpolationType() {
    return java.lang.invoke.MethodType.methodType(float.class, new Class<?>[]{com.android.internal.widget.helper.ItemTouchHelper$Callback$2.class, float.class});
  }

  private static java.lang.invoke.MethodHandle getInterpolationHandle() {
    ItemTouchHelper$Callback$2.Linkage$ link = ItemTouchHelper$Callback$2.Linkage$.cells.get(4);
    if (link == null) {
      try {
        link = ItemTouchHelper$Callback$2.Linkage$.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(com.android.internal.widget.helper.ItemTouchHelper$Callback$2.class, "$$robo$$com_android_internal_widget_helper_ItemTouchHelper_Callback_2$getInterpolation", ItemTouchHelper$Callback$2.implGetInterpolationType(), com.android.internal.widget.helper.ItemTouchHelper$Callback$2.class), null);
      } catch (ReflectiveOperationException x) {
        link = ItemTouchHelper$Callback$2.Linkage$.keep(4, null, ItemTouchHelper$Callback$2.Linkage$.failure(x));
      } catch (LinkageError error) {
        link = ItemTouchHelper$Callback$2.Linkage$.keep(4, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) link.get();
  }

  private static java.lang.invoke.MethodType implGetInterpolationType() {
    return java.lang.invoke.MethodType.methodType(float.class, new Class<?>[]{float.class});
  }

  /**
   * Bootstraps through initHandle with no body handle, so site receives only lookup, name and
   * type; the target's Object result becomes __robo_data__.
   */
  private static Object linkInit(ItemTouchHelper$Callback$2 self) {
    ItemTouchHelper$Callback$2.Linkage$ link = ItemTouchHelper$Callback$2.Linkage$.cells.get(5);
    if (link == null) {
      try {
        link = ItemTouchHelper$Callback$2.Linkage$.keep(5, ItemTouchHelper$Callback$2.Linkage$.site(ItemTouchHelper$Callback$2.initHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", ItemTouchHelper$Callback$2.initType()), null);
      } catch (LinkageError error) {
        link = ItemTouchHelper$Callback$2.Linkage$.keep(5, null, error);
      }
    }
    try {
      return (java.lang.Object) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(self);
    } catch (Throwable x) {
      throw ItemTouchHelper$Callback$2.Linkage$.pass(x);
    }
  }

  /**
   * Cell 6 holds InvokeDynamicSupport.bootstrapInit, whose three-parameter type comes from
   * bootstrapInitType.
   */
  private static java.lang.invoke.MethodHandle initHandle() {
    ItemTouchHelper$Callback$2.Linkage$ link = ItemTouchHelper$Callback$2.Linkage$.cells.get(6);
    if (link == null) {
      try {
        link = ItemTouchHelper$Callback$2.Linkage$.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", ItemTouchHelper$Callback$2.bootstrapInitType()), null);
      } catch (ReflectiveOperationException x) {
        link = ItemTouchHelper$Callback$2.Linkage$.keep(6, null, ItemTouchHelper$Callback$2.Linkage$.failure(x));
      } catch (LinkageError error) {
        link = ItemTouchHelper$Callback$2.Linkage$.keep(6, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) link.get();
  }

  private static java.lang.invoke.MethodType bootstrapInitType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
  }

  private static java.lang.invoke.MethodType initType() {
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new Class<?>[]{com.android.internal.widget.helper.ItemTouchHelper$Callback$2.class});
  }
}
