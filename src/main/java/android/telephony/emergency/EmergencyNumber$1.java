/*
 * Provides the Parcelable creator for EmergencyNumber, in which each creator method reaches its
 * private $$robo$$ body only through a CallSite that Robolectric's InvokeDynamicSupport bootstrap
 * supplies. The constructor, createFromParcel and newArray each call a static *Site helper. That
 * helper links its site lazily: it looks up the body with findSpecial, asks the bootstrap for a
 * CallSite and checks the site's type. The linked sites, the two bootstrap handles and the body
 * handles live in a static nine-slot Linkage table shared by every instance, and each slot is
 * written at most once.
 */
package android.telephony.emergency;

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

/**
 * __robo_data__ is filled by $$robo$init from the initializing site and exposed through
 * $$robo$getData.
 */
public class EmergencyNumber$1 implements Parcelable.Creator<EmergencyNumber>, ShadowedObject {
    public Object __robo_data__;

    /**
     * This constructor body is empty; constructorHandle (cell 2) binds the constructor site to it.
     */
    private void $$robo$$android_telephony_emergency_EmergencyNumber_1$__constructor__() {}

    /**
     * Builds the EmergencyNumber from the parcel; createHandle (cell 4) points here.
     */
    private final EmergencyNumber $$robo$$android_telephony_emergency_EmergencyNumber_1$createFromParcel(Parcel in) {
        return new EmergencyNumber(in);
    }

    /**
     * Returns an array of size null entries; a negative size throws NegativeArraySizeException.
     */
    private final EmergencyNumber[] $$robo$$android_telephony_emergency_EmergencyNumber_1$newArray(int size) {
        return new EmergencyNumber[size];
    }

    private void __constructor__() {
        $$robo$$android_telephony_emergency_EmergencyNumber_1$__constructor__();
    }

    EmergencyNumber$1() {
        // Initialisation data is set up before constructorSite runs the constructor body through
        // cell 0.
        $$robo$init();
        constructorSite(this);
    }

    @Override
    public EmergencyNumber createFromParcel(Parcel in) {
        // createSite links cell 3 once and then invokes it; any exception from the target is
        // rethrown as-is.
        return createSite(this, in);
    }

    @Override
    public EmergencyNumber[] newArray(int size) {
        // newArraySite works the same way through cell 5.
        return newArraySite(this, size);
    }

