/*
 * Holds an event list as an int array alongside the CommandDetails passed to the parent, with
 * construction and per-object setup routed through Robolectric's InvokeDynamicSupport. The
 * package-private constructor first calls the parent. The instance initializer then asks initSite
 * for the per-object data. After that, constructorSite links a call site whose target is the
 * private method that stores the array. Each call site or method handle is linked once, on first
 * use, and kept with any linking error in one of five shared Linkage slots, so later calls reuse
 * it or rethrow the same error.
 */
package com.android.internal.telephony.cat;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SetEventListParams extends CommandParams implements ShadowedObject {
    /**
     * Stores eventInfo through the same private method that constructorSite's target invokes;
     * cmdDet is not used here.
     */
    private void __constructor__(CommandDetails cmdDet, int[] eventInfo) {
        $$robo$$com_android_internal_telephony_cat_SetEventListParams$__constructor__(cmdDet, eventInfo);
    }

    /**
     * Null when the no-argument constructor is used, since only the two-argument path assigns it.
     */
    int[] mEventInfo;

    private void $$robo$$com_android_internal_telephony_cat_SetEventListParams$__constructor__(CommandDetails cmdDet, int[] eventInfo) {
        // Keeps the caller's array reference, so later writes to that array show through here;
        // cmdDet only reaches the parent constructor.
        this.mEventInfo = eventInfo;
    }
    /**
     * Per-object data from the init call site, set by $$robo$init and returned by $$robo$getData.
     */
    public java.lang.Object __robo_data__;
    {
        // Runs after the parent constructor returns and before either constructor body, so the
        // data exists before constructorSite stores mEventInfo.
        $$robo$init();
    }

    /**
     * super(cmdDet) must come first; the array is then stored through the call site rather than
     * assigned directly.
     */
    SetEventListParams(CommandDetails cmdDet, int[] eventInfo) { super(cmdDet); constructorSite(this, cmdDet, eventInfo); }
    /**
     * Only the instance initializer runs here, so mEventInfo stays null.
     */
    public SetEventListParams() { }

    @Override
    protected void $$robo$init() {
    // The null check keeps a repeated call from replacing data already set.
    if (__robo_data__ == null) __robo_data__ = initSite(this);
}

    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }


    /**
     * Links slot 0 on first use. The bootstrap handle gets the lookup, the name, constructorType
     * and the store-method handle, and must return a call site of exactly constructorType, which
     * invokeExact requires.
     */
    private static void constructorSite(SetEventListParams p0, CommandDetails p1, int[] p2) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "__constructor__", constructorType(), constructorImplHandle()), null);
            } catch (LinkageError error) {
                // A failed link is cached too, so each later construction rethrows the same error
                // from linkage.get() instead of retrying.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable throwable) {
            // pass rethrows the throwable unchanged, checked ones included; the throw keyword only
            // lets the method end without a return.
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandles.Lookup definingLookup = MethodHandles.lookup();
                // bootstrap takes an extra int after the four standard arguments; insertArguments
                // binds position 4 to 0, leaving a handle of bootstrapType.
                MethodHandle target = MethodHandles.insertArguments(definingLookup.findStatic(InvokeDynamicSupport.class,
                    "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0);
                linkage = Linkage.keep(1, target, null);
            } catch (ReflectiveOperationException exception) {
                // failure maps the reflective exception to the matching LinkageError so it can be
                // cached like any other linking error.
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] {
            MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        });
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class<?>[] {
            SetEventListParams.class, CommandDetails.class, int[].class,
        });
    }

    private static MethodHandle constructorImplHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandles.Lookup definingLookup = MethodHandles.lookup();
                // findSpecial puts the SetEventListParams receiver in front of
                // constructorImplType, giving (SetEventListParams, CommandDetails, int[])void, the
                // same as constructorType.
                MethodHandle target = definingLookup.findSpecial(SetEventListParams.class,
                    "$$robo$$com_android_internal_telephony_cat_SetEventListParams$__constructor__",
                    constructorImplType(), SetEventListParams.class);
                linkage = Linkage.keep(2, target, null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(2, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(void.class, new Class<?>[] {
            CommandDetails.class, int[].class,
        });
    }


    /**
     * Follows the constructorSite pattern on slot 3, using bootstrapInit and no implementation
     * handle; the returned object becomes __robo_data__.
     */
    private static Object initSite(SetEventListParams p0) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(),
                    "initializing", initType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return ((CallSite) linkage.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandles.Lookup definingLookup = MethodHandles.lookup();
                MethodHandle target = definingLookup.findStatic(InvokeDynamicSupport.class,
                    "bootstrapInit", bootstrapInitType());
                linkage = Linkage.keep(4, target, null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(4, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] {
            MethodHandles.Lookup.class, String.class, MethodType.class,
        });
    }

    private static MethodType initType() {
        return MethodType.methodType(java.lang.Object.class, new Class<?>[] {
            SetEventListParams.class,
        });
    }

    // Caches each linked call site or handle, or the error from linking it, per slot.
    private static final class Linkage {
        /**
         * Slot 0 holds the constructor call site, 1 the bootstrap handle, 2 the store-method
         * handle, 3 the init call site and 4 the bootstrapInit handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage>
            cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(5);

        final java.lang.Object value;

        final LinkageError error;

        Linkage(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first Linkage into an empty slot; a thread that lost a race
         * gets the winner's entry, so all callers share one result.
         */
        static Linkage keep(int slot, java.lang.Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        java.lang.Object get() {
            // A cached error is thrown on every use, never cleared.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                java.lang.Object result = handle.invokeWithArguments(args);
                // args[2] is the expected MethodType; constructorSite passes constructorType, so a
                // call site of any other type fails with WrongMethodTypeException, which the catch
                // below wraps.
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 ||
                    handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                    .invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError already carried as the cause is returned as is.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // Starts as IncompatibleClassChangeError, then narrows by kind: a
            // NoSuchMethodException from findSpecial becomes a NoSuchMethodError with the same
            // message.
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(exception.getCause() != null ? exception.getCause() : exception);
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
