/*
 * Binder stub that carries a result sent from another process back into the RemoteCallback that
 * owns it, with each entry point routed through a lazily linked Robolectric call site. The owning
 * RemoteCallback builds it with itself as owner, so a call to sendResult on the stub ends in
 * owner.sendResult, which hands the bundle to the local listener. The constructor, sendResult and
 * per-instance data setup each go through a static link method. That method fills one slot of
 * Linkage.cells on first use and then invokes the call site's target. Once a slot holds a call
 * site, a handle or a linkage error, every later call from any thread gets that same value.
 */
package android.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteCallback$1 extends IRemoteCallback.Stub implements ShadowedObject {
    /**
     * Per-instance data returned by $$robo$getData; $$robo$init sets it at most once and skips the
     * call when it is already non-null.
     */
    public Object __robo_data__;
    RemoteCallback owner;

    /**
     * Stores the owner before $$robo$init and the constructor call site run, so owner is set
     * whatever target the call site has. The default target,
     * $$robo$$android_os_RemoteCallback_1$__constructor__, has an empty body.
     */
    RemoteCallback$1(RemoteCallback callback) {
        this.owner = callback;
        $$robo$init();
        linkConstructor(this, callback);
    }

    @Override
    public void sendResult(Bundle data) {
        // Goes through call site slot 3. Its default target,
        // $$robo$$android_os_RemoteCallback_1$sendResult, forwards data unchanged to
        // owner.sendResult.
        linkSendResult(this, data);
    }

    /**
     * Leaves owner null; only the per-instance data is set.
     */
    public RemoteCallback$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check makes repeated calls on one object keep the first value.
        if (__robo_data__ == null) {
            __robo_data__ = linkInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 holds the call site. The bootstrap handle from slot 1 receives the lookup, the name
     * "__constructor__", the type (RemoteCallback$1, RemoteCallback)void and the target handle
     * from slot 2.
     */
    private static void linkConstructor(RemoteCallback$1 stub, RemoteCallback callback) {
    	Linkage linked = Linkage.cells.get(0);
    	if (linked == null) {
    		try {
    			linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
    		} catch (LinkageError error) {
    			// A linkage error is cached in the slot, so every later construction rethrows that
    			// same error from get instead of trying to link again.
    			linked = Linkage.keep(0, null, error);
    		}
    	}

    	// invokeExact needs the static argument types here, (RemoteCallback$1, RemoteCallback)
    	// returning void, to match the target type exactly. site has already checked that the
    	// target type equals constructorType.
    	try {
    		((CallSite)linked.get()).getTarget().invokeExact(stub, callback);
    	} catch (Throwable thrown) {
    		// Written as throw so the compiler treats this path as ending here; pass itself always
    		// throws, checked throwables included.
    		throw Linkage.pass(thrown);
    	}
    }

    private static MethodHandle bootstrapHandle() {
    	Linkage linked = Linkage.cells.get(1);
    	if (linked == null) {
    		try {
    			// bootstrap is looked up with the shape (Lookup, String, MethodType, MethodHandle,
    			// int). insertArguments binds the int at index 4 to 0, which leaves a
    			// four-argument handle matching what site passes.
    			linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
    		} catch (ReflectiveOperationException error) {
    			linked = Linkage.keep(1, null, Linkage.failure(error));
    		} catch (LinkageError error) {
    			linked = Linkage.keep(1, null, error);
    		}
    	}

    	return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
    	Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    	return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
    	Class[] parameters = new Class[]{RemoteCallback$1.class, RemoteCallback.class};
    	return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
    	Linkage linked = Linkage.cells.get(2);
    	if (linked == null) {
    		try {
    			// findSpecial with RemoteCallback$1 as the caller class gives a handle that calls
    			// the private method directly. The receiver is added as the first parameter,
    			// giving (RemoteCallback$1, RemoteCallback)void, the same type as constructorType.
    			linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteCallback$1.class, "$$robo$$android_os_RemoteCallback_1$__constructor__", callbackType(), RemoteCallback$1.class), null);
    		} catch (ReflectiveOperationException error) {
    			linked = Linkage.keep(2, null, Linkage.failure(error));
    		} catch (LinkageError error) {
    			linked = Linkage.keep(2, null, error);
    		}
    	}

    	return (MethodHandle)linked.get();
    }

    private static MethodType callbackType() {
    	Class[] parameters = new Class[]{RemoteCallback.class};
    	return MethodType.methodType(Void.TYPE, parameters);
    }

    private static void linkSendResult(RemoteCallback$1 stub, Bundle data) {
    	Linkage linked = Linkage.cells.get(3);
    	if (linked == null) {
    		try {
    			linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "sendResult", sendResultType(), sendResultHandle()), null);
    		} catch (LinkageError error) {
    			linked = Linkage.keep(3, null, error);
    		}
    	}

    	try {
    		((CallSite)linked.get()).getTarget().invokeExact(stub, data);
    	} catch (Throwable thrown) {
    		throw Linkage.pass(thrown);
    	}
    }

    private static MethodType sendResultType() {
    	Class[] parameters = new Class[]{RemoteCallback$1.class, Bundle.class};
    	return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle sendResultHandle() {
    	Linkage linked = Linkage.cells.get(4);
    	if (linked == null) {
    		try {
    			linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteCallback$1.class, "$$robo$$android_os_RemoteCallback_1$sendResult", bundleType(), RemoteCallback$1.class), null);
    		} catch (ReflectiveOperationException error) {
    			linked = Linkage.keep(4, null, Linkage.failure(error));
    		} catch (LinkageError error) {
    			linked = Linkage.keep(4, null, error);
    		}
    	}

    	return (MethodHandle)linked.get();
    }

    private static MethodType bundleType() {
    	Class[] parameters = new Class[]{Bundle.class};
    	return MethodType.methodType(Void.TYPE, parameters);
    }

    private static Object linkInitializing(RemoteCallback$1 stub) {
    	Linkage linked = Linkage.cells.get(5);
    	if (linked == null) {
    		try {
    			// Uses the three-argument bootstrapInit from slot 6 and passes no target handle.
    			// The resulting call site takes the instance and returns the object stored in
    			// __robo_data__.
    			linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
    		} catch (LinkageError error) {
    			linked = Linkage.keep(5, null, error);
    		}
    	}

    	try {
    		return (Object)((CallSite)linked.get()).getTarget().invokeExact(stub);
    	} catch (Throwable thrown) {
    		throw Linkage.pass(thrown);
    	}
    }

    private static MethodHandle bootstrapInitHandle() {
    	Linkage linked = Linkage.cells.get(6);
    	if (linked == null) {
    		try {
    			linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
    		} catch (ReflectiveOperationException error) {
    			linked = Linkage.keep(6, null, Linkage.failure(error));
    		} catch (LinkageError error) {
    			linked = Linkage.keep(6, null, error);
    		}
    	}

    	return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapInitType() {
    	Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    	return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
    	Class[] parameters = new Class[]{RemoteCallback$1.class};
    	return MethodType.methodType(Object.class, parameters);
    }

    private void $$robo$$android_os_RemoteCallback_1$__constructor__(RemoteCallback callback) {
    }

    private final void $$robo$$android_os_RemoteCallback_1$sendResult(Bundle data) {
        // Passes the bundle back into the owning RemoteCallback, whose own sendResult chooses how
        // it is delivered.
        this.owner.sendResult(data);
    }

    private void __constructor__(final RemoteCallback callback) {
        this.$$robo$$android_os_RemoteCallback_1$__constructor__(callback);
    }

    // Lazily linked call sites and method handles, one cell each, or the error met while linking.
    private static final class Linkage {
        /**
         * Seven slots, indexed 0 to 6 by the link and handle methods of this class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, and the slot is then re-read. Threads racing
            // on one slot therefore all get the first Linkage stored, and any later value is
            // dropped.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the linked value, or throws the cached error. keep never returns an empty slot,
         * so callers always have a Linkage to call this on.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Checks that the bootstrap result is a CallSite and that its target type equals
                // arguments[2], the expected MethodType. For linkSendResult that type is
                // (RemoteCallback$1, Bundle)void.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged. Any other throwable, including the
                // ClassCastException and WrongMethodTypeException thrown above, comes out wrapped
                // in a BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap handle that has fewer than two parameters or whose first
                // parameter is not Lookup. The bootstrap result is then passed through
                // MethodHandles.identity of the Class in arguments[2], so a value that does not
                // convert to that class makes the call fail.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the error defaults to
            // IncompatibleClassChangeError and is replaced by a matching error for the three
            // subtypes below. For example, a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError with the same message.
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
            // Uses the wrapped cause when there is one, else the exception itself, so the stack
            // trace still leads to the reflective failure.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is inferred as RuntimeException at each call site, so checked throwables escape
            // without a throws clause. The cast is erased, so the same object is thrown unchanged.
            throw (T) thrown;
        }
    }
}
