/*
 * Adapts a PopupMenu's anchor view into a ForwardingListener. When forwarding starts it shows the
 * owner's menu, when forwarding stops it dismisses it, and getPopup returns the popup held by the
 * owner's mPopup; both forwarding hooks report true. Each overridden hook, and the constructor,
 * calls a static link method that builds a CallSite through InvokeDynamicSupport on first use and
 * caches it, together with any linking error, in one of eleven static Linkage cells. The
 * constructor passes anchor to the superclass, stores owner, creates __robo_data__ through the
 * "initializing" site, then runs the constructor site.
 */
package android.widget;

import android.view.View;

import com.android.internal.view.menu.ShowableListMenu;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PopupMenu$3 extends ForwardingListener implements ShadowedObject {
  /**
   * Filled by $$robo$init and returned by $$robo$getData.
   */
  public java.lang.Object __robo_data__;
  /**
   * The menu that show, dismiss and getPopup act on; it is null when the no-argument constructor
   * is used.
   */
  PopupMenu owner;

  /**
   * Lookup target for cell 2; its (PopupMenu, View) parameters must match constructorType.
   */
  private void $$robo$$android_widget_PopupMenu_3$__constructor__(PopupMenu owner, View anchor) {}

  /**
   * Shows the owner's menu, then returns true regardless of what show did.
   */
  private final boolean $$robo$$android_widget_PopupMenu_3$onForwardingStarted() {
    owner.show();
    return true;
  }

  /**
   * Dismisses the owner's menu and likewise returns true unconditionally.
   */
  private final boolean $$robo$$android_widget_PopupMenu_3$onForwardingStopped() {
    owner.dismiss();
    return true;
  }

  /**
   * Reads owner.mPopup at call time, so the result follows whatever popup the owner holds at that
   * moment.
   */
  private final ShowableListMenu $$robo$$android_widget_PopupMenu_3$getPopup() {
    return owner.mPopup.getPopup();
  }

  private void __constructor__(PopupMenu owner, View anchor) {
    $$robo$$android_widget_PopupMenu_3$__constructor__(owner, anchor);
  }

  /**
   * super(anchor) must come first by language rule; owner is set next so the linked calls that
   * follow find it.
   */
  PopupMenu$3(PopupMenu owner, View anchor) {
    super(anchor);
    this.owner = owner;
    $$robo$init();
    linkConstructor(this, owner, anchor);
  }

  @Override protected boolean onForwardingStarted() {
    return linkOnForwardingStarted(this);
  }

  @Override protected boolean onForwardingStopped() {
    return linkOnForwardingStopped(this);
  }

/**
 * {@inheritDoc}
 * This implementation returns the popup of the owning menu.
 */  @Override public ShowableListMenu getPopup() {
    // Delegates through cell 7; the private body fetches the popup from the owner.
    return linkGetPopup(this);
  }

  public PopupMenu$3() {
    $$robo$init();
  }

  /**
   * Overrides the superclass version; the null check means __robo_data__ is created only once per
   * instance, even if this runs more than once.
   */
  @Override
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 holds the constructor site, typed (PopupMenu$3, PopupMenu, View)void; a stored linking
   * error is rethrown on every later construction.
   */
  private static void linkConstructor(PopupMenu$3 receiver, PopupMenu owner, View anchor) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.call(bootstrap(), MethodHandles.lookup(), "__constructor__",
            constructorSiteType(), constructorHandle()), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(receiver, owner, anchor);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Cell 1 binds the trailing int parameter of InvokeDynamicSupport.bootstrap to 0, so the handle
   * fits bootstrapType's four parameters.
   */
  private static MethodHandle bootstrap() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class);
  }

  private static MethodType constructorSiteType() {
    return MethodType.methodType(void.class, PopupMenu$3.class, PopupMenu.class, View.class);
  }

  /**
   * findSpecial prepends the receiver, turning constructorType's (PopupMenu, View)void into the
   * site type's (PopupMenu$3, PopupMenu, View)void.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(PopupMenu$3.class,
            "$$robo$$android_widget_PopupMenu_3$__constructor__", constructorType(), PopupMenu$3.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, PopupMenu.class, View.class);
  }

  /**
   * Cell 3 is the start site and cell 4 its direct handle. Both forwarding sites share
   * forwardingSiteType, (PopupMenu$3)boolean, because the two hooks have the same shape.
   */
  private static boolean linkOnForwardingStarted(PopupMenu$3 receiver) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.call(bootstrap(), MethodHandles.lookup(), "onForwardingStarted",
            forwardingSiteType(), onForwardingStartedHandle()), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(3, null, e);
      }
    }
    try {
      // invokeExact requires the (boolean) cast to match the site's return type exactly; a boxed
      // or missing cast fails at run time.
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType forwardingSiteType() {
    return MethodType.methodType(boolean.class, PopupMenu$3.class);
  }

  /**
   * A failed lookup is turned into a LinkageError by Linkage.failure and cached in cell 4, so the
   * start site cannot be built afterward.
   */
  private static MethodHandle onForwardingStartedHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(PopupMenu$3.class,
            "$$robo$$android_widget_PopupMenu_3$onForwardingStarted", forwardingType(), PopupMenu$3.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Shared by both forwarding handles; findSpecial adds the receiver to produce
   * forwardingSiteType.
   */
  private static MethodType forwardingType() {
    return MethodType.methodType(boolean.class);
  }

  /**
   * Cells 5 and 6 play the same two roles for the stop hook as cells 3 and 4 do for the start
   * hook.
   */
  private static boolean linkOnForwardingStopped(PopupMenu$3 receiver) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.call(bootstrap(), MethodHandles.lookup(), "onForwardingStopped",
            forwardingSiteType(), onForwardingStoppedHandle()), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(5, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodHandle onForwardingStoppedHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(PopupMenu$3.class,
            "$$robo$$android_widget_PopupMenu_3$onForwardingStopped", forwardingType(), PopupMenu$3.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Cell 7 is the getPopup site and cell 8 its handle. The cast to ShowableListMenu below must
   * match getPopupSiteType's return type.
   */
  private static ShowableListMenu linkGetPopup(PopupMenu$3 receiver) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, Linkage.call(bootstrap(), MethodHandles.lookup(), "getPopup",
            getPopupSiteType(), getPopupHandle()), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(7, null, e);
      }
    }
    try {
      return (ShowableListMenu) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType getPopupSiteType() {
    return MethodType.methodType(ShowableListMenu.class, PopupMenu$3.class);
  }

  private static MethodHandle getPopupHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8, MethodHandles.lookup().findSpecial(PopupMenu$3.class,
            "$$robo$$android_widget_PopupMenu_3$getPopup", getPopupType(), PopupMenu$3.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType getPopupType() {
    return MethodType.methodType(ShowableListMenu.class);
  }

  /**
   * Cell 9 is the initializing site and cell 10 its bootstrapInit handle, whose parameters are
   * only lookup, name and type.
   */
  private static Object linkInitializing(PopupMenu$3 receiver) {
    Linkage linkage = Linkage.cells.get(9);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(9, Linkage.call(initializingBootstrap(), MethodHandles.lookup(), "initializing",
            initializingSiteType()), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(9, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodHandle initializingBootstrap() {
    Linkage linkage = Linkage.cells.get(10);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(10, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(10, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initializingSiteType() {
    return MethodType.methodType(Object.class, PopupMenu$3.class);
  }


  // Links each call site once; the first result or linkage error is kept per cell.
  private static final class Linkage {
    /**
     * Eleven cells, indices 0 through 10; adding a site means taking the next index and enlarging
     * this array.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the earliest result per slot, and every caller receives that stored
     * instance, even a caller whose own attempt lost.
     */
    static Linkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }

    /**
     * A cell that caught a linking error throws it on each get and never yields a value.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }

    /**
     * Runs the bootstrap with (lookup, name, site type, handle), then checks that the result is a
     * CallSite whose target type equals args[2].
     */
    static Object call(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * The default is IncompatibleClassChangeError, narrowed for access, method and field misses; a
     * LinkageError already present as the cause is reused directly.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) e = new IllegalAccessError(cause.getMessage());
      if (cause instanceof NoSuchMethodException) e = new NoSuchMethodError(cause.getMessage());
      if (cause instanceof NoSuchFieldException) e = new NoSuchFieldError(cause.getMessage());
      e.initCause(cause.getCause() == null ? cause : cause.getCause());
      return e;
    }

    /**
     * Throws t unchanged by way of an erased generic cast; the declared return value is never
     * produced.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
