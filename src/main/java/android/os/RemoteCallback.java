/*
 * Lets one side hand out a callback that another side, possibly in another process, uses to send
 * back a Bundle. An instance built with a listener is local: it keeps the listener and an optional
 * Handler, and wraps itself in a RemoteCallback$1 binder stub that writeToParcel sends. An
 * instance read from a parcel has no listener, so its sendResult forwards over the binder to that
 * stub. The stub calls sendResult on the local instance, which calls onResult directly or posts a
 * RemoteCallback$2 to the Handler. Every public entry point goes through a lazily linked
 * Robolectric call site kept in one of fifteen Linkage.cells slots.
 */
package android.os;

import android.annotation.SystemApi;
import android.compat.annotation.UnsupportedAppUsage;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InstrumentedInterface;
import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Helper for processing asynchronous callbacks from a remote process.
 */
@SystemApi
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class RemoteCallback implements Parcelable, ShadowedObject {
    /**
     * Per-instance data; $$robo$init sets it once, and only while it is null.
     */
    public Object __robo_data__;
    /**
     * Set only by the listener constructor, so a non-null value marks a local instance. sendResult
     * uses it to choose between local delivery and forwarding over the binder.
     * RemoteCallback$2.run reads it directly.
     */
    OnResultListener mListener;
    /**
     * Thread on which onResult runs. When null, onResult runs on the thread that called
     * sendResult; it is always null in instances read from a parcel.
     */
    @UnsupportedAppUsage(maxTargetSdk = 28)
    private Handler mHandler;
    /**
     * For local instances, the RemoteCallback$1 stub wrapping this object; for parceled instances,
     * the interface over the binder read from the parcel. Both writeToParcel and the forwarding
     * branch of sendResult dereference it.
     */
    private IRemoteCallback mCallback;
    /**
     * Assigned only in __staticInitializer__, to a RemoteCallback$3.
     */
    public static Parcelable.Creator<RemoteCallback> CREATOR;

    static {
        // Class setup is handed to RobolectricInternals.classInitializing. CREATOR gets its value
        // only when __staticInitializer__ runs.
        RobolectricInternals.classInitializing(RemoteCallback.class);
    }

    /**
     * Interface for receiving the result of a {@link android.os.RemoteCallback}
     */
    public interface OnResultListener extends InstrumentedInterface {
        /**
         * This method is called when a response to a
         * {@link android.os.RemoteCallback#sendResult(Bundle)} call has
         * been received.
         *
         * @param result The result bundle data.
         */
        void onResult(Bundle result);
    }

    /**
     * Create a new local RemoteCallback without a handler.
     *
     * @param listener The object that will receive the callback.
     */
    public RemoteCallback(OnResultListener listener) {
        // First delegates to the two-argument constructor with a null Handler. That constructor
        // checks the listener, stores the fields and creates the stub through its own call site.
        // By then __robo_data__ is set, so the following $$robo$init call does nothing. The
        // one-argument call site then runs with a default target whose body is empty.
        this(listener, null);
        $$robo$init();
        linkListenerConstructor(this, listener);
    }

    /**
     * Create a new local RemoteCallback.
     *
     * @param pHandler The handler whose thread will be used to call
     * {@link OnResultListener#onResult}. If {@code null} the listener
     * is called directly on the thread that sends the result.
     * @param listener The object that will receive the callback.
     */
    public RemoteCallback(OnResultListener listener, Handler pHandler) {
        // The default target of this call site throws NullPointerException for a null listener,
        // whether or not a Handler is given.
        $$robo$init();
        linkHandlerConstructor(this, listener, pHandler);
    }

    /**
     * Sets only the per-instance data; the listener, handler and callback stay null.
     */
    public RemoteCallback() {
        $$robo$init();
    }

    /**
     * Called by RemoteCallback$3.createFromParcel; reads one strong binder from the parcel's
     * current position.
     */
    RemoteCallback(Parcel parcel) {
        $$robo$init();
        linkParcelConstructor(this, parcel);
    }

    /**
     * Send a new result over this callback.
     *
     * @param result The result data.  This may be {@code null}.
     */
    public void sendResult(Bundle result) {
        // Call site slot 7; the default target is $$robo$$android_os_RemoteCallback$sendResult,
        // and result may be null.
        linkSendResult(this, result);
    }

    @Override
    public int describeContents() {
        // The default target returns 0 for every instance.
        return linkDescribeContents(this);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The default target writes only the binder of mCallback and does not read flags.
        linkWriteToParcel(this, parcel, flags);
    }

    static void __staticInitializer__() {
        // One creator instance serves all parcels, since RemoteCallback$3 holds no parcel-specific
        // state.
        CREATOR = new RemoteCallback$3();
    }

    private void $$robo$$android_os_RemoteCallback$__constructor__(OnResultListener listener) {
    }

    private void $$robo$$android_os_RemoteCallback$__constructor__(OnResultListener listener, Handler pHandler) {
        // Fails before any field is written, so a rejected construction leaves mListener, mHandler
        // and mCallback null.
        if (listener == null) {
            throw new NullPointerException("listener cannot be null");
        }
        this.mListener = listener;
        this.mHandler = pHandler;
        // The stub takes this object as its owner, so a result that arrives on the stub reaches
        // sendResult of this same object, where mListener is non-null.
        this.mCallback = new RemoteCallback$1(this);
    }

    private void $$robo$$android_os_RemoteCallback$__constructor__(Parcel parcel) {
        // With mListener null, every sendResult on this instance takes the forwarding branch.
        this.mListener = null;
        this.mHandler = null;
        // asInterface wraps the binder read from the parcel. writeToParcel on this instance writes
        // mCallback's binder again, so the callback can be passed on further.
        this.mCallback = IRemoteCallback.Stub.asInterface(parcel.readStrongBinder());
    }

    private final void $$robo$$android_os_RemoteCallback$sendResult(Bundle result) {
        // A listener means this is a local instance, which delivers in this process; otherwise the
        // result is forwarded over mCallback.
        if (this.mListener != null) {
            if (this.mHandler != null) {
                // The posted RemoteCallback$2 holds the result, so onResult runs later on the
                // Handler's thread and sendResult returns without waiting for it.
                this.mHandler.post(new RemoteCallback$2(this, result));
            } else {
                // With no Handler, the listener runs on the calling thread and finishes before
                // sendResult returns.
                this.mListener.onResult(result);
            }
        } else {
            // A RemoteException from the binder call is caught and not rethrown, so callers of
            // sendResult never see it.
            try {
                this.mCallback.sendResult(result);
            } catch (RemoteException e) {
            }
        }

    }

    private final int $$robo$$android_os_RemoteCallback$describeContents() {
        // No special contents are reported; the parcel carries only a binder.
        return 0;
    }

    private final void $$robo$$android_os_RemoteCallback$writeToParcel(Parcel parcel, int flags) {
        // Writes a single strong binder, which RemoteCallback(Parcel) reads back with
        // readStrongBinder, so writer and reader must keep to that one entry. For example, a local
        // callback writes its stub; the reader's sendResult(b) calls stub.sendResult(b), which
        // calls this object's sendResult(b) and reaches the listener.
        parcel.writeStrongBinder(this.mCallback.asBinder());
    }

    private void __constructor__(OnResultListener listener) {
        this.$$robo$$android_os_RemoteCallback$__constructor__(listener);
    }

    private void __constructor__(OnResultListener listener, Handler pHandler) {
        this.$$robo$$android_os_RemoteCallback$__constructor__(listener, pHandler);
    }

    private void __constructor__(Parcel parcel) {
        this.$$robo$$android_os_RemoteCallback$__constructor__(parcel);
    }

    protected void $$robo$init() {
        // The guard keeps the data set once across chained constructors: for
        // RemoteCallback(listener), the two-argument constructor sets it first, and the
        // one-argument constructor's call then skips.
        if (__robo_data__ == null) {
            __robo_data__ = linkInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void linkListenerConstructor(RemoteCallback callback, OnResultListener listener) {
    	Linkage linked = Linkage.cells.get(0);
    	if (linked == null) {
    		try {
    			// Call site slot 0 has the type (RemoteCallback, OnResultListener)void. Three
    			// private methods share the name
    			// $$robo$$android_os_RemoteCallback$__constructor__, and the target handle from
    			// slot 2 picks the one-argument overload by its method type.
    			linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", listenerConstructorType(), listenerConstructorHandle()), null);
    		} catch (LinkageError error) {
    			// A linkage error is cached in slot 0 and rethrown by get on every later call.
    			linked = Linkage.keep(0, null, error);
    		}
    	}

    	// The static argument types must equal the call site type exactly for invokeExact; site
    	// has already matched that type against listenerConstructorType.
    	try {
    		((CallSite)linked.get()).getTarget().invokeExact(callback, listener);
    	} catch (Throwable thrown) {
    		throw Linkage.pass(thrown);
    	}
    }

    private static MethodHandle bootstrapHandle() {
    	Linkage linked = Linkage.cells.get(1);
    	if (linked == null) {
    		try {
    			// Binds 0 as bootstrap's fifth, int argument, so the handle takes exactly the four
    			// arguments that site supplies.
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

    private static MethodType listenerConstructorType() {
    	Class[] parameters = new Class[]{RemoteCallback.class, OnResultListener.class};
    	return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle listenerConstructorHandle() {
    	Linkage linked = Linkage.cells.get(2);
    	if (linked == null) {
    		try {
    			// findSpecial picks the overload whose type is (OnResultListener)void and prepends
    			// the RemoteCallback receiver.
    			linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteCallback.class, "$$robo$$android_os_RemoteCallback$__constructor__", listenerType(), RemoteCallback.class), null);
    		} catch (ReflectiveOperationException error) {
    			linked = Linkage.keep(2, null, Linkage.failure(error));
    		} catch (LinkageError error) {
    			linked = Linkage.keep(2, null, error);
    		}
    	}

    	return (MethodHandle)linked.get();
    }

    private static MethodType listenerType() {
    	Class[] parameters = new Class[]{OnResultListener.class};
    	return MethodType.methodType(Void.TYPE, parameters);
    }

    private static void linkHandlerConstructor(RemoteCallback callback, OnResultListener listener, Handler handler) {
    	Linkage linked = Linkage.cells.get(3);
    	if (linked == null) {
    		try {
    			// Slot 3 holds the handler constructor's call site and slot 4 its target.
    			linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", handlerConstructorType(), handlerConstructorHandle()), null);
    		} catch (LinkageError error) {
    			linked = Linkage.keep(3, null, error);
    		}
    	}

    	try {
    		((CallSite)linked.get()).getTarget().invokeExact(callback, listener, handler);
    	} catch (Throwable thrown) {
    		throw Linkage.pass(thrown);
    	}
    }

    private static MethodType handlerConstructorType() {
    	Class[] parameters = new Class[]{RemoteCallback.class, OnResultListener.class, Handler.class};
    	return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle handlerConstructorHandle() {
    	Linkage linked = Linkage.cells.get(4);
    	if (linked == null) {
    		try {
    			// Picks the (OnResultListener, Handler) overload; adding the receiver gives
    			// handlerConstructorType.
    			linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteCallback.class, "$$robo$$android_os_RemoteCallback$__constructor__", listenerHandlerType(), RemoteCallback.class), null);
    		} catch (ReflectiveOperationException error) {
    			linked = Linkage.keep(4, null, Linkage.failure(error));
    		} catch (LinkageError error) {
    			linked = Linkage.keep(4, null, error);
    		}
    	}

    	return (MethodHandle)linked.get();
    }

    private static MethodType listenerHandlerType() {
    	Class[] parameters = new Class[]{OnResultListener.class, Handler.class};
    	return MethodType.methodType(Void.TYPE, parameters);
    }

    private static void linkParcelConstructor(RemoteCallback callback, Parcel parcel) {
    	Linkage linked = Linkage.cells.get(5);
    	if (linked == null) {
    		try {
    			// Slot 5 holds the parcel constructor's call site and slot 6 its target.
    			linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", parcelConstructorType(), parcelConstructorHandle()), null);
    		} catch (LinkageError error) {
    			linked = Linkage.keep(5, null, error);
    		}
    	}

    	try {
    		((CallSite)linked.get()).getTarget().invokeExact(callback, parcel);
    	} catch (Throwable thrown) {
    		throw Linkage.pass(thrown);
    	}
    }

    private static MethodType parcelConstructorType() {
    	Class[] parameters = new Class[]{RemoteCallback.class, Parcel.class};
    	return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle parcelConstructorHandle() {
    	Linkage linked = Linkage.cells.get(6);
    	if (linked == null) {
    		try {
    			// Picks the (Parcel) overload, the one that reads the binder.
    			linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(RemoteCallback.class, "$$robo$$android_os_RemoteCallback$__constructor__", parcelType(), RemoteCallback.class), null);
    		} catch (ReflectiveOperationException error) {
    			linked = Linkage.keep(6, null, Linkage.failure(error));
    		} catch (LinkageError error) {
    			linked = Linkage.keep(6, null, error);
    		}
    	}

    	return (MethodHandle)linked.get();
    }

    private static MethodType parcelType() {
    	Class[] parameters = new Class[]{Parcel.class};
    	return MethodType.methodType(Void.TYPE, parameters);
    }

    private static void linkSendResult(RemoteCallback callback, Bundle result) {
    	Linkage linked = Linkage.cells.get(7);
    	if (linked == null) {
    		try {
    			// Links sendResult with its target handle from slot 8; both constructors must
    			// already have set the fields it reads.
    			linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "sendResult", sendResultType(), sendResultHandle()), null);
    		} catch (LinkageError error) {
    			linked = Linkage.keep(7, null, error);
    		}
    	}

    	try {
    		((CallSite)linked.get()).getTarget().invokeExact(callback, result);
    	} catch (Throwable thrown) {
    		throw Linkage.pass(thrown);
    	}
    }

    private static MethodType sendResultType() {
    	Class[] parameters = new Class[]{RemoteCallback.class, Bundle.class};
    	return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle sendResultHandle() {
    	Linkage linked = Linkage.cells.get(8);
    	if (linked == null) {
    		try {
    			linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(RemoteCallback.class, "$$robo$$android_os_RemoteCallback$sendResult", bundleType(), RemoteCallback.class), null);
    		} catch (ReflectiveOperationException error) {
    			linked = Linkage.keep(8, null, Linkage.failure(error));
    		} catch (LinkageError error) {
    			linked = Linkage.keep(8, null, error);
    		}
    	}

    	return (MethodHandle)linked.get();
    }

    private static MethodType bundleType() {
    	Class[] parameters = new Class[]{Bundle.class};
    	return MethodType.methodType(Void.TYPE, parameters);
    }

    private static int linkDescribeContents(RemoteCallback callback) {
    	Linkage linked = Linkage.cells.get(9);
    	if (linked == null) {
    		try {
    			linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "describeContents", describeContentsType(), describeContentsHandle()), null);
    		} catch (LinkageError error) {
    			linked = Linkage.keep(9, null, error);
    		}
    	}

    	try {
    		// The (int) cast keeps the call type (RemoteCallback)int exact, with no boxing.
    		return (int)((CallSite)linked.get()).getTarget().invokeExact(callback);
    	} catch (Throwable thrown) {
    		throw Linkage.pass(thrown);
    	}
    }

    private static MethodType describeContentsType() {
    	Class[] parameters = new Class[]{RemoteCallback.class};
    	return MethodType.methodType(Integer.TYPE, parameters);
    }

    private static MethodHandle describeContentsHandle() {
    	Linkage linked = Linkage.cells.get(10);
    	if (linked == null) {
    		try {
    			linked = Linkage.keep(10, MethodHandles.lookup().findSpecial(RemoteCallback.class, "$$robo$$android_os_RemoteCallback$describeContents", noArgsIntType(), RemoteCallback.class), null);
    		} catch (ReflectiveOperationException error) {
    			linked = Linkage.keep(10, null, Linkage.failure(error));
    		} catch (LinkageError error) {
    			linked = Linkage.keep(10, null, error);
    		}
    	}

    	return (MethodHandle)linked.get();
    }

    private static MethodType noArgsIntType() {
    	Class[] parameters = new Class[0];
    	return MethodType.methodType(Integer.TYPE, parameters);
    }

    private static void linkWriteToParcel(RemoteCallback callback, Parcel parcel, int flags) {
    	Linkage linked = Linkage.cells.get(11);
    	if (linked == null) {
    		try {
    			// Type (RemoteCallback, Parcel, int)void; flags reach the target, which by default
    			// does not read them.
    			linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "writeToParcel", writeToParcelType(), writeToParcelHandle()), null);
    		} catch (LinkageError error) {
    			linked = Linkage.keep(11, null, error);
    		}
    	}

    	try {
    		((CallSite)linked.get()).getTarget().invokeExact(callback, parcel, flags);
    	} catch (Throwable thrown) {
    		throw Linkage.pass(thrown);
    	}
    }

    private static MethodType writeToParcelType() {
    	Class[] parameters = new Class[]{RemoteCallback.class, Parcel.class, Integer.TYPE};
    	return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle writeToParcelHandle() {
    	Linkage linked = Linkage.cells.get(12);
    	if (linked == null) {
    		try {
    			// Picks the (Parcel, int) method; adding the receiver gives writeToParcelType.
    			linked = Linkage.keep(12, MethodHandles.lookup().findSpecial(RemoteCallback.class, "$$robo$$android_os_RemoteCallback$writeToParcel", parcelFlagsType(), RemoteCallback.class), null);
    		} catch (ReflectiveOperationException error) {
    			linked = Linkage.keep(12, null, Linkage.failure(error));
    		} catch (LinkageError error) {
    			linked = Linkage.keep(12, null, error);
    		}
    	}

    	return (MethodHandle)linked.get();
    }

    private static MethodType parcelFlagsType() {
    	Class[] parameters = new Class[]{Parcel.class, Integer.TYPE};
    	return MethodType.methodType(Void.TYPE, parameters);
    }

    private static Object linkInitializing(RemoteCallback callback) {
    	Linkage linked = Linkage.cells.get(13);
    	if (linked == null) {
    		try {
    			// bootstrapInit takes three arguments and no target handle. Slot 13 holds this
    			// call site, which maps an instance to its data object, and slot 14 holds its
    			// bootstrap.
    			linked = Linkage.keep(13, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
    		} catch (LinkageError error) {
    			linked = Linkage.keep(13, null, error);
    		}
    	}

    	try {
    		return (Object)((CallSite)linked.get()).getTarget().invokeExact(callback);
    	} catch (Throwable thrown) {
    		throw Linkage.pass(thrown);
    	}
    }

    private static MethodHandle bootstrapInitHandle() {
    	Linkage linked = Linkage.cells.get(14);
    	if (linked == null) {
    		try {
    			linked = Linkage.keep(14, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
    		} catch (ReflectiveOperationException error) {
    			linked = Linkage.keep(14, null, Linkage.failure(error));
    		} catch (LinkageError error) {
    			linked = Linkage.keep(14, null, error);
    		}
    	}

    	return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapInitType() {
    	Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    	return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
    	Class[] parameters = new Class[]{RemoteCallback.class};
    	return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and method handles, one cell each, or the error met while linking.
    private static final class Linkage {
        /**
         * Fifteen slots, 0 to 14: slot 1 for the shared bootstrap handle, a site slot and a target
         * slot for each of the six method call sites, and slots 13 and 14 for the initializer.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot, so the first Linkage stored wins and racing
            // threads all read it back.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached LinkageError on each call, or returns the linked value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // invokeWithArguments spreads the arguments, and arguments[2] is the MethodType
                // that the new target must have exactly.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Refuses a call site of any other type, which the exact invocations in the link
                // methods could not call.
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
                // Requires at least two bootstrap parameters with a Lookup first, then converts
                // the result through MethodHandles.identity of the Class in arguments[2].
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
            // Reuses a LinkageError cause. Otherwise the exception type chooses the error, with
            // IncompatibleClassChangeError when none of the three listed types matches; for
            // example, NoSuchFieldException gives NoSuchFieldError with the same message.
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
            // The cause is the exception's own cause if present, else the exception itself, so the
            // reflective failure stays visible.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is inferred as RuntimeException at each caller, so checked throwables escape
            // undeclared as the same object.
            throw (T) thrown;
        }
    }
}
