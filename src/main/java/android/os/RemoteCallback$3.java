/*
 * Parcelable.Creator for RemoteCallback. createFromParcel builds a RemoteCallback from the binder
 * stored in the parcel, and newArray allocates a typed array. RemoteCallback assigns an instance
 * of this class to its CREATOR field in __staticInitializer__. Each method, like the constructor
 * and per-instance data setup, goes through a Robolectric call site. The call site is linked on
 * first use into one of nine Linkage.cells slots and reused from then on.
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

/**
 * Has no fields of its own besides the per-instance data, so one creator serves every parcel.
 */
public class RemoteCallback$3 implements Parcelable.Creator<RemoteCallback>, ShadowedObject {
    public Object __robo_data__;

    /**
     * Runs $$robo$init before linking the constructor call site, so the data is present whatever
     * target that site has; the default target has an empty body.
     */
    RemoteCallback$3() {
        $$robo$init();
        linkConstructor(this);
    }

    public RemoteCallback createFromParcel(Parcel parcel) {
        // Call site slot 3, type (RemoteCallback$3, Parcel)RemoteCallback. The default target
        // constructs a RemoteCallback from the parcel.
        return linkCreateFromParcel(this, parcel);
    }

    public RemoteCallback[] newArray(int size) {
        // Call site slot 5, type (RemoteCallback$3, int)RemoteCallback[]. The size is passed as a
        // primitive int, without boxing.
        return linkNewArray(this, size);
    }

    protected void $$robo$init() {
        // Assigns the data only while it is null, so a second call leaves it unchanged.
        if (__robo_data__ == null) {
            __robo_data__ = linkInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void linkConstructor(RemoteCallback$3 creator) {
    	Linkage linked = Linkage.cells.get(0);
    	if (linked == null) {
    		try {
    			// The bootstrap handle from slot 1 receives the name "__constructor__", the type
    			// (RemoteCallback$3)void and the target handle from slot 2. The resulting call
    			// site is kept in slot 0.
    			linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
    		} catch (LinkageError error) {
    			// A linkage error is cached in slot 0; each later construction rethrows it from
    			// get.
    			linked = Linkage.keep(0, null, error);
    		}
    	}

    	// The only argument is the instance, which matches the one-parameter constructorType that
    	// site checked.
    	try {
    		((CallSite)linked.get()).getTarget().invokeExact(creator);
    	} catch (Throwable thrown) {
    		// Any throwable from the target leaves as it is, checked ones included; throw only
    		// tells the compiler this path ends.
    		throw Linkage.pass(thrown);
    	}
    }

    private static MethodHandle bootstrapHandle() {
    	Linkage linked = Linkage.cells.get(1);
    	if (linked == null) {
    		try {
    			// Binds 0 to bootstrap's trailing int parameter at index 4, leaving the four
    			// parameters (Lookup, String, MethodType, MethodHandle) that site supplies.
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
    	Class[] parameters = new Class[]{RemoteCallback$3.class};
    	return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
    	Linkage linked = Linkage.cells.get(2);
    	if (linked == null) {
    		try {
    			// findSpecial adds the receiver to the empty parameter list, giving
    			// (RemoteCallback$3)void, which equals constructorType.
    			linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteCallback$3.class, "$$robo$$android_os_RemoteCallback_3$__constructor__", noArgsType(), RemoteCallback$3.class), null);
    		} catch (ReflectiveOperationException error) {
    			linked = Linkage.keep(2, null, Linkage.failure(error));
    		} catch (LinkageError error) {
    			linked = Linkage.keep(2, null, error);
    		}
    	}

    	return (MethodHandle)linked.get();
    }

    private static MethodType noArgsType() {
    	Class[] parameters = new Class[0];
    	return MethodType.methodType(Void.TYPE, parameters);
    }

    private static RemoteCallback linkCreateFromParcel(RemoteCallback$3 creator, Parcel parcel) {
    	Linkage linked = Linkage.cells.get(3);
    	if (linked == null) {
    		try {
    			// Links createFromParcel with its target handle from slot 4. A bootstrap failure
    			// is stored in slot 3 rather than retried.
    			linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle()), null);
    		} catch (LinkageError error) {
    			linked = Linkage.keep(3, null, error);
    		}
    	}

    	try {
    		// The cast to RemoteCallback keeps the call's static return type equal to the call
    		// site type, as invokeExact requires.
    		return (RemoteCallback)((CallSite)linked.get()).getTarget().invokeExact(creator, parcel);
    	} catch (Throwable thrown) {
    		throw Linkage.pass(thrown);
    	}
    }

    private static MethodType createFromParcelType() {
    	Class[] parameters = new Class[]{RemoteCallback$3.class, Parcel.class};
    	return MethodType.methodType(RemoteCallback.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
    	Linkage linked = Linkage.cells.get(4);
    	if (linked == null) {
    		try {
    			// With the receiver prepended, (Parcel)RemoteCallback becomes (RemoteCallback$3,
    			// Parcel)RemoteCallback, the type site compares against.
    			linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteCallback$3.class, "$$robo$$android_os_RemoteCallback_3$createFromParcel", parcelType(), RemoteCallback$3.class), null);
    		} catch (ReflectiveOperationException error) {
    			linked = Linkage.keep(4, null, Linkage.failure(error));
    		} catch (LinkageError error) {
    			linked = Linkage.keep(4, null, error);
    		}
    	}

