/*
 * A completion listener: when onCompletion fires, it turns off the native routing callback of the
 * player it was built with and then stops that player. The constructor and onCompletion do not run
 * their private bodies directly. Each goes through a CallSite returned by Robolectric's
 * InvokeDynamicSupport bootstrap methods, and that call site's target is what executes. Call sites
 * and method handles are linked lazily on first use and cached once per class in the nested
 * Linkage table, so all instances share them. Each instance also gets a data slot, filled once
 * through a separate init call site before the constructor call site runs.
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

public class MediaPlayer$7 implements MediaPlayer.OnCompletionListener, ShadowedObject {
    /**
     * Per-instance data produced by the init call site; it stays null until $$robo$init runs and
     * is handed out through $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * The player this listener acts on; only the one-argument constructor sets it, so it stays
     * null for instances built with the no-argument constructor.
     */
    MediaPlayer player;

    /**
     * The body is empty; the constructor has already assigned player before the call site that
     * targets this handle runs.
     */
    private void $$robo$$android_media_MediaPlayer_7$__constructor__(MediaPlayer player) {
    }

    /**
     * The mp argument is ignored and the captured player is used instead; the routing callback is
     * disabled before baseStop is called.
     */
    private final void $$robo$$android_media_MediaPlayer_7$onCompletion(MediaPlayer mp) {
        player.tryToDisableNativeRoutingCallback();
        player.baseStop();
    }

    private void __constructor__(MediaPlayer player) {
        $$robo$$android_media_MediaPlayer_7$__constructor__(player);
    }

    /**
     * Order matters: player is stored first, then the data slot is filled, then the constructor
     * call site runs, so its target sees both.
     */
    MediaPlayer$7(MediaPlayer mediaPlayer) {
        this.player = mediaPlayer;
        $$robo$init();
        invokeConstructor(this, mediaPlayer);
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public void onCompletion(MediaPlayer mp) {
        invokeOnCompletion(this, mp);
    }

    /**
     * Only fills the data slot; player stays null and no constructor call site is invoked.
     */
    public MediaPlayer$7() {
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
     * bootstrap handle, 2 constructor body handle, 3 onCompletion site, 4 onCompletion body
     * handle, 5 init site, 6 init bootstrap handle.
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
            // thread's result is dropped and it reads back the winner, so every caller shares one
            // Linkage per cell.
            cells.compareAndSet(cell, null, new Linkage(obj, linkageError));
            return cells.get(cell);
        }

        Object get() {
            // Failures are cached as well, so a cell that failed once throws the same error on
            // every later use instead of retrying.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with args laid out as (lookup, name, type, extra...). It requires a
         * CallSite back whose target type equals args[2], the requested MethodType. Errors pass
         * through unchanged, and any other throwable is wrapped in BootstrapMethodError.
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
         * is. Otherwise, for example, a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError whose cause is that exception. Other exceptions with no more specific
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
     * On first call, links cell 0 by bootstrapping with the name __constructor__, the
     * (MediaPlayer$7, MediaPlayer)void type and the body handle. It then invokes the cached
     * target; invokeExact needs the argument types to match that type exactly, which site has
     * checked.
     */
    private static void invokeConstructor(MediaPlayer$7 self, MediaPlayer mediaPlayer) {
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
            ((CallSite) linkage2.get()).getTarget().invokeExact(self, mediaPlayer);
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
        return MethodType.methodType(Void.TYPE, new Class[]{MediaPlayer$7.class, MediaPlayer.class});
    }

    private static MethodHandle constructorImplHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as the caller gives a non-virtual handle to the
                // private body with the receiver prepended, so (MediaPlayer)void becomes
                // (MediaPlayer$7, MediaPlayer)void, matching constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaPlayer$7.class, "$$robo$$android_media_MediaPlayer_7$__constructor__", constructorImplType(), MediaPlayer$7.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(2, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, new Class[]{MediaPlayer.class});
    }

    /**
     * Follows the invokeConstructor pattern on cells 3 and 4, reusing constructorType because
     * onCompletion has the same void receiver-plus-MediaPlayer shape.
     */
    private static void invokeOnCompletion(MediaPlayer$7 self, MediaPlayer mediaPlayer) {
        Linkage linkage = Linkage.cells.get(3);
        Linkage linkage2 = linkage;
        if (linkage == null) {
            try {
                linkage2 = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onCompletion", constructorType(), onCompletionImplHandle()), null);
            } catch (LinkageError e) {
                linkage2 = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage2.get()).getTarget().invokeExact(self, mediaPlayer);
        } catch (Throwable e2) {
            throw Linkage.pass(e2);
        }
    }

    private static MethodHandle onCompletionImplHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // constructorImplType fits here too, since this body also takes one MediaPlayer
                // and returns void.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaPlayer$7.class, "$$robo$$android_media_MediaPlayer_7$onCompletion", constructorImplType(), MediaPlayer$7.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(4, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Links cell 5 through the init bootstrap with the name initializing and the type
     * (MediaPlayer$7)Object, passing no body handle. It then returns whatever the target produces
     * for this instance.
     */
    private static Object initializeData(MediaPlayer$7 self) {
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

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[]{MediaPlayer$7.class});
    }
}
