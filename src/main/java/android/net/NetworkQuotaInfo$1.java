/*
 * Supplies Parcelable.Creator behaviour for NetworkQuotaInfo: it builds one instance from a Parcel
 * and allocates typed arrays. The constructor, createFromParcel and newArray each pass through a
 * static site method. That method links a CallSite once via Robolectric's
 * InvokeDynamicSupport.bootstrap, giving it a direct handle to the matching private $$robo$$
 * method, then invokes the call site's current target. Links and link errors are cached in the
 * static Linkage$ cells 0 through 8, which all instances share. Per-object data comes from
 * InvokeDynamicSupport.bootstrapInit and is set in $$robo$init before the constructor call site
 * runs.
 */
package android.net;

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

public class NetworkQuotaInfo$1 implements Parcelable.Creator<android.net.NetworkQuotaInfo>, ShadowedObject {
    /**
     * Sets up the per-object data first, then runs the constructor call site, whose fallback body
     * is empty.
     */
    NetworkQuotaInfo$1() {
        $$robo$init();
        site$0(this);
    }

    @Override
    public NetworkQuotaInfo createFromParcel(Parcel parcel) {
        // Goes through the call site in cell 3; its fallback in cell 4 constructs the object from
        // the parcel.
        return site$1(this, parcel);
    }

    @Override
    public NetworkQuotaInfo[] newArray(int size) {
        // Goes through the call site in cell 5; its fallback in cell 6 allocates the array.
        return site$2(this, size);
    }

    private void __constructor__() {
        $$robo$$android_net_NetworkQuotaInfo_1$__constructor__();
    }

    private void $$robo$$android_net_NetworkQuotaInfo_1$__constructor__() {
    }
    private final android.net.NetworkQuotaInfo $$robo$$android_net_NetworkQuotaInfo_1$createFromParcel(android.os.Parcel parcel) {
          // Hands the parcel unchanged to the NetworkQuotaInfo constructor, so read order and
          // format are whatever that constructor defines.
          return new NetworkQuotaInfo(parcel);
      }
    private final android.net.NetworkQuotaInfo[] $$robo$$android_net_NetworkQuotaInfo_1$newArray(int size) {
          // Elements start null. A size of 0 gives an empty array, and a negative size throws
          // NegativeArraySizeException.
          return new NetworkQuotaInfo[size];
      }

    protected void $$robo$init() {
        // The guard ensures bootstrapInit's result is stored at most once per object.
        if (__robo_data__ == null) {
            __robo_data__ = site$3(this);
        }
    }

    /**
     * ShadowedObject accessor that returns null until $$robo$init has run.
     */
    public Object $$robo$getData() {
        return __robo_data__;
    }
        public Object __robo_data__;

    private static void site$0(NetworkQuotaInfo$1 p0) {
        // Cell 0 is linked on the first construction and reused afterwards, and this holds for a
        // cached failure too.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // Passes the bootstrap the lookup, "__constructor__", the type
                // (NetworkQuotaInfo$1)void and the private empty constructor as fallback.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        // Invokes exactly with the receiver as the only argument; anything the target throws is
        // rethrown unchanged by pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                // Binds 0 for bootstrap's trailing int parameter at index 4, leaving a
                // four-parameter handle that Linkage$.site can call.
                linked = Linkage$.keep(1,
                        MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException error) {
                // Converts the checked reflective exception into a LinkageError so it can be
                // stored in the cell.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        // Has the receiver as its only parameter, since the constructor hook takes no other
        // argument.
        Class<?>[] parameters = {NetworkQuotaInfo$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller reaches the private method directly and
                // adds the receiver, turning type$2 ()void into type$1.
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(NetworkQuotaInfo$1.class, "$$robo$$android_net_NetworkQuotaInfo_1$__constructor__",
                        type$2(), NetworkQuotaInfo$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static NetworkQuotaInfo site$1(NetworkQuotaInfo$1 p0, Parcel p1) {
        // Cell 3 holds the createFromParcel call site, whose target must have type
        // (NetworkQuotaInfo$1, Parcel)NetworkQuotaInfo.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "createFromParcel", type$3(), handle$2()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            // The cast fixes the return type so the call type of invokeExact equals type$3
            // exactly.
            return (NetworkQuotaInfo) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {NetworkQuotaInfo$1.class, Parcel.class};
        return MethodType.methodType(NetworkQuotaInfo.class, parameters);
    }

    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                // Looks up the private createFromParcel for cell 4; its type$4
                // (Parcel)NetworkQuotaInfo becomes type$3 once findSpecial adds the receiver.
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(NetworkQuotaInfo$1.class,
                        "$$robo$$android_net_NetworkQuotaInfo_1$createFromParcel", type$4(), NetworkQuotaInfo$1.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(NetworkQuotaInfo.class, parameters);
    }

    private static NetworkQuotaInfo[] site$2(NetworkQuotaInfo$1 p0, int p1) {
        // Cell 5 holds the newArray call site and is linked the same lazy way.
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "newArray", type$5(), handle$3()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            // The int size passes through unboxed, matching the int parameter in type$5.
            return (NetworkQuotaInfo[]) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {NetworkQuotaInfo$1.class, int.class};
        // Declares an array return type so the exact call type agrees with the NetworkQuotaInfo[]
        // cast in site$2.
        return MethodType.methodType(NetworkQuotaInfo[].class, parameters);
    }

    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(NetworkQuotaInfo$1.class, "$$robo$$android_net_NetworkQuotaInfo_1$newArray",
                        type$6(), NetworkQuotaInfo$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(NetworkQuotaInfo[].class, parameters);
    }

    private static Object site$3(NetworkQuotaInfo$1 p0) {
        // Cell 7 is bootstrapped by bootstrapInit under the name "initializing" and has no
        // fallback handle.
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(handle$4(), MethodHandles.lookup(), "initializing", type$8()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$4() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                // Finds bootstrapInit directly without binding anything, since type$7 lacks the
                // trailing int that bootstrap takes.
                linked = Linkage$.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$7()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(8, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$7() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$8() {
        Class<?>[] parameters = {NetworkQuotaInfo$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and method handles, one cell each; a linkage failure is kept and rethrown on use.
    private static final class Linkage$ {
        /**
         * Holds one cell for each index from 0 to 8; a failed cell is never retried for the life
         * of the class.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // The first stored result wins, and racing threads return the winner, so only one link
            // survives per cell.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Each get on a failed cell throws the same stored error.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Expects the arguments in the order lookup, name, MethodType, then any fallback
                // handles.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Checks the target against arguments[2] so the exact invocations in the site
                // methods match.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors propagate as they are. The ClassCastException and
                // WrongMethodTypeException thrown above are not Errors, so the next catch wraps
                // them in BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // If the reflective failure already wraps a LinkageError, that error is returned as
            // is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Falls back to IncompatibleClassChangeError. IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to IllegalAccessError,
            // NoSuchMethodError and NoSuchFieldError.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // Keeps the underlying cause when present, else the reflective exception, so the trace
            // still shows the lookup problem.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The erased cast lets a checked throwable escape without being declared; the return
            // type exists only so callers can write throw.
            throw (T) thrown;
        }
    }
    }
