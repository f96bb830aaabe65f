/*
 * Creates Time objects from a Parcel and sized Time arrays, acting as a Parcelable.Creator whose
 * public methods each run through a call site linked by Robolectric's InvokeDynamicSupport. Each
 * call site is built on first use from the shared bootstrap handle and a findSpecial handle to the
 * matching private $$robo$$ method, then cached in Linkage.cells together with any linking error.
 * Slots 0 to 8 each hold one item: the call sites and target handles for the constructor,
 * createFromParcel and newArray, the bootstrap, and the initializing call site with its own
 * bootstrap. The constructor sets __robo_data__ before it runs the linked constructor call.
 */
package android.hardware.display;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

/**
 * __robo_data__ is filled once by the initializing call site and returned by $$robo$getData.
 */
public class Time$1 implements Parcelable.Creator<Time>, org.robolectric.internal.bytecode.ShadowedObject {public Object __robo_data__;

  /**
   * Target of the constructor call site; its body is empty, so the instance holds no state beyond
   * __robo_data__.
   */
  private void $$robo$$android_hardware_display_Time_1$__constructor__() {
  }

  /**
   * Builds one Time through Time's Parcel constructor, so each call yields a new instance.
   */
  private final Time $$robo$$android_hardware_display_Time_1$createFromParcel(Parcel in) {
    return new Time(in);
  }

  /**
   * A size of 0 gives an empty array, and a negative size throws NegativeArraySizeException. Every
   * element starts out null.
   */
  private final Time[] $$robo$$android_hardware_display_Time_1$newArray(int size) {
    return new Time[size];
  }
private void __constructor__() {     $$robo$$android_hardware_display_Time_1$__constructor__();  }

          /**
           * Sets __robo_data__ first, then runs the slot 0 constructor call site.
           */
          Time$1(){
          $$robo$init();
          invokeConstructor(this);
      }

            /**
             * Passes the call to the slot 3 call site rather than to the private body, so the
             * linked target decides what object comes back.
             */
            @Override
      public Time createFromParcel(Parcel in){
        return invokeCreateFromParcel(this,in);
      }

                  @Override
      public Time[] newArray(int size){
        return invokeNewArray(this,size);
      }
/**
 * Leaves a non-null __robo_data__ alone, so a repeat call does not run the initializing site
 * again.
 */
protected void $$robo$init() {  if (__robo_data__ == null) {    __robo_data__ = invokeInitializing(this);  }}
public Object $$robo$getData() {  return __robo_data__;}   private static void invokeConstructor(Time$1 caller) {
    // Links slot 0 once from the bootstrap handle, the name __constructor__, constructorType and
    // the private body's handle. A LinkageError is stored in the slot and rethrown on every later
    // call.
    Linkage link = Linkage.cells.get(0);
    if (link == null) {
      try {
        link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()),null);
      }
      catch (LinkageError e) {
        link = Linkage.keep(0,null,e);
      }
    }
    // The call passes only the receiver, matching constructorType exactly as invokeExact requires.
    // pass rethrows any failure unchanged.
    try {
      ((CallSite) link.get()).getTarget().invokeExact(caller);
    }
    catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
/**
 * Slot 1 caches bootstrap with its extra int parameter fixed to 0 at position 4. Reflective
 * failures become LinkageErrors through failure.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() {
    java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage link = cells.get(1);
    if (link == null) {
      try {
        link = Linkage.keep(1, MethodHandles.insertArguments(java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0),null);
      }
      catch (ReflectiveOperationException e) {
        link = Linkage.keep(1,null,Linkage.failure(e));
      }
      catch (LinkageError e) {
        link = Linkage.keep(1,null,e);
      }
    }
    return (MethodHandle) link.get();
  }
/**
 * The order lookup, name, type, handle matches the argument order site passes, with the type at
 * index 2.
 */
