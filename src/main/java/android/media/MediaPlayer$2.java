/*
 * Runs once as a task that builds a SubtitleController for the stored MediaPlayer from the current
 * application and the time provider, gives it an anchor made from this instance, and then tells
 * the handler thread's looper to quit. The public constructor and run never run their bodies
 * directly: each goes through a CallSite that Robolectric's InvokeDynamicSupport bootstrap methods
 * produce, with the handle to the private body passed in as the implementation. Each call site and
 * handle is linked on first use and kept in one slot of CELLS, which all instances share. A
 * linking failure is kept in the same slot, so later calls rethrow it.
 */
package android.media;

import android.app.ActivityThread;
import android.os.HandlerThread;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaPlayer$2 implements Runnable, ShadowedObject {
	/**
	 * Slots by index: 0 constructor call site, 1 bootstrap handle, 2 constructor body handle, 3
	 * run call site, 4 run body handle, 5 initializing call site, 6 its bootstrap handle.
	 */
	private static final AtomicReferenceArray<Linkage> CELLS = new AtomicReferenceArray<>(7);

	/**
	 * Set once per instance from the "initializing" call site and returned by $$robo$getData.
	 */
	public Object __robo_data__;
	MediaPlayer mediaPlayer;
	MediaPlayer.TimeProvider timeProvider;
	HandlerThread thread;

	private void $$robo$$android_media_MediaPlayer_2$__constructor__(MediaPlayer mediaPlayer, MediaPlayer.TimeProvider timeProvider, HandlerThread thread) {

	}

	/**
	 * The controller is stored on the player before setAnchor is called, and the looper is stopped
	 * last; quitSafely lets messages already due be handled before the loop ends.
	 */
	private final void $$robo$$android_media_MediaPlayer_2$run() {
		this.mediaPlayer.mSubtitleController = new SubtitleController(ActivityThread.currentApplication(),
				this.timeProvider, this.mediaPlayer);
		this.mediaPlayer.mSubtitleController.setAnchor(new MediaPlayer$2$1(this));
		this.thread.getLooper().quitSafely();
	}

	private void __constructor__(MediaPlayer mediaPlayer, MediaPlayer.TimeProvider timeProvider, HandlerThread thread) {
		$$robo$$android_media_MediaPlayer_2$__constructor__(mediaPlayer, timeProvider, thread);
	}

	/**
	 * The fields are assigned before the data setup and the constructor call site run, so whatever
	 * those route to already sees them set.
	 */
	MediaPlayer$2(MediaPlayer mediaPlayer, MediaPlayer.TimeProvider timeProvider, HandlerThread thread) {
		this.mediaPlayer = mediaPlayer;
		this.timeProvider = timeProvider;
		this.thread = thread;
		$$robo$init();
		callConstructor(this, mediaPlayer, timeProvider, thread);
	}

	/**
	 * Dispatches through the slot 3 call site, whose implementation is the private run body.
	 */
	public void run() { callRun(this); }

	/**
	 * Only sets up per-instance data and leaves the three fields null.
	 */
	public MediaPlayer$2() { $$robo$init(); }

	protected void $$robo$init() {
		// The null check keeps the first data object if this method runs more than once.
		if (__robo_data__ == null) this.__robo_data__ = callInitializing(this);
	}

	public Object $$robo$getData() { return this.__robo_data__; }


	private static void callConstructor(MediaPlayer$2 self, MediaPlayer a,MediaPlayer.TimeProvider b, HandlerThread c) {
		Linkage l = CELLS.get(0);
		// On first use this links the site through the shared bootstrap; if linking throws a
		// LinkageError, that error is stored, so each later call rethrows it without trying again.
		if (l == null) { try { l = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null); } catch (LinkageError e) { l = Linkage.keep(0, null, e); } }
		// invokeExact needs the static argument types to match constructorType exactly, hence the
		// casts; anything the target throws, checked or not, is rethrown unchanged through pass.
		try { ((CallSite) l.get()).getTarget().invokeExact((MediaPlayer$2) self, (MediaPlayer) a,(MediaPlayer.TimeProvider) b,(HandlerThread) c); } catch (Throwable t) { throw Linkage.pass(t); }
	}

	private static MethodHandle bootstrapHandle() {
		Linkage l = CELLS.get(1);
		if (l == null) {
			// Finds bootstrap with a trailing int parameter and binds that int, at position 4, to
			// 0, which leaves a handle with bootstrapType's four parameters.
			try { l = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null); }
			catch (ReflectiveOperationException e) { l = Linkage.keep(1, null, Linkage.failure(e)); }
			catch (LinkageError e) { l = Linkage.keep(1, null, e); }
		}
		return (MethodHandle) l.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
	}

	private static MethodType constructorType() {
		return MethodType.methodType(void.class, new Class[] { MediaPlayer$2.class, MediaPlayer.class, MediaPlayer.TimeProvider.class, HandlerThread.class });
	}

	private static MethodHandle constructorHandle() {
		Linkage l = CELLS.get(2);
		if (l == null) {
			// findSpecial binds the private body without virtual dispatch and puts the receiver
			// first, so the three-parameter constructorImplType becomes the four-parameter
			// constructorType that Linkage.site checks.
			try { l = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaPlayer$2.class, "$$robo$$android_media_MediaPlayer_2$__constructor__", constructorImplType(), MediaPlayer$2.class), null); }
			catch (ReflectiveOperationException e) { l = Linkage.keep(2, null, Linkage.failure(e)); }
			catch (LinkageError e) { l = Linkage.keep(2, null, e); }
		}
		return (MethodHandle) l.get();
	}

	private static MethodType constructorImplType() {
		return MethodType.methodType(void.class, new Class[] { MediaPlayer.class, MediaPlayer.TimeProvider.class, HandlerThread.class });
	}

	private static void callRun(MediaPlayer$2 self) {
		Linkage l = CELLS.get(3);
		if (l == null) { try { l = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null); } catch (LinkageError e) { l = Linkage.keep(3, null, e); } }
		try { ((CallSite) l.get()).getTarget().invokeExact((MediaPlayer$2) self); } catch (Throwable t) { throw Linkage.pass(t); }
	}

	private static MethodType runType() {
		return MethodType.methodType(void.class, new Class[] { MediaPlayer$2.class });
	}

	private static MethodHandle runHandle() {
		Linkage l = CELLS.get(4);
		if (l == null) {
			// Putting the receiver first turns the empty runImplType into runType, whose only
			// parameter is MediaPlayer$2.
			try { l = Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaPlayer$2.class, "$$robo$$android_media_MediaPlayer_2$run", runImplType(), MediaPlayer$2.class), null); }
			catch (ReflectiveOperationException e) { l = Linkage.keep(4, null, Linkage.failure(e)); }
			catch (LinkageError e) { l = Linkage.keep(4, null, e); }
		}
		return (MethodHandle) l.get();
	}

	private static MethodType runImplType() {
		return MethodType.methodType(void.class, new Class[] {  });
	}

	private static Object callInitializing(MediaPlayer$2 self) {
		Linkage l = CELLS.get(5);
		// This site comes from bootstrapInit, which takes no implementation handle; its target
		// maps an instance to the Object stored in __robo_data__.
		if (l == null) { try { l = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null); } catch (LinkageError e) { l = Linkage.keep(5, null, e); } }
		try { return (Object) ((CallSite) l.get()).getTarget().invokeExact((MediaPlayer$2) self); } catch (Throwable t) { throw Linkage.pass(t); }
	}

	private static MethodHandle initHandle() {
		Linkage l = CELLS.get(6);
		if (l == null) {
			try { l = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); }
			catch (ReflectiveOperationException e) { l = Linkage.keep(6, null, Linkage.failure(e)); }
			catch (LinkageError e) { l = Linkage.keep(6, null, e); }
		}
		return (MethodHandle) l.get();
	}

	private static MethodType initBootstrapType() {
		return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType initType() {
		return MethodType.methodType(Object.class, new Class[] { MediaPlayer$2.class });
	}

	// Caches linked call sites and method handles (or the linkage error) per slot, like invokedynamic linkage.
	private static final class Linkage {
		final Object value;
		final LinkageError error;
		Linkage(Object v, LinkageError e) { this.value = v; this.error = e; }
		/**
		 * compareAndSet fills only an empty slot and the slot is then read back, so threads that
		 * link at the same time all use the first stored Linkage.
		 */
		static Linkage keep(int i, Object v, LinkageError e) { CELLS.compareAndSet(i, null, new Linkage(v, e)); return CELLS.get(i); }
		Object get() { if (this.error != null) throw this.error; return this.value; }
		/**
		 * args are lookup, name, requested MethodType and any extras, so args[2] is the requested
		 * type; a result that is not a CallSite or has another target type is rejected, Errors
		 * pass through, and other throwables are wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return site;
			} catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
		}
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
		}
		/**
		 * Maps a lookup exception to the matching linkage error: a NoSuchMethodException with no
		 * cause becomes a NoSuchMethodError caused by that exception, and a cause that is already
		 * a LinkageError is returned as it is.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
			LinkageError err = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
			err.initCause(e.getCause() == null ? e : e.getCause());
			return err;
		}
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
	}
}
