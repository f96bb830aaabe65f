/*
 * Supplies the Parcelable creator for DataCallResponse, sending each creator call through a
 * method-handle call site that Robolectric's InvokeDynamicSupport bootstrap links lazily. The
 * constructor, createFromParcel and newArray each call a static *Site helper. On first use, that
 * helper builds a CallSite from a bootstrap handle, a name, an exact MethodType and a findSpecial
 * handle to the matching private $$robo$$ body. It then caches the site in one slot of
 * Linkage.cells. The slots are static, so all instances share them. Each slot is filled at most
 * once, with either a value or a LinkageError.
 */
package android.telephony.data;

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
 * __robo_data__ holds the object returned by the initializing call site and is exposed through
 * $$robo$getData; it stays null until $$robo$init fills it. The private $$robo$$ createFromParcel
 * body builds a DataCallResponse straight from the parcel and is reached only through the call
 * site in cell 3.
 */
public class DataCallResponse$1 implements Parcelable.Creator<DataCallResponse>, ShadowedObject{public Object __robo_data__; private final DataCallResponse $$robo$$android_telephony_data_DataCallResponse_1$createFromParcel(Parcel source) {
            return new DataCallResponse(source);
        }

        /**
         * Returns an array of size null slots; a negative size throws NegativeArraySizeException.
         * Only newArrayHandle (cell 6) points at this body.
         */
        private final DataCallResponse[] $$robo$$android_telephony_data_DataCallResponse_1$newArray(int size) {
            return new DataCallResponse[size];
        }

/**
 * __constructor__ forwards to the empty $$robo$$ constructor body. constructorHandle resolves that
 * body with findSpecial, so the constructor call site in cell 0 binds straight to it.
 */
private void __constructor__(){$$robo$$android_telephony_data_DataCallResponse_1$__constructor__();}private void $$robo$$android_telephony_data_DataCallResponse_1$__constructor__(){}DataCallResponse$1(){
    // $$robo$init runs first, so __robo_data__ is already set when constructorSite links and
    // invokes the constructor body.
    $$robo$init();
    constructorSite(this);
}

        @Override
        public DataCallResponse createFromParcel(Parcel source) {
            // Links cell 3 on the first call and reuses it afterwards; exceptions thrown by the
            // target reach the caller unwrapped.
            return createSite(this, source);
        }

        @Override
        public DataCallResponse[] newArray(int size) {
            // Same flow as createFromParcel, but through cell 5.
            return newArraySite(this, size);
        }

        protected void $$robo$init(){
            // The null check keeps the first data object if init is entered again on the same
            // instance.
            if(__robo_data__ == null){
                __robo_data__ = initSite(this);
            }
        }