private static java.lang.invoke.MethodType bootstrapType() {
   Class[] arr = new Class[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class};
    return java.lang.invoke.MethodType.methodType(CallSite.class, arr);}private static java.lang.invoke.MethodType constructorType() {
   // Receiver only, void result: the constructor call site takes no other argument.
   Class[] arr = new Class[] {Time$1.class};
    return java.lang.invoke.MethodType.methodType(Void.TYPE, arr);}private static MethodHandle constructorHandle() {
    // Slot 2: findSpecial with Time$1 as the caller binds this class's private constructor body
    // exactly, with no override lookup.
    java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage link = cells.get(2);
    if (link == null) {
      try {
        link = Linkage.keep(2,java.lang.invoke.MethodHandles.lookup().findSpecial(Time$1.class, "$$robo$$android_hardware_display_Time_1$__constructor__", constructorImplType(), Time$1.class),null);
      }
      catch (ReflectiveOperationException e) {
        link = Linkage.keep(2,null,Linkage.failure(e));
      }
      catch (LinkageError e) {
        link = Linkage.keep(2,null,e);
      }
    }
    return (MethodHandle) link.get();
  }
/**
 * An empty parameter list, because findSpecial adds the receiver to the handle's type.
 */
private static java.lang.invoke.MethodType constructorImplType() {
   Class[] arr = new Class[] {};
    return java.lang.invoke.MethodType.methodType(Void.TYPE, arr);}   private static Time invokeCreateFromParcel(Time$1 caller,Parcel in) {
    // Slot 3 holds the createFromParcel call site. It is linked lazily, and a linking error is
    // cached the same way as in the other slots.
    Linkage link = Linkage.cells.get(3);
    if (link == null) {
      try {
        link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle()),null);
      }
      catch (LinkageError e) {
        link = Linkage.keep(3,null,e);
      }
    }
    try {
      // The (Time) cast and the Parcel argument make the call's type equal createFromParcelType,
      // which invokeExact needs.
      return (Time) ((CallSite) link.get()).getTarget().invokeExact(caller, in);
    }
    catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
/**
 * Receiver and Parcel in, Time out. site rejects a linked target of any other type with
 * WrongMethodTypeException, wrapped as BootstrapMethodError.
 */
private static java.lang.invoke.MethodType createFromParcelType() {
   Class[] arr = new Class[] {Time$1.class, Parcel.class};
    return java.lang.invoke.MethodType.methodType(Time.class, arr);}private static MethodHandle createFromParcelHandle() {
    // Slot 4 caches the handle to the private createFromParcel body.
    java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage link = cells.get(4);
    if (link == null) {
      try {
        link = Linkage.keep(4,java.lang.invoke.MethodHandles.lookup().findSpecial(Time$1.class, "$$robo$$android_hardware_display_Time_1$createFromParcel", createFromParcelImplType(), Time$1.class),null);
      }
      catch (ReflectiveOperationException e) {
        link = Linkage.keep(4,null,Linkage.failure(e));
      }
      catch (LinkageError e) {
        link = Linkage.keep(4,null,e);
      }
    }
    return (MethodHandle) link.get();
  }
private static java.lang.invoke.MethodType createFromParcelImplType() {
   Class[] arr = new Class[] {Parcel.class};
    return java.lang.invoke.MethodType.methodType(Time.class, arr);}   private static Time[] invokeNewArray(Time$1 caller,int size) {
    // Slot 5 holds the newArray call site. size stays a primitive int because newArrayType uses
    // Integer.TYPE.
    Linkage link = Linkage.cells.get(5);
    if (link == null) {
      try {
        link = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle()),null);
      }
      catch (LinkageError e) {
        link = Linkage.keep(5,null,e);
      }
    }
    try {
      // The (Time[]) cast keeps the call's return type equal to newArrayType for invokeExact.
      return (Time[]) ((CallSite) link.get()).getTarget().invokeExact(caller, size);
    }
    catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
private static java.lang.invoke.MethodType newArrayType() {
   Class[] arr = new Class[] {Time$1.class, Integer.TYPE};
    return java.lang.invoke.MethodType.methodType(Time[].class, arr);}private static MethodHandle newArrayHandle() {
    // Slot 6 caches the handle to the private newArray body, typed by newArrayImplType.
    java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage link = cells.get(6);
    if (link == null) {
      try {
        link = Linkage.keep(6,java.lang.invoke.MethodHandles.lookup().findSpecial(Time$1.class, "$$robo$$android_hardware_display_Time_1$newArray", newArrayImplType(), Time$1.class),null);
      }
      catch (ReflectiveOperationException e) {
        link = Linkage.keep(6,null,Linkage.failure(e));
      }
      catch (LinkageError e) {
        link = Linkage.keep(6,null,e);
      }
    }
    return (MethodHandle) link.get();
  }