    	return (MethodHandle)linked.get();
    }

    private static MethodType parcelType() {
    	Class[] parameters = new Class[]{Parcel.class};
    	return MethodType.methodType(RemoteCallback.class, parameters);
    }

    private static RemoteCallback[] linkNewArray(RemoteCallback$3 creator, int size) {
    	Linkage linked = Linkage.cells.get(5);
    	if (linked == null) {
    		try {
    			// Links newArray with its target handle from slot 6. The call site is stored in
    			// slot 5.
    			linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle()), null);
    		} catch (LinkageError error) {
    			linked = Linkage.keep(5, null, error);
    		}
    	}

    	try {
    		// Exceptions from the target come through unchanged; a negative size, for example,
    		// raises NegativeArraySizeException from the array allocation.
    		return (RemoteCallback[])((CallSite)linked.get()).getTarget().invokeExact(creator, size);
    	} catch (Throwable thrown) {
    		throw Linkage.pass(thrown);
    	}
    }

    private static MethodType newArrayType() {
    	// Integer.TYPE, not Integer.class, so the call site takes a primitive int exactly as
    	// linkNewArray passes it.
    	Class[] parameters = new Class[]{RemoteCallback$3.class, Integer.TYPE};
    	return MethodType.methodType(RemoteCallback[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
    	Linkage linked = Linkage.cells.get(6);
    	if (linked == null) {
    		try {
    			// Receiver prepended to (int)RemoteCallback[] gives newArrayType.
    			linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(RemoteCallback$3.class, "$$robo$$android_os_RemoteCallback_3$newArray", intArrayType(), RemoteCallback$3.class), null);
    		} catch (ReflectiveOperationException error) {
    			linked = Linkage.keep(6, null, Linkage.failure(error));
    		} catch (LinkageError error) {
    			linked = Linkage.keep(6, null, error);
    		}
    	}

    	return (MethodHandle)linked.get();
    }

    private static MethodType intArrayType() {
    	Class[] parameters = new Class[]{Integer.TYPE};
    	return MethodType.methodType(RemoteCallback[].class, parameters);
    }

    private static Object linkInitializing(RemoteCallback$3 creator) {
    	Linkage linked = Linkage.cells.get(7);
    	if (linked == null) {
    		try {
    			// Slot 7 holds the initializer call site and slot 8 its bootstrap; unlike the
    			// method sites, it passes no target handle.
    			linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
    		} catch (LinkageError error) {
    			linked = Linkage.keep(7, null, error);
    		}
    	}

    	try {
    		// Returns the object that $$robo$init stores in __robo_data__.
    		return (Object)((CallSite)linked.get()).getTarget().invokeExact(creator);
    	} catch (Throwable thrown) {
    		throw Linkage.pass(thrown);
    	}
    }

    private static MethodHandle bootstrapInitHandle() {
    	Linkage linked = Linkage.cells.get(8);
    	if (linked == null) {
    		try {
    			linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
    		} catch (ReflectiveOperationException error) {
    			linked = Linkage.keep(8, null, Linkage.failure(error));
    		} catch (LinkageError error) {
    			linked = Linkage.keep(8, null, error);
    		}
    	}

    	return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapInitType() {
    	Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    	return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
    	Class[] parameters = new Class[]{RemoteCallback$3.class};
    	return MethodType.methodType(Object.class, parameters);
    }

    private void $$robo$$android_os_RemoteCallback_3$__constructor__() {
    }

    private final RemoteCallback $$robo$$android_os_RemoteCallback_3$createFromParcel(Parcel parcel) {
        // Reads the callback from the parcel's current position through the package-private
        // RemoteCallback(Parcel) constructor. The instance it returns has no listener, so its
        // sendResult forwards over the binder.
        return new RemoteCallback(parcel);
    }

    private final RemoteCallback[] $$robo$$android_os_RemoteCallback_3$newArray(int size) {
        // Allocates an array of size slots, all null; a size of 0 gives an empty array.
        return new RemoteCallback[size];
    }

    private void __constructor__() {
        this.$$robo$$android_os_RemoteCallback_3$__constructor__();
    }

    // Lazily linked call sites and method handles, one cell each, or the error met while linking.
    private static final class Linkage {
        /**
         * Nine slots, 0 to 8: slot 1 holds the shared bootstrap, 8 the initializer bootstrap, and
         * the rest a call site or its target for each entry point.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first Linkage for a slot is kept; re-reading the slot gives every racing
            // thread that same object.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on each call, so one failed link keeps failing in the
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
                // The arguments array is spread into the bootstrap call, and arguments[2] is the
                // MethodType that the resulting target must have.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A target of any other type would break the exact invocations in the link
                // methods, so it is refused here.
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
                // Accepts only a bootstrap with a Lookup first and at least two parameters. Its
                // result is converted through MethodHandles.identity of the Class in arguments[2].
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
            // A LinkageError cause is reused directly. Otherwise the exception type picks the
            // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
            // gives IncompatibleClassChangeError.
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
            // Keeps the exception's own cause if it has one, else the exception itself, so the
            // error's stack trace leads back to the lookup.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // At call sites T becomes RuntimeException, so any throwable, checked or not, is
            // thrown as the same object without a throws clause.
            throw (T) thrown;
        }
    }
}
