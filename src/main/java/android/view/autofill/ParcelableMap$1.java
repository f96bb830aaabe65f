/*
 * Rebuilds a ParcelableMap from a Parcel and allocates ParcelableMap arrays, acting as the
 * Parcelable.Creator that ParcelableMap stores in CREATOR. Neither the constructor nor either
 * public method runs its body directly. Each goes through a static site method that, on first use,
 * asks InvokeDynamicSupport for a CallSite whose bootstrap receives a handle on the matching
 * private $$robo$$ body, then invokes that site's target. Linked sites, handles and any linkage
 * error are cached in the nine slots of Linkage.cells, so each slot is linked once and a failure
 * is rethrown on every later call.
 */
package android.view.autofill;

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

public class ParcelableMap$1 implements Parcelable.Creator<ParcelableMap>, ShadowedObject {
  private void $$robo$$android_view_autofill_ParcelableMap_1$__constructor__() {}

  /**
   * Reads the layout ParcelableMap.writeToParcel writes: an entry count, then an AutofillId
   * followed by its AutofillValue for each entry. For a count of 2 it reads id, value, id, value
   * and puts both pairs, and a count of 0 gives an empty map. A negative count makes the HashMap
   * capacity constructor throw IllegalArgumentException. If two ids are equal, the later value
   * replaces the earlier one, so the map can end up smaller than the count.
   */
  private final ParcelableMap $$robo$$android_view_autofill_ParcelableMap_1$createFromParcel(Parcel in) {
    int size = in.readInt();
    ParcelableMap map = new ParcelableMap(size);
    for (int i = 0; i < size; i++) {
        AutofillId id = in.readParcelable(null, AutofillId.class);
        AutofillValue value = in.readParcelable(null, AutofillValue.class);
        map.put(id, value);
    }
    return map;
  }

  /**
   * A negative size throws NegativeArraySizeException from the array creation.
   */
  private final ParcelableMap[] $$robo$$android_view_autofill_ParcelableMap_1$newArray(int size) { return new ParcelableMap[size]; }

  private void __constructor__() {
    $$robo$$android_view_autofill_ParcelableMap_1$__constructor__();
  }

  /**
   * $$robo$init fills __robo_data__ through the initializing site before siteInit invokes the
   * __constructor__ site, so the data object exists before that site is first called for this
   * instance.
   */
  ParcelableMap$1() {
    super();
    this.$$robo$init();
    siteInit(this);
  }

  /**
  * Create a new ParcelableMap instance from a Parcel.
  * @param in The Parcel containing the flattened ParcelableMap.
  * @return Returns a new ParcelableMap instance.
  */
  @Override
  public ParcelableMap createFromParcel(Parcel in) { return siteCreate(this, in); }

  /**
  * Create a new array of ParcelableMap instances.
  * @param size The size of the array.
  * @return Returns an array of ParcelableMap
  */
  @Override
  public ParcelableMap[] newArray(int size) { return siteNewArray(this, size); }

  /**
   * The site runs only while the field is null, so repeated calls keep the first object.
   */
  protected void $$robo$init() {
    if ( __robo_data__ == null ) {
      __robo_data__ = siteInitializing(this);
    }
  }

