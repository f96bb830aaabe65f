/*
 * Runs a delayed start on its own thread: once started, it sleeps for delayMs milliseconds, sets
 * the player's start delay to 0 and calls startImpl on the player. The constructor, run and the
 * per-instance data setup each go through a static helper. That helper links a CallSite on first
 * use through Robolectric's InvokeDynamicSupport, handing it the matching $$robo$$ method as the
 * implementation handle, then invokes the site's target. Linked sites, handles and linking errors
 * are kept by fixed index in the shared Linkage.cells array, so only one result per index is ever
 * stored and every instance reuses it.
 */
package android.media;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * A Thread subclass: Thread.start on the new thread ends up in run, which reaches the $$robo$$ run
 * body only through the cached call site.
 */
public class MediaPlayer$1 extends Thread implements ShadowedObject {

    private void $$robo$$android_media_MediaPlayer_1$__constructor__(android.media.MediaPlayer player, int i) {
    }

    /**
     * The thread waits delayMs and then starts the player. For delayMs 500 it sleeps about 500 ms;
     * for 0 it returns at once. A negative delayMs makes Thread.sleep throw
     * IllegalArgumentException, which is not caught here, so the thread ends before startImpl.
     */
    private final void $$robo$$android_media_MediaPlayer_1$run() {
        try {
            Thread.sleep(this.delayMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // This runs strictly before startImpl, so the start delay is already 0 when startImpl is
        // called.
        this.player.baseSetStartDelayMs(0);
        try {
            // An IllegalStateException from startImpl ends the thread quietly; any other runtime
            // exception propagates out of run.
            this.player.startImpl();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Both fields are assigned in the constructor before $$robo$init and constructSite. They are
     * then read by the run body on the new thread.
     */
    MediaPlayer player;
    int delayMs;

    private void __constructor__(android.media.MediaPlayer player, int i) {
        $$robo$$android_media_MediaPlayer_1$__constructor__(player, i);
    }

    /**
     * Order matters here. The fields come first, then the data object, then the dispatched
     * constructor body, so each step can rely on the ones before it.
     */
    MediaPlayer$1(android.media.MediaPlayer player, int i) {
        super();
        this.player = player;
        this.delayMs = i;
        $$robo$init();
        constructSite(this, player, i);
    }

    @Override
    public void run() {
        // Every run goes through runSite; the site for cells 3 and 4 is linked on the first call
        // from any instance.
        runSite(this);
    }

    /**
     * This constructor only creates the data object. It leaves player null and delayMs 0 and never
     * dispatches through constructSite.
     */
    public MediaPlayer$1() {
        $$robo$init();
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * The null check makes this idempotent: the first call stores the initSite result, and later
     * calls keep it.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public Object __robo_data__;

    /**
     * Uses cell 0. If the cell is empty, it links a site for "__constructor__" and stores it; a
     * LinkageError is stored instead, so later calls rethrow the same error without linking again.
     */
    private static void constructSite(MediaPlayer$1 instance, MediaPlayer p0, int p1) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the call shape (MediaPlayer$1, MediaPlayer, int)void to match the
        // target exactly; Linkage.site has already checked the target type against
        // constructorType.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, p0, p1);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Looks up InvokeDynamicSupport.bootstrap with an extra trailing int and binds 0 at position
     * 4. That leaves the four-parameter bootstrapType shape that Linkage.site calls. Cell 1 is
     * shared by constructSite and runSite.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError by failure,
                // so callers only ever see LinkageError from get.
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
    }
    
    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[] { MediaPlayer$1.class, MediaPlayer.class, Integer.TYPE });
    }
    
    /**
     * findSpecial with this class as the special caller binds the private $$robo$$ constructor
     * body directly. It prepends the receiver, giving (MediaPlayer$1, MediaPlayer, int)void, which
     * equals constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaPlayer$1.class, "$$robo$$android_media_MediaPlayer_1$__constructor__", constructorImplType(), MediaPlayer$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, new Class[] { MediaPlayer.class, Integer.TYPE });
    }
    
    /**
     * Same pattern as constructSite, but for run, using cells 3 and 4.
     */
    private static void runSite(MediaPlayer$1 p0) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodType runType() {
        return MethodType.methodType(Void.TYPE, new Class[] { MediaPlayer$1.class });
    }
    
    private static MethodHandle runHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaPlayer$1.class, "$$robo$$android_media_MediaPlayer_1$run", runImplType(), MediaPlayer$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(4, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    /**
     * It has no parameters because findSpecial adds the MediaPlayer$1 receiver, which makes the
     * handle match runType.
     */
    private static MethodType runImplType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }
    
    /**
     * Cells 5 and 6. The bootstrapInit site gets no implementation handle, only the name and type,
     * and its Object result becomes __robo_data__.
     */
    private static Object initSite(final MediaPlayer$1 p0) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(6, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[] { MediaPlayer$1.class });
    }
    
    // Caches each lazily linked call site or handle, or the error raised while linking it.
    private static final class Linkage
    {
        /**
         * Index map: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 run site, 4 run
         * handle, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells;
        /**
         * Every keep call in this class passes exactly one of value and error as null.
         */
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet installs only into an empty cell. If two threads race, the loser's Linkage
         * is dropped and both return the winner's, so all callers share one site or one error.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * The arguments are (lookup, name, type[, implementation]). The result must be a CallSite
         * whose target type equals arguments[2]. Errors pass through; any other throwable is
         * wrapped in BootstrapMethodError, a LinkageError that callers cache.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /**
         * A LinkageError cause is returned as-is. Otherwise, for example, NoSuchMethodException
         * becomes NoSuchMethodError, and an unlisted type such as ClassNotFoundException becomes
         * IncompatibleClassChangeError. The cause is set to the inner cause, or to the exception
         * itself when there is none.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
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
            error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return error;
        }
        
        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so the throwable leaves unchanged. The
            // RuntimeException return type is never produced and only lets callers write throw
            // Linkage.pass(...).
            throw (T) thrown;
        }
        
        static {
            // Seven slots cover indices 0 through 6; a new site or handle needs its own index and
            // a larger array.
            cells = new AtomicReferenceArray<Linkage>(7);
        }
    }
}
