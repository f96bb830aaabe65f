/*
 * Forwards backup progress messages to the observer held by the wrapper, on the looper passed in.
 * Each message's what code selects onUpdate, onResult or backupFinished, and unknown codes are
 * only logged. The constructor, handleMessage and $$robo$init do not run that logic inline. Each
 * calls a static link method that builds a CallSite once through a Robolectric
 * InvokeDynamicSupport bootstrap and then invokes its target. The bootstrap receives a handle to
 * the matching private $$robo$$ method. Every handle, call site or linkage error is cached in
 * Linkage's seven-slot array, so the first outcome is reused by all later calls and instances.
 */
package android.app.backup;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BackupManager$BackupObserverWrapper$1 extends Handler implements ShadowedObject {
      /**
       * Set at most once by $$robo$init from the init call site's result and returned as-is by
       * $$robo$getData.
       */
      public Object __robo_data__;
  
	/**
	 * Supplies mObserver, the receiver of every dispatched message; the message-handling body
	 * dereferences it without a null check.
	 */
	BackupManager.BackupObserverWrapper wrapper;
  BackupManager backupManager;

	/**
	 * Target bound into the constructor call site by constructorHandle; its parameter list must
	 * stay equal to wrapperConstructorType or the findSpecial lookup fails.
	 */
	private void $$robo$$android_app_backup_BackupManager_BackupObserverWrapper_1$__constructor__(BackupManager.BackupObserverWrapper observer,
			Looper looper, BackupManager manager) {
	}

	/**
	 * MSG_UPDATE expects msg.obj to be a Pair of name and BackupProgress. MSG_RESULT expects a
	 * String in obj and the result code in arg1. MSG_FINISHED reads only arg1.
	 */
	private final void $$robo$$android_app_backup_BackupManager_BackupObserverWrapper_1$handleMessage(Message msg) {

		switch (msg.what) {
		case BackupManager.BackupObserverWrapper.MSG_UPDATE: {
			// Unchecked cast: a message with this what code but a different obj type fails with
			// ClassCastException here or when first/second are used.
			Pair<String, BackupProgress> obj = (Pair<String, BackupProgress>) msg.obj;
			wrapper.mObserver.onUpdate(obj.first, obj.second);
			break;
		}

		case BackupManager.BackupObserverWrapper.MSG_RESULT: {
			wrapper.mObserver.onResult((String) msg.obj, msg.arg1);
			break;
		}

		case BackupManager.BackupObserverWrapper.MSG_FINISHED: {
			wrapper.mObserver.backupFinished(msg.arg1);
			break;
		}

		// The message is dropped after the warning; the observer is not called.
		default:
			Log.w("BackupManager", "Unknown message: " + msg);
		}
	}

	private void __constructor__(BackupManager.BackupObserverWrapper observer, Looper looper, BackupManager manager) {
		$$robo$$android_app_backup_BackupManager_BackupObserverWrapper_1$__constructor__(observer, looper, manager);
	}

	/**
	 * super(looper) fixes which thread handles messages. Fields are assigned before $$robo$init
	 * and linkConstructor so that whatever the linked target runs already sees them.
	 */
	BackupManager$BackupObserverWrapper$1(BackupManager.BackupObserverWrapper observer, Looper looper,
      BackupManager manager) {
    super(looper);
    wrapper = observer;
    backupManager = manager;
    $$robo$init();
    linkConstructor(this, observer, looper, manager);
  }

  /**
   * Dispatch goes through the call site in cell 3 rather than running the switch inline.
   */
  @Override
  public void handleMessage(Message msg) {
    linkHandleMessage(this, msg);
  }

  /**
   * Leaves wrapper and backupManager null; only the robo data is initialized.
   */
  public BackupManager$BackupObserverWrapper$1() {
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // Guard keeps the first init result if $$robo$init is called again on the same instance.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links cell 0 on first use. The site gets the lookup, the name "__constructor__",
   * constructorType and the private constructor handle. invokeExact needs the argument static
   * types to match constructorType exactly.
   */
  private static void linkConstructor(BackupManager$BackupObserverWrapper$1 receiver, BackupManager.BackupObserverWrapper observer, Looper looper, BackupManager manager) {
    Linkage linked = Linkage.cells.get(0);
    // Two threads may both link here; keep's compareAndSet stores only the first result, and both
    // continue with the stored cell.
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()));
      } catch (LinkageError error) {
        // A failed link is cached too, so every later construction rethrows the same error instead
        // of retrying.
        linked = Linkage.keep(0, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver, observer, looper, manager);
    } catch (Throwable any) {
      // pass rethrows the target's Throwable unchanged, checked or not, without wrapping it.
      throw Linkage.<RuntimeException>pass(any);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap with a trailing int parameter, then insertArguments
   * binds position 4 to 0. This leaves the four-parameter shape of bootstrapType. Cell 1 is shared
   * by the constructor and handleMessage sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0));
      } catch (ReflectiveOperationException error) {
        // The reflective exception is converted by failure into a LinkageError before caching,
        // since cells hold only that error type.
        linked = Linkage.keep(1, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class,
        MethodType.class, MethodHandle.class});
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class[] {BackupManager$BackupObserverWrapper$1.class, android.app.backup.BackupManager.BackupObserverWrapper.class,
        Looper.class, BackupManager.class});
  }

  /**
   * findSpecial with this class as caller gives a non-virtual handle to the private method. The
   * receiver is prepended, so its type becomes (this, observer, looper, manager)void, equal to
   * constructorType as site requires.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(BackupManager$BackupObserverWrapper$1.class,
            "$$robo$$android_app_backup_BackupManager_BackupObserverWrapper_1$__constructor__", wrapperConstructorType(),
            BackupManager$BackupObserverWrapper$1.class));
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType wrapperConstructorType() {
    return MethodType.methodType(void.class, new Class[] {android.app.backup.BackupManager.BackupObserverWrapper.class,
        Looper.class, BackupManager.class});
  }

  /**
   * Same lazy pattern as linkConstructor, using cell 3 for the site and cell 4 for the target
   * handle.
   */
  private static void linkHandleMessage(BackupManager$BackupObserverWrapper$1 receiver, Message msg) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "handleMessage", handleMessageType(), handleMessageHandle()));
      } catch (LinkageError error) {
        linked = Linkage.keep(3, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver, msg);
    } catch (Throwable any) {
      throw Linkage.<RuntimeException>pass(any);
    }
  }

  private static MethodType handleMessageType() {
    return MethodType.methodType(void.class, new Class[] {BackupManager$BackupObserverWrapper$1.class, Message.class});
  }

  private static MethodHandle handleMessageHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(BackupManager$BackupObserverWrapper$1.class,
            "$$robo$$android_app_backup_BackupManager_BackupObserverWrapper_1$handleMessage", handleMessageSuperType(),
            BackupManager$BackupObserverWrapper$1.class));
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType handleMessageSuperType() {
    return MethodType.methodType(void.class, new Class[] {Message.class});
  }

  /**
   * The init site uses bootstrapInit with only lookup, name and type, so no target handle is
   * passed. Its Object result becomes __robo_data__.
   */
  private static Object linkInit(BackupManager$BackupObserverWrapper$1 receiver) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()));
      } catch (LinkageError error) {
        linked = Linkage.keep(5, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable any) {
      throw Linkage.<RuntimeException>pass(any);
    }
  }

  private static MethodHandle initHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()));
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class,
        MethodType.class});
  }

  private static MethodType initType() {
    return MethodType.methodType(Object.class, new Class[] {BackupManager$BackupObserverWrapper$1.class});
  }

  /**
   * Holds lazily linked values per slot. The slots are 0 constructor site, 1 bootstrap, 2
   * constructor target, 3 handleMessage site, 4 its target, 5 init site and 6 init bootstrap. A
   * slot holds a value or an error, is written once and is never cleared.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object linked, LinkageError linkageError) {
      value = linked;
      error = linkageError;
    }

    static Linkage keep(int index, Object linked) {
      cells.compareAndSet(index, null, new Linkage(linked, null));
      return cells.get(index);
    }

    static Linkage keep(int index, LinkageError linkageError) {
      cells.compareAndSet(index, null, new Linkage(null, linkageError));
      return cells.get(index);
    }

    /**
     * The cast to T is erased, so the original Throwable is thrown. The RuntimeException return
     * type only lets callers write throw pass(any).
     */
    static <T extends Throwable> RuntimeException pass(Throwable any) throws T {
      throw (T) any;
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * info is lookup, name, expected MethodType at index 2, then any extra handle. For
     * handleMessage the target must have exactly type (this class, Message)void, or
     * WrongMethodTypeException is raised. Errors pass through, and other throwables become
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... info) {
      try {
        Object cs = bootstrap.invokeWithArguments(info);
        if (!(cs instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) cs).getTarget().type().equals(info[2])) {
          throw new WrongMethodTypeException();
        }
        return cs;
      } catch (Error linkageError) {
        throw linkageError;
      } catch (Throwable any) {
        throw new BootstrapMethodError(any);
      }
    }

    /**
     * Requires a bootstrap whose first of at least two parameters is Lookup. It treats info[2] as
     * a Class and passes the bootstrap result through identity(type), which casts it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... info) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Class type = (Class) info[2];
        return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(info));
      } catch (Error linkageError) {
        throw linkageError;
      } catch (Throwable any) {
        throw new BootstrapMethodError(any);
      }
    }

    /**
     * A LinkageError cause is returned directly. Otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and anything
     * else becomes IncompatibleClassChangeError. The cause is set to the original cause, or to the
     * exception itself when it has none.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        linkageError = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        linkageError = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        linkageError = new NoSuchFieldError(error.getMessage());
      }
      linkageError.initCause(error.getCause() == null ? error : error.getCause());
      return linkageError;
    }
  }
}
