/*
 * Implements SubtitleController.Anchor for a MediaPlayer$2 owner. getSubtitleLooper returns the
 * Looper of owner.timeProvider.mEventHandler, and setSubtitleWidget reaches a body with no
 * statements. The constructor, both interface methods and the data setup each pass through a
 * static site helper that links a CallSite on first use via Robolectric's InvokeDynamicSupport,
 * then invokes its target. The shared Linkage.cells array holds nine entries, keyed by index:
 * sites, bootstrap handles, implementation handles, or the error that linking raised. The
 * one-argument constructor stores owner, creates the data object and only then dispatches the
 * constructor body.
 */
package android.media;

import android.os.Looper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Callers use it through SubtitleController.Anchor; each interface call is forwarded to a static
 * helper and from there to the call site's target.
 */
public class MediaPlayer$2$1 implements SubtitleController.Anchor, ShadowedObject {

    private void $$robo$$android_media_MediaPlayer_2_1$__constructor__(MediaPlayer$2 owner) {
    }

    private final void $$robo$$android_media_MediaPlayer_2_1$setSubtitleWidget(SubtitleTrack.RenderingWidget rw) {
    }

    private final Looper $$robo$$android_media_MediaPlayer_2_1$getSubtitleLooper() {
        // This reads through owner, so it needs the owner set by the one-argument constructor.
        // owner.timeProvider and its mEventHandler must both be non-null.
        return owner.timeProvider.mEventHandler.getLooper();
    }


    /**
     * Assigned before $$robo$init and constructSite run, so both can already see it; the public
     * no-argument constructor never assigns it.
     */
    MediaPlayer$2 owner;

    private void __constructor__(MediaPlayer$2 owner) {
        $$robo$$android_media_MediaPlayer_2_1$__constructor__(owner);
    }

    /**
     * Same fixed order as the other dispatched constructors: field, then data object, then the
     * linked constructor body through cell 0.
     */
    MediaPlayer$2$1(MediaPlayer$2 o0) {
        super();
        this.owner = o0;
        // This runs before constructSite, so __robo_data__ is set by the time the dispatched
        // constructor body executes.
        $$robo$init();
        constructSite(this, o0);
    }

    @Override
    public void setSubtitleWidget(SubtitleTrack.RenderingWidget rw) {
        // rw is passed unchanged to the call site for cells 3 and 4, including when it is null;
        // what runs is the site's target.
        setSubtitleWidgetSite(this, rw);
    }

    @Override
    public Looper getSubtitleLooper() {
        // Returns whatever the cell 5 site's target returns; the $$robo$$ body behind it follows
        // owner.timeProvider.mEventHandler.
        return getSubtitleLooperSite(this);
    }

    /**
     * Creates only the data object. owner stays null and no constructor body is dispatched.
     */
    public MediaPlayer$2$1() {
        $$robo$init();
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Not synchronized: two threads calling it at once on one instance could each run initSite,
     * and the last write wins.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public Object __robo_data__;

    /**
     * Cell 0 holds the constructor site, or the LinkageError raised while linking it; later calls
     * rethrow that same error.
     */
    private static void constructSite(MediaPlayer$2$1 instance, MediaPlayer$2 p0) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // The shape (MediaPlayer$2$1, MediaPlayer$2)void must equal constructorType exactly or
        // invokeExact throws WrongMethodTypeException.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, p0);
        }
        catch (Throwable thrown) {
            // pass rethrows the target's throwable unchanged, checked or not, so the caller sees
            // the body's own exception.
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Cell 1 is shared by the constructor, setSubtitleWidget and getSubtitleLooper sites. Binding
     * 0 as the fifth argument leaves the four-parameter shape of bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            }
            catch (ReflectiveOperationException error) {
                // The reflective failure is mapped to a LinkageError and cached, so every later
                // site link that needs this handle rethrows it.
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
        return MethodType.methodType(Void.TYPE, new Class[] { MediaPlayer$2$1.class, MediaPlayer$2.class });
    }
    
