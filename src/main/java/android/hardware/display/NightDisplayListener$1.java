/*
 * Watches settings changes for a NightDisplayListener and turns each change into one callback that
 * carries a fresh value read from the listener's manager. Both public entry points, the
 * two-argument constructor and onChange, go through call sites linked by Robolectric's
 * InvokeDynamicSupport bootstrap, and each call site is handed a handle to the matching private
 * $$robo$$ method. Call sites, handles and linking errors sit in Linkage.cells, one slot each for
 * slots 0 to 6, and only the first value stored in a slot is kept. Both constructors run
 * $$robo$init, and the two-argument one does so before invokeConstructor.
 */
package android.hardware.display;

import android.net.Uri;
import android.os.Handler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

/**
 * __robo_data__ holds the object returned by the initializing call site; $$robo$init fills it and
 * $$robo$getData returns it.
 */
public class NightDisplayListener$1 extends android.database.ContentObserver implements org.robolectric.internal.bytecode.ShadowedObject {public Object __robo_data__;
/**
 * Source of mCallback and mManager for onChange; only the two-argument constructor sets it, so the
 * no-argument constructor leaves it null.
 */
NightDisplayListener listener;

  /**
   * This is the target handed to the constructor call site. Its body is empty, so the listener
   * field and the Handler are set only by the public constructor.
   */
  private void $$robo$$android_hardware_display_NightDisplayListener_1$__constructor__(NightDisplayListener listener, android.os.Handler handler) {
  }

  /**
   * Finds the changed setting by the URI's last path segment. A null URI, a null segment, a null
   * mCallback or a name outside the five cases ends with no callback. For a segment of
   * night_display_custom_end_time, the switch calls onCustomEndTimeChanged with the value just
   * read from getNightDisplayCustomEndTime; the URI supplies only the name, never the value.
   */
  private final void $$robo$$android_hardware_display_NightDisplayListener_1$onChange(boolean selfChange, android.net.Uri uri) {
    super.onChange(selfChange, uri);
    final String setting = uri == null ? null : uri.getLastPathSegment();
    if (setting != null && listener.mCallback != null) {
      switch (setting) {
        case "night_display_activated":
          listener.mCallback.onActivated(listener.mManager.isNightDisplayActivated());
          break;
        case "night_display_auto_mode":
          listener.mCallback.onAutoModeChanged(listener.mManager.getNightDisplayAutoMode());
          break;
        case "night_display_custom_start_time":
          listener.mCallback.onCustomStartTimeChanged(listener.mManager.getNightDisplayCustomStartTime());
          break;
        case "night_display_custom_end_time":
          listener.mCallback.onCustomEndTimeChanged(listener.mManager.getNightDisplayCustomEndTime());
          break;
        case "night_display_color_temperature":
          listener.mCallback.onColorTemperatureChanged(listener.mManager.getNightDisplayColorTemperature());
          break;
      }
    }
  }
private void __constructor__(NightDisplayListener listener,android.os.Handler handler) {     $$robo$$android_hardware_display_NightDisplayListener_1$__constructor__(listener,handler);  }

          /**
           * Stores the listener, passes the Handler on to ContentObserver, sets __robo_data__, and
           * then runs the linked constructor call, in that order.
           */
          NightDisplayListener$1(NightDisplayListener listener,Handler h){
        this.listener = listener;
super(h);

          // Runs before invokeConstructor, so __robo_data__ already exists when the constructor
          // call site runs.
          $$robo$init();
          invokeConstructor(this,listener,h);
      }

