/*
 * Runnable that delivers one result to the listener of a RemoteCallback. RemoteCallback.sendResult
 * posts one to its Handler when it has one, so onResult runs on that handler's thread rather than
 * on the sender's. The constructor stores the owner and the bundle before linking. run goes
 * through a call site whose default target calls owner.mListener.onResult(result). Each entry
 * point links lazily through a static method that fills one slot of Linkage.cells on first use. A
 * filled slot keeps its call site, handle or linkage error for good and is shared by all instances
 * and threads.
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

public class RemoteCallback$2 implements Runnable, ShadowedObject {
    /**
     * Per-instance data; $$robo$init fills it once, and only while it is still null.
     */
    public Object __robo_data__;
    Bundle result;
    RemoteCallback owner;

    /**
     * Both fields are assigned before linking, so run sees them whatever the constructor call
     * site's target is; the default target has an empty body.
     */
    RemoteCallback$2(RemoteCallback callback, Bundle bundle) {
        this.owner = callback;
        this.result = bundle;
        $$robo$init();
        linkConstructor(this, callback, bundle);
    }

    public void run() {
        // Call site slot 3 has the type (RemoteCallback$2)void, because run takes no arguments and
        // only the receiver is passed.
        linkRun(this);
    }

    /**
     * Leaves owner and result null; only the per-instance data is set.
     */
    public RemoteCallback$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void linkConstructor(RemoteCallback$2 runnable, RemoteCallback callback, Bundle bundle) {
    	Linkage linked = Linkage.cells.get(0);
    	if (linked == null) {
    		try {
    			// Passes the name "__constructor__", the type (RemoteCallback$2, RemoteCallback,
    			// Bundle)void and the target handle from slot 2 to the bootstrap handle from slot
    			// 1.
    			linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
    		} catch (LinkageError error) {
    			// The error is cached in slot 0, so later constructions rethrow it from get
    			// without trying to link again.
    			linked = Linkage.keep(0, null, error);
    		}
    	}

    	// The static types of the three arguments must equal the call site type exactly for
    	// invokeExact; site has already compared that type with constructorType.
    	try {
    		((CallSite)linked.get()).getTarget().invokeExact(runnable, callback, bundle);
    	} catch (Throwable thrown) {
    		throw Linkage.pass(thrown);
    	}
    }

    private static MethodHandle bootstrapHandle() {
    	Linkage linked = Linkage.cells.get(1);
    	if (linked == null) {
    		try {
    			// bootstrap's trailing int parameter is bound to 0 at index 4. This gives the
    			// four-argument shape that site invokes it with.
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
    	Class[] parameters = new Class[]{RemoteCallback$2.class, RemoteCallback.class, Bundle.class};
    	return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
    	Linkage linked = Linkage.cells.get(2);
    	if (linked == null) {
    		try {
    			// findSpecial puts the receiver in front of (RemoteCallback, Bundle)void, giving
    			// (RemoteCallback$2, RemoteCallback, Bundle)void. site requires this to equal
    			// constructorType.
    			linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteCallback$2.class, "$$robo$$android_os_RemoteCallback_2$__constructor__", constructorArgsType(), RemoteCallback$2.class), null);
    		} catch (ReflectiveOperationException error) {
    			linked = Linkage.keep(2, null, Linkage.failure(error));
    		} catch (LinkageError error) {
    			linked = Linkage.keep(2, null, error);
    		}
    	}

    	return (MethodHandle)linked.get();
    }

    private static MethodType constructorArgsType() {
    	Class[] parameters = new Class[]{RemoteCallback.class, Bundle.class};
    	return MethodType.methodType(Void.TYPE, parameters);
    }

    private static void linkRun(RemoteCallback$2 runnable) {
    	Linkage linked = Linkage.cells.get(3);
    	if (linked == null) {
    		try {
    			linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
    		} catch (LinkageError error) {
    			linked = Linkage.keep(3, null, error);
    		}
    	}

    	try {
    		((CallSite)linked.get()).getTarget().invokeExact(runnable);
    	} catch (Throwable thrown) {
    		throw Linkage.pass(thrown);
    	}
    }

    private static MethodType runType() {
    	Class[] parameters = new Class[]{RemoteCallback$2.class};
    	return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle runHandle() {
    	Linkage linked = Linkage.cells.get(4);
    	if (linked == null) {
    		try {
    			// The no-argument type becomes (RemoteCallback$2)void once findSpecial adds the
    			// receiver, which matches runType.
    			linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteCallback$2.class, "$$robo$$android_os_RemoteCallback_2$run", noArgsType(), RemoteCallback$2.class), null);
    		} catch (ReflectiveOperationException error) {
    			linked = Linkage.keep(4, null, Linkage.failure(error));
    		} catch (LinkageError error) {
    			linked = Linkage.keep(4, null, error);
    		}
    	}

    	return (MethodHandle)linked.get();
    }

    private static MethodType noArgsType() {
    	Class[] parameters = new Class[0];
    	return MethodType.methodType(Void.TYPE, parameters);
    }

    private static Object linkInitializing(RemoteCallback$2 runnable) {
    	Linkage linked = Linkage.cells.get(5);
    	if (linked == null) {
    		try {
    			// bootstrapInit takes three arguments and no target handle. The target of the
    			// resulting call site maps the instance to its data object.
    			linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
    		} catch (LinkageError error) {
    			linked = Linkage.keep(5, null, error);
    		}
    	}

    	try {
    		// The cast to Object keeps the call's static type at (RemoteCallback$2)Object, which
    		// invokeExact requires.
    		return (Object)((CallSite)linked.get()).getTarget().invokeExact(runnable);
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
    	Class[] parameters = new Class[]{RemoteCallback$2.class};
    	return MethodType.methodType(Object.class, parameters);
    }

    private void $$robo$$android_os_RemoteCallback_2$__constructor__(RemoteCallback callback, Bundle bundle) {
    }

    private final void $$robo$$android_os_RemoteCallback_2$run() {
        // Reads the listener from the owner when run executes, not at construction. result is
        // passed through as given, null included.
        owner.mListener.onResult(result);
    }

    private void __constructor__(RemoteCallback remoteCallback, Bundle bundle) {
        $$robo$$android_os_RemoteCallback_2$__constructor__(remoteCallback, bundle);
    }

    // Lazily linked call sites and method handles, one cell each, or the error met while linking.
    private static final class Linkage {
        /**
         * Seven slots, 0 to 6, one for each link or handle method above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first Linkage stored in a slot survives. A thread that loses the race has
            // its value dropped and gets the winner's value back.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored LinkageError on every call, so a failed link fails every later use the
         * same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // invokeWithArguments spreads the array, so the bootstrap receives the lookup, the
                // name, the type and, for method sites, the target handle as separate arguments.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Compares the target type with arguments[2], the requested MethodType. A call
                // site of any other type would fail at invokeExact, so it is rejected here with
                // WrongMethodTypeException.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup as the first. Its
                // result must then convert to the Class in arguments[2], or the identity call
                // fails and the failure comes out as a BootstrapMethodError.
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
            // A cause that is already a LinkageError is returned as it is. Otherwise
            // IncompatibleClassChangeError is the default, replaced by IllegalAccessError,
            // NoSuchMethodError or NoSuchFieldError for the matching exception type.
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
            // The new error's cause is the exception's own cause if it has one, else the exception
            // itself. For example, an IllegalAccessException with no cause yields an
            // IllegalAccessError caused by that exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is inferred as RuntimeException where this is called, so checked throwables pass
            // through without a throws clause and keep their identity.
            throw (T) thrown;
        }
    }
}
