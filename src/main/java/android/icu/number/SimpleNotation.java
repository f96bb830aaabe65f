/*
 * Creates the notation object through call sites that are linked on first use, with no state of
 * its own beyond __robo_data__. The constructor first fills __robo_data__ through $$robo$init,
 * whose site comes from InvokeDynamicSupport.bootstrapInit. It then invokes a constructor site
 * built by InvokeDynamicSupport.bootstrap, whose target is an empty private method. Sites, method
 * handles and linkage failures sit in the five slots of the static Linkage.cells array; each slot
 * is filled once by compareAndSet and reused by every later instance.
 */
package android.icu.number;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SimpleNotation extends Notation implements ShadowedObject {

    /**
     * Empty body used as the constructor site's target.
     */
    private void $$robo$$android_icu_number_SimpleNotation$__constructor__() {
    }
    private void __constructor__() {
        $$robo$$android_icu_number_SimpleNotation$__constructor__();
    }
    /**
     * $$robo$init must come before bindConstructor so that __robo_data__ is present when the
     * constructor site runs.
     */
    SimpleNotation() {
        $$robo$init();
        bindConstructor(this);
    }

    /**
     * Links cell 0 on first use, caching either the site or the LinkageError, then invokes the
     * target exactly with the new instance.
     */
    private static void bindConstructor(SimpleNotation instance) {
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
            // Propagates whatever the target threw, checked or not, without wrapping.
            throw Linkage.pass(__robo_throwable);
        }
    }

    /**
     * Cached in cell 1; a lookup failure is stored and rethrown by every later call.
     */
    private static MethodHandle bootstrapHandle() {
        // handle kind 0x6 : INVOKESTATIC
        // org/robolectric/internal/bytecode/InvokeDynamicSupport.bootstrap(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;)Ljava/lang/invoke/CallSite;
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // insertArguments binds 0 to the int parameter at position 4, so the handle takes
                // the lookup, name, type and target that bindConstructor passes.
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
        // Only the receiver is a parameter, because the constructor target takes no arguments.
        return MethodType.methodType(void.class, SimpleNotation.class);
    }

    /**
     * findSpecial with this class as specialCaller gives a non-virtual handle to the private empty
     * body; the lookup created here has the private access this needs.
     */
    private static MethodHandle constructorHandle() {
        // handle kind 0x7 : INVOKESPECIAL
        // android/icu/number/SimpleNotation.$$robo$$android_icu_number_SimpleNotation$__constructor__()V
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    2, 
                    MethodHandles.lookup().findSpecial(
                        SimpleNotation.class, 
                        "$$robo$$android_icu_number_SimpleNotation$__constructor__", 
                        typeNoArgs(), 
                        SimpleNotation.class), 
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
     * Fetches the data object only while the field is null, so later calls keep the first value.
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
     * Cell 3 holds the initializing site; unlike the constructor site, it is given no target
     * handle, so bootstrapInit alone decides the returned object.
     */
    private static Object bindInitializing(SimpleNotation instance) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    3, 
                    Linkage.site(
                        initHandle(), 
                        MethodHandles.lookup(), 
                        "initializing", 
                        typeInitializingSite()), 
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable __robo_throwable) {
            throw Linkage.pass(__robo_throwable);
        }
    }

    /**
     * Cached in cell 4; its three parameters match the lookup, name and type passed by
     * bindInitializing.
     */
    private static MethodHandle initHandle() {
        // handle kind 0x6 : INVOKESTATIC
        // org/robolectric/internal/bytecode/InvokeDynamicSupport.bootstrapInit(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    4, 
                    MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class, 
                        "bootstrapInit", 
                        typeInitBootstrap()), 
                    null);
            } catch (ReflectiveOperationException reflectiveError) {
                linked = Linkage.keep(4, null, Linkage.failure(reflectiveError));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType typeInitBootstrap() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType typeInitializingSite() {
        return MethodType.methodType(Object.class, SimpleNotation.class);
    }

    /**
     * Null until $$robo$init first runs; returned by $$robo$getData.
     */
    public Object __robo_data__;

    /**
     *   Stable indy call site cache
     */
    private static final class Linkage {

        final Object value;

        final LinkageError error;

        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 initializing
         * site, 4 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first compareAndSet from null wins; reading the cell again gives racing callers the
         * same entry.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(
                cell, 
                null, 
                new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown on every call instead of the value.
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
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is always the site's MethodType, so the target must match the type
                // later used with invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                // Non-Error throwables from the bootstrap are wrapped in BootstrapMethodError;
                // Errors pass as is.
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the bootstrap takes a Lookup first and has at least two parameters, then
         * converts its result to the Class in arguments[2] through identity.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error forms, and anything
         * else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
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
            // Chains the cause, or the reflective exception itself when it has none.
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }

        /**
         * Unchecked cast that rethrows any Throwable unwrapped; the RuntimeException return type
         * exists only so that callers can write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T  {

            @SuppressWarnings("unchecked")
            T cast = (T) throwable;
            throw cast;
        }
    }

}
