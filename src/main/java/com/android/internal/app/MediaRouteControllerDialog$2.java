/*
 * Forwards a volume slider's touch and progress callbacks to private handlers that update the
 * enclosing dialog. Each public entry point, and each constructor, resolves a CallSite on first
 * use through a bootstrap method found in InvokeDynamicSupport, then invokes that site's target
 * with the same arguments. Method handles and call sites are cached in one shared array of Linkage
 * cells, so linking happens at most once per cell, and a linking failure is cached and rethrown on
 * every later call. The private handlers read and write the outer dialog's touched flag, slider
 * and route.
 */
package com.android.internal.app;

import android.widget.SeekBar;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Listens for changes to slider values initiated by user touches.
 */
public class MediaRouteControllerDialog$2 implements SeekBar.OnSeekBarChangeListener, ShadowedObject {
    /**
     * Builds one runnable per listener and keeps it in a field, because removeCallbacks matches by
     * instance and onStartTrackingTouch must cancel exactly the runnable that onStopTrackingTouch
     * posted.
     */
    private void $$robo$$com_android_internal_app_MediaRouteControllerDialog_2$__constructor__(
        MediaRouteControllerDialog dialog) {

        mStopTrackingTouch = new MediaRouteControllerDialog$2$1(this);
    }

    private final void $$robo$$com_android_internal_app_MediaRouteControllerDialog_2$onStartTrackingTouch(
        SeekBar seekBar) {
        // A set flag means an earlier release may still have the runnable queued; removing it
        // stops it from running while this new touch is in progress. Otherwise the flag is set for
        // the first time.
        if (this$0.mVolumeSliderTouched) {
            this$0.mVolumeSlider.removeCallbacks(mStopTrackingTouch);
        } else {
            this$0.mVolumeSliderTouched = true;
        }
    }

    private final void $$robo$$com_android_internal_app_MediaRouteControllerDialog_2$onStopTrackingTouch(
        SeekBar seekBar) {
        // The delay leaves a window in which a new touch can cancel the pending runnable.
        this$0.mVolumeSlider.postDelayed(mStopTrackingTouch, MediaRouteControllerDialog.VOLUME_UPDATE_DELAY_MILLIS);
    }

    private final void $$robo$$com_android_internal_app_MediaRouteControllerDialog_2$onProgressChanged(
        SeekBar seekBar,
        int progress,
        boolean fromUser) {
        // Only user drags send a volume request; progress changed by code reports fromUser as
        // false and sends nothing.
        if (fromUser) {
            this$0.mRoute.requestSetVolume(progress);
        }
    }

    /**
     * Stays null when the instance comes from the no-argument constructor, which skips the
     * constructor body.
     */
    private Runnable mStopTrackingTouch;

    /**
     * Assigned before $$robo$init and before the constructor call site runs, so the linked
     * constructor body can already reach the dialog.
     */
    MediaRouteControllerDialog this$0;
    /**
     * Filled once per instance by $$robo$init with whatever the initializing call site returns;
     * $$robo$getData exposes it unchanged.
     */
    public Object __robo_data__; public Object $$robo$getData(){return __robo_data__;}

    /**
     * Plain forwarder to the constructor body, with the dialog as its only argument.
     */
    private void __constructor__(MediaRouteControllerDialog dialog) {
        $$robo$$com_android_internal_app_MediaRouteControllerDialog_2$__constructor__(dialog);
    }

