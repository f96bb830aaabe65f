/*
 * Runs one queued shared-preferences disk write. It writes a commit result to file while holding
 * the outer instance's writing lock, lowers the outer instance's in-flight write counter under its
 * other lock, then runs an optional follow-up task. The constructor, run and per-instance data
 * setup do not run their bodies directly: each goes through a call site bootstrapped by
 * Robolectric's InvokeDynamicSupport, whose target can be the private $$robo$$ method holding the
 * real body. Call sites and method handles are built lazily on first use and kept in the static
 * Linkage cells, so later calls reuse them and a failure seen once is rethrown every time.
 */
package android.app;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SharedPreferencesImpl$1
  implements Runnable, ShadowedObject
{
  SharedPreferencesImpl outer;
  SharedPreferencesImpl.MemoryCommitResult commitResult;
  boolean isFromSyncCommit;
  Runnable postWriteRunnable;
  /**
   * Per-instance data from the initializing call site, set at most once by $$robo$init and
   * returned by $$robo$getData.
   */
  public Object __robo_data__;

  /**
   * Leaves all four task fields null, so run on such an instance would fail when it dereferences
   * outer.
   */
  public SharedPreferencesImpl$1()
  {
    $$robo$init();
  }

  /**
   * The fields are assigned here, before any routed call, because the routed constructor body is
   * empty; data setup must precede invokeConstructor so the target sees an initialized instance.
   */
  SharedPreferencesImpl$1(SharedPreferencesImpl prefs, SharedPreferencesImpl.MemoryCommitResult commitResult, boolean isFromSyncCommit, Runnable postWriteRunnable) { this.outer = prefs; this.commitResult = commitResult; this.isFromSyncCommit = isFromSyncCommit; this.postWriteRunnable = postWriteRunnable;
    $$robo$init(); invokeConstructor(this, prefs, commitResult, isFromSyncCommit, postWriteRunnable); }

  private void __constructor__(SharedPreferencesImpl prefs, SharedPreferencesImpl.MemoryCommitResult commitResult, boolean isFromSyncCommit, Runnable postWriteRunnable) { $$robo$$android_app_SharedPreferencesImpl_1$__constructor__(prefs, commitResult, isFromSyncCommit, postWriteRunnable); }

  private void $$robo$$android_app_SharedPreferencesImpl_1$__constructor__(SharedPreferencesImpl prefs, SharedPreferencesImpl.MemoryCommitResult commitResult, boolean isFromSyncCommit, Runnable postWriteRunnable)
  {
  }

  @Override
  public void run()
  {
    invokeRun(this);
  }

  /**
   * The counter is lowered only after writeToFile returns, so it counts this write as pending for
   * the whole write. If writeToFile throws, the counter is not lowered and postWriteRunnable does
   * not run.
   */
  private final void $$robo$$android_app_SharedPreferencesImpl_1$run()
  {
    synchronized (this.outer.mWritingToDiskLock)
    {
      this.outer.writeToFile(this.commitResult, this.isFromSyncCommit);
    }
    synchronized (this.outer.mLock)
    {
      this.outer.mDiskWritesInFlight -= 1;
    }
    // The follow-up runs outside both locks, after the counter update is visible.
    if (this.postWriteRunnable != null)
      this.postWriteRunnable.run();
  }

  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }

  protected void $$robo$init() {
    // The null check keeps an existing data object if this is reached twice.
    if (this.__robo_data__ == null)
      this.__robo_data__ = invokeInitializing(this);
  }

  /**
   * Uses cell 0. The bootstrap receives the call name, the expected type and the direct handle
   * from cell 2, and the returned site's target must match constructorType exactly, because
   * invokeExact does no conversions.
   */
  private static void invokeConstructor(SharedPreferencesImpl$1 receiver, SharedPreferencesImpl arg0, SharedPreferencesImpl.MemoryCommitResult arg1, boolean arg2, Runnable arg3)
  {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, arg0, arg1, arg2, arg3);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType constructorType()
  {
    // Same parameters as implConstructorType with the receiver first. findSpecial prepends that
    // receiver to the handle's type, so both types line up.
    return MethodType.methodType(Void.TYPE, new Class[] { SharedPreferencesImpl$1.class, SharedPreferencesImpl.class, SharedPreferencesImpl.MemoryCommitResult.class, Boolean.TYPE, Runnable.class });
  }

  private static MethodType bootstrapType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
  }

  private static MethodType implConstructorType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { SharedPreferencesImpl.class, SharedPreferencesImpl.MemoryCommitResult.class, Boolean.TYPE, Runnable.class });
  }

  /**
   * Uses cell 3 and the direct handle from cell 4, in the same pattern as invokeConstructor.
   */
  private static void invokeRun(SharedPreferencesImpl$1 receiver)
  {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType runType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { SharedPreferencesImpl$1.class });
  }

  private static MethodType noArgsType()
  {
    return MethodType.methodType(Void.TYPE, new Class[0]);
  }

  /**
   * Uses cell 5. This bootstrap takes only a lookup, name and type, with no direct handle, and the
   * target returns the data object stored in __robo_data__.
   */
  private static Object invokeInitializing(SharedPreferencesImpl$1 receiver)
  {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType initType()
  {
    return MethodType.methodType(Object.class, new Class[] { SharedPreferencesImpl$1.class });
  }

  private static MethodHandle bootstrapHandle()
  {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // insertArguments binds the trailing int parameter to 0 at position 4, leaving a
        // four-parameter bootstrap that matches bootstrapType.
        linked = Linkage.keep(1,
            MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
      } catch (ReflectiveOperationException e) {
        // Reflective failures are turned into LinkageErrors so they can be cached and rethrown by
        // Linkage.get.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodHandle constructorHandle()
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as caller binds the private body exactly, without virtual
        // dispatch.
        linked = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(SharedPreferencesImpl$1.class,
                "$$robo$$android_app_SharedPreferencesImpl_1$__constructor__", implConstructorType(),
                SharedPreferencesImpl$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodHandle runHandle()
  {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(SharedPreferencesImpl$1.class,
                "$$robo$$android_app_SharedPreferencesImpl_1$run", noArgsType(), SharedPreferencesImpl$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodHandle initBootstrapHandle()
  {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType initBootstrapType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on every use.
  private static final class Linkage
  {
    /**
     * Seven slots: 0, 3 and 5 hold call sites, while 1, 2, 4 and 6 hold method handles.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int slot, Object value, LinkageError error) {
      // compareAndSet lets the first stored result win. A thread that lost the race returns the
      // winner's value, so every caller sees one shared entry per slot.
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return (Linkage)cells.get(slot);
    }

    Object get() {
      // A cached error is thrown again on each use instead of linking again.
      if (this.error != null) throw this.error;
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite))
          throw new ClassCastException();
        // arguments[2] is the MethodType the caller expects, and a site whose target type differs
        // is rejected.
        if (!((CallSite)result).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires a bootstrap with at least two parameters whose first is a Lookup. The identity
        // handle over arguments[2] then adapts the bootstrap's result to that class.
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error e)
      {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException failure) {
      // A LinkageError cause is returned as is. Otherwise IllegalAccessException becomes
      // IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException
      // becomes NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
      if ((failure.getCause() instanceof LinkageError)) return (LinkageError)failure.getCause();
      LinkageError e = new IncompatibleClassChangeError(failure.getMessage());
      if ((failure instanceof IllegalAccessException)) e = new IllegalAccessError(failure.getMessage());
      if ((failure instanceof NoSuchMethodException)) e = new NoSuchMethodError(failure.getMessage());
      if ((failure instanceof NoSuchFieldException)) e = new NoSuchFieldError(failure.getMessage());
      // The new error's cause is the original's cause when present, else the original exception.
      e.initCause(failure.getCause() == null ? failure : failure.getCause());
      return e;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable t)
      throws T
    {
      // The cast to T is erased, so t itself is thrown. The RuntimeException return type lets
      // callers write throw pass(t) so the compiler treats the call as ending the method.
      throw (T) t;
    }
  }
}
