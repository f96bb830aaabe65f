/*
 * Supplies a PropertyValuesHolder's animated value for a given fraction, as a DataSource, by
 * reading the holder's keyframes. The constructor and getValueAtFraction don't run their bodies
 * directly. Each goes through a static invoke helper that links a CallSite from
 * InvokeDynamicSupport's bootstrap, handing it the private real body as a method handle, and then
 * calls that site's target. Per-instance data comes from a separate bootstrapInit call site and is
 * held in __robo_data__. Linked sites, handles and link failures are cached in a shared seven-slot
 * array, and only the first result stored in each slot is kept.
 */
package android.animation;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PropertyValuesHolder$1 implements PropertyValuesHolder.PropertyValues.DataSource, ShadowedObject {
  /**
   * Set by the one-argument constructor before the init and constructor call sites run; the
   * no-argument constructor leaves it null.
   */
  PropertyValuesHolder holder;

  /**
   * Per-instance data returned by the initializing call site; filled at most once by $$robo$init
   * and read back through $$robo$getData.
   */
  public Object __robo_data__;

  /**
   * Real constructor body, passed to the bootstrap as the target handle; it has no statements
   * because the field is assigned in the constructor itself.
   */
  private void $$robo$$android_animation_PropertyValuesHolder_1$__constructor__(PropertyValuesHolder holder) {
  }

  /**
   * Real body: asks the holder's keyframes for the value at this fraction; reached only through
   * the target handle linked in slot 4.
   */
  private final Object $$robo$$android_animation_PropertyValuesHolder_1$getValueAtFraction(float fraction) {
    return holder.mKeyframes.getValue(fraction);
  }

  private void __constructor__(PropertyValuesHolder holder) {
    $$robo$$android_animation_PropertyValuesHolder_1$__constructor__(holder);
  }

  /**
   * Order matters: holder is assigned first, then the instance data is set up, and only then is
   * the constructor call site invoked with the same holder.
   */
  PropertyValuesHolder$1(PropertyValuesHolder holder) {
    this.holder = holder;
    $$robo$init();
    invokeConstructor(this, holder);
  }

  @Override
  public Object getValueAtFraction(float fraction) {
    return invokeGetValueAtFraction(this, fraction);
  }

  public PropertyValuesHolder$1() {
    $$robo$init();
  }

  /**
   * The null check means calling this from both constructors, or again later, never replaces data
   * already stored.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0 holds the constructor call site. A LinkageError during linking is stored in the slot,
   * so every later construction rethrows it instead of retrying the link.
   */
  private static void invokeConstructor(PropertyValuesHolder$1 recv, PropertyValuesHolder holder) {
    __robo_linkage_0 __robo_linkage = __robo_linkage_0.cells.get(0);
    if (__robo_linkage == null) {
      try {
        __robo_linkage = __robo_linkage_0.keep(
            0,
            __robo_linkage_0.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__",
                constructorType(),
                constructorHandle()),
            null);
      } catch (LinkageError __robo_err) {
        __robo_linkage = __robo_linkage_0.keep(0, null, __robo_err);
      }
    }
    try {
      ((CallSite) __robo_linkage.get()).getTarget().invokeExact(recv, holder);
    } catch (Throwable __robo_t) {
      // Any throwable from the target, checked ones included, leaves unchanged through pass.
      throw __robo_linkage_0.<RuntimeException>pass(__robo_t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    __robo_linkage_0 __robo_linkage = __robo_linkage_0.cells.get(1);
    if (__robo_linkage == null) {
      try {
        // The bootstrap found here takes an extra trailing int; insertArguments binds 0 at
        // position 4, leaving the four-parameter shape of bootstrapType that site invokes with its
        // arguments.
        __robo_linkage = __robo_linkage_0.keep(
            1,
            MethodHandles.insertArguments(MethodHandles.lookup()
                .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0),
            null);
      } catch (ReflectiveOperationException __robo_err) {
        // Reflective lookup failures are turned into the matching LinkageError by failure before
        // being cached.
        __robo_linkage = __robo_linkage_0.keep(1, null, __robo_linkage_0.failure(__robo_err));
      } catch (LinkageError __robo_err) {
        __robo_linkage = __robo_linkage_0.keep(1, null, __robo_err);
      }
    }
    return (MethodHandle) __robo_linkage.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class,
        java.lang.String.class, java.lang.invoke.MethodType.class,
        java.lang.invoke.MethodHandle.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[] {PropertyValuesHolder$1.class,
        PropertyValuesHolder.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Slot 2 holds a findSpecial handle to the private constructor body. findSpecial prepends the
   * receiver, giving (PropertyValuesHolder$1, PropertyValuesHolder)void, the same type as
   * constructorType, which site checks against.
   */
  private static MethodHandle constructorHandle() {
    __robo_linkage_0 __robo_linkage = __robo_linkage_0.cells.get(2);
    if (__robo_linkage == null) {
      try {
        __robo_linkage = __robo_linkage_0.keep(
            2,
            MethodHandles.lookup()
                .findSpecial(
                    PropertyValuesHolder$1.class,
                    "$$robo$$android_animation_PropertyValuesHolder_1$__constructor__",
                    constructorHandleType(),
                    PropertyValuesHolder$1.class),
            null);
      } catch (ReflectiveOperationException __robo_err) {
        __robo_linkage = __robo_linkage_0.keep(2, null, __robo_linkage_0.failure(__robo_err));
      } catch (LinkageError __robo_err) {
        __robo_linkage = __robo_linkage_0.keep(2, null, __robo_err);
      }
    }
    return (MethodHandle) __robo_linkage.get();
  }

  private static MethodType constructorHandleType() {
    Class<?>[] parameters = new Class<?>[] {PropertyValuesHolder.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Same pattern as invokeConstructor, using slot 3. The cast to Object and the unboxed float are
   * needed because invokeExact requires the (PropertyValuesHolder$1, float)Object type exactly.
   */
  private static Object invokeGetValueAtFraction(PropertyValuesHolder$1 recv,
      float fraction) {
    __robo_linkage_0 __robo_linkage = __robo_linkage_0.cells.get(3);
    if (__robo_linkage == null) {
      try {
        __robo_linkage = __robo_linkage_0.keep(
            3,
            __robo_linkage_0.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "getValueAtFraction",
                getValueAtFractionType(),
                getValueAtFractionHandle()),
            null);
      } catch (LinkageError __robo_err) {
        __robo_linkage = __robo_linkage_0.keep(3, null, __robo_err);
      }
    }
    try {
      return (Object) ((CallSite) __robo_linkage.get()).getTarget().invokeExact(recv, fraction);
    } catch (Throwable __robo_t) {
      throw __robo_linkage_0.<RuntimeException>pass(__robo_t);
    }
  }

  private static MethodType getValueAtFractionType() {
    Class<?>[] parameters = new Class<?>[] {PropertyValuesHolder$1.class,
        float.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Slot 4 holds the handle to the real getValueAtFraction body. Its receiver is prepended as in
   * constructorHandle, so it matches getValueAtFractionType.
   */
  private static MethodHandle getValueAtFractionHandle() {
    __robo_linkage_0 __robo_linkage = __robo_linkage_0.cells.get(4);
    if (__robo_linkage == null) {
      try {
        __robo_linkage = __robo_linkage_0.keep(
            4,
            MethodHandles.lookup()
                .findSpecial(
                    PropertyValuesHolder$1.class,
                    "$$robo$$android_animation_PropertyValuesHolder_1$getValueAtFraction",
                    getValueAtFractionHandleType(),
                    PropertyValuesHolder$1.class),
            null);
      } catch (ReflectiveOperationException __robo_err) {
        __robo_linkage = __robo_linkage_0.keep(4, null, __robo_linkage_0.failure(__robo_err));
      } catch (LinkageError __robo_err) {
        __robo_linkage = __robo_linkage_0.keep(4, null, __robo_err);
      }
    }
    return (MethodHandle) __robo_linkage.get();
  }

  private static MethodType getValueAtFractionHandleType() {
    Class<?>[] parameters = new Class<?>[] {float.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Slot 5: unlike the other sites, this one is linked through bootstrapInit and gets no target
   * handle, only the lookup, the name "initializing" and the (PropertyValuesHolder$1)Object type.
   */
  private static Object invokeInit(PropertyValuesHolder$1 recv) {
    __robo_linkage_0 __robo_linkage = __robo_linkage_0.cells.get(5);
    if (__robo_linkage == null) {
      try {
        __robo_linkage = __robo_linkage_0.keep(
            5,
            __robo_linkage_0.site(
                bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
            null);
      } catch (LinkageError __robo_err) {
        __robo_linkage = __robo_linkage_0.keep(5, null, __robo_err);
      }
    }
    try {
      return (Object) ((CallSite) __robo_linkage.get()).getTarget().invokeExact(recv);
    } catch (Throwable __robo_t) {
      throw __robo_linkage_0.<RuntimeException>pass(__robo_t);
    }
  }

  /**
   * Slot 6 caches the bootstrapInit handle; its type has three parameters and no trailing int, so
   * no argument is bound here.
   */
  private static MethodHandle bootstrapInitHandle() {
    __robo_linkage_0 __robo_linkage = __robo_linkage_0.cells.get(6);
    if (__robo_linkage == null) {
      try {
        __robo_linkage = __robo_linkage_0.keep(
            6,
            MethodHandles.lookup()
                .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException __robo_err) {
        __robo_linkage = __robo_linkage_0.keep(6, null, __robo_linkage_0.failure(__robo_err));
      } catch (LinkageError __robo_err) {
        __robo_linkage = __robo_linkage_0.keep(6, null, __robo_err);
      }
    }
    return (MethodHandle) __robo_linkage.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class,
        java.lang.String.class, java.lang.invoke.MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameters = new Class<?>[] {PropertyValuesHolder$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily linked call sites and method handles, one cell each; a linkage failure is kept and rethrown.
  private static final class __robo_linkage_0 {
    /**
     * Seven slots, indices 0 to 6, each used by one site or handle above; shared by all instances
     * of the class.
     */
    static final AtomicReferenceArray<__robo_linkage_0> cells =
        new AtomicReferenceArray<__robo_linkage_0>(7);

    /**
     * A cell holds either the linked value with a null error, or a null value with the failure
     * that occurred while linking.
     */
    final Object value;

    final LinkageError error;

    __robo_linkage_0(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet fills only an empty slot, so when threads race, the first stored cell wins.
     * Each caller gets that winning cell back from the re-read, even a caller whose own result was
     * dropped.
     */
    static __robo_linkage_0 keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new __robo_linkage_0(value, error));
      return cells.get(index);
    }

    /**
     * Rethrows the cached failure on each access, so a failed slot never hands out its null value.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args follow the bootstrap's parameters, so args[2] is the requested MethodType. A result
     * that isn't a CallSite, or whose target type differs, is rejected. Errors pass through as
     * they are; any other throwable is wrapped in BootstrapMethodError, which the callers'
     * LinkageError catch then caches.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object __robo_result = bootstrap.invokeWithArguments(args);
        if (!(__robo_result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) __robo_result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return __robo_result;
      } catch (Error __robo_err) {
        throw __robo_err;
      } catch (Throwable __robo_t) {
        throw new BootstrapMethodError(__robo_t);
      }
    }

    /**
     * Requires a bootstrap that takes at least two parameters and has a Lookup first. Its result
     * goes through an identity handle for the class in args[2], so a result of the wrong type
     * fails there and surfaces as a BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error __robo_err) {
        throw __robo_err;
      } catch (Throwable __robo_t) {
        throw new BootstrapMethodError(__robo_t);
      }
    }

    /**
     * A LinkageError cause is returned itself. Otherwise, for example, a NoSuchMethodException
     * without a cause becomes a NoSuchMethodError whose cause is that exception.
     * IllegalAccessException maps to IllegalAccessError, NoSuchFieldException to NoSuchFieldError,
     * and anything else to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException __robo_err) {
      if (__robo_err.getCause() instanceof LinkageError) {
        return (LinkageError) __robo_err.getCause();
      }
      LinkageError __robo_result = new IncompatibleClassChangeError(__robo_err.getMessage());
      if (__robo_err instanceof IllegalAccessException) {
        __robo_result = new IllegalAccessError(__robo_err.getMessage());
      }
      if (__robo_err instanceof NoSuchMethodException) {
        __robo_result = new NoSuchMethodError(__robo_err.getMessage());
      }
      if (__robo_err instanceof NoSuchFieldException) {
        __robo_result = new NoSuchFieldError(__robo_err.getMessage());
      }
      __robo_result.initCause(
          __robo_err.getCause() == null ? __robo_err : __robo_err.getCause());
      return __robo_result;
    }

    /**
     * The unchecked cast to T is erased, so the throwable leaves as it is without a
     * checked-exception declaration. The RuntimeException return type only lets callers write
     * throw in front of the call; the method never actually returns.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable __robo_t) throws T {
      throw (T) __robo_t;
    }
  }
}
