/*
 * Implements the Parcelable creator for RemoteAnimationTarget by routing the constructor,
 * createFromParcel and newArray through call sites that are linked lazily, not by running their
 * bodies in place. Each public entry calls a static helper. On first use, that helper asks
 * InvokeDynamicSupport's bootstrap for a CallSite and hands it a direct handle to the matching
 * private $$robo$$ method, which holds the real body. Linked sites, handles and any linking error
 * live in the nine static Linkage.cells slots shared by all instances, so later calls reuse the
 * first stored result. Construction fills __robo_data__ from a separate init site before the
 * constructor site runs.
 */
package android.view;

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

public class RemoteAnimationTarget$1 implements Parcelable.Creator<RemoteAnimationTarget>, ShadowedObject {

	/**
	 * Holds the object returned by the init call site; it is set at most once per instance by
	 * $$robo$init and read back through $$robo$getData.
	 */
	public Object __robo_data__;

	private void $$robo$$android_view_RemoteAnimationTarget_1$__constructor__() {
	}

	/**
	 * Reached only as the target handle cached in slot 4, which the createFromParcel call site
	 * receives at link time.
	 */
	private final RemoteAnimationTarget $$robo$$android_view_RemoteAnimationTarget_1$createFromParcel(Parcel in) {
		return new RemoteAnimationTarget(in);
	}

	private final RemoteAnimationTarget[] $$robo$$android_view_RemoteAnimationTarget_1$newArray(int size) {
		return new RemoteAnimationTarget[size];
	}

	private void __constructor__() {
		$$robo$$android_view_RemoteAnimationTarget_1$__constructor__();
	}

	/**
	 * Init runs first, so __robo_data__ already holds the init site's result when the constructor
	 * site's target runs.
	 */
	RemoteAnimationTarget$1() {
		$$robo$init();
		callConstructor(this);
	}

	@Override
	public RemoteAnimationTarget createFromParcel(Parcel parcel) {
		return callCreateFromParcel(this, parcel);
	}

	@Override
	public RemoteAnimationTarget[] newArray(int i) {
		return callNewArray(this, i);
	}

	protected void $$robo$init() {
		// The null check makes repeated calls keep the first value rather than invoking the init
		// site again.
		if (__robo_data__ == null)
			__robo_data__ = callInit(this);
	}

	public Object $$robo$getData() {
		return __robo_data__;
	}

