/*
 * Provides a clock that reports the millisecond time of another SimpleClock while carrying its own
 * zone, with each entry point routed through Robolectric's InvokeDynamicSupport bootstraps. The
 * constructor and millis() each hand off to a static invoke helper. On first use, that helper asks
 * a bootstrap method for a CallSite bound to a private $$robo$$ body and caches the site in a
 * numbered Linkage cell, and later calls reuse it. $$robo$init fills __robo_data__ through the
 * bootstrapInit call site before the constructor call site runs. Cells 0 to 6 hold the constructor
 * site, the shared bootstrap handle, the constructor body handle, the millis site and body handle,
 * the initializing site and the bootstrapInit handle.
 */
package android.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.time.ZoneId;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** Clock that takes its time from the supplied clock, in the given zone. */
public class SimpleClock$1 extends android.os.SimpleClock implements ShadowedObject {
	/**
	 * Per-instance data produced by the initializing call site; it stays null until $$robo$init
	 * runs and is exposed through $$robo$getData.
	 */
	public Object __robo_data__;
	/**
	 * Source clock whose millis() this clock reports; the two-argument constructor sets it before
	 * any call site is invoked.
	 */
	SimpleClock clock;

	/**
	 * Constructor body reached through call-site cell 0; the zone and source clock are already
	 * stored by the real constructor.
	 */
	private void $$robo$$android_os_SimpleClock_1$__constructor__(SimpleClock clock, ZoneId zone) {}

	/**
	 * Body reached through the millis call site: it delegates to the source clock, so this clock's
	 * reading always matches that clock's.
	 */
	private final long $$robo$$android_os_SimpleClock_1$millis() { return clock.millis(); }

	private void __constructor__(SimpleClock clock, ZoneId zone) {
		$$robo$$android_os_SimpleClock_1$__constructor__(clock, zone);
	}

	SimpleClock$1(android.os.SimpleClock clock, ZoneId zone) {
		// The zone goes to the superclass, and the source clock is stored before the call sites
		// run, so bodies reached through them already see it.
		super(zone);
		this.clock = clock;

		// Instance data must exist before the constructor call site runs, so initialization comes
		// first.
		$$robo$init();
		invokeConstructor(this, clock, zone);
	}

	@Override
	public long millis() {
		// Goes through the cached call site in cell 3 rather than calling the body directly, so
		// the bootstrap decides the target.
		return invokeMillis(this);
	}

	public SimpleClock$1() {
		$$robo$init();
	}

	@Override
	protected void $$robo$init() {
		// The null check means a repeated call keeps the first data rather than asking the
		// initializing site again.
		if (__robo_data__ == null) { __robo_data__ = invokeInitializing(this); }
	}

	@Override
	public Object $$robo$getData() {
		return __robo_data__;
	}
	
