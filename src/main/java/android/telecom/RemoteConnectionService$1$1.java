/*
 * Callback for a remote conference: when the conference is destroyed, it removes its call id from
 * the outer service's conference map and then calls maybeDisconnectAdapter on that service. The
 * constructor and onDestroyed do not run their bodies directly. Each goes through a call site from
 * Robolectric's InvokeDynamicSupport bootstrap, whose target is a findSpecial handle on the
 * matching private $$robo$$ method. Sites and handles are linked lazily and cached in the static
 * Linkage.cells array, so each one is linked once per class and a linking failure is kept and
 * rethrown on every later use. Construction runs $$robo$init before invokeConstructor, so
 * __robo_data__ is filled by the initializing site first.
 */
package android.telecom;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteConnectionService$1$1 extends RemoteConference.Callback implements ShadowedObject {
    /**
     * Outer object captured at construction; its this$0 holds the map that the destroy body edits.
     */
    RemoteConnectionService$1 this$1;
    /**
     * Key under which this conference sits in mConferenceById; the destroy body removes exactly
     * this key.
     */
    String val$callId;

    /**
     * Forwards to the empty $$robo$$ constructor body. The call site in invokeConstructor targets
     * that body through constructorHandle, not this method.
     */
    private void __constructor__(RemoteConnectionService$1 this$1, String val$callId) {
        $$robo$$android_telecom_RemoteConnectionService_1_1$__constructor__(this$1, val$callId);
    }

    /**
     * Body reached through the cell 3 call site. The removal comes first, so by the time
     * maybeDisconnectAdapter runs this call id is already gone from mConferenceById.
     */
    private final void $$robo$$android_telecom_RemoteConnectionService_1_1$onDestroyed(RemoteConference conference) {
        this$1.this$0.mConferenceById.remove(val$callId);
        this$1.this$0.maybeDisconnectAdapter();
    }

    /**
     * Empty because the real constructor assigns both fields itself.
     */
    private void $$robo$$android_telecom_RemoteConnectionService_1_1$__constructor__(RemoteConnectionService$1 this$1, String val$callId) {
    }

	/**
	 * Caches the lazily linked call sites and method handles, one cell each.
	 */
	private static final class Linkage {
		/**
		 * Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
		 * onDestroyed site, 4 onDestroyed body handle, 5 initializing site, 6 bootstrapInit
		 * handle. The array is static, so every instance shares it.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
			new java.util.concurrent.atomic.AtomicReferenceArray(7);

		/**
		 * Linked site or handle; only meaningful when error is null.
		 */
		final Object value;
		/**
		 * Non-null when linking failed; get() then throws it instead of returning value.
		 */
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet from null lets only the first store win. A racing caller's own result is
		 * dropped and it gets the winner back, so all callers see one outcome, including a stored
		 * error.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * Rethrows the same cached error on each access, so a failed link fails every later call
		 * in the same way instead of retrying.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs the bootstrap with (lookup, name, type, ...) and accepts only a CallSite whose
		 * target type equals arguments[2]. For example, the onDestroyed site must have type
		 * (RemoteConnectionService$1$1, RemoteConference)void. Errors propagate unchanged; any
		 * other throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof java.lang.invoke.CallSite)) {
					throw new ClassCastException();
				}
				if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(
					arguments[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters and Lookup first. It then passes the
		 * bootstrap's result through identity for the class in arguments[2], which casts it to
		 * that type.
		 */
		static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 ||
					bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2])
					.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Turns a reflective lookup failure into a LinkageError. A LinkageError cause is returned
		 * as is. IllegalAccess, NoSuchMethod and NoSuchField map to the matching errors, and
		 * anything else becomes IncompatibleClassChangeError, with the cause set to e's cause or
		 * else e.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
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
			error.initCause(e.getCause() != null ? e.getCause() : e);
			return error;
		}

		/**
		 * The unchecked generic cast lets a checked Throwable from invokeExact escape without
		 * wrapping. The RuntimeException return type only lets callers write throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	/**
	 * Order: assign the fields, run the superclass constructor, set up __robo_data__, then
	 * dispatch through the constructor call site.
	 */
	RemoteConnectionService$1$1(RemoteConnectionService$1 outer, String callId) {
		this$1 = outer;
		val$callId = callId;
		super();
		this.$$robo$init();
		invokeConstructor(this, outer, callId);
	}

	/**
	 * Only sets up __robo_data__; this$1 and val$callId stay null.
	 */
	public RemoteConnectionService$1$1() {
		this.$$robo$init();
	}

	@Override
	protected void $$robo$init() {
		// The null check keeps the first data, so repeated calls do not re-run the initializing
		// site.
		if (__robo_data__ == null) {
			__robo_data__ = invokeInitializing(this);
		}
	}

	/**
	 * Per-instance value returned by the initializing call site and exposed through
	 * $$robo$getData.
	 */
	public Object __robo_data__;

	@Override
	public Object $$robo$getData() {
		return __robo_data__;
	}

	private static void invokeConstructor(RemoteConnectionService$1$1 instance,
			RemoteConnectionService$1 this$1, String val$callId) {
		// On first use, links cell 0 with name "__constructor__", constructorType and
		// constructorHandle. invokeExact then needs the argument types to match
		// (RemoteConnectionService$1$1, RemoteConnectionService$1, String)void exactly.
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null)
			try {
				linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(),
						java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(),
						constructorHandle()), null);
			} catch (LinkageError error) {
				// Also catches cached errors that the handle getters rethrow, and stores them in
				// cell 0.
				linkage = Linkage.keep(0, null, error);
			}
		
		try {
			((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(
				instance, this$1, val$callId);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	/**
	 * Finds InvokeDynamicSupport.bootstrap with a trailing int parameter, then binds 0 at position
	 * 4. This leaves the four-parameter shape of bootstrapType: (Lookup, String, MethodType,
	 * MethodHandle, int) becomes (Lookup, String, MethodType, MethodHandle).
	 */
	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null)
			try {
				linkage = Linkage.keep(1,
						java.lang.invoke.MethodHandles.insertArguments(java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
								"bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0),
						null);
			} catch (ReflectiveOperationException e) {
				linkage = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError error) {
				linkage = Linkage.keep(1, null, error);
			}
		
		return (java.lang.invoke.MethodHandle) linkage.get();
	}

	private static java.lang.invoke.MethodType bootstrapType() {
		Class<?>[] param = new Class<?>[] {
			java.lang.invoke.MethodHandles.Lookup.class, String.class,
			java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class
		};
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, param);
	}

	/**
	 * The receiver comes first because site() compares the target's type, including the receiver,
	 * with this exact type.
	 */
	private static java.lang.invoke.MethodType constructorType() {
		Class<?>[] param = new Class<?>[] {
			RemoteConnectionService$1$1.class, RemoteConnectionService$1.class, String.class
		};
		return java.lang.invoke.MethodType.methodType(void.class, param);
	}

	/**
	 * findSpecial with this class as caller gives a non-virtual handle to the private body. Its
	 * type prepends the receiver to superConstructorType, which yields constructorType.
	 */
	private static java.lang.invoke.MethodHandle constructorHandle() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null)
			try {
				linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(
						RemoteConnectionService$1$1.class,
						"$$robo$$android_telecom_RemoteConnectionService_1_1$__constructor__",
						superConstructorType(), RemoteConnectionService$1$1.class),
						null);
			} catch (ReflectiveOperationException e) {
				linkage = Linkage.keep(2, null, Linkage.failure(e));
			} catch (LinkageError error) {
				linkage = Linkage.keep(2, null, error);
			}
		
		return (java.lang.invoke.MethodHandle) linkage.get();
	}

	/**
	 * Parameter list without the receiver; findSpecial adds the receiver.
	 */
	private static java.lang.invoke.MethodType superConstructorType() {
		Class<?>[] param = new Class<?>[] { RemoteConnectionService$1.class, String.class };
		return java.lang.invoke.MethodType.methodType(void.class, param);
	}

	@Override
	public void onDestroyed(RemoteConference conference) {
		// Dispatches through the call site rather than calling the body, so whatever target the
		// bootstrap chose is what runs.
		invokeDestroyed(this, conference);
	}

	private static void invokeDestroyed(RemoteConnectionService$1$1 instance,
			RemoteConference conference) {
		// Same lazy pattern as invokeConstructor, using cell 3 for the site and cell 4 for the
		// body handle.
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null)
			try {
				linkage = Linkage.keep(3,
						Linkage.site(bootstrapHandle(),
								java.lang.invoke.MethodHandles.lookup(), "onDestroyed",
								destroyedType(), destroyedHandle()),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(3, null, error);
			}
		
		try {
			((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance,
					conference);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static java.lang.invoke.MethodType destroyedType() {
		Class<?>[] param = new Class<?>[] {
			RemoteConnectionService$1$1.class, android.telecom.RemoteConference.class
		};
		return java.lang.invoke.MethodType.methodType(void.class, param);
	}

	private static java.lang.invoke.MethodHandle destroyedHandle() {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null)
			try {
				linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(
						RemoteConnectionService$1$1.class,
						"$$robo$$android_telecom_RemoteConnectionService_1_1$onDestroyed",
						superDestroyedType(), RemoteConnectionService$1$1.class),
						null);
			} catch (ReflectiveOperationException e) {
				linkage = Linkage.keep(4, null, Linkage.failure(e));
			} catch (LinkageError error) {
				linkage = Linkage.keep(4, null, error);
			}
		
		return (java.lang.invoke.MethodHandle) linkage.get();
	}

	private static java.lang.invoke.MethodType superDestroyedType() {
		Class<?>[] param = new Class<?>[] { android.telecom.RemoteConference.class };
		return java.lang.invoke.MethodType.methodType(void.class, param);
	}

	/**
	 * Uses bootstrapInit with no body handle, and the site type is
	 * (RemoteConnectionService$1$1)Object. Its result becomes __robo_data__.
	 */
	private static Object invokeInitializing(RemoteConnectionService$1$1 instance) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null)
			try {
				linkage = Linkage.keep(5,
						Linkage.site(bootstrapInitHandle(),
								java.lang.invoke.MethodHandles.lookup(), "initializing",
								initializingType()),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(5, null, error);
			}
		
		try {
			return (Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(
				instance);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null)
			try {
				// The handle is not bound, since bootstrapInit already has the three-parameter
				// bootstrapInitType shape.
				linkage = Linkage.keep(6,
						java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
								"bootstrapInit", bootstrapInitType()),
						null);
			} catch (ReflectiveOperationException e) {
				linkage = Linkage.keep(6, null, Linkage.failure(e));
			} catch (LinkageError error) {
				linkage = Linkage.keep(6, null, error);
			}
		
		return (java.lang.invoke.MethodHandle) linkage.get();
	}

	private static java.lang.invoke.MethodType bootstrapInitType() {
		Class<?>[] param = new Class<?>[] {
			java.lang.invoke.MethodHandles.Lookup.class, String.class,
			java.lang.invoke.MethodType.class
		};
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, param);
	}

	private static java.lang.invoke.MethodType initializingType() {
		Class<?>[] param = new Class<?>[] { RemoteConnectionService$1$1.class };
		return java.lang.invoke.MethodType.methodType(Object.class, param);
	}
}
