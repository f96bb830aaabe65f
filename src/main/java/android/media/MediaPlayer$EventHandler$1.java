/*
 * A Runnable that, when run, delivers one SubtitleData to an external subtitle listener, passing
 * the media player held by the given event handler. Its constructor and run do not call their
 * private bodies directly; each goes through a CallSite returned by Robolectric's
 * InvokeDynamicSupport bootstrap methods, and that target is what executes. Call sites and method
 * handles, including failed links, are linked lazily and cached once per class in the nested
 * Linkage table, shared by every instance. Each instance first gets a data slot through a separate
 * init call site, which the three-argument constructor fills after storing its fields and before
 * invoking its constructor call site.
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

public class MediaPlayer$EventHandler$1 implements Runnable, ShadowedObject {
    /**
     * Per-instance data produced by the init call site; it stays null until $$robo$init runs and
     * is handed out through $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * The listener notified by run; only the three-argument constructor sets it.
     */
    MediaPlayer.OnSubtitleDataListener extSubtitleListener;
    /**
     * The subtitle payload, handed to the listener as is.
     */
    SubtitleData data;
    /**
     * Supplies the player argument; run reads handler.mMediaPlayer when it executes, not at
     * construction, so it sees whatever the handler holds at that moment.
     */
    MediaPlayer.EventHandler handler;

    /**
     * The body is empty; the constructor has already assigned all three fields before the call
     * site that targets this handle runs.
     */
    private void $$robo$$android_media_MediaPlayer_EventHandler_1$__constructor__(MediaPlayer.EventHandler handler, MediaPlayer.OnSubtitleDataListener onSubtitleDataListener, SubtitleData data) {
    }

    /**
     * Needs all three fields set; with the no-argument constructor they stay null, and this line
     * would throw NullPointerException.
     */
    private final void $$robo$$android_media_MediaPlayer_EventHandler_1$run() {
        this.extSubtitleListener.onSubtitleData(this.handler.mMediaPlayer, this.data);
    }

    private void __constructor__(MediaPlayer.EventHandler handler, MediaPlayer.OnSubtitleDataListener onSubtitleDataListener, SubtitleData data) {
        $$robo$$android_media_MediaPlayer_EventHandler_1$__constructor__(handler, onSubtitleDataListener, data);
    }

    MediaPlayer$EventHandler$1(MediaPlayer.EventHandler eventHandler, MediaPlayer.OnSubtitleDataListener onSubtitleDataListener, SubtitleData subtitleData) {
        // Order matters: the fields are stored first, then the data slot is filled, then the
        // constructor call site runs, so its target sees both.
        this.handler = eventHandler;
        this.extSubtitleListener = onSubtitleDataListener;
        this.data = subtitleData;
        $$robo$init();
        invokeConstructor(this, eventHandler, onSubtitleDataListener, subtitleData);
    }

    @Override // java.lang.Runnable
    public void run() {
        // Dispatches through the call site in cell 3 rather than calling the private body
        // directly.
        invokeRun(this);
    }

    /**
     * Only fills the data slot; the three fields stay null and no constructor call site is
     * invoked.
     */
    public MediaPlayer$EventHandler$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes initialization happen once per instance, even though both
        // constructors call this.
        if (__robo_data__ == null) {
            __robo_data__ = initializeData(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * A shared cache of link results: each of the seven cells holds either a linked value or the
     * LinkageError that linking threw. The cells are used as follows: 0 constructor site, 1
     * bootstrap handle, 2 constructor body handle, 3 run site, 4 run body handle, 5 init site, 6
     * init bootstrap handle.
     */
    private static final class Linkage {
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(Object obj, LinkageError linkageError) {
            this.value = obj;
            this.error = linkageError;
        }

        static Linkage keep(int cell, Object obj, LinkageError linkageError) {
            // compareAndSet from null means the first thread to store a cell wins; a racing
            // thread's result is dropped and it reads back the winner, so all callers share one
            // Linkage per cell.
            cells.compareAndSet(cell, null, new Linkage(obj, linkageError));
            return cells.get(cell);
        }

        Object get() {
            // Failures are cached as well, so a cell that failed once throws the same error on
            // every later use instead of relinking.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with args laid out as (lookup, name, type, extra...). It requires a
         * CallSite whose target type equals args[2], the requested MethodType. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapper, Object... args) {
            try {
                Object result = bootstrapper.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callsite = (CallSite) result;
                if (!callsite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callsite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrapper, Object... args) {
            try {
                if (bootstrapper.type().parameterCount() >= 2 && bootstrapper.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrapper.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
         * is. Otherwise, for example, an IllegalAccessException with no cause becomes an
         * IllegalAccessError whose cause is that exception. Other exceptions with no more specific
         * mapping become IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            Throwable t;
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError t2 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                t2 = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                t2 = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                t2 = new NoSuchFieldError(e.getMessage());
            }
            if (e.getCause() == null) {
                t = e;
            } else {
                t = e.getCause();
            }
            t2.initCause(t);
            return t2;
        }

        // Rethrows any throwable without the caller having to declare it.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * On first call, links cell 0 with the name __constructor__, the four-parameter
     * constructorType and the body handle. It then calls the cached target with invokeExact, whose
     * argument types must match that type exactly.
     */
    private static void invokeConstructor(MediaPlayer$EventHandler$1 self, MediaPlayer.EventHandler eventHandler, MediaPlayer.OnSubtitleDataListener onSubtitleDataListener, SubtitleData subtitleData) {
        Linkage linkage = Linkage.cells.get(0);
        Linkage linkage2 = linkage;
        if (linkage == null) {
            try {
                linkage2 = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle()), null);
            } catch (LinkageError e) {
                linkage2 = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linkage2.get()).getTarget().invokeExact(self, eventHandler, onSubtitleDataListener, subtitleData);
        } catch (Throwable e2) {
            // pass never returns normally; the throw only ends the path for the compiler, and
            // checked throwables from the target leave unwrapped.
            throw Linkage.pass(e2);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // The looked-up bootstrap takes a trailing int; insertArguments fixes it to 0 at
                // position 4, leaving the four-argument bootstrapType shape that site calls with
                // (lookup, name, type, bodyHandle).
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(1, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{MediaPlayer$EventHandler$1.class, MediaPlayer.EventHandler.class, MediaPlayer.OnSubtitleDataListener.class, SubtitleData.class});
    }

    private static MethodHandle constructorImplHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as the caller gives a non-virtual handle to the
                // private body with the receiver prepended. The three parameters of
                // constructorImplType become the four of constructorType, so the bootstrap gets a
                // handle matching the call site.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaPlayer$EventHandler$1.class, "$$robo$$android_media_MediaPlayer_EventHandler_1$__constructor__", constructorImplType(), MediaPlayer$EventHandler$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(2, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, new Class[]{MediaPlayer.EventHandler.class, MediaPlayer.OnSubtitleDataListener.class, SubtitleData.class});
    }

    /**
     * Follows the invokeConstructor pattern on cells 3 and 4, with run's own types because run
     * takes no arguments.
     */
    private static void invokeRun(MediaPlayer$EventHandler$1 self) {
        Linkage linkage = Linkage.cells.get(3);
        Linkage linkage2 = linkage;
        if (linkage == null) {
            try {
                linkage2 = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runImplHandle()), null);
            } catch (LinkageError e) {
                linkage2 = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage2.get()).getTarget().invokeExact(self);
        } catch (Throwable e2) {
            throw Linkage.pass(e2);
        }
    }

    /**
     * The call site type carries only the receiver, since run takes no parameters and returns
     * void.
     */
    private static MethodType runType() {
        return MethodType.methodType(Void.TYPE, new Class[]{MediaPlayer$EventHandler$1.class});
    }

    private static MethodHandle runImplHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // runImplType has no parameters, and findSpecial prepends the receiver, so this
                // handle's type becomes (MediaPlayer$EventHandler$1)void, equal to runType.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaPlayer$EventHandler$1.class, "$$robo$$android_media_MediaPlayer_EventHandler_1$run", runImplType(), MediaPlayer$EventHandler$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(4, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType runImplType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    /**
     * Links cell 5 through the init bootstrap with the name initializing and the type
     * (MediaPlayer$EventHandler$1)Object, passing no body handle. It then returns whatever the
     * target produces for this instance.
     */
    private static Object initializeData(MediaPlayer$EventHandler$1 self) {
        Linkage linkage = Linkage.cells.get(5);
        Linkage linkage2 = linkage;
        if (linkage == null) {
            try {
                linkage2 = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linkage2 = Linkage.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linkage2.get()).getTarget().invokeExact(self);
        } catch (Throwable e2) {
            throw Linkage.pass(e2);
        }
    }

    private static MethodHandle initHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // bootstrapInit is looked up with the three-parameter initBootstrapType, so,
                // unlike bootstrapHandle, no trailing argument needs binding.
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(6, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The init call site takes only the instance and returns the object stored in __robo_data__.
     */
    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[]{MediaPlayer$EventHandler$1.class});
    }
}