    /**
     * Order matters: the outer reference comes first, then the per-instance data, then the linked
     * constructor body that builds the runnable.
     */
    MediaRouteControllerDialog$2(MediaRouteControllerDialog dialog) {
        this.this$0 = dialog;
        $$robo$init();
        // Cell 0 holds the constructor call site. Two threads may both see null and both link, but
        // keep's compare-and-set keeps only the first result and both go on with it.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0,
                    Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()),
                    null);
            } catch (LinkageError error) {
                // A linking error is stored instead of a site, so every later construction throws
                // that same error from linkage.get().
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the call-site type to match (MediaRouteControllerDialog$2,
        // MediaRouteControllerDialog)void exactly; anything thrown inside passes out unwrapped
        // through Linkage.pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(this, dialog);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Called when the user touches the slider to change the volume.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Cell 3 caches the call site for this callback; its target type must equal
        // seekBarCallType, with the receiver as the leading parameter.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3,
                    Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "onStartTrackingTouch", seekBarCallType(), startTrackingHandle()),
                    null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(this, seekBar);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Same lazy pattern on cell 5, which is linked to the private stop handler through the
        // handle in cell 6.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5,
                    Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "onStopTrackingTouch", seekBarCallType(), stopTrackingHandle()),
                    null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(this, seekBar);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Cell 7 holds the progress site; the int and boolean stay primitive through invokeExact
        // because progressCallType declares them as int and boolean.
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7,
                    Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "onProgressChanged", progressCallType(), progressChangedHandle()),
                    null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(this, seekBar, progress, fromUser);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Runs only the per-instance data setup; no call site is linked and neither this$0 nor the
     * runnable is assigned.
     */
    public MediaRouteControllerDialog$2() {
        $$robo$init();
    }

    /**
     * The null check keeps the initializing site from being invoked twice for one instance, even
     * when a constructor calls this after the data is already set.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInitializing(this);
        }
    }

    /**
     * Immutable record holding either a linked value or the LinkageError that linking raised,
     * never reset once stored in a cell.
     */
    private static final class Linkage {
        /**
         * Cells 0, 3, 5, 7 and 9 hold call sites for the constructor, the three callbacks and
         * initialization; 1 and 10 hold bootstrap handles; 2, 4, 6 and 8 hold the private
         * implementation handles. The size of 11 covers indexes 0 through 10.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;
    
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
    
        static Linkage keep(int n, Object value, LinkageError error) {
            // compareAndSet only writes an empty cell, so a losing thread's value is dropped and
            // the returned linkage is always the one actually stored.
            cells.compareAndSet(n, null, new Linkage(value, error));
            return cells.get(n);
        }
    
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
    
        /**
         * Arguments are the lookup, the name, the expected MethodType and optionally an
         * implementation handle; index 2 is therefore the type the returned site's target must
         * match.
         */
        static Object createCallSite(MethodHandle bootstrap, Object... arguments) {
            final Object result;
            try {
                result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                // Errors such as the ClassCastException-free WrongMethodTypeException path pass
                // through as they are; any checked or runtime exception becomes a
                // BootstrapMethodError with it as the cause.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
            return result;
        }
    
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // A bootstrap with fewer than two parameters, or whose first parameter is not a
                // Lookup, is rejected before it is called.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class at index 2 converts the bootstrap's result to
                // that class, so a result of the wrong type fails here and is wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already carried as the cause is returned as it is, without a new
            // wrapper.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The default is IncompatibleClassChangeError, replaced by a narrower type for the
            // three known exceptions; for example NoSuchMethodException("m") becomes
            // NoSuchMethodError("m") whose cause is that exception, or its own cause when it has
            // one.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
    
        /**
         * T is inferred as RuntimeException at each call site, so any Throwable, checked ones
         * included, is rethrown as it is with no wrapping; the return type lets callers write
         * throw and satisfy flow analysis.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static Object linkInitializing(MediaRouteControllerDialog$2 instance) {
        // Cell 9 caches the initializing site; unlike the others it gets no implementation handle,
        // so createCallSite receives only lookup, name and type.
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9,
                    Linkage.createCallSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
                    null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Cell 10 holds bootstrapInit looked up with the three-parameter initBootstrapType;
        // reflective failures are mapped to a LinkageError by failure before caching.
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10,
                    MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                    null);

            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(10, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // The static bootstrap is found with a trailing int parameter, and insertArguments
                // binds 0 at position 4, leaving the handle with the four parameters of
                // bootstrapType.
                linkage = Linkage.keep(1,
                    MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0),
                    null);

            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        final MethodType temp = MethodType.methodType(CallSite.class, new Class<?>[] {
            MethodHandles.Lookup.class ,
            String.class ,
            MethodType.class ,
        });
        return temp;
    }

    private static MethodType bootstrapType() {
        // Lookup, name and type are followed by the implementation handle that each createCallSite
        // call passes last.
        final MethodType temp = MethodType.methodType(CallSite.class, new Class<?>[] {
            MethodHandles.Lookup.class ,
            String.class ,
            MethodType.class ,
            MethodHandle.class ,
        });
       return temp;
    }

    private static MethodType initType() {
        // The initializing site takes the instance and returns the object stored in __robo_data__.
        final MethodType temp = MethodType.methodType(Object.class, new Class<?>[] {
            MediaRouteControllerDialog$2.class ,
        });
        return temp;
    }

    /**
     * The receiver comes first because a findSpecial handle takes it as an explicit leading
     * parameter; this is the type createCallSite checks the constructor site against.
     */
    private static MethodType constructorType() {
        final MethodType temp = MethodType.methodType(void.class, new Class<?>[] {
            MediaRouteControllerDialog$2.class  ,
            MediaRouteControllerDialog.class  ,
        });
       return temp;
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as the caller binds the private constructor body
                // without virtual dispatch; the resulting handle type equals constructorType,
                // outerType plus the receiver.
                linkage = Linkage.keep(2,
                    MethodHandles.lookup().findSpecial(MediaRouteControllerDialog$2.class,
                            "$$robo$$com_android_internal_app_MediaRouteControllerDialog_2$__constructor__",
                            outerType(),
                            MediaRouteControllerDialog$2.class),
                    null);

            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Parameters without the receiver, as findSpecial expects them.
     */
    private static MethodType outerType() {
        final MethodType temp = MethodType.methodType(void.class, new Class<?>[] {
            MediaRouteControllerDialog.class  ,
        });
       return temp;
    }

    private static MethodHandle startTrackingHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // Cell 4 caches the private start handler; its handle type is seekBarType with the
                // receiver added, matching seekBarCallType.
                linkage = Linkage.keep(4,
                    MethodHandles.lookup().findSpecial(MediaRouteControllerDialog$2.class,
                            "$$robo$$com_android_internal_app_MediaRouteControllerDialog_2$onStartTrackingTouch",
                            seekBarType(),
                            MediaRouteControllerDialog$2.class),
                    null);

            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(4, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType seekBarCallType() {
        final MethodType temp = MethodType.methodType(void.class, new Class<?>[] {
            MediaRouteControllerDialog$2.class  ,
            SeekBar.class  ,
        });
       return temp;
    }

    private static MethodHandle stopTrackingHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // Cell 6 caches the private stop handler, found the same way as the start handler.
                linkage = Linkage.keep(6,
                    MethodHandles.lookup().findSpecial(MediaRouteControllerDialog$2.class,
                            "$$robo$$com_android_internal_app_MediaRouteControllerDialog_2$onStopTrackingTouch",
                            seekBarType(),
                            MediaRouteControllerDialog$2.class),
                    null);

            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(6, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Declared parameters of the two touch handlers, without the receiver.
     */
    private static MethodType seekBarType() {
        final MethodType temp = MethodType.methodType(void.class, new Class<?>[] {
            SeekBar.class  ,
        });
       return temp;
    }

    private static MethodHandle progressChangedHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                // Cell 8 caches the private progress handler; its handle type becomes
                // progressCallType once findSpecial adds the receiver.
                linkage = Linkage.keep(8,
                    MethodHandles.lookup().findSpecial(MediaRouteControllerDialog$2.class,
                            "$$robo$$com_android_internal_app_MediaRouteControllerDialog_2$onProgressChanged",
                            progressType(),
                            MediaRouteControllerDialog$2.class),
                    null);

            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(8, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType progressType() {
        // Declared parameters of the progress handler, without the receiver.
        final MethodType temp = MethodType.methodType(void.class, new Class<?>[] {
            SeekBar.class  ,
            int.class ,
            boolean.class ,
        });
       return temp;
    }

    private static MethodType progressCallType() {
        // Expected type of the progress call site, with the receiver first, as invokeExact in
        // onProgressChanged requires.
        final MethodType temp = MethodType.methodType(void.class, new Class<?>[] {
            MediaRouteControllerDialog$2.class  ,
            SeekBar.class  ,
            int.class ,
            boolean.class ,
        });
       return temp;
    }
}
