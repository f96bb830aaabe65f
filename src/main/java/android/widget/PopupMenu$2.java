/*
 * Serves as a PopupMenu's PopupWindow dismiss listener: on dismissal it calls the owner's dismiss
 * listener, if one is set, and passes it the owner. onDismiss and the constructor reach their
 * private $$robo$$ bodies only through CallSites that InvokeDynamicSupport bootstraps on first
 * use. These sites are cached in the class's seven static Linkage cells. Construction sets owner,
 * then creates __robo_data__ through the "initializing" site, then runs the constructor site.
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

public class PopupMenu$2 implements PopupWindow.OnDismissListener, ShadowedObject {
  /**
   * Set at most once per instance by $$robo$init, from the object the initializing site returns.
   */
  public java.lang.Object __robo_data__;
  /**
   * Read by the dismiss body; the no-argument constructor leaves it null.
   */
  PopupMenu owner;

  /**
   * constructorHandle looks this up by name, so renaming it or changing its parameters breaks the
   * linking of cell 2.
   */
  private void $$robo$$android_widget_PopupMenu_2$__constructor__(PopupMenu owner) {}

  /**
   * The argument handed to the listener is the owning PopupMenu rather than the window, so
   * listeners receive the menu that closed.
   */
  private final void $$robo$$android_widget_PopupMenu_2$onDismiss() {
    if (owner.mOnDismissListener != null) {
      owner.mOnDismissListener.onDismiss(owner);
    }
  }

  private void __constructor__(PopupMenu owner) {
    $$robo$$android_widget_PopupMenu_2$__constructor__(owner);
  }

  /**
   * Order matters: owner first, then data, then the constructor site.
   */
  PopupMenu$2(PopupMenu owner) {
    this.owner = owner;
    $$robo$init();
    linkConstructor(this, owner);
  }

  /**
   * Routed through cell 3; the real work is in the private onDismiss body.
   */
  @Override public void onDismiss() {
    linkOnDismiss(this);
  }

  public PopupMenu$2() {
    $$robo$init();
  }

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
   * Cell 0 caches the constructor site. A bootstrap failure is cached as well, so every later
   * construction rethrows that same error.
   */
  private static void linkConstructor(PopupMenu$2 receiver, PopupMenu owner) {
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
      ((CallSite) linkage.get()).getTarget().invokeExact(receiver, owner);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Cell 1 holds InvokeDynamicSupport.bootstrap with its final int argument bound to 0, which
   * gives a four-argument handle matching bootstrapType.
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
    return MethodType.methodType(void.class, PopupMenu$2.class, PopupMenu.class);
  }

  /**
   * Cell 2 keeps the findSpecial handle, whose type gains the receiver in front: (PopupMenu)void
   * becomes (PopupMenu$2, PopupMenu)void, as constructorSiteType requires.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(PopupMenu$2.class,
            "$$robo$$android_widget_PopupMenu_2$__constructor__", constructorType(), PopupMenu$2.class), null);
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
   * Cell 3 is the dismiss site and cell 4 the direct handle it wraps. The call passes only the
   * receiver, matching onDismissSiteType, (PopupMenu$2)void.
   */
  private static void linkOnDismiss(PopupMenu$2 receiver) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.call(bootstrap(), MethodHandles.lookup(), "onDismiss",
            onDismissSiteType(), onDismissHandle()), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(3, null, e);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType onDismissSiteType() {
    return MethodType.methodType(void.class, PopupMenu$2.class);
  }

  private static MethodHandle onDismissHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(PopupMenu$2.class,
            "$$robo$$android_widget_PopupMenu_2$onDismiss", onDismissType(), PopupMenu$2.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType onDismissType() {
    return MethodType.methodType(void.class);
  }

  /**
   * Cell 5 is the initializing site and cell 6 its bootstrapInit handle; this site gets no target
   * handle, only lookup, name and initializingSiteType.
   */
  private static Object linkInitializing(PopupMenu$2 receiver) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.call(initializingBootstrap(), MethodHandles.lookup(), "initializing",
            initializingSiteType()), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(5, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodHandle initializingBootstrap() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initializingSiteType() {
    return MethodType.methodType(Object.class, PopupMenu$2.class);
  }


  // Links each call site once; the first result or linkage error is kept per cell.
  private static final class Linkage {
    /**
     * Seven slots, 0 to 6, each used by one accessor above.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first writer wins, and the others adopt the stored Linkage, so all callers agree on one
     * result.
     */
    static Linkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }

    Object get() {
      if (error != null) throw error;
      return value;
    }

    /**
     * Rejects a result that is not a CallSite, or whose target type differs from args[2], the
     * requested site type.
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
     * For example, an IllegalAccessException without a cause becomes an IllegalAccessError with
     * the same message and the exception as its cause.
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
     * Lets checked throwables from invokeExact escape unchanged and undeclared.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
