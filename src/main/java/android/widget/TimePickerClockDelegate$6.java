/*
 * Builds a Runnable that, when run, copies the current value of the delegate's mMinuteView into
 * the delegate through setMinute. The constructor and run() reach their bodies only through call
 * sites linked with Robolectric's invokedynamic support. Construction stores the delegate, fills
 * __robo_data__ once through initData, then dispatches an empty constructor body; run() dispatches
 * the private $$robo$$ run body. Linked sites and handles, or the LinkageError raised while
 * linking them, live in seven static Linkage slots shared by all instances, so linking happens at
 * most once per slot.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TimePickerClockDelegate$6 implements Runnable,ShadowedObject{
    /**
     * Time picker whose minute run() updates; it is null after the no-argument constructor.
     */
    android.widget.TimePickerClockDelegate delegate;
    /**
     * Empty body located by name in constructorImplHandle; its name and its single
     * TimePickerClockDelegate parameter must stay in step with that lookup, or linking fails with
     * NoSuchMethodError.
     */
    private void $$robo$$android_widget_TimePickerClockDelegate_6$__constructor__(TimePickerClockDelegate delegate) {
    }


    private void __constructor__(TimePickerClockDelegate delegate) {
        $$robo$$android_widget_TimePickerClockDelegate_6$__constructor__(delegate);
    }

	TimePickerClockDelegate$6(android.widget.TimePickerClockDelegate delegate) 
    {
	    this.delegate = delegate; 
    	// Called before invokeConstructor, so the per-object data exists before the dispatched
    	// constructor body runs.
    	this.$$robo$init();
        invokeConstructor(this, delegate);
    }

	/**
	 * Dispatches through the cached call site rather than invoking the minute-setting body
	 * directly.
	 */
	@Override public void run() {
        invokeRun(this);
    }

	



/**
 * Default run target: reads the minute view's value and passes it to setMinute on the same
 * delegate.
 */
private final void $$robo$$android_widget_TimePickerClockDelegate_6$run() {
        delegate. setMinute(delegate.mMinuteView.getValue());
    }

/**
 * delegate is never assigned here, so running with the default target throws NullPointerException
 * at delegate.mMinuteView.
 */
public TimePickerClockDelegate$6(){
    
    $$robo$init();
    }

public Object __robo_data__;
protected void $$robo$init(){
    // The null check keeps the first initData result even if $$robo$init runs again.
    if(__robo_data__ == null){
        __robo_data__ = initData(this) ;
    }
}
public Object $$robo$getData(){
    return __robo_data__;
}
// Dispatches the constructor body through Robolectric's invokedynamic bootstrap.
private static void invokeConstructor(
          TimePickerClockDelegate$6 THIS, TimePickerClockDelegate delegate) {
    MethodHandle handle;
    CallSite site;
    
      // Slot 0: the constructor call site, linked by the first construction and reused afterwards.
      Linkage linky = Linkage.cells.get(0);
      // Links with the lookup, the name "__constructor__", the type (TimePickerClockDelegate$6,
      // TimePickerClockDelegate)void and the empty body's handle.
      if (linky == null) {
        try {
          linky =
              Linkage.keep(
                  0,
                  Linkage.site(
                      bootstrapHandle(),
                      MethodHandles.lookup(),
                      "__constructor__",
                      constructorSiteType(),
                      constructorImplHandle()),
                  null);
        } catch (LinkageError e) {
          // A failed link is recorded, so each later construction throws the same error from
          // get().
          linky = Linkage.keep(0, null, e);
        }
      }
      site = (CallSite) linky.get();
    
    handle = site.getTarget();

    
  
  try {
     // Exact-type call; Linkage.site guarantees the target type equals (TimePickerClockDelegate$6,
     // TimePickerClockDelegate)void.
     handle.invokeExact(THIS ,delegate);
      return;
      
  } catch(Throwable __fooSig){
      // Propagates the target's throwable unchanged, checked or not.
      throw Linkage.pass(__fooSig);
  }
}