private static java.lang.invoke.MethodType newArrayImplType() {
   Class[] arr = new Class[] {Integer.TYPE};
    return java.lang.invoke.MethodType.methodType(Time[].class, arr);}   private static Object invokeInitializing(Time$1 caller) {
    // Slot 7 uses bootstrapInit with no target handle; the Object it returns for this instance
    // becomes __robo_data__.
    Linkage link = Linkage.cells.get(7);
    if (link == null) {
      try {
        link = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()),null);
      }
      catch (LinkageError e) {
        link = Linkage.keep(7,null,e);
      }
    }
    try {
      return (Object) ((CallSite) link.get()).getTarget().invokeExact(caller);
    }
    catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    // Slot 8 holds bootstrapInit, looked up with its three-parameter type and used as is.
    java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage link = cells.get(8);
    if (link == null) {
      try {
        link = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),null);
      }
      catch (ReflectiveOperationException e) {
        link = Linkage.keep(8,null,Linkage.failure(e));
      }
      catch (LinkageError e) {
        link = Linkage.keep(8,null,e);
      }
    }
    return (MethodHandle) link.get();
  }
private static java.lang.invoke.MethodType initBootstrapType() {
   Class[] arr = new Class[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
    return java.lang.invoke.MethodType.methodType(CallSite.class, arr);}private static java.lang.invoke.MethodType initializingType() {
   Class[] arr = new Class[] {Time$1.class};
    return java.lang.invoke.MethodType.methodType(Object.class, arr);}           // Caches each linked call site or method handle (or the error from linking it) once per cell.
           /**
            * cells has length 9, one entry for each slot from 0 to 8. keep's compareAndSet means
            * that if two threads link at once, both use whichever Linkage landed first. get throws
            * the stored error in place of a value, so a failed link keeps failing. failure picks
            * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or
            * IncompatibleClassChangeError, and keeps the original exception or its cause as the
            * cause.
            */
           private static final class Linkage {    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);    final Object value;    final LinkageError error;    Linkage(Object value,LinkageError error) { this.value = value; this.error = error; }    static Linkage keep(int which,Object value,LinkageError error) {       cells.compareAndSet(which, null, new Linkage(value,error));      return cells.get(which);    }    Object get() {       if (error != null) {         throw error;      }      return value;    }    static Object site(java.lang.invoke.MethodHandle bootstrap,Object... arguments) {       try {         Object made = bootstrap.invokeWithArguments(arguments);         if (made instanceof java.lang.invoke.CallSite) {           if (((java.lang.invoke.CallSite)made).getTarget().type().equals(arguments[2])) {             return made;          }         }         else {           throw new ClassCastException();        }         throw new java.lang.invoke.WrongMethodTypeException();      }       catch (Error e) {         throw ((Error)e);      }       catch(Throwable boot) {         throw new java.lang.BootstrapMethodError(boot);      }    }    static Object constant(java.lang.invoke.MethodHandle bootstrap,Object... arguments) {       try {         if (bootstrap.type().parameterCount() >= 2 &&              bootstrap.type().parameterType(0)==java.lang.invoke.MethodHandles.Lookup.class) {           Object method = bootstrap.invokeWithArguments(arguments);           return java.lang.invoke.MethodHandles.identity((Class)arguments[2]).invoke(method);        }         throw new java.lang.BootstrapMethodError();      }       catch (Error e) {         throw ((Error)e);      }       catch(Throwable boot) {         throw new java.lang.BootstrapMethodError(boot);      }    }    static LinkageError failure(ReflectiveOperationException ex) {       if (ex.getCause()instanceof LinkageError) {         return ((LinkageError)ex.getCause());      }      LinkageError linkError = new IncompatibleClassChangeError(ex.getMessage());      if (ex instanceof IllegalAccessException)        linkError = new IllegalAccessError(ex.getMessage());      if (ex instanceof NoSuchMethodException)        linkError = new NoSuchMethodError(ex.getMessage());      if (ex instanceof NoSuchFieldException)        linkError = new NoSuchFieldError(ex.getMessage());      linkError.initCause((ex.getCause() == null) ? ex : ex.getCause());      return linkError;    }    @SuppressWarnings({"unchecked", "all"})static <T extends Throwable>RuntimeException pass(Throwable error) throws T {       throw (T)error;    }  }}
