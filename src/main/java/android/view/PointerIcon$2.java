/*
 * Listens for display events and removes the entry for a removed or changed display from
 * PointerIcon.gSystemIconsByDisplay; an added display gets no action. Each listener method and the
 * constructor hand off to a static link helper. On first use that helper builds a CallSite through
 * the InvokeDynamicSupport bootstrap with the matching private body's handle, stores it in a
 * shared Linkage slot, and then calls the site's target with the instance and display id. The
 * constructor fills __robo_data__ through $$robo$init before the constructor site runs. A failed
 * linkage is cached and thrown again on later calls.
 */
package android.view;

import android.hardware.display.DisplayManager;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PointerIcon$2 implements DisplayManager.DisplayListener, ShadowedObject {
/**
 * Per-instance data from the initializing call site; set at most once by $$robo$init and read back
 * through $$robo$getData.
 */
public Object __robo_data__;
/**
 * Each listener method only forwards to its link helper, so the private body runs as the cached
 * call site's target.
 */
public void onDisplayAdded(int displayId) {
		linkOnDisplayAdded(this, displayId);
	}

public void onDisplayRemoved(int displayId) {
		linkOnDisplayRemoved(this, displayId);
	}

public void onDisplayChanged(int displayId) {
		linkOnDisplayChanged(this, displayId);
	}

private void $$robo$$android_view_PointerIcon_2$__constructor__() {
}
/**
 * An added display leaves gSystemIconsByDisplay unchanged; the body is empty.
 */
private final void $$robo$$android_view_PointerIcon_2$onDisplayAdded(int displayId) {
    }

/**
 * Removes the entry keyed by displayId. A removed display and a changed display are handled the
 * same way.
 */
private final void $$robo$$android_view_PointerIcon_2$onDisplayRemoved(int displayId) {
        PointerIcon.gSystemIconsByDisplay.remove(displayId);
    }

private final void $$robo$$android_view_PointerIcon_2$onDisplayChanged(int displayId) {
        PointerIcon.gSystemIconsByDisplay.remove(displayId);
    }

private void __constructor__() {
		$$robo$$android_view_PointerIcon_2$__constructor__();
	}

/**
 * $$robo$init must run before linkConstructor so that __robo_data__ already exists when the
 * constructor call site's target runs.
 */
PointerIcon$2() {
		$$robo$init();
		linkConstructor(this);
	}

protected void $$robo$init() {
		// The null check keeps an existing value, so a repeated call never runs the initializing
		// site again.
		if (__robo_data__ == null) {
			__robo_data__ = linkInitializing(this);
		}
	}

public Object $$robo$getData() {
		return __robo_data__;
	}

private static void linkConstructor(PointerIcon$2 instance) {
		// Cell 0 caches the constructor CallSite, or the LinkageError from building it, so later
		// calls reuse the site or fail the same way.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(0, null, e);
			}
		}
		// Any Throwable from the target is rethrown unchanged through pass.
		try {
			((CallSite) linked.get()).getTarget().invokeExact(instance);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				// Binds the bootstrap's appended int parameter, at index 4, to 0, leaving the
				// four-argument shape that site passes.
				linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

private static MethodType bootstrapType() {
		final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

private static MethodType constructorType() {
		final Class<?>[] parameters = { PointerIcon$2.class };
		return MethodType.methodType(void.class, parameters);
	}

private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				// findSpecial prepends the receiver to noArgsType, so the handle type
				// (PointerIcon$2)void matches constructorType.
				linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(PointerIcon$2.class, "$$robo$$android_view_PointerIcon_2$__constructor__", noArgsType(), PointerIcon$2.class), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(2, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(2, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

private static MethodType noArgsType() {
		final Class<?>[] parameters = {  };
		return MethodType.methodType(void.class, parameters);
	}

private static final class Linkage {
		/**
		 * Eleven slots, each shared by every instance: 0 constructor site, 1 bootstrap handle, 2
		 * constructor body, 3 and 4 onDisplayAdded, 5 and 6 onDisplayRemoved, 7 and 8
		 * onDisplayChanged (each pair is a site and then a body), 9 initializing site, 10
		 * bootstrapInit handle.
		 */
		final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

		static Linkage keep(int i, Object value, LinkageError error) {
			// Only the first writer's Linkage is stored; a losing thread gets the value already in
			// the slot, so every caller shares one Linkage per slot.
			cells.compareAndSet(i, null, new Linkage(value, error));
			return cells.get(i);
		}

		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		Object get() {
			// A cached failure is thrown again on each access rather than relinking.
			if (error != null) throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				// args holds the lookup, name, expected type and, when passed, the body handle.
				// The result must be a CallSite whose target type equals args[2], or linkage
				// fails. Errors pass through; other throwables are wrapped in
				// BootstrapMethodError.
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				// Requires a bootstrap with at least two parameters whose first is a Lookup, then
				// casts its result to the class in args[2] through an identity handle.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException cause) {
			// A LinkageError cause is returned directly. Otherwise the exception type chooses
			// IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
			// IncompatibleClassChangeError. The cause chain keeps the exception's own cause, or
			// the exception itself when it has none.
			if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			// The unchecked cast to T lets a checked Throwable escape undeclared; the return type
			// exists only so callers can write throw pass(t).
			throw (T) t;
		}
	}

private static void linkOnDisplayAdded(PointerIcon$2 instance, int displayId) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				// Cell 3 caches this site. Its expected type comes from displayEventSiteType,
				// which all three display events share.
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDisplayAdded", displayEventSiteType(), onDisplayAddedHandle()), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(3, null, e);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(instance, displayId);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

/**
 * The shared call-site type for every display event: the receiver and an int display id, returning
 * void. invokeExact calls must match it exactly.
 */
private static MethodType displayEventSiteType() {
		final Class<?>[] parameters = { PointerIcon$2.class, int.class };
		return MethodType.methodType(void.class, parameters);
	}

private static MethodHandle onDisplayAddedHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				// displayIdType leaves out the receiver; findSpecial prepends PointerIcon$2, so
				// the handle matches displayEventSiteType.
				linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(PointerIcon$2.class, "$$robo$$android_view_PointerIcon_2$onDisplayAdded", displayIdType(), PointerIcon$2.class), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(4, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(4, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

private static MethodType displayIdType() {
		final Class<?>[] parameters = { int.class };
		return MethodType.methodType(void.class, parameters);
	}

private static void linkOnDisplayRemoved(PointerIcon$2 instance, int displayId) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				// Cell 5 caches this site, built the same way as the onDisplayAdded site but with
				// the onDisplayRemoved body handle from cell 6.
				linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDisplayRemoved", displayEventSiteType(), onDisplayRemovedHandle()), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(5, null, e);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(instance, displayId);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

private static MethodHandle onDisplayRemovedHandle() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(PointerIcon$2.class, "$$robo$$android_view_PointerIcon_2$onDisplayRemoved", displayIdType(), PointerIcon$2.class), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(6, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(6, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

private static void linkOnDisplayChanged(PointerIcon$2 instance, int displayId) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				// Cell 7 caches this site, built with the onDisplayChanged body handle from cell
				// 8.
				linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDisplayChanged", displayEventSiteType(), onDisplayChangedHandle()), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(7, null, e);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(instance, displayId);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

private static MethodHandle onDisplayChangedHandle() {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(PointerIcon$2.class, "$$robo$$android_view_PointerIcon_2$onDisplayChanged", displayIdType(), PointerIcon$2.class), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(8, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(8, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

private static Object linkInitializing(PointerIcon$2 instance) {
		Linkage linked = Linkage.cells.get(9);
		if (linked == null) {
			try {
				// The initializing site is built through bootstrapInit with no body handle, so
				// only three bootstrap arguments are passed.
				linked = Linkage.keep(9, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(9, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

private static MethodHandle bootstrapInitHandle() {
		Linkage linked = Linkage.cells.get(10);
		if (linked == null) {
			try {
				// bootstrapInit already takes exactly the three bootstrap arguments, so nothing is
				// bound here, unlike the handle in cell 1.
				linked = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(10, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(10, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

private static MethodType bootstrapInitType() {
		final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

private static MethodType initializingType() {
		final Class<?>[] parameters = { PointerIcon$2.class };
		return MethodType.methodType(Object.class, parameters);
	}
}
