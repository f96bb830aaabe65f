/*
 * Builds a Runnable that, when run, copies the current value of the delegate's mHourView into the
 * delegate through setHour. Each entry point is routed through Robolectric's invokedynamic support
 * rather than called directly. The constructor stores the delegate, fills __robo_data__ through
 * initData, then dispatches an empty constructor body; run() dispatches the private $$robo$$ run
 * body. Each dispatch links a CallSite on first use and keeps it, or the LinkageError from linking
 * it, in a static Linkage slot shared by every instance, so later calls reuse that site or rethrow
 * that error.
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

public class TimePickerClockDelegate$5 implements Runnable,ShadowedObject{
    /**
     * Time picker whose hour run() updates; it stays null when the no-argument constructor is
     * used.
     */
    android.widget.TimePickerClockDelegate delegate;
    /**
     * Empty constructor body; constructorImplHandle finds it by this exact name and signature, so
     * renaming it makes linking fail with NoSuchMethodError, which is then cached in slot 2.
     */
    private void $$robo$$android_widget_TimePickerClockDelegate_5$__constructor__(TimePickerClockDelegate delegate) {
    }


    private void __constructor__(TimePickerClockDelegate delegate) {
        $$robo$$android_widget_TimePickerClockDelegate_5$__constructor__(delegate);
    }

	TimePickerClockDelegate$5(android.widget.TimePickerClockDelegate delegate) 
    {
	    this.delegate = delegate; 
    	// Runs before invokeConstructor, so __robo_data__ is already set when the dispatched
    	// constructor body executes.
    	this.$$robo$init();
        invokeConstructor(this, delegate);
    }

	/**
	 * Goes through invokeRun instead of calling the $$robo$$ body, so the call reaches whatever
	 * target the linked call site holds.
	 */
	@Override public void run() {
        invokeRun(this);
    }

	



/**
 * Default target of the run call site, found by name in runImplHandle; it reads the hour view's
 * current value and hands it to setHour on the same delegate.
 */
private final void $$robo$$android_widget_TimePickerClockDelegate_5$run() {
        delegate. setHour(delegate.mHourView.getValue());
    }

/**
 * Leaves delegate null, so running this object with the default target throws NullPointerException
 * when it reads delegate.mHourView.
 */
public TimePickerClockDelegate$5(){
    
    $$robo$init();
    }