            /**
             * Does not call the private body directly: the call goes through call site slot 3, so
             * the target that the bootstrap links decides what runs.
             */
            @Override
      public void onChange(boolean selfChange,Uri uri){
        invokeOnChange(this,selfChange,uri);
      }
/**
 * Sets only __robo_data__. No constructor call site runs and listener stays null.
 */
public NightDisplayListener$1() {    $$robo$init();}
/**
 * Fills __robo_data__ once per instance; a second call keeps the value already there.
 */
protected void $$robo$init() {  if (__robo_data__ == null) {    __robo_data__ = invokeInitializing(this);  }}
public Object $$robo$getData() {  return __robo_data__;}   private static void invokeConstructor(NightDisplayListener$1 caller,NightDisplayListener listener,android.os.Handler handler) {
    // On first use, builds the slot 0 call site from the bootstrap handle, the name
    // __constructor__, constructorType and the private body's handle. A LinkageError during
    // linking is stored in the slot, so each later call rethrows that same error and does not
    // retry the link.
    Linkage link = Linkage.cells.get(0);
    if (link == null) {
      try {
        link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()),null);
      }
      catch (LinkageError e) {
        link = Linkage.keep(0,null,e);
      }
    }
    // invokeExact needs the static argument types to match constructorType exactly: receiver,
    // listener, Handler, void. pass rethrows any Throwable unchanged, checked ones included.
    try {
      ((CallSite) link.get()).getTarget().invokeExact(caller, listener, handler);
    }
    catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
/**
 * Slot 1 holds InvokeDynamicSupport.bootstrap. insertArguments fixes its trailing int parameter at
 * position 4 to 0, which leaves the four-parameter shape of bootstrapType. A
 * ReflectiveOperationException from the lookup is turned into a LinkageError by failure and cached
 * like any other error.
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
 * Lists lookup, name, type and target handle, returning a CallSite. site gets its arguments in
 * this order, which is why it reads the requested type from arguments[2].
 */
