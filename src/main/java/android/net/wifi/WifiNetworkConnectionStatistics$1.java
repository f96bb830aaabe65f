/*
 * Rebuilds WifiNetworkConnectionStatistics objects from a Parcel and allocates arrays of them. No
 * public entry point runs its body directly: each one goes through a call site built by
 * Robolectric's InvokeDynamicSupport bootstrap, whose target is a private $$robo$$ method. The
 * constructor first fills __robo_data__ through the initializing site and only then invokes the
 * constructor site. createFromParcel and newArray each link their own site. Every site and handle
 * is built on first use and stored in a shared Linkage cell, so later calls on any thread reuse
 * the same object or rethrow the same stored linkage error.
 */
package android.net.wifi;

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
 * Creates WifiNetworkConnectionStatistics instances from a Parcel.
 */
public class WifiNetworkConnectionStatistics$1 implements Parcelable.Creator<WifiNetworkConnectionStatistics>,org.robolectric.internal.bytecode.ShadowedObject
{
    /**
     * Per-instance data returned by the initializing call site; $$robo$init sets it at most once
     * and $$robo$getData hands it out.
     */
    public Object __robo_data__;

    private void $$robo$$android_net_wifi_WifiNetworkConnectionStatistics_1$__constructor__()
    {
    }

    private final android.net.wifi.WifiNetworkConnectionStatistics $$robo$$android_net_wifi_WifiNetworkConnectionStatistics_1$createFromParcel(android.os.Parcel in)
    {
        // The two reads must follow the order in which the values were written to the Parcel,
        // network count first and access count second; otherwise the two counts come back swapped.
        int network_num = in.readInt();
        int access_num = in.readInt();
        return new WifiNetworkConnectionStatistics(network_num, access_num);
    }

    private final android.net.wifi.WifiNetworkConnectionStatistics[] $$robo$$android_net_wifi_WifiNetworkConnectionStatistics_1$newArray(int size)
    {
        // Elements start as null, and a negative size throws NegativeArraySizeException.
        return new WifiNetworkConnectionStatistics[size];
    }

    private void __constructor__()
    {
        this.$$robo$$android_net_wifi_WifiNetworkConnectionStatistics_1$__constructor__();
    }

    WifiNetworkConnectionStatistics$1()
    {
        // Data is set up before the constructor site is linked, so __robo_data__ is already in
        // place when that site's target runs.
        this.$$robo$init();
        android.net.wifi.WifiNetworkConnectionStatistics$1.linkConstructor(this);
    }

    @Override
    public android.net.wifi.WifiNetworkConnectionStatistics createFromParcel(android.os.Parcel parcel)
    {
        // Passes this instance and the parcel to the target of the createFromParcel call site,
        // which is linked on the first call.
        return android.net.wifi.WifiNetworkConnectionStatistics$1.linkCreateFromParcel(this, parcel);
    }

    @Override
    public android.net.wifi.WifiNetworkConnectionStatistics[] newArray(int size)
    {
        return android.net.wifi.WifiNetworkConnectionStatistics$1.linkNewArray(this, size);
    }

