/*
 * Builds StatsDimensionsValue objects and arrays for Parcel reading, with its constructor,
 * createFromParcel and newArray each routed through Robolectric's InvokeDynamicSupport bootstraps.
 * Each public method calls a static invoke helper. That helper links a CallSite on first use,
 * passing a non-virtual handle to a private $$robo$$ body, and caches the site in a numbered
 * Linkage cell shared by all instances. $$robo$init must fill __robo_data__ through the
 * bootstrapInit site before the constructor site runs. Cells 0 to 8 hold the constructor site, the
 * shared bootstrap handle, the constructor body, the createFromParcel site and body, the newArray
 * site and body, the initializing site and the bootstrapInit handle.
 */
package android.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Creator whose public methods do no work themselves; they only forward to call sites linked at
 * first use.
 */
public class StatsDimensionsValue$1 implements android.os.Parcelable.Creator<StatsDimensionsValue>, ShadowedObject {
  /**
   * Per-instance data set once by $$robo$init from the initializing call site and read back by
   * $$robo$getData.
   */
  public Object __robo_data__;

  /**
   * Empty constructor body reached through call-site cell 0.
   */
  private void $$robo$$android_os_StatsDimensionsValue_1$__constructor__() {}

  /**
   * Body behind the createFromParcel site: reading is delegated entirely to the
   * StatsDimensionsValue constructor that takes a Parcel.
   */
  private final StatsDimensionsValue $$robo$$android_os_StatsDimensionsValue_1$createFromParcel( Parcel in ) { return new StatsDimensionsValue(in); }

  /**
   * Body behind the newArray site: returns an array of nulls of the requested length; a negative
   * size throws NegativeArraySizeException.
   */
  private final StatsDimensionsValue[] $$robo$$android_os_StatsDimensionsValue_1$newArray( int size ) { return new StatsDimensionsValue[size]; }

  private void __constructor__() {
    $$robo$$android_os_StatsDimensionsValue_1$__constructor__();
  }

