/*
 * Builds number formatters from skeleton strings for a soft-reference cache, sending every call
 * through call sites that are linked on first use. createInstance, the constructor and the
 * per-instance data setup each go through a bind method. On first use, that method asks a
 * bootstrap method in InvokeDynamicSupport for a CallSite, then calls the site's target with
 * invokeExact; for two of the sites, the target passed to the bootstrap is a private method of
 * this class. Linked sites, handles and linkage failures are kept in the shared static
 * Linkage.cells array, one slot each, so every later call and instance reuses them. The
 * constructor fills __robo_data__ through $$robo$init before it dispatches its own constructor
 * site.
 */
package android.icu.number;

import android.icu.impl.SoftCache;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Keyed by skeleton string; the Void data parameter can only carry null, so the cached formatter
 * depends on the key alone.
 */
public class NumberSkeletonImpl$1 extends SoftCache<String, UnlocalizedNumberFormatter, Void> implements ShadowedObject {

    @Override
    protected UnlocalizedNumberFormatter createInstance(
            String skeletonString,
            Void unused) {
        // Calls through the linked site instead of calling NumberSkeletonImpl.create directly, so
        // the target installed by the bootstrap decides the result.
        return bindCreateInstance(this, skeletonString, unused);
    }

    /**
     * Target handed to the bootstrap for the createInstance site, reached through a findSpecial
     * handle; it builds the formatter with NumberSkeletonImpl.create.
     */
    private final UnlocalizedNumberFormatter $$robo$$android_icu_number_NumberSkeletonImpl_1$createInstance(
            String skeletonString,
            Void unused) {
        return NumberSkeletonImpl.create(skeletonString);
    }
    /**
     * Links cell 3 once, then calls the site's target with (instance, skeletonString, unused) in
     * that order, matching typeCreateInstanceSite.
     */
    private static UnlocalizedNumberFormatter bindCreateInstance(
            NumberSkeletonImpl$1 instance,
            String skeletonString,
            Void unused) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // The bootstrap gets the lookup, the site name, the site type and the target
                // handle; Linkage.site checks that the returned target type equals the site type.
                linked = Linkage.keep(
                    3, 
                    Linkage.site(
                        bootstrapHandle(), 
                        MethodHandles.lookup(), 
                        "createInstance", 
                        typeCreateInstanceSite(), 
                        createInstanceHandle()), 
                    null);
            } catch (LinkageError error) {
                // A failed link is cached as well, so each later call rethrows the same error from
                // linked.get() instead of linking again.
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // invokeExact needs the static argument and return types to match the site type
            // exactly, which is why the result is cast to UnlocalizedNumberFormatter.
            return (UnlocalizedNumberFormatter) ((CallSite) linked.get()).getTarget().invokeExact(instance, skeletonString, unused);
        } catch (Throwable __robo_throwable) {
            // Lets any Throwable from the target, checked or not, propagate without wrapping.
            throw Linkage.pass(__robo_throwable);
        }
    }

    /**
     * Equals typeCreateInstance with the receiver prepended, since a handle to an instance method
     * takes the object as its first argument.
     */
    private static MethodType typeCreateInstanceSite() {
        return MethodType.methodType(UnlocalizedNumberFormatter.class, NumberSkeletonImpl$1.class, String.class, Void.class);
    }

    /**
     * Resolves, once, a non-virtual handle to the private createInstance body; the lookup created
     * here, with this class as specialCaller, has the private access findSpecial needs.
     */
    private static MethodHandle createInstanceHandle() {
        // handle kind 0x7 : INVOKESPECIAL
        // android/icu/number/NumberSkeletonImpl$1.$$robo$$android_icu_number_NumberSkeletonImpl_1$createInstance(Ljava/lang/String;Ljava/lang/Void;)Landroid/icu/number/UnlocalizedNumberFormatter;
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    4, 
                    MethodHandles.lookup().findSpecial(
                        NumberSkeletonImpl$1.class, 
                        "$$robo$$android_icu_number_NumberSkeletonImpl_1$createInstance", 
                        typeCreateInstance(), 
                        NumberSkeletonImpl$1.class), 
                    null);
            } catch (ReflectiveOperationException reflectiveError) {
                linked = Linkage.keep(4, null, Linkage.failure(reflectiveError));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        // Throws the cached LinkageError if resolving the handle failed earlier.
        return (MethodHandle) linked.get();
    }

    private static MethodType typeCreateInstance() {
        return MethodType.methodType(UnlocalizedNumberFormatter.class, String.class, Void.class);
    }

    /**
     * Empty body used as the constructor site's target, so construction does nothing more unless
     * the bootstrap supplies another target.
     */
    private void $$robo$$android_icu_number_NumberSkeletonImpl_1$__constructor__() {
    }
    private void __constructor__() {
        $$robo$$android_icu_number_NumberSkeletonImpl_1$__constructor__();
    }
    /**
     * $$robo$init runs first, so __robo_data__ is set before the constructor site is linked and
     * invoked.
     */
    NumberSkeletonImpl$1() {
        $$robo$init();
        bindConstructor(this);
    }

    /**
     * Same linking scheme as bindCreateInstance, using cell 0 and a site of type
     * (NumberSkeletonImpl$1)void.
     */
    private static void bindConstructor(NumberSkeletonImpl$1 instance) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    0, 
                    Linkage.site(
                        bootstrapHandle(), 
                        MethodHandles.lookup(), 
                        "__constructor__", 
                        typeConstructorSite(), 
                        constructorHandle()), 
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable __robo_throwable) {
            throw Linkage.pass(__robo_throwable);
        }
    }

    /**
     * Shared by the constructor and createInstance sites and cached in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        // handle kind 0x6 : INVOKESTATIC
        // org/robolectric/internal/bytecode/InvokeDynamicSupport.bootstrap(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;)Ljava/lang/invoke/CallSite;
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // insertArguments fixes the fifth, int parameter of bootstrap to 0 at position 4,
                // which leaves the four-parameter shape of typeBootstrap that Linkage.site
                // supplies.
                linked = Linkage.keep(
                    1, 
                    MethodHandles.insertArguments(MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class, 
                        "bootstrap", 
                        typeBootstrap().appendParameterTypes(int.class)), 4, 0), 
                    null);
            } catch (ReflectiveOperationException reflectiveError) {
                linked = Linkage.keep(1, null, Linkage.failure(reflectiveError));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType typeBootstrap() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class);
    }

    private static MethodType typeConstructorSite() {
        return MethodType.methodType(void.class, NumberSkeletonImpl$1.class);
    }

    private static MethodHandle constructorHandle() {
        // handle kind 0x7 : INVOKESPECIAL
        // android/icu/number/NumberSkeletonImpl$1.$$robo$$android_icu_number_NumberSkeletonImpl_1$__constructor__()V
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    2, 
                    MethodHandles.lookup().findSpecial(
                        NumberSkeletonImpl$1.class, 
                        "$$robo$$android_icu_number_NumberSkeletonImpl_1$__constructor__", 
                        typeNoArgs(), 
                        NumberSkeletonImpl$1.class), 
                    null);
            } catch (ReflectiveOperationException reflectiveError) {
                linked = Linkage.keep(2, null, Linkage.failure(reflectiveError));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType typeNoArgs() {
        return MethodType.methodType(void.class);
    }

    /**
     * The null check means the data object is fetched once; if bindInitializing returned null, the
     * next call would invoke the site again.
     */
    @Override
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = bindInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 5 holds a site from bootstrapInit; no target handle is passed, so the bootstrap alone
     * decides which object is returned for this instance.
     */
    private static Object bindInitializing(NumberSkeletonImpl$1 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    5, 
                    Linkage.site(
                        initHandle(), 
                        MethodHandles.lookup(), 
                        "initializing", 
                        typeInitializingSite()), 
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable __robo_throwable) {
            throw Linkage.pass(__robo_throwable);
        }
    }

    /**
     * Cached in cell 6; the three parameters of typeInitBootstrap match the lookup, name and type
     * that bindInitializing passes.
     */
    private static MethodHandle initHandle() {
        // handle kind 0x6 : INVOKESTATIC
        // org/robolectric/internal/bytecode/InvokeDynamicSupport.bootstrapInit(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    6, 
                    MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class, 
                        "bootstrapInit", 
                        typeInitBootstrap()), 
                    null);
            } catch (ReflectiveOperationException reflectiveError) {
                linked = Linkage.keep(6, null, Linkage.failure(reflectiveError));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType typeInitBootstrap() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType typeInitializingSite() {
        return MethodType.methodType(Object.class, NumberSkeletonImpl$1.class);
    }

    /**
     * Null until $$robo$init first runs; read back through $$robo$getData.
     */
    public Object __robo_data__;

    /**
     *   Stable indy call site cache
     */
    private static final class Linkage {

        /**
         * Holds a CallSite or a MethodHandle; null whenever error is set.
         */
        final Object value;

        final LinkageError error;

        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 createInstance
         * site, 4 createInstance handle, 5 initializing site, 6 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets only the first thread's entry stand; a losing thread
            // drops its own entry.
            cells.compareAndSet(
                cell, 
                null, 
                new Linkage(value, error));
            // Reading the cell again returns the winner's entry, so racing callers all end up with
            // one Linkage.
            return cells.get(cell);
        }

        /**
         * Rethrows a cached failure on every call, so a broken link fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap's return is checked here because invokeWithArguments returns a
                // plain Object.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the site's MethodType in every call, after the lookup and name,
                // so the target must have exactly the type the caller will use with invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                // Errors pass through unchanged; any other Throwable is wrapped in
                // BootstrapMethodError.
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters; arguments[2] must be a Class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passes the bootstrap result through identity on that class, which converts it to
                // that type or throws.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective lookup failure into a LinkageError so that keep can cache it like any
         * other linkage failure.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            // A cause that is already a LinkageError is returned as is.
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it with
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError according to the
            // exception's type.
            LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflective.getMessage());
            }
            // Chains the underlying cause, or the reflective exception itself when it has none.
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }

        /**
         * Throws its argument unwrapped: T is inferred as RuntimeException at each call, so
         * checked Throwables need no declaration. The return type only lets callers write throw
         * pass(...); it never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T  {

            @SuppressWarnings("unchecked")
            T cast = (T) throwable;
            throw cast;
        }
    }

}
