/*
 * Rebuilds Tone values from a Parcel and makes Tone arrays for the Parcelable.Creator contract,
 * passing every entry point through a call site that is linked once and cached. The constructor,
 * createFromParcel and newArray each call a static ...Site method. On first use, that method
 * builds a site from InvokeDynamicSupport.bootstrap and a findSpecial handle to the matching
 * private body, then stores it in Linkage.cells. The instance initializer first fills
 * __robo_data__ through initSite, which is linked from bootstrapInit. All instances share the nine
 * cells, and a stored link failure is rethrown on every later call.
 */
package com.android.internal.telephony.cat;

import android.os.Parcelable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * The private __constructor__ forwards to the empty body; the real constructor reaches that same
 * body through constructorSite instead.
 */
public class Tone$1 implements Parcelable.Creator<Tone>, ShadowedObject { private void __constructor__() {
        $$robo$$com_android_internal_telephony_cat_Tone_1$__constructor__();
    }

    /**
     * Empty body targeted by the handle in slot 2. Its no-argument void signature must match
     * constructorImplType.
     */
    private void $$robo$$com_android_internal_telephony_cat_Tone_1$__constructor__() {
    }
    /**
     * Per-instance result of the init call site. It is filled before the constructor body runs and
     * returned by $$robo$getData.
     */
    public java.lang.Object __robo_data__;
    {
        // Instance initializers run before the constructor body, so slot 7 is linked and used
        // before slot 0 on the first construction.
        $$robo$init();
    }

    /**
     * The constructor's only work goes through slot 0; a cached link error there makes every
     * construction throw.
     */
    Tone$1() { constructorSite(this); }

    @Override
    public Tone createFromParcel(android.os.Parcel in) { return createFromParcelSite(this, in); }

