/*
 * Holds autofill values keyed by AutofillId in a HashMap and flattens them to a Parcel as an entry
 * count followed by key and value pairs, which ParcelableMap$1, the CREATOR, reads back in the
 * same order. The int constructor, describeContents and writeToParcel each hand off to a static
 * site method. That method links a CallSite once through InvokeDynamicSupport, passing a handle on
 * the matching private $$robo$$ body, and caches it in this class's own Linkage.cells. Both
 * constructors fill __robo_data__ from the initializing site, and the int constructor does so
 * before its constructor site runs.
 */
package android.view.autofill;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ParcelableMap extends HashMap<AutofillId, AutofillValue> implements Parcelable, ShadowedObject {
  static {
    // CREATOR is not assigned in this static block; only __staticInitializer__ assigns it.
    RobolectricInternals.classInitializing(ParcelableMap.class);
  }

  private void $$robo$$android_view_autofill_ParcelableMap$__constructor__(int size) {}

  /**
   * Returns 0, so no special object kinds such as file descriptors are flagged for this parcel.
   */
  private final int $$robo$$android_view_autofill_ParcelableMap$describeContents() { return 0; }

  /**
   * The count is written first so the reader knows how many pairs follow, and each key precedes
   * its value, the order ParcelableMap$1 reads them in. A map {a→x, b→y} writes 2, a, x, b, y,
   * with pair order following HashMap iteration. The reader does not depend on that order because
   * it rebuilds a map. flags is not used, and each element is written with flags 0.
   */
  private final void $$robo$$android_view_autofill_ParcelableMap$writeToParcel(Parcel dest, int flags) {
    dest.writeInt(size());
    for (Map.Entry<AutofillId, AutofillValue> entry: entrySet()) {
        dest.writeParcelable(entry.getKey(), 0);
        dest.writeParcelable(entry.getValue(), 0);
    }
  }

  /**
   * Null until __staticInitializer__ assigns a ParcelableMap$1, since nothing else in the class
   * sets it.
   */
  public static Creator<ParcelableMap> CREATOR;

  static void __staticInitializer__() {
    CREATOR = new ParcelableMap$1();
  }

  private void __constructor__(int size) {
    $$robo$$android_view_autofill_ParcelableMap$__constructor__(size);
  }

  /**
   * Construct a new, empty ParcelableMap instance.
   *
   * @param size the initial size of the ParcelableMap
   */
  ParcelableMap(int size) {
    // super(size) sets the HashMap's initial capacity first, so a negative size throws
    // IllegalArgumentException before any site is linked. $$robo$init then runs before siteInit,
    // so the data object is in place before the constructor site is invoked.
    super(size);
    this.$$robo$init();
    siteInit(this, size);
  }

  /**
   * Returns a bitmask indicating the set of special object types marshalled by the Parcelable.
   */
  @Override
  public int describeContents() {
    return siteDescribe(this);
  }

  /**
   * Flatten this ParcelableMap to a Parcel. The serialization format is:
   * the number of entries, followed by ( key, value ) for each entry.
   *
   * @param dest The Parcel in which the ParcelableMap will be written.
   * @param flags Parcelable flags. Not used.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    siteWrite(this, dest, flags);
  }

  /**
   * Unlike the int constructor, this one invokes no __constructor__ site; it only fills
   * __robo_data__.
   */
  public ParcelableMap() {
    super();
    this.$$robo$init();
  }

  /**
   * Assigns __robo_data__ only while it is null, so repeated calls keep the first object.
   */
  protected void $$robo$init() {
    if ( __robo_data__ == null ) {
      __robo_data__ = siteInitializing(this);
    }
  }

  public Object __robo_data__;

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /* site descriptors: each call site and handle is linked once and cached in its Linkage slot */
  // __constructor__(int)
  private static void siteInit(/* INSTANCE */ ParcelableMap instance, int size) {
    // Slot 0 holds the constructor site. The call passes the instance and size, matching initType
    // (ParcelableMap,int)void.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrap(), MethodHandles.lookup(), "__constructor__", initType(), initHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // Written as a statement, the call keeps the exact void return that invokeExact needs, and any
    // throwable from the target escapes unchanged through pass.
    try { ((CallSite)linked.get()).getTarget().invokeExact(instance, size); }
    catch (Throwable $t) { throw Linkage.pass($t); }
  }
    private static MethodHandle bootstrap() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
        try {
          // Binds the trailing int parameter of InvokeDynamicSupport.bootstrap to 0, so the handle
          // takes the same four arguments that each site call here supplies.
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
    private static MethodType initType() { return MethodType.methodType(void.class, ParcelableMap.class, int.class); }
    private static MethodHandle initHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
        try {
          // findSpecial with ParcelableMap as the special caller reaches the private body without
          // virtual dispatch. Its handle type, (ParcelableMap,int)void, adds the receiver in front
          // of initImplType.
          linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ParcelableMap.class, "$$robo$$android_view_autofill_ParcelableMap$__constructor__", initImplType(), ParcelableMap.class), null);
        } catch (ReflectiveOperationException error) {
          // failure converts the reflective exception into a LinkageError, so a lookup failure is
          // cached and rethrown just like a linking error.
          linked = Linkage.keep(2, null, Linkage.failure(error));
        } catch (LinkageError error) {
          linked = Linkage.keep(2, null, error);
        }
      }
      return (MethodHandle)linked.get();
    }
      private static MethodType initImplType() { return MethodType.methodType(void.class, int.class); }

  // int describeContents()
  private static int siteDescribe(/* INSTANCE */ ParcelableMap instance) {
    // Slots 3 and 4 hold the describeContents site and the handle on its private body.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrap(), MethodHandles.lookup(), "describeContents", siteDescribeType(), describeHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    // The (int) cast gives invokeExact the int return type of the site. A call typed to return
    // Object or Integer would not match and would throw WrongMethodTypeException.
    try { return (int)((CallSite)linked.get()).getTarget().invokeExact(instance); }
    catch (Throwable $t) { throw Linkage.pass($t); }
  }
    private static MethodType siteDescribeType() { return MethodType.methodType(int.class, ParcelableMap.class); }
    private static MethodHandle describeHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
        try {
          linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ParcelableMap.class, "$$robo$$android_view_autofill_ParcelableMap$describeContents", describeImplType(), ParcelableMap.class), null);
        } catch (ReflectiveOperationException error) {
          linked = Linkage.keep(4, null, Linkage.failure(error));
        } catch (LinkageError error) {
          linked = Linkage.keep(4, null, error);
        }
      }
      return (MethodHandle)linked.get();
    }
      private static MethodType describeImplType() { return MethodType.methodType(int.class); }

  // void writeToParcel(android.os.Parcel,int)
  private static void siteWrite(/* INSTANCE */ ParcelableMap instance, android.os.Parcel dest, int flags) {
    // Slots 5 and 6 hold the writeToParcel site and its handle. flags is passed through to the
    // private body, which ignores it.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrap(), MethodHandles.lookup(), "writeToParcel", siteWriteType(), writeHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try { ((CallSite)linked.get()).getTarget().invokeExact(instance, dest, flags); }
    catch (Throwable $t) { throw Linkage.pass($t); }
  }
    private static MethodType siteWriteType() { return MethodType.methodType(void.class, ParcelableMap.class, android.os.Parcel.class, int.class); }
    private static MethodHandle writeHandle() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
        try {
          linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(ParcelableMap.class, "$$robo$$android_view_autofill_ParcelableMap$writeToParcel", writeImplType(), ParcelableMap.class), null);
        } catch (ReflectiveOperationException error) {
          linked = Linkage.keep(6, null, Linkage.failure(error));
        } catch (LinkageError error) {
          linked = Linkage.keep(6, null, error);
        }
      }
      return (MethodHandle)linked.get();
    }
      private static MethodType writeImplType() { return MethodType.methodType(void.class, android.os.Parcel.class, int.class); }

  // Object initializing()
  private static Object siteInitializing(/* INSTANCE */ ParcelableMap instance) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        // Bootstrapped through bootstrapInit with no target handle. Linkage.site checks the
        // returned target against initializingType, (ParcelableMap)Object.
        linked = Linkage.keep(7, Linkage.site(initializingBootstrap(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try { return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance); }
    catch (Throwable $t) { throw Linkage.pass($t); }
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
    private static MethodType initializingType() { return MethodType.methodType(Object.class, ParcelableMap.class); }

  private static final class Linkage {
    /**
     * These slots are separate from those in ParcelableMap$1 because each class has its own
     * Linkage. Indices 0 to 8 cover the constructor, describeContents, writeToParcel, the shared
     * bootstrap and the initializing site.
     */
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

    final Object      value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // If another thread filled the slot first, the newly built entry is discarded and the
      // winner's entry is returned.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A slot that failed once never retries linking; each later call throws the same cached
      // error.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Rejecting a mismatched target here lets the caller cache the error, instead of each
        // invokeExact failing separately.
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
     * Declared to return RuntimeException only so callers can put throw before the call; it always
     * throws.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        throw (T)thrown;
    }
  }
}
