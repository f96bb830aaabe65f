/*
 * Receives subtitle data from a MediaPlayer and passes it to each SubtitleTrack in the player's
 * mIndexTrackPairs list whose index equals the data's track index. The public constructor and
 * onSubtitleData send their calls through call sites that Robolectric's InvokeDynamicSupport
 * bootstraps build, and each site is given the private body as its implementation. Linked sites
 * and handles, or the LinkageError raised while linking them, are kept in the shared CELLS slots
 * and reused by every instance. Construction stores the player, then sets up the per-instance
 * data, then calls the constructor site.
 */
package android.media;

import android.util.Pair;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaPlayer$3 implements MediaPlayer.OnSubtitleDataListener, ShadowedObject {
	/**
	 * Slot 0 holds the constructor site, 1 the bootstrap handle, 2 the constructor body, 3 the
	 * onSubtitleData site, 4 its body, 5 the initializing site and 6 the handle to bootstrapInit.
	 */
	private static final AtomicReferenceArray<Linkage> CELLS = new AtomicReferenceArray<>(7);

	public Object __robo_data__;
	/**
	 * The player whose index and track pairs receive the data; it is null only after the
	 * no-argument constructor.
	 */
	MediaPlayer mediaPlayer;

	private void $$robo$$android_media_MediaPlayer_3$__constructor__(MediaPlayer mediaPlayer) {

	}

	private final void $$robo$$android_media_MediaPlayer_3$onSubtitleData(MediaPlayer mp, SubtitleData data) {
		int trackIndex = data.getTrackIndex();
		// Locking the list means other code that locks the same list cannot change it while the
		// loop runs.
		synchronized (this.mediaPlayer.mIndexTrackPairs) {
			for (Pair<Integer, SubtitleTrack> pair : this.mediaPlayer.mIndexTrackPairs) {
				// The null check on first comes before == unboxes it, so a null index cannot
				// throw. For example, with track index 2 and pairs (1, A), (2, B), (2, null) and
				// (null, C), only B gets the data; two pairs with a matching index and a track
				// would both get it.
				if (pair.first != null && pair.first == trackIndex && pair.second != null) {
					pair.second.onData(data);
				}
			}
		}
	}

	private void __constructor__(MediaPlayer mediaPlayer) {
		$$robo$$android_media_MediaPlayer_3$__constructor__(mediaPlayer);
	}

	MediaPlayer$3(MediaPlayer mediaPlayer) {
		// The player is stored before the data setup and the constructor site, so either of them
		// can already read it.
		this.mediaPlayer = mediaPlayer;
		$$robo$init();
		callConstructor(this, mediaPlayer);
	}

	/**
	 * Routed through the slot 3 call site, not straight to the private body.
	 */
	public void onSubtitleData(MediaPlayer mp, SubtitleData data) { callOnSubtitleData(this, mp, data); }

	public MediaPlayer$3() { $$robo$init(); }

	protected void $$robo$init() {
		// Runs callInitializing only while no data object exists yet.
		if (__robo_data__ == null) this.__robo_data__ = callInitializing(this);
	}

	public Object $$robo$getData() { return this.__robo_data__; }


	private static void callConstructor(MediaPlayer$3 self, MediaPlayer a) {
		Linkage l = CELLS.get(0);
		// On the first call the site is linked and stored in slot 0; a LinkageError from linking
		// is stored in its place, so each later call fails with that same error.
		if (l == null) { try { l = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null); } catch (LinkageError e) { l = Linkage.keep(0, null, e); } }
		// The casts make the types match constructorType exactly, as invokeExact requires;
		// throwables from the target are rethrown unchanged.
		try { ((CallSite) l.get()).getTarget().invokeExact((MediaPlayer$3) self, (MediaPlayer) a); } catch (Throwable t) { throw Linkage.pass(t); }
	}

	private static MethodHandle bootstrapHandle() {
		Linkage l = CELLS.get(1);
		if (l == null) {
			// The looked-up bootstrap has a trailing int that is fixed to 0 here, so the handle
			// ends up with bootstrapType's four parameters.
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
		return MethodType.methodType(void.class, new Class[] { MediaPlayer$3.class, MediaPlayer.class });
	}

	private static MethodHandle constructorHandle() {
		Linkage l = CELLS.get(2);
		if (l == null) {
			// findSpecial adds the receiver as the first parameter, so constructorImplType
			// (MediaPlayer) becomes constructorType (MediaPlayer$3, MediaPlayer), the type that
			// Linkage.site checks.
			try { l = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaPlayer$3.class, "$$robo$$android_media_MediaPlayer_3$__constructor__", constructorImplType(), MediaPlayer$3.class), null); }
			catch (ReflectiveOperationException e) { l = Linkage.keep(2, null, Linkage.failure(e)); }
			catch (LinkageError e) { l = Linkage.keep(2, null, e); }
		}
		return (MethodHandle) l.get();
	}

	private static MethodType constructorImplType() {
		return MethodType.methodType(void.class, new Class[] { MediaPlayer.class });
	}

	private static void callOnSubtitleData(MediaPlayer$3 self, MediaPlayer a, SubtitleData b) {
		Linkage l = CELLS.get(3);
		if (l == null) { try { l = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onSubtitleData", onSubtitleDataType(), onSubtitleDataHandle()), null); } catch (LinkageError e) { l = Linkage.keep(3, null, e); } }
		try { ((CallSite) l.get()).getTarget().invokeExact((MediaPlayer$3) self, (MediaPlayer) a,(SubtitleData) b); } catch (Throwable t) { throw Linkage.pass(t); }
	}

	private static MethodType onSubtitleDataType() {
		return MethodType.methodType(void.class, new Class[] { MediaPlayer$3.class, MediaPlayer.class, SubtitleData.class });
	}

	private static MethodHandle onSubtitleDataHandle() {
		Linkage l = CELLS.get(4);
		if (l == null) {
			// With the receiver added, onSubtitleDataImplType becomes onSubtitleDataType, the
			// three-parameter type that the slot 3 site must have.
			try { l = Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaPlayer$3.class, "$$robo$$android_media_MediaPlayer_3$onSubtitleData", onSubtitleDataImplType(), MediaPlayer$3.class), null); }
			catch (ReflectiveOperationException e) { l = Linkage.keep(4, null, Linkage.failure(e)); }
			catch (LinkageError e) { l = Linkage.keep(4, null, e); }
		}
		return (MethodHandle) l.get();
	}

	private static MethodType onSubtitleDataImplType() {
		return MethodType.methodType(void.class, new Class[] { MediaPlayer.class, SubtitleData.class });
	}

	private static Object callInitializing(MediaPlayer$3 self) {
		Linkage l = CELLS.get(5);
		// There is no implementation handle here; the target from bootstrapInit turns an instance
		// into the Object kept in __robo_data__.
		if (l == null) { try { l = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null); } catch (LinkageError e) { l = Linkage.keep(5, null, e); } }
		try { return (Object) ((CallSite) l.get()).getTarget().invokeExact((MediaPlayer$3) self); } catch (Throwable t) { throw Linkage.pass(t); }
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
		return MethodType.methodType(Object.class, new Class[] { MediaPlayer$3.class });
	}

	// Caches linked call sites and method handles (or the linkage error) per slot, like invokedynamic linkage.
	private static final class Linkage {
		final Object value;
		final LinkageError error;
		Linkage(Object v, LinkageError e) { this.value = v; this.error = e; }
		/**
		 * When several threads link at once, only the first Linkage is stored; each caller gets
		 * the stored one back, whether or not it was their own.
		 */
		static Linkage keep(int i, Object v, LinkageError e) { CELLS.compareAndSet(i, null, new Linkage(v, e)); return CELLS.get(i); }
		Object get() { if (this.error != null) throw this.error; return this.value; }
		/**
		 * Asks the bootstrap for a site and checks it against args[2], the requested MethodType; a
		 * wrong result type or target type ends in ClassCastException or WrongMethodTypeException,
		 * which the catch wraps in BootstrapMethodError.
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
		 * An IllegalAccessException becomes IllegalAccessError and a NoSuchFieldException becomes
		 * NoSuchFieldError; any other lookup exception becomes IncompatibleClassChangeError, and
		 * the cause is set to the original cause when there is one.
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