    protected void $$robo$init()
    {
        // The null check makes a second call keep the existing data instead of asking the
        // initializing site again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = android.net.wifi.WifiNetworkConnectionStatistics$1.linkInitializing(this);
        }
        return;
    }

    public Object $$robo$getData()
    {
        return this.__robo_data__;
    }

    private static void linkConstructor(android.net.wifi.WifiNetworkConnectionStatistics$1 self)
    {
        Linkage linked;
        // Cell 0 holds the constructor call site. On a first call two threads may each build a
        // site, but keep stores only one of them and both threads then use that one.
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            }
            catch (LinkageError error) {
                // A linkage failure is stored in the cell, so every later call rethrows this same
                // error without trying to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        else {
            linked = cached;
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(self);
        }
        catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked exceptions included, without
            // wrapping it.
            throw Linkage.pass(thrown);
        }
        return;
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle()
    {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Finds InvokeDynamicSupport.bootstrap with an extra trailing int parameter and
                // binds that int to 0 at index 4. The resulting handle then takes the four usual
                // bootstrap arguments: lookup, name, type and target handle.
                linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            }
            catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into the matching LinkageError before it
                // is stored.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType()
    {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
    }

    private static java.lang.invoke.MethodType constructorType()
    {
        // Site type void(instance), which matches the invokeExact(self) call in linkConstructor.
        return MethodType.methodType(Void.TYPE, new Class<?>[] { android.net.wifi.WifiNetworkConnectionStatistics$1.class });
    }

    private static java.lang.invoke.MethodHandle constructorHandle()
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as the caller binds the private body without virtual
                // dispatch. The receiver is prepended, so the handle's type becomes
                // (instance)void.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.net.wifi.WifiNetworkConnectionStatistics$1.class, "$$robo$$android_net_wifi_WifiNetworkConnectionStatistics_1$__constructor__", noArgsType(), android.net.wifi.WifiNetworkConnectionStatistics$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType noArgsType()
    {
        return MethodType.methodType(Void.TYPE, new Class<?>[0]);
    }

    private static android.net.wifi.WifiNetworkConnectionStatistics linkCreateFromParcel(android.net.wifi.WifiNetworkConnectionStatistics$1 self, android.os.Parcel parcel)
    {
        Linkage linked;
        Linkage cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        else {
            linked = cached;
        }
        try {
            // invokeExact needs this exact cast and the exact argument types (instance, Parcel),
            // matching createFromParcelSiteType; any other static type throws
            // WrongMethodTypeException.
            return ((android.net.wifi.WifiNetworkConnectionStatistics)((CallSite)linked.get()).getTarget().invokeExact(self, parcel));
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType createFromParcelSiteType()
    {
        return MethodType.methodType(android.net.wifi.WifiNetworkConnectionStatistics.class, new Class<?>[] { android.net.wifi.WifiNetworkConnectionStatistics$1.class, Parcel.class });
    }

    private static java.lang.invoke.MethodHandle createFromParcelHandle()
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(android.net.wifi.WifiNetworkConnectionStatistics$1.class, "$$robo$$android_net_wifi_WifiNetworkConnectionStatistics_1$createFromParcel", parcelType(), android.net.wifi.WifiNetworkConnectionStatistics$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType parcelType()
    {
        return MethodType.methodType(android.net.wifi.WifiNetworkConnectionStatistics.class, new Class<?>[] { Parcel.class });
    }

    private static android.net.wifi.WifiNetworkConnectionStatistics[] linkNewArray(android.net.wifi.WifiNetworkConnectionStatistics$1 self, int size)
    {
        Linkage linked;
        Linkage cached = Linkage.cells.get(5);
        if (cached == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        else {
            linked = cached;
        }
        try {
            return ((android.net.wifi.WifiNetworkConnectionStatistics[])((CallSite)linked.get()).getTarget().invokeExact(self, size));
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType newArraySiteType()
    {
        // Integer.TYPE is the primitive int, so the site matches invokeExact(self, size) with an
        // unboxed size.
        return MethodType.methodType(android.net.wifi.WifiNetworkConnectionStatistics[].class, new Class<?>[] { android.net.wifi.WifiNetworkConnectionStatistics$1.class, Integer.TYPE });
    }

    private static java.lang.invoke.MethodHandle newArrayHandle()
    {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(android.net.wifi.WifiNetworkConnectionStatistics$1.class, "$$robo$$android_net_wifi_WifiNetworkConnectionStatistics_1$newArray", sizeType(), android.net.wifi.WifiNetworkConnectionStatistics$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType sizeType()
    {
        return MethodType.methodType(android.net.wifi.WifiNetworkConnectionStatistics[].class, new Class<?>[] { Integer.TYPE });
    }

    private static Object linkInitializing(android.net.wifi.WifiNetworkConnectionStatistics$1 self)
    {
        Linkage linked;
        Linkage cached = Linkage.cells.get(7);
        if (cached == null) {
            try {
                // The initializing site uses the three-argument bootstrapInit and passes no target
                // handle.
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        else {
            linked = cached;
        }
        try {
            return (Object) ((CallSite)linked.get()).getTarget().invokeExact(self);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapInitHandle()
    {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapInitType()
    {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static java.lang.invoke.MethodType initializingType()
    {
        return MethodType.methodType(Object.class, new Class<?>[] { android.net.wifi.WifiNetworkConnectionStatistics$1.class });
    }

    /**
     * Lazily linked call sites and method handles, one cell per link; a failed link keeps its error.
     */
    private static final class Linkage
    {
        /**
         * Nine cells, indexed 0 to 8, one for each site or handle linked above; keep fills each
         * cell at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error)
        {
            // compareAndSet writes only into an empty cell, and the cell is then read back. A
            // thread that loses the race therefore returns the winner's entry, not its own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            if (this.error != null) {
                // A stored error is thrown again on every get, so a failed link fails the same way
                // on every call.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType. For example, a createFromParcel site
                // whose target is not (instance, Parcel)WifiNetworkConnectionStatistics is
                // rejected before it can be cached.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                // Errors pass through unchanged, and any other throwable is wrapped in
                // BootstrapMethodError. That is a LinkageError, so the callers' catch stores it in
                // the cell.
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown)
        {
            // A cause that is already a LinkageError is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default, and the checks below pick a narrower
            // error with the same message; for example, NoSuchMethodException becomes
            // NoSuchMethodError.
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
            // The cause becomes the reflective exception's own cause when it has one, and the
            // exception itself otherwise.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            // The cast to T is erased, so the throwable leaves unchanged and nothing is ever
            // returned. Callers write throw pass(...) only so the compiler sees the method end.
            throw (T) thrown;
        }
    }
}
