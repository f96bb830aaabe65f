/*
 * Delivers a list of updated networks to a WifiNetworkScoreCache.CacheListener when run. Both the
 * constructor and run go through call sites built by Robolectric's InvokeDynamicSupport bootstrap.
 * The two-argument constructor stores the listener and the list, fills __robo_data__ through the
 * initializing site, then invokes the constructor site with the same arguments. run invokes its
 * own site, whose target calls networkCacheUpdated. Sites and handles are built on first use and
 * shared through the Linkage cells, and a failed link is stored and rethrown on each later call.
 */
package android.net.wifi;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Passes the updated networks on to the cache listener when run.
 */
public class WifiNetworkScoreCache$CacheListener$1 implements Runnable,org.robolectric.internal.bytecode.ShadowedObject
{
    /**
     * Data from the initializing call site, set at most once per instance by $$robo$init.
     */
    public Object __robo_data__;
    /**
     * Only the two-argument constructor sets this; after the no-argument constructor it stays
     * null, and run then throws NullPointerException when it reaches networkCacheUpdated.
     */
    android.net.wifi.WifiNetworkScoreCache.CacheListener cacheListener;
    java.util.List updatedNetworks;

    private void $$robo$$android_net_wifi_WifiNetworkScoreCache_CacheListener_1$__constructor__(android.net.wifi.WifiNetworkScoreCache.CacheListener listener, java.util.List list)
    {
    }

    private final void $$robo$$android_net_wifi_WifiNetworkScoreCache_CacheListener_1$run()
    {
        // The list is handed over as held, with no copy made here, so the listener sees any later
        // change the creator makes to it.
        this.cacheListener.networkCacheUpdated(this.updatedNetworks);
    }

    private void __constructor__(android.net.wifi.WifiNetworkScoreCache.CacheListener listener, java.util.List list)
    {
        this.$$robo$$android_net_wifi_WifiNetworkScoreCache_CacheListener_1$__constructor__(listener, list);
    }

    WifiNetworkScoreCache$CacheListener$1(android.net.wifi.WifiNetworkScoreCache.CacheListener listener, java.util.List list)
    {
        // The fields are assigned before $$robo$init and the constructor site run, so both already
        // see the listener and the list.
        this.cacheListener = listener;
        this.updatedNetworks = list;
        this.$$robo$init();
        android.net.wifi.WifiNetworkScoreCache$CacheListener$1.linkConstructor(this, listener, list);
    }

    @Override
    public void run()
    {
        // Goes through the linked run site, whose target calls networkCacheUpdated on this
        // instance.
        android.net.wifi.WifiNetworkScoreCache$CacheListener$1.linkRun(this);
        return;
    }

    /**
     * Only runs $$robo$init and never invokes the constructor call site.
     */
    public WifiNetworkScoreCache$CacheListener$1()
    {
        this.$$robo$init();
    }

