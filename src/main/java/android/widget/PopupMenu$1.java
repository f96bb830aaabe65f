/*
 * Acts as the MenuBuilder callback of a PopupMenu: a selected item is handed to the owner's click
 * listener, whose boolean answer is returned, and mode changes are ignored. Each callback and the
 * constructor go through a static link method. On first call, that method asks
 * InvokeDynamicSupport's bootstrap for a CallSite aimed at the matching private $$robo$$ method
 * and stores it in a Linkage cell; later calls reuse that site. The constructor stores owner, then
 * fills __robo_data__ through a separate "initializing" site, and only then runs the constructor
 * site. The cells are static, so all instances share one linked site per slot.
 */
package android.widget;

import android.view.MenuItem;

import com.android.internal.view.menu.MenuBuilder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * A Callback class used to notify the selection of a menu item.
 */
public class PopupMenu$1 implements MenuBuilder.Callback, ShadowedObject {
  /**
   * Per-instance data returned by the "initializing" call site; $$robo$init sets it and
   * $$robo$getData hands it out.
   */
  public java.lang.Object __robo_data__;
  /**
   * The PopupMenu whose listener field the selection body reads; only the one-argument constructor
   * sets it.
   */
  PopupMenu owner;

  /**
   * Empty body, but constructorHandle looks it up by name, so its name and its (PopupMenu)
   * parameter list must stay in step with constructorType.
   */
  private void $$robo$$android_widget_PopupMenu_1$__constructor__(PopupMenu owner) {}

  /**
   * Selection logic reached through cell 3's call site: if the owner has a click listener, its
   * result is returned unchanged; otherwise false reports the item as not handled.
   */
  private final boolean $$robo$$android_widget_PopupMenu_1$onMenuItemSelected(MenuBuilder menu, MenuItem item) {
    if (owner.mMenuItemClickListener != null) {
      return owner.mMenuItemClickListener.onMenuItemClick(item);
    }
    return false;
  }

  /**
   * Target of the mode-change site; its empty body makes mode changes do nothing.
   */
  private final void $$robo$$android_widget_PopupMenu_1$onMenuModeChange(MenuBuilder menu) {
  }

  private void __constructor__(PopupMenu owner) {
    $$robo$$android_widget_PopupMenu_1$__constructor__(owner);
  }

  /**
   * owner is assigned before $$robo$init and linkConstructor run, so any code reached through
   * those sites already finds it set.
   */
  PopupMenu$1(PopupMenu owner) {
    this.owner = owner;
    $$robo$init();
    linkConstructor(this, owner);
  }

/**
 * Passes the selected item on to the owning menu's click listener.
 * 
 * @return true if the menu item invocation was handled, false otherwise.
 */  @Override public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
    // Goes through cell 3's site instead of calling the private body directly; if linking failed,
    // the stored error is thrown here on every call.
    return linkOnMenuItemSelected(this,menu,item);
  }

