/*
 * Provides a Parcelable.Creator for RemoteAnimationAdapter whose public methods do not run their
 * bodies directly. Each call goes through a CallSite built by a Robolectric InvokeDynamicSupport
 * bootstrap, and the real bodies sit in private $$robo$$-prefixed methods that are handed to the
 * bootstrap as direct method handles. The constructor first fills __robo_data__ through an
 * "initializing" call site and then dispatches "__constructor__" through its own call site. Each
 * link or handle method builds its object once and caches it in a fixed numbered slot of
 * Linkage.cells, or caches the LinkageError hit while building it, so every later call reuses that
 * outcome.
 */
package android.view;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteAnimationAdapter$1 implements Parcelable.Creator<RemoteAnimationAdapter>, ShadowedObject {
  /**
   * Per-instance value returned by the "initializing" call site; it is assigned in $$robo$init and
   * handed out by $$robo$getData.
   */
  public Object __robo_data__;

  private void $$robo$$android_view_RemoteAnimationAdapter_1$__constructor__() {
  }

  /**
   * Real createFromParcel body, reached only through the method handle cached in slot 4 and
   * whatever call site the bootstrap builds around it.
   */
  private final RemoteAnimationAdapter $$robo$$android_view_RemoteAnimationAdapter_1$createFromParcel(Parcel parcel) {
    return new RemoteAnimationAdapter(parcel);
  }

  /**
   * Real newArray body; i is the array length, so a negative i makes the array creation throw
   * NegativeArraySizeException.
   */
  private final RemoteAnimationAdapter[] $$robo$$android_view_RemoteAnimationAdapter_1$newArray(int i) {
    return new RemoteAnimationAdapter[i];
  }

  private void __constructor__() {
    $$robo$$android_view_RemoteAnimationAdapter_1$__constructor__();
  }

  /**
   * Init runs before linkConstructor so that __robo_data__ is already set when the
   * "__constructor__" call site receives this instance.
   */
  RemoteAnimationAdapter$1() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  public RemoteAnimationAdapter createFromParcel(Parcel parcel) {
    return linkCreateFromParcel(this, parcel);
  }

  @Override
  public RemoteAnimationAdapter[] newArray(int i) {
    return linkNewArray(this, i);
  }

  protected void $$robo$init() {
    // The null check limits the init call site to one run per instance, even if $$robo$init is
    // invoked again.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void linkConstructor(RemoteAnimationAdapter$1 instance) {
    // Slot 0 holds the constructor call site; on first use it is linked from the shared bootstrap
    // handle and the private constructor body.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.link(
            bootstrapHandle(),
            MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError lerr) {
        // A failed link is cached too, so each later construction rethrows the same error from
        // get() without trying to link again.
        linkage = Linkage.keep(0, null, lerr);
      }
    }
    // invokeExact requires the exact type (RemoteAnimationAdapter$1)void, which Linkage.link has
    // already checked against constructorType().
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable err) {
      // pass rethrows err unchanged, checked exceptions included; the throw keyword only satisfies
      // flow analysis.
      throw Linkage.pass(err);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        // The found bootstrap takes five parameters, the four of bootstrapType plus an int;
        // insertArguments at position 4 binds that int to 0, leaving (Lookup, String, MethodType,
        // MethodHandle)CallSite for Linkage.link to call.
        linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class, "bootstrap",
            bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
      } catch (ReflectiveOperationException rfe) {
        // failure converts the reflective exception into a LinkageError so that every slot caches
        // the same kind of error.
        linkage = Linkage.keep(1, null, Linkage.failure(rfe));
      } catch (LinkageError lerr) {
        linkage = Linkage.keep(1, null, lerr);
      }
    }
    // get() throws any cached error instead of returning a null handle.
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType constructorType() {
    Class<?>[] types = new Class<?>[]{RemoteAnimationAdapter$1.class};
    return MethodType.methodType(void.class, types);
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with this class as the special caller gives a non-virtual handle to the
        // private body, with the receiver added as the first parameter, so its type becomes
        // (RemoteAnimationAdapter$1)void.
        linkage = Linkage.keep(2,
          MethodHandles.lookup().findSpecial(RemoteAnimationAdapter$1.class, "$$robo$$android_view_RemoteAnimationAdapter_1$__constructor__", implConstructorType(), RemoteAnimationAdapter$1.class), null);
      } catch (ReflectiveOperationException rfe) {
        linkage = Linkage.keep(2, null, Linkage.failure(rfe));
      } catch (LinkageError lerr) {
        linkage = Linkage.keep(2, null, lerr);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * The receiver is left out here because findSpecial prepends it.
   */
  private static MethodType implConstructorType() {
    Class<?>[] types = new Class<?>[]{};
    return MethodType.methodType(void.class, types);
  }

  private static RemoteAnimationAdapter linkCreateFromParcel(RemoteAnimationAdapter$1 instance, Parcel parcel) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.link(
            bootstrapHandle(),
            MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle()), null);
      } catch (LinkageError lerr) {
        linkage = Linkage.keep(3, null, lerr);
      }
    }
    try {
      // The cast fixes the call's return type as RemoteAnimationAdapter, so the call matches
      // createFromParcelType() exactly, as invokeExact demands.
      return (RemoteAnimationAdapter) ((CallSite) linkage.get()).getTarget().invokeExact(instance, parcel);
    } catch (Throwable err) {
      throw Linkage.pass(err);
    }
  }

  private static MethodType createFromParcelType() {
    Class<?>[] types = new Class<?>[]{RemoteAnimationAdapter$1.class, Parcel.class};
    return MethodType.methodType(RemoteAnimationAdapter.class, types);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4,
          MethodHandles.lookup().findSpecial(RemoteAnimationAdapter$1.class, "$$robo$$android_view_RemoteAnimationAdapter_1$createFromParcel", implCreateFromParcelType(), RemoteAnimationAdapter$1.class), null);
      } catch (ReflectiveOperationException rfe) {
        linkage = Linkage.keep(4, null, Linkage.failure(rfe));
      } catch (LinkageError lerr) {
        linkage = Linkage.keep(4, null, lerr);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Combined with the receiver added by findSpecial, this becomes (RemoteAnimationAdapter$1,
   * Parcel)RemoteAnimationAdapter, the same as createFromParcelType().
   */
  private static MethodType implCreateFromParcelType() {
    Class<?>[] types = new Class<?>[]{Parcel.class};
    return MethodType.methodType(RemoteAnimationAdapter.class, types);
  }

  private static RemoteAnimationAdapter[] linkNewArray(RemoteAnimationAdapter$1 instance, int i) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.link(
            bootstrapHandle(),
            MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle()), null);
      } catch (LinkageError lerr) {
        linkage = Linkage.keep(5, null, lerr);
      }
    }
    try {
      // i stays a primitive int and the result is cast to RemoteAnimationAdapter[], so the call
      // matches newArrayType() exactly.
      return (RemoteAnimationAdapter[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance, i);
    } catch (Throwable err) {
      throw Linkage.pass(err);
    }
  }

  private static MethodType newArrayType() {
    Class<?>[] types = new Class<?>[]{RemoteAnimationAdapter$1.class, int.class};
    return MethodType.methodType(RemoteAnimationAdapter[].class, types);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6,
          MethodHandles.lookup().findSpecial(RemoteAnimationAdapter$1.class, "$$robo$$android_view_RemoteAnimationAdapter_1$newArray", implNewArrayType(), RemoteAnimationAdapter$1.class), null);
      } catch (ReflectiveOperationException rfe) {
        linkage = Linkage.keep(6, null, Linkage.failure(rfe));
      } catch (LinkageError lerr) {
        linkage = Linkage.keep(6, null, lerr);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType implNewArrayType() {
    Class<?>[] types = new Class<?>[]{int.class};
    return MethodType.methodType(RemoteAnimationAdapter[].class, types);
  }

  private static Object linkInit(RemoteAnimationAdapter$1 instance) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        // The init call site uses its own bootstrap and gets only lookup, name and type, with no
        // implementation handle.
        linkage = Linkage.keep(7, Linkage.link(
            initBootstrapHandle(),
            MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError lerr) {
        linkage = Linkage.keep(7, null, lerr);
      }
    }
    try {
      // The Object cast keeps the return type equal to initType()'s Object, as invokeExact
      // requires.
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable err) {
      throw Linkage.pass(err);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        // No argument is bound here because bootstrapInit is looked up with exactly
        // initBootstrapType().
        linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class, "bootstrapInit",
            initBootstrapType()), null);
      } catch (ReflectiveOperationException rfe) {
        linkage = Linkage.keep(8, null, Linkage.failure(rfe));
      } catch (LinkageError lerr) {
        linkage = Linkage.keep(8, null, lerr);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType initType() {
    Class<?>[] types = new Class<?>[]{RemoteAnimationAdapter$1.class};
    return MethodType.methodType(Object.class, types);
  }

  // Caches each linked call site or method handle per slot, remembering a linkage error if one occurred.
  private static final class Linkage {
    final Object value;

    final LinkageError error;

    /**
     * Nine slots, 0 through 8, each holding one lazily built call site or handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int i, Object value, LinkageError error) {
      // compareAndSet stores only into an empty slot, so when threads race, the first stored
      // Linkage wins and every caller gets that one back, even if it holds an error.
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[2] is the expected MethodType; for createFromParcel, args are (lookup,
     * "createFromParcel", (RemoteAnimationAdapter$1, Parcel)RemoteAnimationAdapter, handle), and
     * the target must have exactly that type.
     */
    static Object link(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable th) {
        throw new BootstrapMethodError(th);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (((MethodHandle) bootstrap).type().parameterCount() < 2 || ((MethodHandle) bootstrap).type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(((MethodHandle) bootstrap).invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable th) {
        throw new BootstrapMethodError(th);
      }
    }

    static LinkageError failure(ReflectiveOperationException rfe) {
      // A cause that is already a LinkageError is returned as it is, without wrapping.
      if (rfe.getCause() instanceof LinkageError) {
        return (LinkageError) rfe.getCause();
      }
      // IncompatibleClassChangeError is the default; the checks below replace it, so for example a
      // NoSuchMethodException becomes a NoSuchMethodError with the same message.
      LinkageError err = new IncompatibleClassChangeError(rfe.getMessage());
      if (rfe instanceof IllegalAccessException) err = new IllegalAccessError(rfe.getMessage());
      if (rfe instanceof NoSuchMethodException) err = new NoSuchMethodError(rfe.getMessage());
      if (rfe instanceof NoSuchFieldException) err = new NoSuchFieldError(rfe.getMessage());
      // The cause is the exception's own cause when it has one, otherwise the reflective exception
      // itself.
      err.initCause(rfe.getCause() == null ? rfe : rfe.getCause());
      return err;
    }

    // Rethrows any throwable without declaring it as checked.
    static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
      // At each call site T is inferred as RuntimeException, so callers need not declare Throwable
      // while any throwable still propagates.
      throw (T) err;
    }
  }
}
