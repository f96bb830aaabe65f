/*
 * Reads PointerIcon values back from a Parcel and makes typed arrays of them. Each public entry
 * point and the constructor is sent through a Robolectric call site instead of running its body
 * directly. A public method passes itself and its arguments to a static link helper. On first use
 * that helper asks the InvokeDynamicSupport bootstrap for a CallSite, passing the matching private
 * body's handle, caches the site in a shared Linkage slot, and then calls the site's target. The
 * constructor runs $$robo$init first, so __robo_data__ is set before the constructor call site
 * runs.
 */
package android.view;

import android.graphics.Bitmap;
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

public class PointerIcon$1 implements Parcelable.Creator<PointerIcon>, ShadowedObject {
/**
 * Per-instance data returned by the initializing call site; set at most once by $$robo$init and
 * read back through $$robo$getData.
 */
public Object __robo_data__;
/**
 * Goes through linkCreateFromParcel, so the read runs as the cached call site's target rather than
 * as a direct call to the private body.
 */
public PointerIcon createFromParcel(Parcel parcel) {
		return linkCreateFromParcel(this, parcel);
	}

public PointerIcon[] newArray(int size) {
		return linkNewArray(this, size);
	}

private void $$robo$$android_view_PointerIcon_1$__constructor__() {
    }

/**
 * Parcel layout, read in order: an int type; if that is not TYPE_NULL, an int resource id; if that
 * id is zero, a Bitmap followed by two float hotspot coordinates. Parcel has no field tags, so
 * these reads must match the writer's order exactly.
 */
private final PointerIcon $$robo$$android_view_PointerIcon_1$createFromParcel(Parcel in) {
    final int type = in.readInt();
    // A null-type icon carries nothing more, so reading stops after one int and the shared null
    // icon from getNullIcon is returned.
    if (type == PointerIcon.TYPE_NULL) {
        return PointerIcon.getNullIcon();
    }

    final int systemIconResId = in.readInt();
    // A nonzero id marks a system icon: only the type and resource id are kept, and no bitmap
    // follows in the stream.
    if (systemIconResId != 0) {
        PointerIcon icon = new PointerIcon(type);
        icon.mSystemIconResourceId = systemIconResId;
        return icon;
    }

    // Id zero marks a custom icon; the bitmap is read before the hotspot floats because they
    // follow it in the stream.
    Bitmap bitmap = Bitmap.CREATOR.createFromParcel(in);
    float hotSpotX = in.readFloat();
    float hotSpotY = in.readFloat();
    return PointerIcon.create(bitmap, hotSpotX, hotSpotY);
    }

private final PointerIcon[] $$robo$$android_view_PointerIcon_1$newArray(int size) {
    return new PointerIcon[size];
    }

private void __constructor__() {
		$$robo$$android_view_PointerIcon_1$__constructor__();
	}

/**
 * $$robo$init must run before linkConstructor so that __robo_data__ already exists when the
 * constructor call site's target runs.
 */
PointerIcon$1() {
		$$robo$init();
		linkConstructor(this);
	}

protected void $$robo$init() {
		// The null check keeps an existing value, so a repeated call never runs the initializing
		// site again for the same instance.
		if (__robo_data__ == null) {
			__robo_data__ = linkInitializing(this);
		}
	}

public Object $$robo$getData() {
		return __robo_data__;
	}

private static void linkConstructor(PointerIcon$1 instance) {
		// Cell 0 caches the constructor CallSite. A LinkageError thrown while building it is
		// cached in its place, so later calls fail the same way without retrying.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(0, null, e);
			}
		}
		// Any Throwable from the target is rethrown unchanged through pass, so checked exceptions
		// are not wrapped.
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
				// Binds the bootstrap's appended int parameter, at index 4, to 0. This leaves the
				// four-argument shape that bootstrapType describes and that site passes.
				linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
			} catch (ReflectiveOperationException e) {
				// A reflective failure is first turned into the matching LinkageError by failure,
				// then cached.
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
		final Class<?>[] parameters = { PointerIcon$1.class };
		return MethodType.methodType(void.class, parameters);
	}