private static MethodHandle bootstrapHandle() {
    MethodHandle handle;
    
      Linkage linky = Linkage.cells.get(1);
      if (linky == null) {
        try {
          MethodType type = bootstrapType();
          MethodHandles.Lookup lookup = MethodHandles.lookup();
          // Binds the bootstrap's extra trailing int parameter (index 4) to 0, so the handle takes
          // the four arguments that Linkage.site supplies.
          handle = MethodHandles.insertArguments(lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", type.appendParameterTypes(int.class)), 4, 0);
          linky = Linkage.keep(1, handle, null);
        } catch (ReflectiveOperationException e) {
          // The reflective failure is converted into the matching LinkageError before being cached
          // in slot 1.
          linky = Linkage.keep(1, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linky = Linkage.keep(1, null, e);
        }
      }
      handle = (MethodHandle) linky.get();
    
    return handle;
  }


private static MethodType bootstrapType() {
  Class<?>[] __types = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class
  };
  
  return MethodType.methodType(CallSite.class, __types);
}
private static MethodType constructorSiteType() {
    Class<?>[] __types = new Class<?>[] {TimePickerClockDelegate$6.class,
          TimePickerClockDelegate.class
          };
    return MethodType.methodType(void.class, __types);
  }


private static MethodHandle constructorImplHandle() {
    MethodHandle handle;
    
      Linkage linky = Linkage.cells.get(2);
      if (linky == null) {
        String name = "$$robo$$" + "android_widget_TimePickerClockDelegate_6" + "$" + "__constructor__";
        try {
          MethodType type = constructorImplType();
          MethodHandles.Lookup lookup = MethodHandles.lookup();
          // With this class as special caller the handle gains a leading receiver:
          // (TimePickerClockDelegate)void becomes (TimePickerClockDelegate$6,
          // TimePickerClockDelegate)void, equal to constructorSiteType.
          handle = lookup.findSpecial(TimePickerClockDelegate$6.class, name, type, TimePickerClockDelegate$6.class);
          linky = Linkage.keep(2, handle, null);
        } catch (ReflectiveOperationException e) {
          linky = Linkage.keep(2, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linky = Linkage.keep(2, null, e);
        }
      }
      handle = (MethodHandle) linky.get();
    return handle;
  }


private static MethodType constructorImplType() {
    Class<?>[] __types = new Class<?>[] {TimePickerClockDelegate.class
          };
    return MethodType.methodType(void.class, __types);
  }


private static void invokeRun(TimePickerClockDelegate$6 THIS) {
    MethodHandle handle;
    CallSite site;
    
      // Slots 3 and 4 hold the run site and its default target; they are linked on the first run()
      // of any instance.
      Linkage linky = Linkage.cells.get(3);
      if (linky == null) {
        try {
          linky =
              Linkage.keep(
                  3,
                  Linkage.site(
                      bootstrapHandle(),
                      MethodHandles.lookup(),
                      "run",
                      runSiteType(),
                      runImplHandle()),
                  null);
        } catch (LinkageError e) {
          linky = Linkage.keep(3, null, e);
        }
      }
      site = (CallSite) linky.get();
    
    handle = site.getTarget();

    
  
  try {
     // Requires the target type to be exactly (TimePickerClockDelegate$6)void.
     handle.invokeExact(THIS );
      return;
      
  } catch(Throwable __fooSig){
      throw Linkage.pass(__fooSig);
  }
}

private static MethodType runSiteType() {
    Class<?>[] __types = new Class<?>[] {TimePickerClockDelegate$6.class
          };
    return MethodType.methodType(void.class, __types);
  }


private static MethodHandle runImplHandle() {
    MethodHandle handle;
    
      Linkage linky = Linkage.cells.get(4);
      if (linky == null) {
        String name = "$$robo$$" + "android_widget_TimePickerClockDelegate_6" + "$" + "run";
        try {
          MethodType type = runImplType();
          MethodHandles.Lookup lookup = MethodHandles.lookup();
          // The empty ()void signature gains the receiver and becomes
          // (TimePickerClockDelegate$6)void, matching runSiteType.
          handle = lookup.findSpecial(TimePickerClockDelegate$6.class, name, type, TimePickerClockDelegate$6.class);
          linky = Linkage.keep(4, handle, null);
        } catch (ReflectiveOperationException e) {
          linky = Linkage.keep(4, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linky = Linkage.keep(4, null, e);
        }
      }
      handle = (MethodHandle) linky.get();
    return handle;
  }


private static MethodType runImplType() {
    Class<?>[] __types = new Class<?>[] {};
    return MethodType.methodType(void.class, __types);
  }

private static java.lang.Object initData(TimePickerClockDelegate$6 THIS) {
    MethodHandle handle;
    CallSite site;
    
      // Slot 5: the data-initializing site. It takes no implementation handle, and its bootstrap
      // is the three-parameter bootstrapInit cached in slot 6.
      Linkage linky = Linkage.cells.get(5);
      if (linky == null) {
        try {
          linky =
              Linkage.keep(
                  5,
                  Linkage.site(
                      initHandle(),
                      MethodHandles.lookup(),
                      "initializing",
                      initSiteType()),
                  null);
        } catch (LinkageError e) {
          linky = Linkage.keep(5, null, e);
        }
      }
      site = (CallSite) linky.get();
    
    handle = site.getTarget();

    
  
  try {
     // Casting to Object fixes the symbolic return type that invokeExact must match.
     return (java.lang.Object) handle.invokeExact(THIS );
       
  } catch(Throwable __fooSig){
      throw Linkage.pass(__fooSig);
  }
}
private static MethodHandle initHandle() {
    MethodHandle handle;
    
      Linkage linky = Linkage.cells.get(6);
      if (linky == null) {
        try {
          MethodType type = initBootstrapType();
          MethodHandles.Lookup lookup = MethodHandles.lookup();
          handle = lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", type);
          linky = Linkage.keep(6, handle, null);
        } catch (ReflectiveOperationException e) {
          linky = Linkage.keep(6, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linky = Linkage.keep(6, null, e);
        }
      }
      handle = (MethodHandle) linky.get();
    
    return handle;
  }


private static MethodType initBootstrapType() {
  Class<?>[] __types = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class
  };
  
  return MethodType.methodType(CallSite.class, __types);
}

private static MethodType initSiteType() {
    Class<?>[] __types = new Class<?>[] {TimePickerClockDelegate$6.class
          };
    return MethodType.methodType(java.lang.Object.class, __types);
  }


// Caches each linked handle or call site, or the error from linking it, once per slot.
private static final class Linkage {

    /**
     * Slots by index: 0 constructor site, 1 bootstrap, 2 constructor body, 3 run site, 4 run body,
     * 5 init site, 6 init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage(Object v, LinkageError e) {
      this.value = v;
      this.error = e;
    }

    static Linkage keep(int i, Object v, LinkageError e) {
      // Installs only into a still-empty slot and returns whatever the slot holds, so racing
      // threads all end up with the first stored Linkage.
      cells.compareAndSet(i, null, new Linkage(v, e));
      return cells.get(i);
    }

    Object get() {
      // A slot that recorded a failure throws it on every read.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bmh, Object... args) {
      try {
        // args[2] is always the requested site type; any arguments after it are extra static
        // arguments for the bootstrap.
        Object v = bmh.invokeWithArguments(args);
        if (!(v instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Rejects a site whose target type differs from the requested one, so the callers'
        // invokeExact cannot throw a type mismatch later.
        if (!((CallSite) v).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return v;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bmh, Object... args) {
      try {
        if (bmh.type().parameterCount() < 2
            || bmh.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object v = bmh.invokeWithArguments(args);
        return MethodHandles.identity((Class<?>) args[2]).invoke(v);
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned directly.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // Starts as IncompatibleClassChangeError; an IllegalAccessException becomes
      // IllegalAccessError instead, and NoSuchMethodException or NoSuchFieldException become the
      // matching Error, each keeping the original as its cause.
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }
    // Rethrows any throwable unchecked.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      // Unchecked, erased cast: the original throwable escapes unchanged even though pass declares
      // it returns RuntimeException.
      throw (T) throwable;
    }
  }
}
