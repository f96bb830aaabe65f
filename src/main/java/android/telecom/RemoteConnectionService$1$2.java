/*
 * Callback for a remote connection: when the connection is destroyed, it removes its call id from
 * the outer service's connection map and then calls maybeDisconnectAdapter on that service. The
 * constructor and onDestroyed each dispatch through a call site from Robolectric's
 * InvokeDynamicSupport bootstrap, whose target is a findSpecial handle on the matching private
 * $$robo$$ method. Sites and handles are linked lazily into the static Linkage.cells array. Each
 * is linked once per class, and a failure is cached and rethrown on each later use. $$robo$init
 * runs before invokeConstructor, so __robo_data__ is set first.
 */
package android.telecom;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteConnectionService$1$2 extends RemoteConnection.Callback implements ShadowedObject {
    /**
     * Outer object captured at construction; its this$0 holds mConnectionById.
     */
    RemoteConnectionService$1 this$1;
    /**
     * Key of this connection in mConnectionById; the destroy body removes exactly this key.
     */
    String val$callId;

    /**
     * Forwards to the empty body; invokeConstructor reaches that body through constructorHandle
     * instead.
     */
    private void __constructor__(RemoteConnectionService$1 this$1, String val$callId) {
        $$robo$$android_telecom_RemoteConnectionService_1_2$__constructor__(this$1, val$callId);
    }

    /**
     * Reached through the cell 3 call site. The map entry goes first, so maybeDisconnectAdapter
     * runs only after this call id is gone from mConnectionById.
     */
    private final void $$robo$$android_telecom_RemoteConnectionService_1_2$onDestroyed(RemoteConnection connection) {
        this$1.this$0.mConnectionById.remove(val$callId);
        this$1.this$0.maybeDisconnectAdapter();
    }

    /**
     * Nothing to do because the real constructor assigns both fields itself.
     */
    private void $$robo$$android_telecom_RemoteConnectionService_1_2$__constructor__(RemoteConnectionService$1 this$1, String val$callId) {
    }

	/**
	 * Caches the lazily linked call sites and method handles, one cell each.
	 */
	private static final class Linkage {
		/**
		 * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 onDestroyed
		 * site, 4 onDestroyed body handle, 5 initializing site, 6 bootstrapInit handle. The array
		 * is shared by every instance.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
			new java.util.concurrent.atomic.AtomicReferenceArray(7);

		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first store into an empty slot sticks. Later callers get back the stored
		 * Linkage, whether it holds a value or an error.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A stored error is thrown again on every access, so a slot that failed never retries.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * The bootstrap result must be a CallSite whose target type equals arguments[2], for
		 * example (RemoteConnectionService$1$2, RemoteConnection)void for onDestroyed. Non-Error
		 * throwables become BootstrapMethodError.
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
		 * Rejects a bootstrap with fewer than two parameters or without Lookup first. Its result
		 * is cast through identity for the class in arguments[2].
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
		 * The mapping picks the most specific error, so a NoSuchMethodException becomes
		 * NoSuchMethodError, while an unrecognised exception falls back to
		 * IncompatibleClassChangeError.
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
		 * Rethrows any Throwable unchanged by exploiting an unchecked cast, so invokeExact's
		 * checked exceptions reach callers as they are.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	/**
	 * Fields are set before the superclass constructor; __robo_data__ is set up before the
	 * constructor call site dispatches.
	 */
	RemoteConnectionService$1$2(RemoteConnectionService$1 outer, String callId) {
		this$1 = outer;
		val$callId = callId;
		super();
		this.$$robo$init();
		invokeConstructor(this, outer, callId);
	}

	/**
	 * Leaves this$1 and val$callId null and only prepares __robo_data__.
	 */
	public RemoteConnectionService$1$2() {
		this.$$robo$init();
	}

	@Override
	protected void $$robo$init() {
		// Runs the initializing site only while __robo_data__ is still null.
		if (__robo_data__ == null) {
			__robo_data__ = invokeInitializing(this);
		}
	}

	public Object __robo_data__;

	@Override
	public Object $$robo$getData() {
		return __robo_data__;
	}

	private static void invokeConstructor(RemoteConnectionService$1$2 instance,
			RemoteConnectionService$1 this$1, String val$callId) {
		// The cell 0 site is linked from "__constructor__", constructorType and constructorHandle.
		// invokeExact demands (RemoteConnectionService$1$2, RemoteConnectionService$1, String)void
		// exactly.
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null)
			try {
				linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(),
						java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(),
						constructorHandle()), null);
			} catch (LinkageError error) {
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
	 * Binds the trailing int of InvokeDynamicSupport.bootstrap to 0 at index 4, so the handle
	 * takes the four arguments site() passes.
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

	private static java.lang.invoke.MethodType constructorType() {
		Class<?>[] param = new Class<?>[] {
			RemoteConnectionService$1$2.class, RemoteConnectionService$1.class, String.class
		};
		return java.lang.invoke.MethodType.methodType(void.class, param);
	}

	/**
	 * The non-virtual handle's type is the receiver plus superConstructorType, which matches
	 * constructorType as site() requires.
	 */
	private static java.lang.invoke.MethodHandle constructorHandle() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null)
			try {
				linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(
						RemoteConnectionService$1$2.class,
						"$$robo$$android_telecom_RemoteConnectionService_1_2$__constructor__",
						superConstructorType(), RemoteConnectionService$1$2.class),
						null);
			} catch (ReflectiveOperationException e) {
				linkage = Linkage.keep(2, null, Linkage.failure(e));
			} catch (LinkageError error) {
				linkage = Linkage.keep(2, null, error);
			}
		
		return (java.lang.invoke.MethodHandle) linkage.get();
	}

	private static java.lang.invoke.MethodType superConstructorType() {
		Class<?>[] param = new Class<?>[] { RemoteConnectionService$1.class, String.class };
		return java.lang.invoke.MethodType.methodType(void.class, param);
	}

	@Override
	public void onDestroyed(RemoteConnection connection) {
		invokeDestroyed(this, connection);
	}

	private static void invokeDestroyed(RemoteConnectionService$1$2 instance,
			RemoteConnection connection) {
		// Cell 3 holds the linked site and cell 4 the body handle, both linked once.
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
					connection);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static java.lang.invoke.MethodType destroyedType() {
		Class<?>[] param = new Class<?>[] {
			RemoteConnectionService$1$2.class, android.telecom.RemoteConnection.class
		};
		return java.lang.invoke.MethodType.methodType(void.class, param);
	}

	private static java.lang.invoke.MethodHandle destroyedHandle() {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null)
			try {
				linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(
						RemoteConnectionService$1$2.class,
						"$$robo$$android_telecom_RemoteConnectionService_1_2$onDestroyed",
						superDestroyedType(), RemoteConnectionService$1$2.class),
						null);
			} catch (ReflectiveOperationException e) {
				linkage = Linkage.keep(4, null, Linkage.failure(e));
			} catch (LinkageError error) {
				linkage = Linkage.keep(4, null, error);
			}
		
		return (java.lang.invoke.MethodHandle) linkage.get();
	}

	private static java.lang.invoke.MethodType superDestroyedType() {
		Class<?>[] param = new Class<?>[] { android.telecom.RemoteConnection.class };
		return java.lang.invoke.MethodType.methodType(void.class, param);
	}

	/**
	 * No body handle is passed; the site's (RemoteConnectionService$1$2)Object target produces the
	 * data stored in __robo_data__.
	 */
	private static Object invokeInitializing(RemoteConnectionService$1$2 instance) {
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

	/**
	 * Unbound lookup, matching bootstrapInitType's three parameters directly.
	 */
	private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null)
			try {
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
		Class<?>[] param = new Class<?>[] { RemoteConnectionService$1$2.class };
		return java.lang.invoke.MethodType.methodType(Object.class, param);
	}
}