    protected void $$robo$init() {
        // On repeat calls for the same instance, the existing data object is kept.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void constructorSite(EmergencyNumber$1 subject) {
        // Slot 0 is checked without a lock. A thread that loses the race to keep gets the
        // already-stored Linkage, so every caller uses one CallSite.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "__constructor__",
                                constructorType(),
                                constructorHandle()
                        ), null);
            } catch (LinkageError error) {
                // A LinkageError from linking is cached, so each later call rethrows it from get()
                // instead of relinking.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(subject);
        } catch (Throwable throwable) {
            // pass never returns normally; the throw only lets the method end without a return.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // The looked-up bootstrap has a fifth int parameter. insertArguments binds
                // position 4 to 0, leaving the four-parameter shape declared by bootstrapType.
                linkage = Linkage.keep(1,
                        MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0),
                        null
                );
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * These are the bootstrap parameters: lookup, name, expected site type and target handle; the
     * bootstrap returns a CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                MethodHandle.class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[]{
                EmergencyNumber$1.class,
        };
        // site() requires the linked target's type to equal this (EmergencyNumber$1)void, matching
        // the invokeExact call in constructorSite.
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial adds the receiver as the first parameter, turning noArgsType's
                // ()void into (EmergencyNumber$1)void.
                linkage = Linkage.keep(2,
                        MethodHandles.lookup().findSpecial(
                                EmergencyNumber$1.class,
                                "$$robo$$android_telephony_emergency_EmergencyNumber_1$__constructor__",
                                noArgsType(),
                                EmergencyNumber$1.class
                        ),
                        null
                );
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType noArgsType() {
        Class<?>[] parameters = new Class<?>[]{
        };
        return MethodType.methodType(void.class, parameters);
    }

    private static EmergencyNumber createSite(EmergencyNumber$1 subject, Parcel p0) {
        // Cell 3 caches this site. The EmergencyNumber cast must match createSiteType exactly, or
        // invokeExact throws WrongMethodTypeException.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "createFromParcel",
                                createSiteType(),
                                createHandle()
                        ), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (EmergencyNumber) ((CallSite) linkage.get()).getTarget().invokeExact(subject, p0);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType createSiteType() {
        Class<?>[] parameters = new Class<?>[]{
                EmergencyNumber$1.class, Parcel.class,
        };
        // (EmergencyNumber$1, Parcel)EmergencyNumber is createType with the receiver prepended.
        return MethodType.methodType(EmergencyNumber.class, parameters);
    }

    private static MethodHandle createHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // Cell 4 holds the direct handle to the private createFromParcel body.
                linkage = Linkage.keep(4,
                        MethodHandles.lookup().findSpecial(
                                EmergencyNumber$1.class,
                                "$$robo$$android_telephony_emergency_EmergencyNumber_1$createFromParcel",
                                createType(),
                                EmergencyNumber$1.class
                        ),
                        null
                );
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType createType() {
        Class<?>[] parameters = new Class<?>[]{
                Parcel.class,
        };
        return MethodType.methodType(EmergencyNumber.class, parameters);
    }

    private static EmergencyNumber[] newArraySite(EmergencyNumber$1 subject, int p0) {
        // Cell 5 caches the newArray site, typed (EmergencyNumber$1, int)EmergencyNumber[].
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "newArray",
                                newArraySiteType(),
                                newArrayHandle()
                        ), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (EmergencyNumber[]) ((CallSite) linkage.get()).getTarget().invokeExact(subject, p0);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] parameters = new Class<?>[]{
                EmergencyNumber$1.class, int.class,
        };
        return MethodType.methodType(EmergencyNumber[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // Cell 6 holds the direct handle to the private newArray body.
                linkage = Linkage.keep(6,
                        MethodHandles.lookup().findSpecial(
                                EmergencyNumber$1.class,
                                "$$robo$$android_telephony_emergency_EmergencyNumber_1$newArray",
                                newArrayType(),
                                EmergencyNumber$1.class
                        ),
                        null
                );
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType newArrayType() {
        Class<?>[] parameters = new Class<?>[]{
                int.class,
        };
        return MethodType.methodType(EmergencyNumber[].class, parameters);
    }

    private static Object initSite(EmergencyNumber$1 subject) {
        // This site is linked through bootstrapInit and given no target handle, so the bootstrap
        // alone chooses what the initializing call returns.
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7,
                        Linkage.site(initBootstrapHandle(),
                                MethodHandles.lookup(),
                                "initializing",
                                initSiteType()
                        ), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(subject);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                // bootstrapInit is looked up directly with three parameters; nothing is inserted.
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(
                                InvokeDynamicSupport.class,
                                "bootstrapInit",
                                initBootstrapType()
                        ),
                        null
                );
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = new Class<?>[]{
                EmergencyNumber$1.class,
        };
        // (EmergencyNumber$1)Object matches initSite's invokeExact call and its Object cast.
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {
        /**
         * The nine slots hold: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 create
         * site, 4 create handle, 5 newArray site, 6 newArray handle, 7 init site, 8 init
         * bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        /**
         * Stores either a linked value or the LinkageError that linking produced.
         */
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int index, final Object value, final LinkageError error) {
            // Only a null slot is replaced, so the first stored Linkage is permanent. The slot is
            // read back so every caller sees that same Linkage.
            cells.compareAndSet(
                    index, null, new Linkage(value, error)
            );
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown on every access, so a failed link keeps failing the same
            // way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... parameters) {
            try {
                // parameters[2] is the expected MethodType. A result that is not a CallSite, or
                // whose target type differs, is rejected before it can be cached.
                final Object result = bootstrap.invokeWithArguments(parameters);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (final Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
            } catch (final Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the exception's own cause if present, otherwise the exception itself.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * Because T is erased, a checked Throwable escapes without wrapping or a throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
