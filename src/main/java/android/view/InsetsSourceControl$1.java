/*
 * Parcelable creator for InsetsSourceControl whose constructor, createFromParcel and newArray do
 * not run their bodies directly. Each public entry point fetches a CallSite from Robolectric's
 * InvokeDynamicSupport and invokes its target, and the plain bodies sit in the private $$robo$$
 * methods, which are handed to the bootstrap as direct handles. Every handle and call site is
 * built lazily on first use and stored in one slot of the static Linkage.cells array, so all
 * instances share them. A failed lookup or bootstrap is stored in its slot too, and each later
 * call rethrows that same error.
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

public class InsetsSourceControl$1 implements Parcelable.Creator<InsetsSourceControl>, ShadowedObject {

    private void $$robo$$android_view_InsetsSourceControl_1$__constructor__() {}

    /**
     * Body of createFromParcel, bound by createFromParcelHandle and reached through the call site
     * in invokeCreateFromParcel.
     */
    private final InsetsSourceControl $$robo$$android_view_InsetsSourceControl_1$createFromParcel(Parcel parcel) {return new InsetsSourceControl(parcel);}

    /**
     * Body of newArray: i of 0 gives an empty array, and a negative i throws
     * NegativeArraySizeException, which invokeNewArray passes on unchanged.
     */
    private final InsetsSourceControl[] $$robo$$android_view_InsetsSourceControl_1$newArray(int i) {return new InsetsSourceControl[i];}
    /**
     * Per-instance value returned by the initializing call site and exposed through
     * $$robo$getData; it stays null until $$robo$init has run.
     */
    public Object __robo_data__;

    private void __constructor__() {
        $$robo$$android_view_InsetsSourceControl_1$__constructor__();
    }

    InsetsSourceControl$1() {
        // $$robo$init must come before invokeConstructor so that __robo_data__ is already set when
        // the constructor call site runs.
        $$robo$init();
        invokeConstructor(this);
    }

    @Override
    public InsetsSourceControl createFromParcel(Parcel parcel) {
        // Goes through the call site in slot 3, so any exception thrown while reading the parcel
        // reaches the caller unwrapped.
        return invokeCreateFromParcel(this, parcel);
    }

    @Override
    public InsetsSourceControl[] newArray(int i) {
        return invokeNewArray(this, i);
    }

    protected void $$robo$init() {
        // Runs the initializing call site at most once per instance while it returns a non-null
        // value; a null result lets the next call try again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void invokeConstructor(InsetsSourceControl$1 insetsSourceControl$1) {
        Linkage linkage;
        // Slot 0 caches the constructor call site; slots are read without locking, and null means
        // no attempt has been stored yet.
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                // Bootstrap arguments are the lookup, the name, the expected type (void, taking
                // this instance) and the direct handle to the empty constructor body; site rejects
                // a target of any other type.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                // A BootstrapMethodError from site, or any other LinkageError, is stored so each
                // later construction fails with the same error instead of bootstrapping again.
                linkage = Linkage.keep(0, null, e);
            }
        } else {
            linkage = cached;
        }
        // invokeExact needs an exact type match; the statement form with no result and one
        // argument of this class matches (InsetsSourceControl$1)void.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(insetsSourceControl$1);
        } catch (Throwable thrown) {
            // The throwable from the target leaves unchanged, checked or not, so callers see the
            // very exception the body threw.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                // bootstrap is looked up with a trailing int parameter, and insertArguments binds
                // 0 at position 4, leaving a handle of the four-parameter bootstrapType that site
                // can call with lookup, name, type and handle.
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                // failure turns the reflective exception into a LinkageError so it can be cached
                // and rethrown by get.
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
        parameters[0] = InsetsSourceControl$1.class;

        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                // findSpecial with this class as caller binds the private body without virtual
                // dispatch; the receiver is prepended, so the no-argument void type becomes
                // (InsetsSourceControl$1)void, matching constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(InsetsSourceControl$1.class, "$$robo$$android_view_InsetsSourceControl_1$__constructor__", noArgsType(), InsetsSourceControl$1.class), null);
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

    private static InsetsSourceControl invokeCreateFromParcel(InsetsSourceControl$1 insetsSourceControl$1, Parcel parcel) {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                // Same pattern as invokeConstructor, with slot 3 for the call site and
                // createFromParcelHandle as the direct handle.
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", invokeCreateFromParcelType(), createFromParcelHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        } else {
            linkage = cached;
        }
        try {
            // The cast fixes the return type of the exact invocation, giving
            // (InsetsSourceControl$1, Parcel)InsetsSourceControl, the type site checked the target
            // against.
            return (InsetsSourceControl) ((CallSite) linkage.get()).getTarget().invokeExact(insetsSourceControl$1, parcel);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType invokeCreateFromParcelType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = InsetsSourceControl$1.class;
        parameters[1] = Parcel.class;

        return MethodType.methodType(InsetsSourceControl.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                // With the receiver added, the handle type (Parcel)InsetsSourceControl becomes the
                // type built by invokeCreateFromParcelType.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(InsetsSourceControl$1.class, "$$robo$$android_view_InsetsSourceControl_1$createFromParcel", createFromParcelType(), InsetsSourceControl$1.class), null);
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
        return MethodType.methodType(InsetsSourceControl.class, Parcel.class);
    }

    private static InsetsSourceControl[] invokeNewArray(InsetsSourceControl$1 insetsSourceControl$1, int i) {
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
            // Integer.TYPE in invokeNewArrayType keeps i unboxed, so the exact type is
            // (InsetsSourceControl$1, int)InsetsSourceControl[].
            return (InsetsSourceControl[]) ((CallSite) linkage.get()).getTarget().invokeExact(insetsSourceControl$1, i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType invokeNewArrayType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = InsetsSourceControl$1.class;
        parameters[1] = Integer.TYPE;

        return MethodType.methodType(InsetsSourceControl[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(6);
        if (cached == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(InsetsSourceControl$1.class, "$$robo$$android_view_InsetsSourceControl_1$newArray", newArrayType(), InsetsSourceControl$1.class), null);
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
        return MethodType.methodType(InsetsSourceControl[].class, Integer.TYPE);
    }

    private static Object invokeInitializing(InsetsSourceControl$1 insetsSourceControl$1) {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(7);
        if (cached == null) {
            try {
                // Unlike the other sites, initializing uses bootstrapInit and passes no direct
                // handle, so arguments[2] checked by site is initializingType,
                // (InsetsSourceControl$1)Object.
                linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        } else {
            linkage = cached;
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(insetsSourceControl$1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(8);
        if (cached == null) {
            try {
                // bootstrapInit is found with the three-parameter type as is; no argument is
                // bound.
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
        parameters[0] = InsetsSourceControl$1.class;

        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {
        /**
         * Nine slots: 0, 3, 5 and 7 hold call sites, 1 and 8 bootstrap handles, and 2, 4 and 6
         * direct handles to the private bodies.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        /**
         * Holds either the linked object or the error that stopped linking; get gives the error
         * precedence.
         */
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, so when two threads link at once the first
            // stored Linkage wins and both return it; a bootstrap may run twice, but only one
            // result is ever used.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // The slot is never cleared, so after a failure every call rethrows the same error and
            // linking is never retried.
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
                // arguments[2] is the MethodType the caller asked for; a target of another type
                // would break the later invokeExact, so it is rejected here.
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
            // A cause that is already a LinkageError is returned as is, without wrapping.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            // IncompatibleClassChangeError is the default; IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to IllegalAccessError,
            // NoSuchMethodError and NoSuchFieldError, each keeping the message.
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
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself, so the lookup failure's stack trace is kept.
            cause.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return cause;
        }

        // Rethrows any throwable without the caller having to declare it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so the throwable leaves unchanged whatever its type; the
            // RuntimeException return type only lets callers write throw pass(...), and it never
            // returns normally.
            throw (T) thrown;
        }
    }
}