  private static void invokeConstructor(SimpleClock$1 instance, SimpleClock clock, ZoneId zone) {
    // A hit in cell 0 skips linking. On a miss, the site is linked and stored, or the LinkageError
    // is stored so later calls rethrow that same failure instead of retrying.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Bootstrap arguments are lookup, name, expected type and implementation handle; site()
        // rejects a target whose type is not exactly __constructorType.
        linked = Linkage.keep(0, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "__constructor__", __constructorType(), __constructorImpl()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, clock, zone);
    } catch (Throwable e) { 
      // pass rethrows the Throwable unchanged, checked or not, without wrapping it.
      throw Linkage.<RuntimeException>pass(e);
    }
  }

  private static MethodHandle bootstrapMethod() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // insertArguments fixes the trailing int parameter, at position 4, to 0, leaving the
        // four-parameter shape that bootstrapType describes, which site() then calls with exactly
        // four values.
        linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
      } catch (ReflectiveOperationException linkageCause) { 
        // Reflective lookup failures are turned into the matching LinkageError so they are cached
        // like any other link failure.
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
    // Target type of the constructor site: receiver first, then the constructor arguments, which
    // is the body handle's type with the receiver prepended.
    return MethodType.methodType(void.class,SimpleClock$1.class,SimpleClock.class,ZoneId.class);
  }

  private static MethodHandle __constructorImpl() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as caller gives a non-virtual handle to the private body,
        // whose type gains the receiver as its first parameter.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SimpleClock$1.class,"$$robo$$android_os_SimpleClock_1$__constructor__", __constructorImplType(), SimpleClock$1.class), null);
      } catch (ReflectiveOperationException linkageCause) { 
        linked = Linkage.keep(2, null, Linkage.failure(linkageCause));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType __constructorImplType() {
    return MethodType.methodType(void.class,SimpleClock.class,ZoneId.class);
  }

  private static long invokeMillis(SimpleClock$1 instance) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "millis", millisType(), millisImpl()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The (long) cast makes the invokeExact call descriptor return long; without it the
      // descriptor would not match the target and WrongMethodTypeException would follow.
      return (long)((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable e) { 
      throw Linkage.<RuntimeException>pass(e);
    }
  }

  private static MethodType millisType() {
    return MethodType.methodType(long.class,SimpleClock$1.class);
  }

  private static MethodHandle millisImpl() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SimpleClock$1.class,"$$robo$$android_os_SimpleClock_1$millis", millisImplType(), SimpleClock$1.class), null);
      } catch (ReflectiveOperationException linkageCause) { 
        linked = Linkage.keep(4, null, Linkage.failure(linkageCause));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType millisImplType() {
    // Excludes the receiver, which findSpecial prepends to the resulting handle.
    return MethodType.methodType(long.class);
  }

  private static Object invokeInitializing(SimpleClock$1 instance) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        // Unlike the other sites, this one passes no implementation handle, because bootstrapInit
        // takes only lookup, name and type.
        linked = Linkage.keep(5, Linkage.site(bootstrapInitMethod(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (Object)((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable e) { 
      throw Linkage.<RuntimeException>pass(e);
    }
  }

  private static MethodHandle bootstrapInitMethod() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException linkageCause) { 
        linked = Linkage.keep(6, null, Linkage.failure(linkageCause));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initializingType() {
    return MethodType.methodType(Object.class,SimpleClock$1.class);
  }

  /** Per-slot cache of linked call sites and handles; the first stored value or linkage error wins. */
  private static final class Linkage {
    /**
     * Seven slots, one for each cell index 0 to 6 used above; an index outside that range throws
     * IndexOutOfBoundsException.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    private final Object value;
    private final LinkageError error;
    
    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(final int cell, final Object value, final LinkageError error) {
      // compareAndSet installs only into an empty slot, so if two threads link at once, both
      // return whichever Linkage landed first and the other result is dropped.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    Object get() {
      // A cached LinkageError is rethrown on every call; otherwise the stored site or handle is
      // returned.
      if (error != null) { throw error; }
      return value;
    }

    static Object site(final MethodHandle bootstrap, final java.lang.Object... arguments) {
      try {
        // Invokes the bootstrap with all arguments, then rejects a result that is not a CallSite
        // or whose target type differs from arguments[2]; Errors pass through as they are and any
        // other Throwable becomes a BootstrapMethodError.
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
      // A LinkageError already wrapped by the reflective exception is returned as it is.
      // Otherwise, NoSuchMethodException maps to NoSuchMethodError, IllegalAccessException to
      // IllegalAccessError, NoSuchFieldException to NoSuchFieldError and anything else to
      // IncompatibleClassChangeError, keeping the message and chaining the cause.
      if (cause.getCause() instanceof LinkageError) { return ((LinkageError)cause.getCause()); }
      
      LinkageError linkageError = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) { linkageError = new IllegalAccessError(cause.getMessage()); }
      if (cause instanceof NoSuchMethodException) { linkageError = new NoSuchMethodError(cause.getMessage()); }
      if (cause instanceof NoSuchFieldException) { linkageError = new NoSuchFieldError(cause.getMessage()); }
      linkageError.initCause((cause.getCause() == null) ? cause : cause.getCause());
      return linkageError;
    }
    
    /**
     * The unchecked cast to T, inferred as RuntimeException at each call, lets checked exceptions
     * escape without a throws clause; the return type only lets callers write throw pass(e).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(java.lang.Throwable t) throws T { throw (T) t; }
    
  }

}