private static java.lang.invoke.MethodType bootstrapType() {
   Class[] arr = new Class[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class};
    return java.lang.invoke.MethodType.methodType(CallSite.class, arr);}private static java.lang.invoke.MethodType constructorType() {
   Class[] arr = new Class[] {NightDisplayListener$1.class, NightDisplayListener.class, android.os.Handler.class};
    return java.lang.invoke.MethodType.methodType(Void.TYPE, arr);}private static MethodHandle constructorHandle() {
    // Slot 2: findSpecial, with this class as the special caller, binds exactly the private
    // constructor body, with no virtual dispatch.
    java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage link = cells.get(2);
    if (link == null) {
      try {
        link = Linkage.keep(2,java.lang.invoke.MethodHandles.lookup().findSpecial(NightDisplayListener$1.class, "$$robo$$android_hardware_display_NightDisplayListener_1$__constructor__", constructorImplType(), NightDisplayListener$1.class),null);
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
 * Leaves out the receiver that constructorType has, because findSpecial puts the receiver in front
 * itself.
 */
private static java.lang.invoke.MethodType constructorImplType() {
   Class[] arr = new Class[] {NightDisplayListener.class, android.os.Handler.class};
    return java.lang.invoke.MethodType.methodType(Void.TYPE, arr);}   private static void invokeOnChange(NightDisplayListener$1 caller,boolean selfChange,android.net.Uri uri) {
    // Same lazy pattern as invokeConstructor, on slot 3 with the name onChange and onChangeType.
    // The boolean stays unboxed because the type uses Boolean.TYPE.
    Linkage link = Linkage.cells.get(3);
    if (link == null) {
      try {
        link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onChange", onChangeType(), onChangeHandle()),null);
      }
      catch (LinkageError e) {
        link = Linkage.keep(3,null,e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(caller, selfChange, uri);
    }
    catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
/**
 * Receiver, primitive boolean and Uri. The linked target's type must equal this exactly, or site
 * throws WrongMethodTypeException, which it wraps as BootstrapMethodError.
 */
private static java.lang.invoke.MethodType onChangeType() {
   Class[] arr = new Class[] {NightDisplayListener$1.class, Boolean.TYPE, android.net.Uri.class};
    return java.lang.invoke.MethodType.methodType(Void.TYPE, arr);}private static MethodHandle onChangeHandle() {
    // Slot 4 caches the findSpecial handle to the private onChange body, found with
    // onChangeImplType.
    java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage link = cells.get(4);
    if (link == null) {
      try {
        link = Linkage.keep(4,java.lang.invoke.MethodHandles.lookup().findSpecial(NightDisplayListener$1.class, "$$robo$$android_hardware_display_NightDisplayListener_1$onChange", onChangeImplType(), NightDisplayListener$1.class),null);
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
private static java.lang.invoke.MethodType onChangeImplType() {
   Class[] arr = new Class[] {Boolean.TYPE, android.net.Uri.class};
    return java.lang.invoke.MethodType.methodType(Void.TYPE, arr);}   private static Object invokeInitializing(NightDisplayListener$1 caller) {
    // Slot 5 links through the separate bootstrapInit handle and passes no target handle. Whatever
    // the call site returns for this instance becomes __robo_data__.
    Linkage link = Linkage.cells.get(5);
    if (link == null) {
      try {
        link = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()),null);
      }
      catch (LinkageError e) {
        link = Linkage.keep(5,null,e);
      }
    }
    try {
      // The (Object) cast is part of the exact type the call needs to match initializingType.
      return (Object) ((CallSite) link.get()).getTarget().invokeExact(caller);
    }
    catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    // Slot 6 holds InvokeDynamicSupport.bootstrapInit, looked up with the three-parameter
    // initBootstrapType and used without inserted arguments.
    java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage link = cells.get(6);
    if (link == null) {
      try {
        link = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),null);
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
private static java.lang.invoke.MethodType initBootstrapType() {
   Class[] arr = new Class[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
    return java.lang.invoke.MethodType.methodType(CallSite.class, arr);}private static java.lang.invoke.MethodType initializingType() {
   Class[] arr = new Class[] {NightDisplayListener$1.class};
    return java.lang.invoke.MethodType.methodType(Object.class, arr);}           // Caches each linked call site or method handle (or the error from linking it) once per cell.
           /**
            * keep uses compareAndSet, so when threads race only the first Linkage stored in a slot
            * survives, and every caller gets that one back. site accepts only a CallSite whose
            * target type equals the requested type; a wrong type or a result that is not a
            * CallSite becomes BootstrapMethodError, while other Errors pass through unchanged.
            * failure turns a reflective exception into the matching LinkageError, and reuses a
            * LinkageError cause when there is one. pass rethrows without wrapping; its
            * RuntimeException return type only lets callers write throw.
            */
           private static final class Linkage {    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);    final Object value;    final LinkageError error;    Linkage(Object value,LinkageError error) { this.value = value; this.error = error; }    static Linkage keep(int which,Object value,LinkageError error) {       cells.compareAndSet(which, null, new Linkage(value,error));      return cells.get(which);    }    Object get() {       if (error != null) {         throw error;      }      return value;    }    static Object site(java.lang.invoke.MethodHandle bootstrap,Object... arguments) {       try {         Object made = bootstrap.invokeWithArguments(arguments);         if (made instanceof java.lang.invoke.CallSite) {           if (((java.lang.invoke.CallSite)made).getTarget().type().equals(arguments[2])) {             return made;          }         }         else {           throw new ClassCastException();        }         throw new java.lang.invoke.WrongMethodTypeException();      }       catch (Error e) {         throw ((Error)e);      }       catch(Throwable boot) {         throw new java.lang.BootstrapMethodError(boot);      }    }    static Object constant(java.lang.invoke.MethodHandle bootstrap,Object... arguments) {       try {         if (bootstrap.type().parameterCount() >= 2 &&              bootstrap.type().parameterType(0)==java.lang.invoke.MethodHandles.Lookup.class) {           Object method = bootstrap.invokeWithArguments(arguments);           return java.lang.invoke.MethodHandles.identity((Class)arguments[2]).invoke(method);        }         throw new java.lang.BootstrapMethodError();      }       catch (Error e) {         throw ((Error)e);      }       catch(Throwable boot) {         throw new java.lang.BootstrapMethodError(boot);      }    }    static LinkageError failure(ReflectiveOperationException ex) {       if (ex.getCause()instanceof LinkageError) {         return ((LinkageError)ex.getCause());      }      LinkageError linkError = new IncompatibleClassChangeError(ex.getMessage());      if (ex instanceof IllegalAccessException)        linkError = new IllegalAccessError(ex.getMessage());      if (ex instanceof NoSuchMethodException)        linkError = new NoSuchMethodError(ex.getMessage());      if (ex instanceof NoSuchFieldException)        linkError = new NoSuchFieldError(ex.getMessage());      linkError.initCause((ex.getCause() == null) ? ex : ex.getCause());      return linkError;    }    @SuppressWarnings({"unchecked", "all"})static <T extends Throwable>RuntimeException pass(Throwable error) throws T {       throw (T)error;    }  }}
