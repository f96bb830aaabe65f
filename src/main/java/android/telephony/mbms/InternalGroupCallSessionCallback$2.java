/*
 * Runnable that, when run, passes two stored lists, current and available SAIs, to
 * onAvailableSaisUpdated of the outer object's mAppCallback. The constructor and run are not
 * called directly but through call sites that the Robolectric InvokeDynamicSupport bootstraps
 * build on first use, with the private $$robo$$ methods as direct targets. Construction stores the
 * fields, then fills __robo_data__ via linkInit, then runs the linked constructor. Every handle,
 * call site or linking error is cached in one of seven static Linkage cells shared by all
 * instances of the class.
 */
package android.telephony.mbms;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class InternalGroupCallSessionCallback$2 implements Runnable, ShadowedObject {
    /**
     * Filled once by $$robo$init from the init call site and returned unchanged by $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * The list references are stored as passed, and the run body hands the same references to the
     * app callback.
     */
    List currentSais;
    List availableSais;
    InternalGroupCallSessionCallback outer;

    /**
     * Direct constructor target with an empty body; when the linked site points here, nothing
     * happens beyond the field stores.
     */
    private void $$robo$$android_telephony_mbms_InternalGroupCallSessionCallback_2$__constructor__(InternalGroupCallSessionCallback outer, List currentSais, List availableSais){}


    /**
     * Bound by runHandle; forwards the two captured lists on whichever thread calls run.
     */
    private final void $$robo$$android_telephony_mbms_InternalGroupCallSessionCallback_2$run(){
        this.outer.mAppCallback.onAvailableSaisUpdated(this.currentSais, this.availableSais);
    }

    /**
     * Delegates to the $$robo$$ constructor body; the linked constructor handle targets the
     * $$robo$$ method, not this one.
     */
    private void __constructor__(InternalGroupCallSessionCallback outer, List currentSais, List availableSais){
        $$robo$$android_telephony_mbms_InternalGroupCallSessionCallback_2$__constructor__(outer, currentSais, availableSais);
    }

    /**
     * Fields first, then __robo_data__ through $$robo$init, then the linked constructor with the
     * same outer and lists.
     */
    InternalGroupCallSessionCallback$2(InternalGroupCallSessionCallback outer, List currentSais, List availableSais) {
        this.outer = outer;
        this.currentSais = currentSais;
        this.availableSais = availableSais;
        $$robo$init();
        linkConstructor(this, outer, currentSais, availableSais);
    }

    @Override
    public void run() {
        // Goes through cell 3's call site, so the target the bootstrap returned, not necessarily
        // the body, runs.
        linkRun(this);
    }

    /**
     * Leaves outer and both lists null; only __robo_data__ is initialized.
     */
    public InternalGroupCallSessionCallback$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Skips relinking work once data exists; a null result from linkInit is retried on the
        // next call.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * On first use builds the "__constructor__" site from bootstrapHandle, constructorType and
     * constructorHandle. A LinkageError from any of these is stored in cell 0 and rethrown on each
     * later construction.
     */
    private static void linkConstructor(InternalGroupCallSessionCallback$2 self,
            InternalGroupCallSessionCallback outer, List currentSais, List availableSais) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact matches the static shape (self, outer, List, List)void against the site
        // type; a mismatch would throw WrongMethodTypeException. Every throwable, including the
        // cached error from get, passes through pass unchanged.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, outer, currentSais, availableSais);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap with a trailing int parameter and binds position 4
     * to 0, so the stored handle takes exactly the four arguments site supplies. Reflection
     * failures are converted by failure before being cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
    }

    /**
     * Receiver then the two lists; site accepts a call site only when its target type equals this.
     */
    private static MethodType constructorType() {
        return MethodType
                .methodType(Void.TYPE, new Class[]{InternalGroupCallSessionCallback$2.class, InternalGroupCallSessionCallback.class, List.class, List.class});
    }

    /**
     * findSpecial adds the receiver in front: (outer, List, List)void from constructorTargetType
     * becomes (self, outer, List, List)void, equal to constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(InternalGroupCallSessionCallback$2.class,
                        "$$robo$$android_telephony_mbms_InternalGroupCallSessionCallback_2$__constructor__",
                        constructorTargetType(), InternalGroupCallSessionCallback$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorTargetType() {
        return MethodType
                .methodType(Void.TYPE, new Class[]{InternalGroupCallSessionCallback.class, List.class, List.class});
    }

    /**
     * Mirrors linkConstructor with cells 3 and 4, name "run" and type (self)void.
     */
    private static void linkRun(InternalGroupCallSessionCallback$2 self) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runType() {
        return MethodType
                .methodType(Void.TYPE, new Class[]{InternalGroupCallSessionCallback$2.class});
    }

    /**
     * ()void from runTargetType plus the receiver gives (self)void, the runType checked in site.
     */
    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(InternalGroupCallSessionCallback$2.class,
                        "$$robo$$android_telephony_mbms_InternalGroupCallSessionCallback_2$run", runTargetType(),
                        InternalGroupCallSessionCallback$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType runTargetType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    /**
     * Uses the init bootstrap in cell 6 with name "initializing" and no direct handle; the
     * (self)Object result becomes __robo_data__.
     */
    private static Object linkInit(InternalGroupCallSessionCallback$2 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * bootstrapInit takes three parameters, so unlike bootstrapHandle nothing is inserted.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType
                .methodType(Object.class, new Class[]{InternalGroupCallSessionCallback$2.class});
    }

    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Index 0 and 2 serve the constructor, 1 the shared bootstrap, 3 and 4 run, 5 and 6 init.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value_;
        final LinkageError error_;

        Linkage(Object value, LinkageError error) {
            this.value_ = value;
            this.error_ = error;
        }

        /**
         * Only a null cell is filled; concurrent linkers all end up with the first stored entry,
         * and a stored error stays for good.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage) cells.get(cell);
        }

        /**
         * Either the cached value or a throw of the cached error; the error is never cleared.
         */
        Object get() {
            if (this.error_ == null) {
                return this.value_;
            }
            throw this.error_;
        }

        /**
         * arguments[2] is the MethodType passed after lookup and name. Wrong result kinds raise
         * ClassCastException or WrongMethodTypeException, which are wrapped in
         * BootstrapMethodError; any Error, including one thrown by the bootstrap, propagates as
         * is.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite) made).getTarget().type().equals(arguments[2])) {
                    return made;
                }
                throw new WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks the bootstrap takes at least two parameters with Lookup first, else throws
         * BootstrapMethodError, then casts the bootstrap's result to the class in arguments[2]
         * through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            MethodHandle target;
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                target = MethodHandles.identity((Class) arguments[2]);
                return target.invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses a LinkageError cause directly; otherwise picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, or
         * IncompatibleClassChangeError, keeping the message and attaching the deepest available
         * cause.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            LinkageError icce;
            if ((exception.getCause() instanceof LinkageError)) {
                return (LinkageError) exception.getCause();
            }
            icce = new IncompatibleClassChangeError(exception.getMessage());
            if ((exception instanceof IllegalAccessException)) {
                icce = new IllegalAccessError(exception.getMessage());
            }
            if ((exception instanceof NoSuchMethodException)) {
                icce = new NoSuchMethodError(exception.getMessage());
            }
            if ((exception instanceof NoSuchFieldException)) {
                icce = new NoSuchFieldError(exception.getMessage());
            }
            Throwable cause = exception;
            if (exception.getCause() != null) {
                cause = exception.getCause();
            }
            icce.initCause(cause);
            return icce;
        }

        // Rethrows any throwable unchanged, checked ones included.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The erased cast does no runtime check, so a checked exception is thrown as itself;
            // returning RuntimeException only lets callers prefix throw.
            throw (T) thrown;
        }
    }
}