/**
 * Called when the mode of the menu changes (for example, from icon to expanded).
 * 
 * @param menu The menu that triggered the mode change.
 */  @Override public void onMenuModeChange(MenuBuilder menu) {
    linkOnMenuModeChange(this, menu);
  }

  /**
   * Leaves owner null and skips the constructor site; only __robo_data__ is set up.
   */
  public PopupMenu$1() {
    $$robo$init();
  }

  /**
   * The null check keeps the first data object if this runs again, instead of replacing it.
   */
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
   * Slot 0 caches the constructor site. Linking is tried only while the cell is empty, and a
   * LinkageError from bootstrapping is stored too, so every later construction rethrows it without
   * retrying.
   */
  private static void linkConstructor(PopupMenu$1 receiver, PopupMenu owner) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.call(bootstrap(), MethodHandles.lookup(), "__constructor__",
            constructorSiteType(), constructorHandle()), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(0, null, e);
      }
    }
    // invokeExact needs the static argument types to equal constructorSiteType exactly,
    // (PopupMenu$1, PopupMenu)void, or it fails with WrongMethodTypeException. Whatever the target
    // throws passes out unchanged via Linkage.pass.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(receiver, owner);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * InvokeDynamicSupport.bootstrap is looked up with an extra trailing int parameter;
   * insertArguments at position 4 fixes that int to 0, leaving a handle of exactly bootstrapType's
   * shape that Linkage.call invokes with four arguments.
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
    return MethodType.methodType(void.class, PopupMenu$1.class, PopupMenu.class);
  }

  /**
   * findSpecial with PopupMenu$1 as caller yields a handle that takes the receiver first, so
   * constructorType's (PopupMenu)void becomes (PopupMenu$1, PopupMenu)void, which matches
   * constructorSiteType as Linkage.call demands.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(PopupMenu$1.class,
            "$$robo$$android_widget_PopupMenu_1$__constructor__", constructorType(), PopupMenu$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, PopupMenu.class);
  }

  /**
   * Cell 4 holds the direct handle to the private selection body, and cell 3 holds the CallSite
   * built around it. Only LinkageError is caught, because Linkage.call turns every other non-Error
   * failure into BootstrapMethodError, itself a LinkageError.
   */
  private static boolean linkOnMenuItemSelected(PopupMenu$1 receiver, MenuBuilder menu, MenuItem item) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.call(bootstrap(), MethodHandles.lookup(), "onMenuItemSelected",
            onMenuItemSelectedSiteType(), onMenuItemSelectedHandle()), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(3, null, e);
      }
    }
    try {
      // The (boolean) cast fixes invokeExact's return type; it must equal the site type's boolean.
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, menu, item);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType onMenuItemSelectedSiteType() {
    return MethodType.methodType(boolean.class, PopupMenu$1.class, MenuBuilder.class, MenuItem.class);
  }

  /**
   * A reflective lookup failure becomes a LinkageError through Linkage.failure, so it is cached in
   * the cell like any other linking failure.
   */
  private static MethodHandle onMenuItemSelectedHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(PopupMenu$1.class,
            "$$robo$$android_widget_PopupMenu_1$onMenuItemSelected", onMenuItemSelectedType(), PopupMenu$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType onMenuItemSelectedType() {
    return MethodType.methodType(boolean.class, MenuBuilder.class, MenuItem.class);
  }

  /**
   * The same two-cell scheme serves mode changes, with the site in slot 5 and the handle in slot
   * 6.
   */
  private static void linkOnMenuModeChange(PopupMenu$1 receiver, MenuBuilder menu) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.call(bootstrap(), MethodHandles.lookup(), "onMenuModeChange",
            onMenuModeChangeSiteType(), onMenuModeChangeHandle()), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(5, null, e);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(receiver, menu);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType onMenuModeChangeSiteType() {
    return MethodType.methodType(void.class, PopupMenu$1.class, MenuBuilder.class);
  }

  private static MethodHandle onMenuModeChangeHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(PopupMenu$1.class,
            "$$robo$$android_widget_PopupMenu_1$onMenuModeChange", onMenuModeChangeType(), PopupMenu$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType onMenuModeChangeType() {
    return MethodType.methodType(void.class, MenuBuilder.class);
  }

  /**
   * Slot 7 holds the site that produces __robo_data__. It is bootstrapped with only lookup, name
   * and type, and no target handle, so Linkage.call checks it against initializingSiteType,
   * (PopupMenu$1)Object.
   */
  private static Object linkInitializing(PopupMenu$1 receiver) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, Linkage.call(initializingBootstrap(), MethodHandles.lookup(), "initializing",
            initializingSiteType()), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(7, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodHandle initializingBootstrap() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initializingSiteType() {
    return MethodType.methodType(Object.class, PopupMenu$1.class);
  }


  // Links each call site once; the first result or linkage error is kept per cell.
  private static final class Linkage {
    /**
     * Nine slots, 0 through 8, one for each cached site or handle above; a new site needs its own
     * index and a larger array.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet admits only the first Linkage into an empty slot. A thread that loses the race
     * drops its own result and returns the winner's, so all threads see one site or one error per
     * slot.
     */
    static Linkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }

    /**
     * A stored error is rethrown on each access, so a slot that failed to link never succeeds
     * later.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }

    /**
     * args are (lookup, name, site type, ...), so args[2] is the expected MethodType. A result
     * that is not a CallSite, or whose target type differs, is rejected. Errors pass through as
     * they are, and any other throwable is wrapped in BootstrapMethodError.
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
     * A LinkageError cause is returned as is. Otherwise the default IncompatibleClassChangeError
     * is replaced by a narrower type: for example, NoSuchMethodException("m") becomes
     * NoSuchMethodError("m"), whose cause is that exception, or the exception's own cause if it
     * has one.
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
     * Rethrows any Throwable without wrapping, since the cast to T is erased and checked
     * exceptions escape undeclared. The RuntimeException return type lets callers write throw
     * Linkage.pass(e), which ends the branch.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