  StatsDimensionsValue$1() {
    // Initialization runs before the constructor site, so __robo_data__ is already present when
    // the linked target is called.
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  public StatsDimensionsValue createFromParcel(Parcel in) {
    // Delegates to the site in cell 3; the first call also links it, and a link failure there is
    // cached and rethrown on every later call.
    return invokeCreateFromParcel(this, in);
  }

  @Override
  public StatsDimensionsValue[] newArray(int size) {
    // Delegates to the site in cell 5, passing the size unchanged; for example, size 4 reaches the
    // body as 4.
    return invokeNewArray(this, size);
  }

  protected void $$robo$init() {
    // Guarded by the null check, so only the first call asks the initializing site for data.
    if (__robo_data__ == null) { __robo_data__ = invokeInitializing(this); }
  }
  public Object $$robo$getData() {
    return __robo_data__;
  }
  
  private static void invokeConstructor(StatsDimensionsValue$1 instance) {
    // The cell read comes before linking, so the bootstrap runs only on a cache miss; a concurrent
    // miss is settled by keep.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Bootstrap arguments are lookup, name, expected target type and body handle, in the order
        // site() forwards them.
        linked = Linkage.keep(0, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "__constructor__", __constructorType(), __constructorImpl()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable e) { 
      // Rethrows whatever the target threw, unwrapped, through the unchecked pass helper.
      throw Linkage.<RuntimeException>pass(e);
    }
  }

  private static MethodHandle bootstrapMethod() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // The real bootstrap takes a trailing int; insertArguments fixes it to 0 at position 4 so
        // the handle matches bootstrapType's four parameters.
        linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
      } catch (ReflectiveOperationException linkageCause) { 
        // A reflective lookup failure becomes a LinkageError so it can be cached and rethrown like
        // a link error.
        linked = Linkage.keep(1, null, Linkage.failure(linkageCause));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class,MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class);
  }
  
  private static MethodType __constructorType() {
    // Target type of the constructor site: only the receiver, because the constructor takes no
    // arguments.
    return MethodType.methodType(void.class,StatsDimensionsValue$1.class);
  }

  private static MethodHandle __constructorImpl() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as the caller gives a non-virtual handle to the private
        // body; its type gains the receiver as its first parameter.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(StatsDimensionsValue$1.class,"$$robo$$android_os_StatsDimensionsValue_1$__constructor__", __constructorImplType(), StatsDimensionsValue$1.class), null);
      } catch (ReflectiveOperationException linkageCause) { 
        linked = Linkage.keep(2, null, Linkage.failure(linkageCause));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType __constructorImplType() {
    // Type without the receiver, as findSpecial expects; the handle it returns takes the receiver
    // first.
    return MethodType.methodType(void.class);
  }

  private static StatsDimensionsValue invokeCreateFromParcel(StatsDimensionsValue$1 instance, Parcel in) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        // site() checks that the linked target has exactly createFromParcelType, so a different
        // bootstrap result fails here and is cached in cell 3.
        linked = Linkage.keep(3, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelImpl()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The cast fixes the call descriptor's return type to StatsDimensionsValue, which
      // invokeExact needs to match the target exactly.
      return (StatsDimensionsValue)((CallSite) linked.get()).getTarget().invokeExact(instance, in);
    } catch (Throwable e) { 
      throw Linkage.<RuntimeException>pass(e);
    }
  }

  private static MethodType createFromParcelType() {
    // Receiver followed by the Parcel, which is the body handle's type with the receiver
    // prepended.
    return MethodType.methodType(StatsDimensionsValue.class,StatsDimensionsValue$1.class,Parcel.class);
  }

  private static MethodHandle createFromParcelImpl() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        // Caches the handle in cell 4; a lookup failure is stored in its place, so later calls
        // rethrow it instead of looking up again.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(StatsDimensionsValue$1.class,"$$robo$$android_os_StatsDimensionsValue_1$createFromParcel", createFromParcelImplType(), StatsDimensionsValue$1.class), null);
      } catch (ReflectiveOperationException linkageCause) { 
        linked = Linkage.keep(4, null, Linkage.failure(linkageCause));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelImplType() {
    // Receiver-free body type: Parcel in, StatsDimensionsValue out.
    return MethodType.methodType(StatsDimensionsValue.class, Parcel.class);
  }

  private static StatsDimensionsValue[] invokeNewArray(StatsDimensionsValue$1 instance, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        // Linked the same way as the other sites, with the body handle from cell 6 as the
        // implementation.
        linked = Linkage.keep(5, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayImpl()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      // The int size stays primitive, so the call descriptor is (StatsDimensionsValue$1, int)
      // returning an array and matches newArrayType.
      return (StatsDimensionsValue[])((CallSite) linked.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable e) { 
      throw Linkage.<RuntimeException>pass(e);
    }
  }

  private static MethodType newArrayType() {
    // Receiver first, then the primitive int size.
    return MethodType.methodType(StatsDimensionsValue[].class,StatsDimensionsValue$1.class,int.class);
  }

  private static MethodHandle newArrayImpl() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        // Non-virtual handle to the private newArray body, cached in cell 6.
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(StatsDimensionsValue$1.class,"$$robo$$android_os_StatsDimensionsValue_1$newArray", newArrayImplType(), StatsDimensionsValue$1.class), null);
      } catch (ReflectiveOperationException linkageCause) { 
        linked = Linkage.keep(6, null, Linkage.failure(linkageCause));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayImplType() {
    // Body type without the receiver; findSpecial prepends it.
    return MethodType.methodType(StatsDimensionsValue[].class, int.class);
  }

  private static Object invokeInitializing(StatsDimensionsValue$1 instance) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        // This site passes no implementation handle, because bootstrapInit takes only lookup, name
        // and type.
        linked = Linkage.keep(7, Linkage.site(bootstrapInitMethod(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      // The (Object) cast keeps the descriptor's return type equal to initializingType's.
      return (Object)((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable e) { 
      throw Linkage.<RuntimeException>pass(e);
    }
  }

  private static MethodHandle bootstrapInitMethod() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        // bootstrapInit is found with its exact three-parameter type, so no arguments need
        // binding, unlike the shared bootstrap.
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException linkageCause) { 
        linked = Linkage.keep(8, null, Linkage.failure(linkageCause));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    // Lookup, name and type only, with no trailing handle or int.
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initializingType() {
    // The initializing target takes the instance and returns its data as Object.
    return MethodType.methodType(Object.class,StatsDimensionsValue$1.class);
  }

  /** Per-slot cache of linked call sites and handles; the first stored value or linkage error wins. */
  private static final class Linkage {
    /**
     * Nine slots, one for each cell index 0 to 8 used above.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    private final Object value;
    private final LinkageError error;
    
    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(final int cell, final Object value, final LinkageError error) {
      // An existing entry is never replaced, so the first Linkage stored for a cell, value or
      // error, is the one every caller gets.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    Object get() {
      // Throws the cached LinkageError on each read; otherwise returns the stored site or handle.
      if (error != null) { throw error; }
      return value;
    }

    static Object site(final MethodHandle bootstrap, final java.lang.Object... arguments) {
      try {
        // invokeWithArguments spreads the argument array, so the bootstrap receives lookup, name,
        // type and any extras as separate parameters.
        final java.lang.Object callsite = bootstrap.invokeWithArguments(arguments);
        if (!(callsite instanceof CallSite)) { throw new java.lang.ClassCastException(); }
        if (!((CallSite)callsite).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); }
        return callsite;
      } catch (java.lang.Error e) { throw e; } 
        catch (java.lang.Throwable e) { throw new java.lang.BootstrapMethodError(e); }
    }

    static Object constant(final MethodHandle bootstrap, final java.lang.Object... arguments) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || !(bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class)) { throw new java.lang.BootstrapMethodError(); }
        final MethodHandle identity = java.lang.invoke.MethodHandles.identity((Class<?>)arguments[2]);
        return identity.invoke(bootstrap.invokeWithArguments(arguments));
      } catch (java.lang.Error e) { throw e; } 
        catch (java.lang.Throwable e) { throw new java.lang.BootstrapMethodError(e); }
    }

    static LinkageError failure(final ReflectiveOperationException cause) {
      // A wrapped LinkageError is returned unchanged. Otherwise the exception kind selects the
      // error type, with IncompatibleClassChangeError as the default, and the root cause, or the
      // exception itself, is chained.
      if (cause.getCause() instanceof LinkageError) { return ((LinkageError)cause.getCause()); }
      
      LinkageError linkageError = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) { linkageError = new IllegalAccessError(cause.getMessage()); }
      if (cause instanceof NoSuchMethodException) { linkageError = new NoSuchMethodError(cause.getMessage()); }
      if (cause instanceof NoSuchFieldException) { linkageError = new NoSuchFieldError(cause.getMessage()); }
      linkageError.initCause((cause.getCause() == null) ? cause : cause.getCause());
      return linkageError;
    }
    
    /**
     * Erasure makes the cast to T unchecked, so a checked Throwable escapes a method that declares
     * none; callers write throw pass(e) only to satisfy flow analysis.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(java.lang.Throwable t) throws T { throw (T) t; }
    
  }

}
