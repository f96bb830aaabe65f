/*
 * Wraps a pause callback that, when an activity pauses, calls
 * disableForegroundDispatchInternal(activity, true) on the held NfcAdapter. The constructor and
 * onPaused do not run their bodies directly; each hands off to a static invoker. On first use the
 * invoker links a CallSite from a bootstrap handle and a findSpecial handle to the private body,
 * then calls the site's target with invokeExact. Sites, handles and linkage errors are cached in
 * the seven shared slots of Linkage.cells, so each is resolved at most once per class.
 * Per-instance data from a separate "initializing" site is kept in __robo_data__.
 */
package android.nfc;

import android.app.Activity;
import android.app.OnActivityPausedListener;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class NfcAdapter$1
        implements OnActivityPausedListener, ShadowedObject {
    /**
     * Set before any linked code runs, so the body reached through the onPaused site can
     * dereference it; the no-argument constructor leaves it null.
     */
    NfcAdapter adapter;
    /**
     * Holds whatever object the "initializing" site returns; null means not yet initialized, which
     * $$robo$init checks.
     */
    public Object __robo_data__;

    private void __constructor__(NfcAdapter nfcAdapter) {
        $$robo$$android_nfc_NfcAdapter_1$__constructor__(nfcAdapter);
    }

    /**
     * Order matters: the field is assigned, then instance data is created, then the linked
     * constructor site runs, so that site sees a populated object.
     */
    NfcAdapter$1(NfcAdapter nfcAdapter) {
        this.adapter = nfcAdapter;
        $$robo$init();

        invokeConstructor(this, nfcAdapter);
    }

    /**
     * Empty body that constructorHandle resolves with findSpecial; it is the direct handle passed
     * to the bootstrap for the "__constructor__" site.
     */
    private void $$robo$$android_nfc_NfcAdapter_1$__constructor__(NfcAdapter nfcAdapter) {
    }

    @Override
    public void onPaused(Activity activity) {
        // Delegates to the static invoker so the call goes through the linked site instead of
        // straight to the body below.
        invokeOnPaused(this, activity);
    }

    /**
     * Body reached through onPausedHandle; the second argument is always true, whatever the
     * activity.
     */
    private final void $$robo$$android_nfc_NfcAdapter_1$onPaused(Activity activity) {
        this.adapter.disableForegroundDispatchInternal(activity, true);
    }

    /**
     * Slot 0 holds the linked site. The first call gathers the bootstrap handle (slot 1), the site
     * type, a lookup, the name and the body handle (slot 2), then links through Linkage.site. A
     * LinkageError at any step is cached in slot 0 instead, so later calls rethrow it without
     * retrying.
     */
    private static void invokeConstructor(NfcAdapter$1 receiver, NfcAdapter arg0) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null)
            try {
                MethodHandle bootstrap = bootstrapHandle();

                MethodType type = constructorType();

                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "__constructor__";

                MethodHandle constructor = constructorHandle();
                // keep stores only if the slot is still empty, so threads that race here all end
                // up using the first stored Linkage.
                linkage = Linkage.keep(0, Linkage.site(bootstrap, lookup, name, type, constructor), null);
            } catch (LinkageError e) {
                // Only LinkageError is cached; other Errors propagate, the slot stays empty and
                // the next call tries to link again.
                linkage = Linkage.keep(0, null, e);
            }
        try {
            // get rethrows a cached LinkageError here, outside the linking try, so it reaches the
            // caller through pass.
            CallSite site = (CallSite)linkage.get();
            MethodHandle target = site.getTarget();

            MethodHandle invoker = target;

            // invokeExact needs the static types (NfcAdapter$1, NfcAdapter)void to match the
            // target exactly; site already checked the target type against constructorType.
            invoker.invokeExact(receiver, arg0);
        } catch (Throwable t) {
            // Any throwable from the target, checked or not, is rethrown unchanged rather than
            // wrapped.
            throw Linkage.pass(t);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap with five parameters, the four of bootstrapType plus
     * a trailing int. insertArguments at position 4 binds that int to 0, leaving a handle of type
     * (Lookup, String, MethodType, MethodHandle)CallSite. Reflective failures become LinkageErrors
     * through failure and are cached in slot 1.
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
        return MethodType.methodType(void.class, new Class[] { NfcAdapter$1.class, NfcAdapter.class });
    }

    /**
     * findSpecial with NfcAdapter$1 as the special caller yields a nonvirtual handle to the
     * private body. It prepends the receiver, so superConstructorType lists only the NfcAdapter
     * argument and the handle's type is (NfcAdapter$1, NfcAdapter)void.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null)
            try {
                linkage =
                        Linkage.keep(2,
                                MethodHandles.lookup().findSpecial(NfcAdapter$1.class, "$$robo$$android_nfc_NfcAdapter_1$__constructor__", superConstructorType(), NfcAdapter$1.class),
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
        return MethodType.methodType(void.class, new Class[] { NfcAdapter.class });
    }

    /**
     * Same linking scheme as invokeConstructor, using slot 3 for the site and slot 4 for the
     * handle to the onPaused body; the local named constructor holds that body handle.
     */
    private static void invokeOnPaused(NfcAdapter$1 receiver, Activity param0) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null)
            try {
                MethodHandle bootstrap = bootstrapHandle();

                MethodType type = onPausedType();

                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "onPaused";

                MethodHandle constructor = onPausedHandle();
                linkage = Linkage.keep(3, Linkage.site(bootstrap, lookup, name, type, constructor), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        try {
            CallSite site = (CallSite)linkage.get();
            MethodHandle target = site.getTarget();

            MethodHandle invoker = target;

            invoker.invokeExact(receiver, param0);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType onPausedType() {
        return MethodType.methodType(void.class, new Class[] { NfcAdapter$1.class, Activity.class });
    }

    private static MethodHandle onPausedHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null)
            try {
                linkage =
                        Linkage.keep(4,
                                MethodHandles.lookup().findSpecial(NfcAdapter$1.class, "$$robo$$android_nfc_NfcAdapter_1$onPaused", superOnPausedType(), NfcAdapter$1.class),
                                null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null,
                        Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        return (MethodHandle)linkage.get();
    }

    private static MethodType superOnPausedType() {
        return MethodType.methodType(void.class, new Class[] { Activity.class });
    }

    /**
     * Links the "initializing" site in slot 5 with the three-argument bootstrapInit handle from
     * slot 6, so no body handle is passed; the target takes the receiver and returns an Object.
     */
    private static Object invokeInitializing(NfcAdapter$1 receiver) {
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

            // The (Object) cast makes the call's return type Object, matching initializingType
            // exactly as invokeExact requires.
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
        return MethodType.methodType(Object.class, new Class[] { NfcAdapter$1.class });
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    protected void $$robo$init() {
        // Runs the initializing site only while __robo_data__ is null, so a second call on the
        // same instance leaves the stored data in place.
        if (this.__robo_data__ == null)
            this.__robo_data__ = invokeInitializing(this);
    }

    /**
     * Creates instance data only; adapter stays null and the "__constructor__" site is never
     * invoked.
     */
    public NfcAdapter$1() {
        $$robo$init();
    }

    // Linked call sites and method handles, cached once per slot; a linkage failure is cached as well.
    private static final class Linkage {
        /**
         * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 onPaused
         * site, 4 onPaused handle, 5 initializing site, 6 bootstrapInit handle. A null slot means
         * not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
        final Object value;
        /**
         * Non-null when linking failed; value is then null and get throws this error.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet against null makes the first stored result permanent. The follow-up
            // read returns whichever Linkage won, which may not be the one built here.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return (Linkage)cells.get(index);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type[, handle]), so arguments[2] is always the
         * expected MethodType. A non-CallSite result or a target of another type becomes
         * BootstrapMethodError. Errors pass through unchanged, and any other throwable is wrapped
         * in BootstrapMethodError, a LinkageError that callers cache.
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
         * Maps a reflective exception to a LinkageError subtype, defaulting to
         * IncompatibleClassChangeError. The three checked classes are siblings, so at most one
         * override applies. For example, a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError whose cause is that exception. A cause that is already a LinkageError
         * is returned as is.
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
            // The cast to T is erased, so t is thrown as it is. The RuntimeException return type
            // only lets callers write throw Linkage.pass(t); the method never returns.
            throw (T) t;
        }
    }
}