    @Override
    public Tone[] newArray(int size) { return newArraySite(this, size); }

protected void $$robo$init() {
    // Runs from the instance initializer before the constructor body; the null check keeps
    // existing data.
    if (__robo_data__ == null) __robo_data__ = initSite(this);
}

    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }


    /**
     * Private and final, so findSpecial in slot 4 binds exactly this method. Its name must match
     * the string in createFromParcelImplHandle.
     */
    private final Tone $$robo$$com_android_internal_telephony_cat_Tone_1$createFromParcel(android.os.Parcel in) {
            // Reads one int and uses it as an index into Tone.values(). A negative value, or one
            // not below values().length, throws ArrayIndexOutOfBoundsException. Reordering or
            // inserting Tone constants changes which tone a stored int decodes to.
            return Tone.values()[in.readInt()];
        }

    /**
     * For example, size 3 yields {null, null, null}. This method is bound by findSpecial in slot
     * 6, so its name and signature must match newArrayImplHandle.
     */
    private final Tone[] $$robo$$com_android_internal_telephony_cat_Tone_1$newArray(int size) {
            // Elements start null; a negative size throws NegativeArraySizeException.
            return new Tone[size];
        }

    /**
     * p0 is the receiver, which the linked target expects as its first argument.
     */
    private static void constructorSite(Tone$1 p0) {
        // Slot map: 0 constructor site, 1 shared bootstrap, 2 constructor implementation, 3
        // createFromParcel site, 4 its implementation, 5 newArray site, 6 its implementation, 7
        // init site, 8 init bootstrap. cells holds nine entries, and reusing a number would return
        // another member's cached object.
        Linkage linkage = Linkage.cells.get(0);
        // After the first link, success or failure, this null check is the whole link step.
        // Threads that link at once all end up using the first result kept.
        if (linkage == null) {
            try {
                // The two handle methods run before Linkage.site. A cached error they rethrow is
                // caught below and stored in slot 0 too.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "__constructor__", constructorType(), constructorImplHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // The call type must be exactly (Tone$1)void to match constructorType.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    /**
     * Shared by the sites in slots 0, 3 and 5, but looked up only once.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandles.Lookup definingLookup = MethodHandles.lookup();
                // bootstrap is found with an extra trailing int parameter. insertArguments fixes
                // it to 0 at index 4, leaving the four-parameter bootstrapType that Linkage.site
                // passes.
                MethodHandle target = MethodHandles.insertArguments(definingLookup.findStatic(InvokeDynamicSupport.class,
                    "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0);
                linkage = Linkage.keep(1, target, null);
            } catch (ReflectiveOperationException exception) {
                // The reflective failure is mapped to a LinkageError and kept, so the lookup is
                // never retried.
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Its parameters mirror the arguments given after the handle: lookup, member name, site
        // type and implementation handle.
        return MethodType.methodType(CallSite.class, new Class<?>[] {
            MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        });
    }

    private static MethodType constructorType() {
        // Only the receiver, because the constructor body takes no arguments.
        return MethodType.methodType(void.class, new Class<?>[] {
            Tone$1.class,
        });
    }

    private static MethodHandle constructorImplHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandles.Lookup definingLookup = MethodHandles.lookup();
                // findSpecial prepends Tone$1 to the empty constructorImplType, which gives
                // exactly constructorType.
                MethodHandle target = definingLookup.findSpecial(Tone$1.class,
                    "$$robo$$com_android_internal_telephony_cat_Tone_1$__constructor__",
                    constructorImplType(), Tone$1.class);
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
        });
    }


    /**
     * Uses the same lazy link pattern as constructorSite, on slot 3 for the site and slot 4 for
     * the private body.
     */
    private static Tone createFromParcelSite(Tone$1 p0, android.os.Parcel p1) {
            Linkage linkage = Linkage.cells.get(3);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "createFromParcel", createFromParcelType(), createFromParcelImplHandle()),
                        null);
                } catch (LinkageError error) {
                    linkage = Linkage.keep(3, null, error);
                }
            }
            try {
                // The (Tone) cast is part of the call type that invokeExact checks. Without it the
                // call would return Object, not match createFromParcelType, and throw
                // WrongMethodTypeException.
                return (Tone) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
            } catch (Throwable throwable) {
                throw Linkage.<RuntimeException>pass(throwable);
            }
        }

    private static MethodType createFromParcelType() {
            // The return type Tone, then receiver and Parcel. This must also equal the call type
            // formed by the cast in createFromParcelSite.
            return MethodType.methodType(Tone.class, new Class<?>[] {
                Tone$1.class, android.os.Parcel.class,
            });
        }

    private static MethodHandle createFromParcelImplHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandles.Lookup definingLookup = MethodHandles.lookup();
                // findSpecial prepends the receiver, so (Parcel)Tone becomes (Tone$1,
                // Parcel)Tone. That equals createFromParcelType, which Linkage.site compares
                // against.
                MethodHandle target = definingLookup.findSpecial(Tone$1.class,
                    "$$robo$$com_android_internal_telephony_cat_Tone_1$createFromParcel",
                    createFromParcelImplType(), Tone$1.class);
                linkage = Linkage.keep(4, target, null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(4, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType createFromParcelImplType() {
        // The body's own signature without the receiver, which findSpecial adds.
        return MethodType.methodType(Tone.class, new Class<?>[] {
            android.os.Parcel.class,
        });
    }



    /**
     * Uses the same lazy link pattern, on slot 5 for the site and slot 6 for the private body.
     */
    private static Tone[] newArraySite(Tone$1 p0, int size) {
            Linkage linkage = Linkage.cells.get(5);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "newArray", newArrayType(), newArrayImplHandle()), null);
                } catch (LinkageError error) {
                    linkage = Linkage.keep(5, null, error);
                }
            }
            try {
                // The (Tone[]) cast and the primitive int argument keep the call type at exactly
                // (Tone$1, int)Tone[], as newArrayType requires.
                return (Tone[]) ((CallSite) linkage.get()).getTarget().invokeExact(p0, size);
            } catch (Throwable throwable) {
                throw Linkage.<RuntimeException>pass(throwable);
            }
        }

    private static MethodType newArrayType() {
            // The return type Tone[] with receiver and primitive int. A boxed Integer would not
            // match under invokeExact.
            return MethodType.methodType(Tone[].class, new Class<?>[] {
                Tone$1.class, int.class,
            });
        }

    private static MethodHandle newArrayImplHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                MethodHandles.Lookup definingLookup = MethodHandles.lookup();
                // Likewise (int)Tone[] becomes (Tone$1, int)Tone[], matching newArrayType.
                MethodHandle target = definingLookup.findSpecial(Tone$1.class,
                    "$$robo$$com_android_internal_telephony_cat_Tone_1$newArray",
                    newArrayImplType(), Tone$1.class);
                linkage = Linkage.keep(6, target, null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(6, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType newArrayImplType() {
        return MethodType.methodType(Tone[].class, new Class<?>[] {
            int.class,
        });
    }


    /**
     * Reached from $$robo$init while an instance is being initialized, so this is the first slot
     * any construction links.
     */
    private static Object initSite(Tone$1 p0) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(),
                    "initializing", initType()), null);
            } catch (LinkageError error) {
                // A failed init link is cached too, so every later Tone$1 construction fails
                // with this same error.
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            // The call already returns Object, which matches initType, so no cast is needed.
            return ((CallSite) linkage.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                MethodHandles.Lookup definingLookup = MethodHandles.lookup();
                // bootstrapInit takes only lookup, name and type, so no argument is bound here,
                // unlike bootstrap.
                MethodHandle target = definingLookup.findStatic(InvokeDynamicSupport.class,
                    "bootstrapInit", bootstrapInitType());
                linkage = Linkage.keep(8, target, null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(8, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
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
        // Receiver in, Object out; the result becomes the instance's __robo_data__.
        return MethodType.methodType(java.lang.Object.class, new Class<?>[] {
            Tone$1.class,
        });
    }

    // Caches each linked call site or handle, or the error from linking it, per slot.
    private static final class Linkage {
        /**
         * Nine slots, each null at first and set at most once, shared by every Tone$1 instance and
         * thread.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage>
            cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(9);

        /**
         * A linked CallSite for the site slots, or a MethodHandle for the bootstrap and body
         * slots. It is null when error is set.
         */
        final java.lang.Object value;

        final LinkageError error;

        Linkage(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, java.lang.Object value, LinkageError error) {
            // Only an empty slot is filled. Racing threads all get the first stored linkage, so a
            // failure stored first wins over a later success.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        java.lang.Object get() {
            // Rethrows the cached error on every use; a failed slot is never retried.
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * args is spread into the bootstrap's parameters. An Error from the bootstrap passes
         * through unchanged, while any other throwable, including the two thrown below, becomes
         * BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                java.lang.Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // Compares against args[2], the expected MethodType, so a call site of the wrong
                // shape fails at link time.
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

        /**
         * Needs a bootstrap taking at least two parameters with a Lookup first. identity on
         * args[2] then casts the result, so a value of the wrong class ends as
         * BootstrapMethodError.
         */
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
            // A LinkageError cause is reused directly. IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their matching errors, and
            // anything else becomes IncompatibleClassChangeError.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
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
            error.initCause(exception.getCause() != null ? exception.getCause() : exception);
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Erasure makes the cast a no-op, so checked exceptions from the target escape
            // unwrapped despite no throws clause.
            throw (T) throwable;
        }
    }
}