private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				// findSpecial, with PointerIcon$1 as the caller, gives a non-virtual handle to the
				// private body. It prepends the receiver to noArgsType, so the handle type
				// (PointerIcon$1)void matches constructorType.
				linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(PointerIcon$1.class, "$$robo$$android_view_PointerIcon_1$__constructor__", noArgsType(), PointerIcon$1.class), null);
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
		 * Nine slots, each shared by every instance: 0 constructor site, 1 bootstrap handle, 2
		 * constructor body, 3 and 4 the createFromParcel site and body, 5 and 6 the newArray site
		 * and body, 7 initializing site, 8 bootstrapInit handle.
		 */
		final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

		static Linkage keep(int i, Object value, LinkageError error) {
			// Only the first writer's Linkage is stored. A thread that loses the race gets back
			// the value already there, so all callers end up sharing one Linkage per slot.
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
			// A cached failure is thrown again on each access instead of relinking.
			if (error != null) throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				// args holds the lookup, name and expected type, then the body handle when one is
				// passed. The result must be a CallSite whose target type equals args[2], or
				// linkage fails. Errors pass through as they are; any other throwable is wrapped
				// in BootstrapMethodError.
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
				// Requires a bootstrap with at least two parameters whose first is a Lookup. It
				// then casts the bootstrap's result to the class in args[2] through an identity
				// handle.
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
			// A LinkageError cause is returned as it is. Otherwise the exception type picks the
			// error: IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
			// becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and
			// anything else becomes IncompatibleClassChangeError. The new error's cause is the
			// exception's own cause, or the exception itself when it has none.
			if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		/**
		 * The unchecked cast to T lets a checked Throwable escape without being declared. The
		 * RuntimeException return type exists only so callers can write throw pass(t).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

private static PointerIcon linkCreateFromParcel(PointerIcon$1 instance, Parcel parcel) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle()), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(3, null, e);
			}
		}
		try {
			// invokeExact needs the exact static type (PointerIcon$1, Parcel)PointerIcon, so the
			// cast on the result is part of the call's shape, not a conversion.
			return (PointerIcon) ((CallSite) linked.get()).getTarget().invokeExact(instance, parcel);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

private static MethodType createFromParcelType() {
		final Class<?>[] parameters = { PointerIcon$1.class, Parcel.class };
		return MethodType.methodType(PointerIcon.class, parameters);
	}

private static MethodHandle createFromParcelHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				// parcelType leaves out the receiver; findSpecial prepends PointerIcon$1, so the
				// handle matches createFromParcelType.
				linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(PointerIcon$1.class, "$$robo$$android_view_PointerIcon_1$createFromParcel", parcelType(), PointerIcon$1.class), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(4, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(4, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

private static MethodType parcelType() {
		final Class<?>[] parameters = { Parcel.class };
		return MethodType.methodType(PointerIcon.class, parameters);
	}

private static PointerIcon[] linkNewArray(PointerIcon$1 instance, int size) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle()), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(5, null, e);
			}
		}
		try {
			// The cast to PointerIcon[] fixes the invokeExact return type so it matches
			// newArrayType.
			return (PointerIcon[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

private static MethodType newArrayType() {
		final Class<?>[] parameters = { PointerIcon$1.class, int.class };
		return MethodType.methodType(PointerIcon[].class, parameters);
	}

private static MethodHandle newArrayHandle() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(PointerIcon$1.class, "$$robo$$android_view_PointerIcon_1$newArray", sizeType(), PointerIcon$1.class), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(6, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(6, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

private static MethodType sizeType() {
		final Class<?>[] parameters = { int.class };
		return MethodType.methodType(PointerIcon[].class, parameters);
	}

private static Object linkInitializing(PointerIcon$1 instance) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				// The initializing site is built through bootstrapInit with no body handle, so
				// only three bootstrap arguments are passed.
				linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(7, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

private static MethodHandle bootstrapInitHandle() {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				// bootstrapInit already takes exactly the three bootstrap arguments, so nothing is
				// bound here, unlike the handle in cell 1.
				linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(8, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(8, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

private static MethodType bootstrapInitType() {
		final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

private static MethodType initializingType() {
		final Class<?>[] parameters = { PointerIcon$1.class };
		return MethodType.methodType(Object.class, parameters);
	}
}
