/*
 * Supplies SmartspaceTarget objects for parceling. The createFromParcel body builds a new
 * SmartspaceTarget from the given Parcel, and the newArray body allocates an array of the
 * requested length. Those two methods and the constructor each reach their bodies through a static
 * link method. That method creates a CallSite once from Robolectric's InvokeDynamicSupport
 * bootstrap, keeps it in a numbered Linkage slot, and invokes its target. The bootstrap receives a
 * findSpecial handle on the $$robo$$ method that holds the body. $$robo$init fills __robo_data__
 * before the linked constructor runs.
 */
package android.app.smartspace;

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

/**
 * Creates SmartspaceTarget instances and arrays for parceling.
 */
public class SmartspaceTarget$1 implements Parcelable.Creator<SmartspaceTarget>, ShadowedObject{

  /**
   * Set by $$robo$init from the init call site's result, and only while it is still null.
   */
  public Object __robo_data__;

  /**
   * Init runs first so __robo_data__ exists before the __constructor__ call site's target is
   * invoked with this instance.
   */
  SmartspaceTarget$1() {
    $$robo$init();
    linkConstructor(this);
  }

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 caches a CallSite of type (SmartspaceTarget$1)void built from the shared bootstrap and
   * the body handle. A LinkageError from linking is cached in its place and rethrown on each later
   * construction.
   */
  private static void linkConstructor(SmartspaceTarget$1 instance) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
      } catch (LinkageError le) {
        linkage = Linkage.keep(0, null, le);
      }
    }
    // Errors and checked exceptions from the target both leave through pass without wrapping.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        // Fixes the bootstrap's trailing int argument to 0 at index 4, so the cached handle takes
        // exactly Lookup, name, MethodType and body MethodHandle.
        linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
      } catch (ReflectiveOperationException re) {
        // The lookup exception is converted to a LinkageError so the slot stores one error type.
        linkage = Linkage.keep(1, null, Linkage.failure(re));
      } catch (LinkageError le) {
        linkage = Linkage.keep(1, null, le);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
  }

  private static MethodType constructorSiteType() {
    return MethodType.methodType(void.class, new Class<?>[] {SmartspaceTarget$1.class});
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // A special lookup against this class binds the private body directly, skipping virtual
        // dispatch; the result goes to slot 2.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(SmartspaceTarget$1.class, "$$robo$$android_app_smartspace_SmartspaceTarget_1$__constructor__", constructorType(), SmartspaceTarget$1.class), null);
      } catch (ReflectiveOperationException re) {
        linkage = Linkage.keep(2, null, Linkage.failure(re));
      } catch (LinkageError le) {
        linkage = Linkage.keep(2, null, le);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[] {});
  }

  private void __constructor__() {
    $$robo$$android_app_smartspace_SmartspaceTarget_1$__constructor__();
  }

  private void $$robo$$android_app_smartspace_SmartspaceTarget_1$__constructor__() {
  }


  @Override
  public SmartspaceTarget createFromParcel(Parcel p) {
    return linkCreateFromParcel(this, p);
  }
  /**
   * Slot 3 caches the site for (SmartspaceTarget$1, Parcel)SmartspaceTarget and slot 4 the body
   * handle; the target's result is cast back to SmartspaceTarget.
   */
  private static SmartspaceTarget linkCreateFromParcel(SmartspaceTarget$1 instance, Parcel arg0) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle()), null);
      } catch (LinkageError le) {
        linkage = Linkage.keep(3, null, le);
      }
    }
    try {
      return (SmartspaceTarget) ((CallSite) linkage.get()).getTarget().invokeExact(instance, arg0);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType createFromParcelSiteType() {
    return MethodType.methodType(SmartspaceTarget.class, new Class<?>[] {SmartspaceTarget$1.class, Parcel.class});
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(SmartspaceTarget$1.class, "$$robo$$android_app_smartspace_SmartspaceTarget_1$createFromParcel", createFromParcelType(), SmartspaceTarget$1.class), null);
      } catch (ReflectiveOperationException re) {
        linkage = Linkage.keep(4, null, Linkage.failure(re));
      } catch (LinkageError le) {
        linkage = Linkage.keep(4, null, le);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(SmartspaceTarget.class, new Class<?>[] {Parcel.class});
  }

  /**
   * Each call returns a fresh object. All reading of the parcel is left to the
   * SmartspaceTarget(Parcel) constructor.
   */
  private final SmartspaceTarget $$robo$$android_app_smartspace_SmartspaceTarget_1$createFromParcel(Parcel p) {
    return new SmartspaceTarget(p);
  }


  @Override
  public SmartspaceTarget[] newArray(int size) {
    return linkNewArray(this, size);
  }
  /**
   * Slot 5 caches the site, typed (SmartspaceTarget$1, int)SmartspaceTarget[], with slot 6
   * supplying the body handle.
   */
  private static SmartspaceTarget[] linkNewArray(SmartspaceTarget$1 instance, int arg0) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle()), null);
      } catch (LinkageError le) {
        linkage = Linkage.keep(5, null, le);
      }
    }
    try {
      return (SmartspaceTarget[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance, arg0);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType newArraySiteType() {
    return MethodType.methodType(SmartspaceTarget[].class, new Class<?>[] {SmartspaceTarget$1.class, int.class});
  }

  private static MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(SmartspaceTarget$1.class, "$$robo$$android_app_smartspace_SmartspaceTarget_1$newArray", newArrayType(), SmartspaceTarget$1.class), null);
      } catch (ReflectiveOperationException re) {
        linkage = Linkage.keep(6, null, Linkage.failure(re));
      } catch (LinkageError le) {
        linkage = Linkage.keep(6, null, le);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(SmartspaceTarget[].class, new Class<?>[] {int.class});
  }

  /**
   * Array elements start null: size 3 gives [null, null, null] and size 0 an empty array. A
   * negative size makes array creation throw NegativeArraySizeException, which reaches the caller
   * through pass.
   */
  private final SmartspaceTarget[] $$robo$$android_app_smartspace_SmartspaceTarget_1$newArray(int size) {
    return new SmartspaceTarget[size];
  }

  /**
   * Slot 7 links the init site with no body handle; its Object result is what $$robo$init stores.
   */
  private static Object linkInit(SmartspaceTarget$1 instance) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError le) {
        linkage = Linkage.keep(7, null, le);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * bootstrapInit is looked up with its own three-parameter type and, unlike bootstrapHandle, no
   * extra argument is inserted; the handle goes to slot 8.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException re) {
        linkage = Linkage.keep(8, null, Linkage.failure(re));
      } catch (LinkageError le) {
        linkage = Linkage.keep(8, null, le);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, new Class<?>[] {SmartspaceTarget$1.class});
  }


  /** Caches call sites and method handles, or the error from linking them, on first use. */
  private static final class Linkage {
    /**
     * One slot per link index 0–8 used in this class, shared by all instances; a slot is written
     * only while null.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Returns the stored slot rather than the new Linkage, so threads racing to link all end up
     * using the first one stored.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A stored error wins over the value and is thrown again on every lookup, so no relinking is
     * tried after a failure.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Checks that the bootstrap produced a CallSite and that its target type equals the requested
     * site type in rest[2]. Errors pass through as is, and other failures become
     * BootstrapMethodError.
     */
    static Object site(MethodHandle  bootstrap, Object... rest) {
      try {
        Object produced = bootstrap.invokeWithArguments(rest);
        if (!(produced instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) produced).getTarget().type().equals(rest[2])) {
          throw new WrongMethodTypeException();
        }
        return produced;
      } catch (Error ble) {
        throw ble;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Rejects a bootstrap without a leading Lookup or with fewer than two parameters. It then
     * casts the bootstrap's result to the class given in rest[2] by running it through an identity
     * handle.
     */
    static Object constant(MethodHandle  bootstrap, Object... rest) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) rest[2]).invoke(bootstrap.invokeWithArguments(rest));
      } catch (Error ble) {
        throw ble;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned directly. Otherwise the exception kind picks
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
     * IncompatibleClassChangeError, and the result keeps the original cause.
     */
    static LinkageError failure(ReflectiveOperationException failure) {
      if (failure.getCause() instanceof LinkageError) {
        return (LinkageError) failure.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof IllegalAccessException) {
        result = new IllegalAccessError(failure.getMessage());
      }
      if (failure instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(failure.getMessage());
      }
      if (failure instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(failure.getMessage());
      }
      result.initCause(failure.getCause() == null ? failure : failure.getCause());
      return result;
    }

    /**
     * The unchecked generic cast lets any Throwable escape a method without declaring it; callers
     * write throw pass(e) only to satisfy the compiler's flow checks.
     */
    static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
      throw (T) failure;
    }  }
}