  /**
   * Object returned by the initializing site and exposed by $$robo$getData; null until $$robo$init
   * assigns it.
   */
  public Object __robo_data__;

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /* site descriptors: each call site and handle is linked once and cached in its Linkage slot */
  // ParcelableMap[] newArray(int)
  private static ParcelableMap[] siteNewArray(/* INSTANCE */ ParcelableMap$1 instance, int size) {
    // Slot 5 caches the newArray CallSite. On first use it links the site with the shared
    // bootstrap and the handle from newArrayHandle. A LinkageError from linking is cached in the
    // same slot, so later calls rethrow it from get() instead of linking again.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrap(), MethodHandles.lookup(), "newArray", siteNewArrayType(), newArrayHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    // invokeExact requires the call's types to match the site type
    // (ParcelableMap$1,int)ParcelableMap[] exactly; the cast supplies that return type, and
    // without it the call fails with WrongMethodTypeException.
    try { return (ParcelableMap[])((CallSite)linked.get()).getTarget().invokeExact(instance, size); }
    catch (Throwable $t) { throw Linkage.pass($t); }
  }
    private static MethodType siteNewArrayType() { return MethodType.methodType(ParcelableMap[].class, ParcelableMap$1.class, int.class); }
    private static MethodHandle newArrayHandle() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
        try {
          // findSpecial looks up the private body by its type (int)ParcelableMap[] and yields a
          // handle with the receiver first, (ParcelableMap$1,int)ParcelableMap[], which is the
          // type the site declares.
          linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(ParcelableMap$1.class, "$$robo$$android_view_autofill_ParcelableMap_1$newArray", newArrayImplType(), ParcelableMap$1.class), null);
        } catch (ReflectiveOperationException error) {
          linked = Linkage.keep(6, null, Linkage.failure(error));
        } catch (LinkageError error) {
          linked = Linkage.keep(6, null, error);
        }
      }
      return (MethodHandle)linked.get();
    }
      private static MethodType newArrayImplType() { return MethodType.methodType(ParcelableMap[].class, int.class); }

  // ParcelableMap createFromParcel(android.os.Parcel)
  private static ParcelableMap siteCreate(/* INSTANCE */ ParcelableMap$1 instance, android.os.Parcel in) {
    // Slots 3 and 4 hold the createFromParcel site and its target handle, linked the same way as
    // newArray.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrap(), MethodHandles.lookup(), "createFromParcel", siteCreateType(), createHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try { return (ParcelableMap)((CallSite)linked.get()).getTarget().invokeExact(instance, in); }
    catch (Throwable $t) { throw Linkage.pass($t); }
  }
    private static MethodType siteCreateType() { return MethodType.methodType(ParcelableMap.class, ParcelableMap$1.class, android.os.Parcel.class); }
    private static MethodHandle createHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
        try {
          linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ParcelableMap$1.class, "$$robo$$android_view_autofill_ParcelableMap_1$createFromParcel", createImplType(), ParcelableMap$1.class), null);
        } catch (ReflectiveOperationException error) {
          linked = Linkage.keep(4, null, Linkage.failure(error));
        } catch (LinkageError error) {
          linked = Linkage.keep(4, null, error);
        }
      }
      return (MethodHandle)linked.get();
    }
      private static MethodType createImplType() { return MethodType.methodType(ParcelableMap.class, android.os.Parcel.class); }

  // __constructor__()
  private static void siteInit(/* INSTANCE */ ParcelableMap$1 instance) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrap(), MethodHandles.lookup(), "__constructor__", initType(), initHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try { ((CallSite)linked.get()).getTarget().invokeExact(instance); }
    catch (Throwable $t) { throw Linkage.pass($t); }
  }
    private static MethodHandle bootstrap() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
        try {
          // InvokeDynamicSupport.bootstrap takes a trailing int after the four bootstrapType
          // parameters. insertArguments binds it to 0 at position 4, so the cached handle accepts
          // exactly the lookup, name, type and target handle that Linkage.site passes.
          linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
        } catch (ReflectiveOperationException error) {
          linked = Linkage.keep(1, null, Linkage.failure(error));
        } catch (LinkageError error) {
          linked = Linkage.keep(1, null, error);
        }
      }
      return (MethodHandle)linked.get();
    }
    private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class); }
    private static MethodType initType() { return MethodType.methodType(void.class, ParcelableMap$1.class); }
    private static MethodHandle initHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
        try {
          linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ParcelableMap$1.class, "$$robo$$android_view_autofill_ParcelableMap_1$__constructor__", initImplType(), ParcelableMap$1.class), null);
        } catch (ReflectiveOperationException error) {
          linked = Linkage.keep(2, null, Linkage.failure(error));
        } catch (LinkageError error) {
          linked = Linkage.keep(2, null, error);
        }
      }
      return (MethodHandle)linked.get();
    }
      private static MethodType initImplType() { return MethodType.methodType(void.class); }

  // Object initializing()
  private static Object siteInitializing(/* INSTANCE */ ParcelableMap$1 instance) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        // This site is bootstrapped through bootstrapInit with no target handle, so its arguments
        // are only lookup, name and type.
        linked = Linkage.keep(7, Linkage.site(initializingBootstrap(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try { return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable $t) { throw Linkage.pass($t); }
  }
    private static MethodHandle initializingBootstrap() {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
        try {
          linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initializingBootstrapType()), null);
        } catch (ReflectiveOperationException error) {
          linked = Linkage.keep(8, null, Linkage.failure(error));
        } catch (LinkageError error) {
          linked = Linkage.keep(8, null, error);
        }
      }
      return (MethodHandle)linked.get();
    }
    private static MethodType initializingBootstrapType() { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class); }
    private static MethodType initializingType() { return MethodType.methodType(Object.class, ParcelableMap$1.class); }

  private static final class Linkage {
    /**
     * One slot per cached item: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 and 4
     * createFromParcel, 5 and 6 newArray, 7 initializing site, 8 its bootstrap.
     */
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

    final Object      value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs the entry only if the slot is still empty, and the slot is then read
     * back. When two threads link at once, both therefore use whichever entry landed first, even
     * when that entry is an error and the other thread succeeded.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args are lookup, name, MethodType and optionally the target handle, so args[2] is the type
     * callers will invoke with; a site whose target type differs is rejected here instead of
     * failing later in invokeExact. Errors pass through unchanged, and any other throwable is
     * wrapped in BootstrapMethodError, which callers catch as a LinkageError and cache.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch(Error err) {
        throw err;
      } catch(Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch(Error err) {
        throw err;
      } catch(Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * For example, a NoSuchMethodException with message m becomes NoSuchMethodError(m), whose
     * cause is the exception itself or that exception's own cause if it has one. A cause that is
     * already a LinkageError is returned as is, and an unmatched exception type becomes
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
      }

      LinkageError err = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) err = new IllegalAccessError(thrown.getMessage());
      if (thrown instanceof NoSuchMethodException)  err = new NoSuchMethodError(thrown.getMessage());
      if (thrown instanceof NoSuchFieldException)   err = new NoSuchFieldError(thrown.getMessage());
      err.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
      return err;
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it: T is erased, so the cast is
     * unchecked and the original object is thrown. It never returns normally; callers write throw
     * pass(t) only so the compiler sees the branch end.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        throw (T)thrown;
    }
  }
}
