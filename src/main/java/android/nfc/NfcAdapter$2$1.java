/*
 * Wraps a Runnable that, when run, calls onTagRemoved on the val$tagRemovedListener held by its
 * NfcAdapter$2 outer object. The constructor and run are each forwarded through a static invoker
 * to a lazily linked CallSite built with Robolectric's InvokeDynamicSupport. Each invoker links
 * once, via a bootstrap handle plus a findSpecial handle to the private body, then calls the
 * site's target with invokeExact. Sites, handles and linkage failures live in the seven shared
 * slots of Linkage.cells, so resolution happens at most once per class. Instance data from a
 * separate "initializing" site is kept in __robo_data__.
 */
package android.nfc;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class NfcAdapter$2$1
        implements Runnable, ShadowedObject {
    /**
     * Assigned before any linked code runs, so the run body can read val$tagRemovedListener from
     * it; stays null when the no-argument constructor is used.
     */
    NfcAdapter$2 outer;
    /**
     * Null until $$robo$init stores the "initializing" result; after that it is not replaced.
     */
    public Object __robo_data__;

    private void __constructor__(NfcAdapter$2 outer) {
        $$robo$$android_nfc_NfcAdapter_2_1$__constructor__(outer);
    }

    /**
     * The outer reference is stored first, then instance data is created, and only then is the
     * "__constructor__" site invoked.
     */
    NfcAdapter$2$1(NfcAdapter$2 outer) {
        this.outer = outer;
        $$robo$init();

        invokeConstructor(this, outer);
    }

    /**
     * Empty body resolved by constructorHandle and handed to the bootstrap as the handle for the
     * "__constructor__" site.
     */
    private void $$robo$$android_nfc_NfcAdapter_2_1$__constructor__(NfcAdapter$2 outer) {
    }

    @Override
    public void run() {
        // Routes through invokeRun so the call takes the linked site rather than calling the body
        // directly.
        invokeRun(this);
    }

    /**
     * Reached via runHandle; a null outer, as after the no-argument constructor, makes this throw
     * NullPointerException.
     */
    private final void $$robo$$android_nfc_NfcAdapter_2_1$run() {
        this.outer.val$tagRemovedListener.onTagRemoved();
    }

    /**
     * Slot 0 caches the linked site. The first call builds it from the bootstrap handle in slot 1,
     * constructorType, a lookup, the name "__constructor__" and the body handle in slot 2. If any
     * step throws a LinkageError, that error is cached in slot 0 and rethrown on every later call.
     */
    private static void invokeConstructor(NfcAdapter$2$1 receiver, NfcAdapter$2 arg0) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null)
            try {
                MethodHandle bootstrap = bootstrapHandle();

                MethodType type = constructorType();

                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "__constructor__";

                MethodHandle constructor = constructorHandle();
                // When two threads link at once, keep retains only the first stored result, and
                // both continue with it.
                linkage = Linkage.keep(0, Linkage.site(bootstrap, lookup, name, type, constructor), null);
            } catch (LinkageError e) {
                // Other Errors are not caught, so the slot stays empty and linking is retried on
                // the next call.
                linkage = Linkage.keep(0, null, e);
            }
        try {
            // A cached failure is thrown by get at this point and passes through pass to the
            // caller.
            CallSite site = (CallSite)linkage.get();
            MethodHandle target = site.getTarget();

            MethodHandle invoker = target;

            // The target type must be exactly (NfcAdapter$2$1, NfcAdapter$2)void for invokeExact;
            // Linkage.site rejected any other type when linking.
            invoker.invokeExact(receiver, arg0);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrap with bootstrapType's four parameters plus an int, then
     * fixes that int to 0 at index 4. The stored handle then takes (Lookup, String, MethodType,
     * MethodHandle) and returns CallSite. Failures are cached in slot 1 as LinkageErrors.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null)
            try {
                linkage =
                        Linkage.keep(1,
                                MethodHandles.insertArguments(MethodHandles.lookup()
                                        .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0),
                                null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null,
                        Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class[] { NfcAdapter$2$1.class, NfcAdapter$2.class });
    }

    /**
     * findSpecial with this class as special caller gives a nonvirtual handle to the private empty
     * body. The receiver is added as the first parameter, so the handle's type becomes
     * (NfcAdapter$2$1, NfcAdapter$2)void, matching constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null)
            try {
                linkage =
                        Linkage.keep(2,
                                MethodHandles.lookup().findSpecial(NfcAdapter$2$1.class, "$$robo$$android_nfc_NfcAdapter_2_1$__constructor__", superConstructorType(), NfcAdapter$2$1.class),
                                null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null,
                        Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        return (MethodHandle)linkage.get();
    }

    private static MethodType superConstructorType() {
        return MethodType.methodType(void.class, new Class[] { NfcAdapter$2.class });
    }

    /**
     * Links the "run" site into slot 3 using the handle to the run body from slot 4, otherwise
     * following invokeConstructor; the local named constructor holds that run body handle.
     */
    private static void invokeRun(NfcAdapter$2$1 receiver) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null)
            try {
                MethodHandle bootstrap = bootstrapHandle();

                MethodType type = runType();

                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "run";

                MethodHandle constructor = runHandle();
                linkage = Linkage.keep(3, Linkage.site(bootstrap, lookup, name, type, constructor), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        try {
            CallSite site = (CallSite)linkage.get();
            MethodHandle target = site.getTarget();

            MethodHandle invoker = target;

            // With no arguments besides the receiver, the exact type here is (NfcAdapter$2$1)void,
            // as runType declares.
            invoker.invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType runType() {
        return MethodType.methodType(void.class, new Class[] { NfcAdapter$2$1.class });
    }

    private static MethodHandle runHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null)
            try {
                linkage =
                        Linkage.keep(4,
                                MethodHandles.lookup().findSpecial(NfcAdapter$2$1.class, "$$robo$$android_nfc_NfcAdapter_2_1$run", superRunType(), NfcAdapter$2$1.class),
                                null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null,
                        Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        return (MethodHandle)linkage.get();
    }

    /**
     * No parameters, since findSpecial supplies the receiver; the run body handle ends up with
     * runType.
     */
    private static MethodType superRunType() {
        return MethodType.methodType(void.class, new Class[0]);
    }

    /**
     * Uses slot 5 for the site and the three-argument bootstrapInit handle from slot 6. No body
     * handle is passed, and the target maps the receiver to an Object.
     */
    private static Object invokeInitializing(NfcAdapter$2$1 receiver) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null)
            try {
                MethodHandle bootstrap = bootstrapInitHandle();

                MethodType type = initializingType();

                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "initializing";

                linkage = Linkage.keep(5, Linkage.site(bootstrap, lookup, name, type), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        try {
            CallSite site = (CallSite)linkage.get();
            MethodHandle target = site.getTarget();

            MethodHandle invoker = target;

            return (Object)invoker.invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null)
            try {
                linkage =
                        Linkage.keep(6,
                                MethodHandles.lookup()
                                        .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                                null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null,
                        Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[] { NfcAdapter$2$1.class });
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    protected void $$robo$init() {
        // Calling again on an instance whose data is already set does nothing.
        if (this.__robo_data__ == null)
            this.__robo_data__ = invokeInitializing(this);
    }

    /**
     * Creates instance data only; outer stays null and the "__constructor__" site is not invoked.
     */
    public NfcAdapter$2$1() {
        $$robo$init();
    }

    // Linked call sites and method handles, cached once per slot; a linkage failure is cached as well.
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 run site, 4 run
         * handle, 5 initializing site, 6 bootstrapInit handle. Null means unlinked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only an empty slot is written. The returned Linkage is whatever the slot holds
         * afterwards, whether built here or by a faster thread.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return (Linkage)cells.get(index);
        }

        /**
         * Either yields the linked object or throws the cached error, so a failed slot fails the
         * same way on every use.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * arguments are (lookup, name, type) or (lookup, name, type, handle), so index 2 holds the
         * expected MethodType in both. The result must be a CallSite whose target has exactly that
         * type. Otherwise, and for any non-Error throwable from the bootstrap,
         * BootstrapMethodError is thrown, which callers cache as a LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();

                if (!((CallSite)result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();

                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned unchanged. Otherwise the exception picks the error
         * class: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and any other gives
         * IncompatibleClassChangeError. The message is copied, and the cause is set to the
         * original cause or, lacking one, the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();

            Object error = new IncompatibleClassChangeError(e.getMessage());
            if ((e instanceof IllegalAccessException)) error = new IllegalAccessError(e.getMessage());
            if ((e instanceof NoSuchMethodException)) error = new NoSuchMethodError(e.getMessage());
            if ((e instanceof NoSuchFieldException)) error = new NoSuchFieldError(e.getMessage());

            ((LinkageError)error).initCause(e.getCause() == null ? e : e.getCause());
            return (LinkageError)error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Erasure makes the cast unchecked, so checked exceptions escape without wrapping; the
            // method never actually returns.
            throw (T) t;
        }
    }
}