    protected void $$robo$init()
    {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = android.net.wifi.WifiNetworkScoreCache$CacheListener$1.linkInitializing(this);
        }
        return;
    }

    public Object $$robo$getData()
    {
        return this.__robo_data__;
    }

    private static void linkConstructor(android.net.wifi.WifiNetworkScoreCache$CacheListener$1 self, android.net.wifi.WifiNetworkScoreCache.CacheListener listener, java.util.List list)
    {
        Linkage linked;
        // Cell 0 caches the constructor site. If threads race on the first call, keep stores a
        // single winner and every thread uses it.
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            }
            catch (LinkageError error) {
                // The error is stored, so later constructions rethrow it instead of trying to link
                // again.
                linked = Linkage.keep(0, null, error);
            }
        }
        else {
            linked = cached;
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(self, listener, list);
        }
        catch (Throwable thrown) {
            // Exceptions from the target leave unchanged, checked ones included.
            throw Linkage.pass(thrown);
        }
        return;
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle()
    {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Binds the trailing int of bootstrap to 0 at index 4, leaving the four-argument
                // bootstrap shape: lookup, name, type and target handle.
                linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            }
            catch (ReflectiveOperationException error) {
                // The reflective exception is turned into a matching LinkageError before it is
                // stored.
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
        // The receiver comes first, then the listener and the list, matching invokeExact(self,
        // listener, list).
        return MethodType.methodType(Void.TYPE, new Class<?>[] { android.net.wifi.WifiNetworkScoreCache$CacheListener$1.class, android.net.wifi.WifiNetworkScoreCache.CacheListener.class, java.util.List.class });
    }

    private static java.lang.invoke.MethodHandle constructorHandle()
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // The body's type (CacheListener, List)void leaves out the receiver, which
                // findSpecial adds so the handle matches constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.net.wifi.WifiNetworkScoreCache$CacheListener$1.class, "$$robo$$android_net_wifi_WifiNetworkScoreCache_CacheListener_1$__constructor__", listType(), android.net.wifi.WifiNetworkScoreCache$CacheListener$1.class), null);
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

    private static java.lang.invoke.MethodType listType()
    {
        return MethodType.methodType(Void.TYPE, new Class<?>[] { android.net.wifi.WifiNetworkScoreCache.CacheListener.class, java.util.List.class });
    }

    private static void linkRun(android.net.wifi.WifiNetworkScoreCache$CacheListener$1 self)
    {
        Linkage linked;
        Linkage cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        else {
            linked = cached;
        }
        // The target receives only this instance and reads the listener and list from its fields.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(self);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
        return;
    }

    private static java.lang.invoke.MethodType runSiteType()
    {
        return MethodType.methodType(Void.TYPE, new Class<?>[] { android.net.wifi.WifiNetworkScoreCache$CacheListener$1.class });
    }

    private static java.lang.invoke.MethodHandle runHandle()
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(android.net.wifi.WifiNetworkScoreCache$CacheListener$1.class, "$$robo$$android_net_wifi_WifiNetworkScoreCache_CacheListener_1$run", noArgsType(), android.net.wifi.WifiNetworkScoreCache$CacheListener$1.class), null);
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

    private static java.lang.invoke.MethodType noArgsType()
    {
        return MethodType.methodType(Void.TYPE, new Class<?>[0]);
    }

    private static Object linkInitializing(android.net.wifi.WifiNetworkScoreCache$CacheListener$1 self)
    {
        Linkage linked;
        Linkage cached = Linkage.cells.get(5);
        if (cached == null) {
            try {
                // The initializing site uses the three-argument bootstrapInit, with no target
                // handle.
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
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
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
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

    private static java.lang.invoke.MethodType bootstrapInitType()
    {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static java.lang.invoke.MethodType initializingType()
    {
        return MethodType.methodType(Object.class, new Class<?>[] { android.net.wifi.WifiNetworkScoreCache$CacheListener$1.class });
    }

    /**
     * Lazily linked call sites and method handles, one cell per link; a failed link keeps its error.
     */
    private static final class Linkage
    {
        /**
         * Seven cells, indexed 0 to 6, each filled at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error)
        {
            // Only the first entry stored in a cell counts; reading the cell back gives a losing
            // thread the winner's entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            if (this.error != null) {
                // A stored linkage error is thrown on every get.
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
                // arguments[2] is the requested type; a site whose target type differs, for
                // example run's site not being void(instance), is rejected before it is cached.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                // Errors pass through, and other throwables become BootstrapMethodError so that
                // callers can store them as LinkageError.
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
            // A cause that is already a LinkageError is returned unchanged.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Starts from IncompatibleClassChangeError and narrows it by exception type; for
            // example, IllegalAccessException becomes IllegalAccessError.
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
            // The cause is set to the exception's own cause if present, else to the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            // The erased cast rethrows the throwable unchanged, so no value is ever returned.
            throw (T) thrown;
        }
    }
}