	private static void callConstructor(final RemoteAnimationTarget$1 instance) {
		// Slot 0 caches the constructor site. A LinkageError raised while linking is stored here,
		// including one rethrown by bootstrapHandle from a failure cached in slot 1. Every later
		// construction then rethrows that same error without retrying.
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(0, null, error);
			}
		}
		// invokeExact requires the exact site type (RemoteAnimationTarget$1)void. Any throwable
		// from the target reaches the caller unchanged through pass.
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(instance);
		} catch (final Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				// The bootstrap is looked up with a trailing int parameter, and the argument at
				// index 4 is bound to 0. This leaves the four-parameter shape of bootstrapType,
				// which site invokes with lookup, name, site type and target handle.
				linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
	}

	private static MethodType constructorSiteType() {
		return MethodType.methodType(void.class, new Class<?>[]{RemoteAnimationTarget$1.class});
	}

	private static MethodHandle constructorHandle() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				// findSpecial with this class as caller yields a non-virtual handle to the private
				// method. The receiver becomes its first parameter, so its type
				// (RemoteAnimationTarget$1)void equals constructorSiteType, as site checks.
				linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteAnimationTarget$1.class, "$$robo$$android_view_RemoteAnimationTarget_1$__constructor__", noArgsVoidType(), RemoteAnimationTarget$1.class), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType noArgsVoidType() {
		return MethodType.methodType(void.class, new Class<?>[0]);
	}

	private static RemoteAnimationTarget callCreateFromParcel(final RemoteAnimationTarget$1 instance, final Parcel parcel) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(3, null, error);
			}
		}
		try {
			// The cast and the arguments (instance, parcel) must match createFromParcelSiteType
			// exactly, or invokeExact throws WrongMethodTypeException.
			return (RemoteAnimationTarget) ((CallSite) linkage.get()).getTarget().invokeExact(instance, parcel);
		} catch (final Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodType createFromParcelSiteType() {
		return MethodType.methodType(RemoteAnimationTarget.class, new Class<?>[]{RemoteAnimationTarget$1.class, Parcel.class});
	}

	private static MethodHandle createFromParcelHandle() {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteAnimationTarget$1.class, "$$robo$$android_view_RemoteAnimationTarget_1$createFromParcel", createFromParcelType(), RemoteAnimationTarget$1.class), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(4, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType createFromParcelType() {
		return MethodType.methodType(RemoteAnimationTarget.class, new Class<?>[]{Parcel.class});
	}

	private static RemoteAnimationTarget[] callNewArray(final RemoteAnimationTarget$1 instance, final int size) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(5, null, error);
			}
		}
		try {
			// The int size is passed unboxed, and the result is cast to RemoteAnimationTarget[],
			// matching newArraySiteType for invokeExact.
			return (RemoteAnimationTarget[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance, size);
		} catch (final Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodType newArraySiteType() {
		return MethodType.methodType(RemoteAnimationTarget[].class, new Class<?>[]{RemoteAnimationTarget$1.class, int.class});
	}

	private static MethodHandle newArrayHandle() {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(RemoteAnimationTarget$1.class, "$$robo$$android_view_RemoteAnimationTarget_1$newArray", newArrayType(), RemoteAnimationTarget$1.class), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(6, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(6, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType newArrayType() {
		return MethodType.methodType(RemoteAnimationTarget[].class, new Class<?>[]{int.class});
	}

	private static Object callInit(final RemoteAnimationTarget$1 instance) {
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null) {
			try {
				// The init site uses bootstrapInit with only lookup, the name "initializing" and
				// the site type; no target handle is supplied, unlike the other three sites.
				linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(7, null, error);
			}
		}
		try {
			return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
		} catch (final Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle bootstrapInitHandle() {
		Linkage linkage = Linkage.cells.get(8);
		if (linkage == null) {
			try {
				// bootstrapInit is looked up with exactly bootstrapInitType, so no argument is
				// bound here.
				linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(8, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(8, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapInitType() {
		return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	private static MethodType initSiteType() {
		return MethodType.methodType(Object.class, new Class<?>[]{RemoteAnimationTarget$1.class});
	}

	/** Caches each linked call site or handle, or the error that linking it raised, by slot. */
	private static final class Linkage {
		/**
		 * Slot layout: 0, 3, 5 and 7 hold the constructor, createFromParcel, newArray and init
		 * call sites; 1 and 8 hold the two bootstrap handles; 2, 4 and 6 hold the target handles.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		// The first result stored in a slot wins.
		static Linkage keep(int cell, Object value, LinkageError error) {
			// When two threads race, the loser's freshly linked value is discarded, and both
			// return the entry stored in the cell.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A cached failure throws the same error instance on every call, so a slot that failed
			// never yields a value.
			if (error != null) {
				throw error;
			}
			return value;
		}

		// arguments[2] is the expected call site type.
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				// The bootstrap result must be a CallSite whose target type equals the requested
				// site type. For createFromParcel that is (RemoteAnimationTarget$1,
				// Parcel)RemoteAnimationTarget.
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				// Errors, LinkageError among them, pass unchanged. Anything else, such as the
				// ClassCastException or WrongMethodTypeException above, becomes a
				// BootstrapMethodError, which the callers catch as a LinkageError and cache.
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		// Maps a reflective lookup failure to the matching linkage error.
		static LinkageError failure(ReflectiveOperationException thrown) {
			// For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
			// cause is that exception. An IllegalAccessException becomes an IllegalAccessError.
			// Any other type falls back to IncompatibleClassChangeError.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		// Rethrows any throwable without wrapping it.
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// The unchecked cast lets checked throwables escape undeclared, since T is inferred as
			// RuntimeException. The method never returns; its return type only lets callers write
			// throw pass(...), so the compiler sees the path end.
			throw (T) thrown;
		}
	}

}