public Object __robo_data__;
protected void $$robo$init(){
    // The null check makes initialization happen once per object; a second $$robo$init keeps the
    // first value.
    if(__robo_data__ == null){
        __robo_data__ = initData(this) ;
    }
}
public Object $$robo$getData(){
    return __robo_data__;
}
// Dispatches the constructor body through Robolectric's invokedynamic bootstrap.
private static void invokeConstructor(
          TimePickerClockDelegate$5 THIS, TimePickerClockDelegate delegate) {
    MethodHandle handle;
    CallSite site;
    
      // Slot 0 holds the constructor call site, shared by every instance of this class.
      Linkage linky = Linkage.cells.get(0);
      // Only the first caller links. The bootstrap gets the lookup, the name "__constructor__",
      // the site type (TimePickerClockDelegate$5, TimePickerClockDelegate)void and the handle of
      // the empty body.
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
          // Storing the error means every later construction rethrows this same error from get()
          // without retrying the link.
          linky = Linkage.keep(0, null, e);
        }
      }
      site = (CallSite) linky.get();
    
    handle = site.getTarget();

    
  
  try {
     // invokeExact needs the target type to be exactly (TimePickerClockDelegate$5,
     // TimePickerClockDelegate)void; Linkage.site has already rejected any call site whose target
     // type differs.
     handle.invokeExact(THIS ,delegate);
      return;
      
  } catch(Throwable __fooSig){
      // pass rethrows checked and unchecked throwables unchanged, so callers see the target's own
      // exception rather than a wrapper.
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
          // The looked-up bootstrap takes a trailing int. insertArguments fixes argument 4 to 0,
          // leaving (Lookup, String, MethodType, MethodHandle)CallSite, which matches the four
          // arguments Linkage.site passes.
          handle = MethodHandles.insertArguments(lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", type.appendParameterTypes(int.class)), 4, 0);
          linky = Linkage.keep(1, handle, null);
        } catch (ReflectiveOperationException e) {
          // failure turns the reflective exception into the matching LinkageError so that slot 1
          // can hold it.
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
    Class<?>[] __types = new Class<?>[] {TimePickerClockDelegate$5.class,
          TimePickerClockDelegate.class
          };
    return MethodType.methodType(void.class, __types);
  }


private static MethodHandle constructorImplHandle() {
    MethodHandle handle;
    
      Linkage linky = Linkage.cells.get(2);
      if (linky == null) {
        // Must spell the empty constructor body's name exactly.
        String name = "$$robo$$" + "android_widget_TimePickerClockDelegate_5" + "$" + "__constructor__";
        try {
          MethodType type = constructorImplType();
          MethodHandles.Lookup lookup = MethodHandles.lookup();
          // findSpecial with this class as caller prepends the receiver, so the declared
          // (TimePickerClockDelegate)void becomes (TimePickerClockDelegate$5,
          // TimePickerClockDelegate)void. That equals constructorSiteType, which the type check in
          // Linkage.site requires.
          handle = lookup.findSpecial(TimePickerClockDelegate$5.class, name, type, TimePickerClockDelegate$5.class);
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


private static void invokeRun(TimePickerClockDelegate$5 THIS) {
    MethodHandle handle;
    CallSite site;
    
      // Slot 3 caches the run call site and slot 4 its default target handle; both are linked on
      // the first run() of any instance.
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
     // The target type must be exactly (TimePickerClockDelegate$5)void for invokeExact to succeed.
     handle.invokeExact(THIS );
      return;
      
  } catch(Throwable __fooSig){
      throw Linkage.pass(__fooSig);
  }
}

private static MethodType runSiteType() {
    Class<?>[] __types = new Class<?>[] {TimePickerClockDelegate$5.class
          };
    return MethodType.methodType(void.class, __types);
  }


private static MethodHandle runImplHandle() {
    MethodHandle handle;
    
      Linkage linky = Linkage.cells.get(4);
      if (linky == null) {
        String name = "$$robo$$" + "android_widget_TimePickerClockDelegate_5" + "$" + "run";
        try {
          MethodType type = runImplType();
          MethodHandles.Lookup lookup = MethodHandles.lookup();
          // The receiver is prepended here too: ()void from runImplType becomes
          // (TimePickerClockDelegate$5)void, matching runSiteType.
          handle = lookup.findSpecial(TimePickerClockDelegate$5.class, name, type, TimePickerClockDelegate$5.class);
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

private static java.lang.Object initData(TimePickerClockDelegate$5 THIS) {
    MethodHandle handle;
    CallSite site;
    
      // Slot 5 holds the call site that produces per-object data. Unlike the other sites it passes
      // no implementation handle, and its bootstrap comes from initHandle in slot 6.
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
     // The cast to Object makes the call's symbolic type (TimePickerClockDelegate$5)Object, which
     // invokeExact must match exactly.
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
          // bootstrapInit is looked up with exactly three parameters, matching the three arguments
          // Linkage.site passes for slot 5.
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
    Class<?>[] __types = new Class<?>[] {TimePickerClockDelegate$5.class
          };
    return MethodType.methodType(java.lang.Object.class, __types);
  }


// Caches each linked handle or call site, or the error from linking it, once per slot.
private static final class Linkage {

    /**
     * Seven slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 run site, 4 run body, 5
     * init site, 6 init bootstrap. Each slot stays null until linked, then holds a Linkage with
     * either a value or an error.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage(Object v, LinkageError e) {
      this.value = v;
      this.error = e;
    }

    static Linkage keep(int i, Object v, LinkageError e) {
      // compareAndSet installs only into an empty slot. When threads race, the first stored result
      // wins and every caller gets that one back; a loser's freshly built value is dropped.
      cells.compareAndSet(i, null, new Linkage(v, e));
      return cells.get(i);
    }

    Object get() {
      // A cached failure is rethrown on every access instead of returning null.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bmh, Object... args) {
      try {
        // args holds the lookup, name and site type in positions 0 to 2, followed by any extra
        // static argument such as the implementation handle.
        Object v = bmh.invokeWithArguments(args);
        if (!(v instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Compares against args[2], the requested site type, so a later invokeExact cannot fail on
        // a mismatched target.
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
      // A cause that is already a LinkageError is returned as is.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // For example, a NoSuchMethodException from a misspelled name becomes a NoSuchMethodError
      // whose cause is that exception; a reflective failure of any other kind stays an
      // IncompatibleClassChangeError.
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
      // The cast to T is unchecked and erased, so the original throwable propagates unchanged; the
      // RuntimeException return type lets callers write throw pass(...).
      throw (T) throwable;
    }
  }
}