    /**
     * findSpecial binds the private body without virtual dispatch and prepends the receiver. The
     * resulting type (MediaPlayer$2$1, MediaPlayer$2)void equals constructorType, which
     * Linkage.site checks.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaPlayer$2$1.class, "$$robo$$android_media_MediaPlayer_2_1$__constructor__", constructorImplType(), MediaPlayer$2$1.class), null);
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
        return MethodType.methodType(Void.TYPE, new Class[] { MediaPlayer$2.class });
    }
    
    /**
     * Cells 3 and 4. On first use it links the site for "setSubtitleWidget" with the handle from
     * setSubtitleWidgetHandle; later calls read the cached cell.
     */
    private static void setSubtitleWidgetSite(MediaPlayer$2$1 p0, SubtitleTrack.RenderingWidget p1) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setSubtitleWidget", setSubtitleWidgetType(), setSubtitleWidgetHandle()), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * The receiver comes first, then the widget; this must equal the handle's type after
     * findSpecial adds the receiver to setSubtitleWidgetImplType.
     */
    private static MethodType setSubtitleWidgetType() {
        return MethodType.methodType(Void.TYPE, new Class[] { MediaPlayer$2$1.class, SubtitleTrack.RenderingWidget.class });
    }
    
    private static MethodHandle setSubtitleWidgetHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaPlayer$2$1.class, "$$robo$$android_media_MediaPlayer_2_1$setSubtitleWidget", setSubtitleWidgetImplType(), MediaPlayer$2$1.class), null);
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
    
    private static MethodType setSubtitleWidgetImplType() {
        return MethodType.methodType(Void.TYPE, new Class[] { SubtitleTrack.RenderingWidget.class });
    }
    
    /**
     * Cells 5 and 6. The returned Looper comes from the target. If linking failed, each call
     * throws the cached LinkageError instead.
     */
    private static Looper getSubtitleLooperSite(MediaPlayer$2$1 p0) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getSubtitleLooper", getSubtitleLooperType(), getSubtitleLooperHandle()), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            // The (Looper) cast is part of the invokeExact call shape: the return type must be
            // exactly Looper, matching getSubtitleLooperType.
            return (Looper) ((CallSite) linkage.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodType getSubtitleLooperType() {
        return MethodType.methodType(Looper.class, new Class[] { MediaPlayer$2$1.class });
    }
    
    /**
     * Resolves the private getSubtitleLooper body. A NoSuchMethodException here becomes a cached
     * NoSuchMethodError through failure.
     */
    private static MethodHandle getSubtitleLooperHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(MediaPlayer$2$1.class, "$$robo$$android_media_MediaPlayer_2_1$getSubtitleLooper", getSubtitleLooperImplType(), MediaPlayer$2$1.class), null);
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
    
    private static MethodType getSubtitleLooperImplType() {
        return MethodType.methodType(Looper.class, new Class[0]);
    }
    
    /**
     * Cells 7 and 8. bootstrapInit receives only the lookup, "initializing" and initType, with no
     * implementation handle. The Object result becomes __robo_data__.
     */
    private static Object initSite(final MediaPlayer$2$1 p0) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Looks up InvokeDynamicSupport.bootstrapInit with the three-parameter initBootstrapType and
     * binds no extra argument, unlike bootstrapHandle.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(8, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[] { MediaPlayer$2$1.class });
    }
    
    // Caches each lazily linked call site or handle, or the error raised while linking it.
    private static final class Linkage
    {
        /**
         * Index map: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 and 4
         * setSubtitleWidget, 5 and 6 getSubtitleLooper, 7 init site, 8 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * Only the first Linkage stored into a cell survives. Reading the cell back after
         * compareAndSet means a thread that lost a race uses the winner's value or error.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }
        
        /**
         * Callers cast the result to CallSite or MethodHandle according to the cell, so each index
         * must always hold the same kind of value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * arguments[2] is always the expected MethodType. For example, a getSubtitleLooper site
         * whose target type differs from (MediaPlayer$2$1)Looper raises WrongMethodTypeException,
         * which is wrapped in BootstrapMethodError and cached in cell 5.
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
         * Checks are in order and the later ones win, but the three exception types are distinct,
         * so at most one of them matches. Anything else stays IncompatibleClassChangeError.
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
            // Erasure makes the cast to T a no-op, so checked exceptions from invokeExact escape
            // the helpers without being declared.
            throw (T) thrown;
        }
        
        static {
            // Nine slots match indices 0 through 8; any added site or handle needs its own index
            // and a larger size here.
            cells = new AtomicReferenceArray<Linkage>(9);
        }
    }
}
