/*
 * Parcelable creator for InsetsSourceControl.Array that routes its constructor, createFromParcel
 * and newArray through call sites from Robolectric's InvokeDynamicSupport instead of running their
 * bodies inline. The private $$robo$$ methods hold those bodies and become the direct handles
 * passed to the bootstrap, while the instance-level __robo_data__ comes from a separate
 * initializing call site built with bootstrapInit. Handles and call sites are created on first
 * use, cached per class in the nine static Linkage.cells slots, and shared by all instances; a
 * failure is cached in the same slot and rethrown on every later use.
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

public class InsetsSourceControl$Array$1 implements Parcelable.Creator<InsetsSourceControl.Array>, ShadowedObject {

    private void $$robo$$android_view_InsetsSourceControl_Array_1$__constructor__() {}

    /**
     * Body of createFromParcel; it builds the Array from the parcel and is bound by
     * createFromParcelHandle.
     */
    private final InsetsSourceControl.Array $$robo$$android_view_InsetsSourceControl_Array_1$createFromParcel(Parcel parcel) {return new InsetsSourceControl.Array(parcel);}

    /**
     * Body of newArray; i of 0 yields an empty array, a negative i yields
     * NegativeArraySizeException, passed through invokeNewArray untouched.
     */
    private final InsetsSourceControl.Array[] $$robo$$android_view_InsetsSourceControl_Array_1$newArray(int i) {return new InsetsSourceControl.Array[i];}
    /**
     * Filled once by $$robo$init from the initializing call site and returned by $$robo$getData;
     * null before that.
     */
    public Object __robo_data__;

    private void __constructor__() {
        $$robo$$android_view_InsetsSourceControl_Array_1$__constructor__();
    }

    InsetsSourceControl$Array$1() {
        // Order matters: __robo_data__ is set here before the constructor call site is invoked.
        $$robo$init();
        invokeConstructor(this);
    }

    @Override
    public InsetsSourceControl.Array createFromParcel(Parcel parcel) {
        // Delegates to the slot 3 call site; exceptions from reading the parcel reach the caller
        // unwrapped.
        return invokeCreateFromParcel(this, parcel);
    }

    @Override
    public InsetsSourceControl.Array[] newArray(int i) {
        return invokeNewArray(this, i);
    }

    protected void $$robo$init() {
        // Guards the initializing call so it runs at most once per instance, unless it returned
        // null, in which case a later call runs it again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void invokeConstructor(InsetsSourceControl$Array$1 insetsSourceControl$Array$1) {
        Linkage linkage;
        // Slot 0 holds the constructor call site; a null slot means it has not been linked yet,
        // and the check needs no lock because keep settles races.
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                // site calls the bootstrap with lookup, "__constructor__", the
                // (InsetsSourceControl$Array$1)void type and the handle to the empty body, and
                // checks that the target has that exact type.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                // Caching the LinkageError means a failed bootstrap is not retried; each later
                // construction throws the same error.
                linkage = Linkage.keep(0, null, e);
            }
        } else {
            linkage = cached;
        }
        // The bare statement gives the exact type (InsetsSourceControl$Array$1)void, which must
        // equal the target type for invokeExact to succeed.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(insetsSourceControl$Array$1);
        } catch (Throwable thrown) {
            // pass rethrows the body's throwable unchanged, even a checked one.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                // Looking up bootstrap with an extra int parameter and binding 0 at index 4
                // reduces it to the four parameters of bootstrapType that site supplies.
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are mapped to a LinkageError so get can rethrow them from
                // the cache.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        } else {
            linkage = cached;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;

        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = InsetsSourceControl$Array$1.class;

        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                // findSpecial from inside this class can reach the private body; the receiver
                // becomes the first parameter, so ()void turns into
                // (InsetsSourceControl$Array$1)void.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(InsetsSourceControl$Array$1.class, "$$robo$$android_view_InsetsSourceControl_Array_1$__constructor__", noArgsType(), InsetsSourceControl$Array$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        } else {
            linkage = cached;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType noArgsType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    private static InsetsSourceControl.Array invokeCreateFromParcel(InsetsSourceControl$Array$1 insetsSourceControl$Array$1, Parcel parcel) {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                // Slot 3 caches this call site, built from createFromParcelHandle and checked
                // against invokeCreateFromParcelType.
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", invokeCreateFromParcelType(), createFromParcelHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        } else {
            linkage = cached;
        }
        try {
            // The cast makes the symbolic type (InsetsSourceControl$Array$1,
            // Parcel)InsetsSourceControl.Array, which has to match the linked target exactly.
            return (InsetsSourceControl.Array) ((CallSite) linkage.get()).getTarget().invokeExact(insetsSourceControl$Array$1, parcel);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType invokeCreateFromParcelType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = InsetsSourceControl$Array$1.class;
        parameters[1] = Parcel.class;

        return MethodType.methodType(InsetsSourceControl.Array.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                // Adding the receiver turns (Parcel)InsetsSourceControl.Array into the type built
                // by invokeCreateFromParcelType.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(InsetsSourceControl$Array$1.class, "$$robo$$android_view_InsetsSourceControl_Array_1$createFromParcel", createFromParcelType(), InsetsSourceControl$Array$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        } else {
            linkage = cached;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(InsetsSourceControl.Array.class, Parcel.class);
    }

    private static InsetsSourceControl.Array[] invokeNewArray(InsetsSourceControl$Array$1 insetsSourceControl$Array$1, int i) {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(5);
        if (cached == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", invokeNewArrayType(), newArrayHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        } else {
            linkage = cached;
        }
        try {
            // i stays a primitive int, so the exact type is (InsetsSourceControl$Array$1,
            // int)InsetsSourceControl.Array[] as built by invokeNewArrayType.
            return (InsetsSourceControl.Array[]) ((CallSite) linkage.get()).getTarget().invokeExact(insetsSourceControl$Array$1, i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType invokeNewArrayType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = InsetsSourceControl$Array$1.class;
        parameters[1] = Integer.TYPE;

        return MethodType.methodType(InsetsSourceControl.Array[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(6);
        if (cached == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(InsetsSourceControl$Array$1.class, "$$robo$$android_view_InsetsSourceControl_Array_1$newArray", newArrayType(), InsetsSourceControl$Array$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        } else {
            linkage = cached;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(InsetsSourceControl.Array[].class, Integer.TYPE);
    }

    private static Object invokeInitializing(InsetsSourceControl$Array$1 insetsSourceControl$Array$1) {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(7);
        if (cached == null) {
            try {
                // The initializing site takes only lookup, name and type, using bootstrapInit with
                // no direct handle; site still checks the target against initializingType,
                // (InsetsSourceControl$Array$1)Object.
                linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        } else {
            linkage = cached;
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(insetsSourceControl$Array$1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(8);
        if (cached == null) {
            try {
                // bootstrapInit is used with its three-parameter type unchanged; nothing is bound.
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(8, null, e);
            }
        } else {
            linkage = cached;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;

        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = InsetsSourceControl$Array$1.class;

        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {
        /**
         * One slot per item: call sites in 0, 3, 5 and 7, bootstrap handles in 1 and 8, direct
         * handles in 2, 4 and 6; static, so shared by every instance.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        /**
         * Either the linked handle or call site, or the error from linking; get checks error
         * first.
         */
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only an empty slot is filled, so concurrent linkers all end up returning the first
            // Linkage stored; a second bootstrap result is discarded.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Nothing ever clears a slot, so a stored error is thrown again on every call.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object... arguments) {
            try {
                Object invokeWithArguments = methodHandle.invokeWithArguments(arguments);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; a mismatched target would make
                // invokeExact fail later, so it is refused here.
                if (((CallSite) invokeWithArguments).getTarget().type().equals(arguments[2])) {
                    return invokeWithArguments;
                }
                throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError already present as the cause is returned directly.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            // IncompatibleClassChangeError is the fallback; IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their matching Error types
            // with the same message.
            LinkageError cause = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                cause = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                cause = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                cause = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the exception's own cause if present, otherwise the exception, so the
            // stack trace is not lost.
            cause.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return cause;
        }

        // Rethrows any throwable without the caller having to declare it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The erased cast lets the throwable leave unchanged; the RuntimeException return type
            // only allows throw pass(...) at call sites, and the method never returns.
            throw (T) thrown;
        }
    }
}