        public Object $$robo$getData() {return __robo_data__;}
            private static void constructorSite(android.telephony.data.DataCallResponse$1 subject
            ) {
                 // Cell 0 is read without locking. If it is empty, the site is built and offered
                 // to keep, which installs only into an empty slot and returns whatever the slot
                 // then holds. Concurrent first calls therefore all invoke the same CallSite.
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
            // A failed link is stored in the slot as well, so later calls rethrow the same error
            // from get() instead of trying to link again.
            linkage = Linkage.keep(0, null, error);
        }
    }
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact(subject
        );
    } catch (Throwable throwable) {
        // pass always throws the target's Throwable as-is, checked or not, so this throw statement
        // is never reached at run time; it only lets the method end without a return.
        throw Linkage.pass(throwable);
    }
            }
                private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // bootstrap takes the four standard bootstrap parameters plus a trailing int.
                // insertArguments fixes that int, at position 4, to 0, so the resulting handle has
                // exactly bootstrapType's four-parameter shape.
                linkage = Linkage.keep(1,
                    MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0),
                    null
                );
            } catch (ReflectiveOperationException e) {
                // failure turns reflective lookup exceptions into the matching LinkageError, so
                // every stored failure is something get() can throw unchecked.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }
        private static MethodType bootstrapType() {
            Class<?>[] parameters = new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                MethodHandle.class
            };
            // This is the shape of a bootstrap that receives lookup, name, call-site type and
            // target handle and returns a CallSite.
            return MethodType.methodType(CallSite.class, parameters);
        }
        private static MethodType constructorType() {
            Class<?>[] parameters = new Class<?>[]{
                android.telephony.data.DataCallResponse$1.class,
            };

            // Linkage.site compares the linked target's type with this value, so it must equal the
            // (DataCallResponse$1)void shape that invokeExact uses in constructorSite.
            return MethodType.methodType(void.class, parameters);
        }
        private static MethodHandle constructorHandle(){
            Linkage linkage = Linkage.cells.get(2);
            if (linkage == null) {
                try {
                    // findSpecial on the private body yields a handle whose first parameter is the
                    // receiver, giving (DataCallResponse$1)void to match constructorType.
                    linkage = Linkage.keep(2,
                        MethodHandles.lookup().findSpecial(
                            android.telephony.data.DataCallResponse$1.class,
                        "$$robo$$android_telephony_data_DataCallResponse_1$__constructor__",
                        noArgsType(),
                        android.telephony.data.DataCallResponse$1.class
                        ),
                        null
                    );
                } catch (ReflectiveOperationException e) {
                    linkage = Linkage.keep(2, null, Linkage.failure(e));
                } catch (LinkageError error) {
                    linkage = Linkage.keep(2, null, error);
                }
            }
            return (MethodHandle)linkage.get();
        }
        private static MethodType noArgsType() {
            Class<?>[] parameters = new Class<?>[]{
            };
            return MethodType.methodType(void.class, parameters);
        }

            private static android.telephony.data.DataCallResponse createSite(android.telephony.data.DataCallResponse$1 subject,
            android.os.Parcel p0
            ) {
                 // Cell 3 caches the createFromParcel site. The cast on the invokeExact result
                 // must name DataCallResponse exactly, as in createSiteType, or invokeExact throws
                 // WrongMethodTypeException.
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
        return (android.telephony.data.DataCallResponse) ((CallSite) linkage.get()).getTarget().invokeExact(subject
        ,p0
        );
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
            }
        private static MethodType createSiteType() {
            Class<?>[] parameters = new Class<?>[]{
                android.telephony.data.DataCallResponse$1.class,android.os.Parcel.class,
            };

            // (DataCallResponse$1, Parcel)DataCallResponse is createType with the receiver
            // prepended, the shape findSpecial gives createHandle.
            return MethodType.methodType(android.telephony.data.DataCallResponse.class, parameters);
        }
        private static MethodHandle createHandle(){
            Linkage linkage = Linkage.cells.get(4);
            if (linkage == null) {
                try {
                    // Cell 4 stores the direct handle to the private createFromParcel body; it is
                    // looked up once and then reused by the site in cell 3.
                    linkage = Linkage.keep(4,
                        MethodHandles.lookup().findSpecial(
                            android.telephony.data.DataCallResponse$1.class,
                        "$$robo$$android_telephony_data_DataCallResponse_1$createFromParcel",
                        createType(),
                        android.telephony.data.DataCallResponse$1.class
                        ),
                        null
                    );
                } catch (ReflectiveOperationException e) {
                    linkage = Linkage.keep(4, null, Linkage.failure(e));
                } catch (LinkageError error) {
                    linkage = Linkage.keep(4, null, error);
                }
            }
            return (MethodHandle)linkage.get();
        }
        private static MethodType createType() {
            Class<?>[] parameters = new Class<?>[]{
            android.os.Parcel.class,
            };
            return MethodType.methodType(android.telephony.data.DataCallResponse.class, parameters);
        }

            private static android.telephony.data.DataCallResponse[] newArraySite(android.telephony.data.DataCallResponse$1 subject,
            int p0
            ) {
                 // Cell 5 caches the newArray site; its target takes the receiver and the size and
                 // returns DataCallResponse[].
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
        return (android.telephony.data.DataCallResponse[]) ((CallSite) linkage.get()).getTarget().invokeExact(subject
        ,p0
        );
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
            }
        private static MethodType newArraySiteType() {
            Class<?>[] parameters = new Class<?>[]{
                android.telephony.data.DataCallResponse$1.class,int.class,
            };

            return MethodType.methodType(android.telephony.data.DataCallResponse[].class, parameters);
        }
        private static MethodHandle newArrayHandle(){
            Linkage linkage = Linkage.cells.get(6);
            if (linkage == null) {
                try {
                    // Cell 6 stores the direct handle to the private newArray body.
                    linkage = Linkage.keep(6,
                        MethodHandles.lookup().findSpecial(
                            android.telephony.data.DataCallResponse$1.class,
                        "$$robo$$android_telephony_data_DataCallResponse_1$newArray",
                        newArrayType(),
                        android.telephony.data.DataCallResponse$1.class
                        ),
                        null
                    );
                } catch (ReflectiveOperationException e) {
                    linkage = Linkage.keep(6, null, Linkage.failure(e));
                } catch (LinkageError error) {
                    linkage = Linkage.keep(6, null, error);
                }
            }
            return (MethodHandle)linkage.get();
        }
        private static MethodType newArrayType() {
            Class<?>[] parameters = new Class<?>[]{
            int.class,
            };
            return MethodType.methodType(android.telephony.data.DataCallResponse[].class, parameters);
        }

            private static Object initSite(android.telephony.data.DataCallResponse$1 subject) {
                 // Unlike the other sites, this one links through bootstrapInit with only lookup,
                 // name and type and no target handle, so the bootstrap alone decides what
                 // initializing returns.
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
        return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(subject );
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
            }
        private static MethodHandle initBootstrapHandle() {
            Linkage linkage = Linkage.cells.get(8);
            if (linkage == null) {
                try {
                    // bootstrapInit is looked up directly with the three-parameter type; no
                    // argument is inserted, unlike bootstrapHandle.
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
            return (MethodHandle)linkage.get();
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
                android.telephony.data.DataCallResponse$1.class,
            };

            // (DataCallResponse$1)Object is the type that initSite's invokeExact call and its
            // Object cast rely on.
            return MethodType.methodType(Object.class, parameters);
        }private static final class Linkage {
        /**
         * There are nine slots, one per cached item: 0 constructor site, 1 bootstrap handle, 2
         * constructor handle, 3 create site, 4 create handle, 5 newArray site, 6 newArray handle,
         * 7 init site, 8 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        /**
         * When error is set, get() throws it and value is ignored.
         */
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only on an empty slot, so the first writer wins. Reading the slot
         * back gives a losing thread the winner's Linkage rather than its own.
         */
        static Linkage keep(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(
                    index, null, new Linkage(value, error)
            );
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... parameters) {
            try {
                // parameters are (lookup, name, type) plus the target handle when one is supplied.
                // parameters[2] is the expected MethodType, checked against the returned site's
                // target so that a later invokeExact on the cached site matches.
                final Object result = bootstrap.invokeWithArguments(parameters);
                if (!(result instanceof CallSite)){
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(parameters[2])){
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (final Error e) {
                // Errors pass through unwrapped. Any other Throwable becomes a
                // BootstrapMethodError, which is a LinkageError, so the callers' catch blocks
                // store it in the slot.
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
         * A LinkageError cause is returned as-is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError; for example, a
         * misspelt $$robo$$ method name yields NoSuchMethodError.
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
            // The new error's cause is the exception's own cause when there is one, else the
            // exception itself.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * The cast to T is erased, so any Throwable, checked ones included, leaves unwrapped. The
         * RuntimeException return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }}
