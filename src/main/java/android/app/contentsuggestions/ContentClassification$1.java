/*
 * Builds ContentSelection objects from a Parcel and makes arrays of them, but the public
 * createFromParcel and newArray methods do not do the work themselves. Each one goes through a
 * call site that Robolectric's InvokeDynamicSupport.bootstrap builds, and that site's target is a
 * special-invocation handle to the matching private $$robo$$ method. The constructor first fills
 * __robo_data__ through an "initializing" site from bootstrapInit, then runs its own body through
 * a site in the same way. Each site, handle or linking error is stored in a static Linkage$ slot
 * that all instances share, and only the first result stored in a slot is kept.
 */
package android.app.contentsuggestions;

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

public class ContentClassification$1 implements Parcelable.Creator<ContentClassification>,ShadowedObject
{
	public Object __robo_data__;
	private final ContentClassification $$robo$$android_app_contentsuggestions_ContentClassification_1$createFromParcel(Parcel source)
	{
		// Reads a string and then a bundle, so the parcel must hold them in that order; they
		// become the two constructor arguments.
		return new ContentClassification(source.readString(), source.readBundle());
	}
	private final ContentClassification[] $$robo$$android_app_contentsuggestions_ContentClassification_1$newArray(int size)
	{
		// A size of zero gives an empty array; a negative size throws NegativeArraySizeException.
		return new ContentClassification[size];
	}
	private void __constructor__()
	{
		$$robo$$android_app_contentsuggestions_ContentClassification_1$__constructor__();

	}
	private void $$robo$$android_app_contentsuggestions_ContentClassification_1$__constructor__()
	{
	}
	ContentClassification$1()
	{
		// Init runs first, so __robo_data__ is already filled when the constructor site is linked
		// and invoked.
		$$robo$init();
		linkConstructor(this);
	}
	protected void $$robo$init()
	{
		// The null check keeps any existing value, so a repeated call leaves the first data in
		// place.
		if (__robo_data__ == null)
		{__robo_data__ = linkInit(this);
	}}
	public Object $$robo$getData()
	{
		return __robo_data__;
	}
	private static void linkConstructor(final ContentClassification$1 receiver)
	{
		Linkage$ site;
		// Slot 0 holds the constructor site; if another thread stored it first, keep returns that
		// stored cell instead of the one just built.
		if ((site = Linkage$.cells.get(0)) == null) try
		{
			site = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(),
					"__constructor__", constructorSiteType(), constructorHandle()), null);

		}
		catch (LinkageError e)
		{
			// A linking failure is cached as well, so every later construction rethrows the same
			// error from get instead of linking again.
			site = Linkage$.keep(0, null, e);
		}

		try
		{
			((CallSite) site.get()).getTarget().invokeExact(receiver);

		}
		catch (Throwable t)
		{
			// pass rethrows whatever the target threw, checked or not, without wrapping it.
			throw Linkage$.pass(t);
		}

	}
	private static MethodHandle bootstrapHandle()
	{
		Linkage$ cell;
		// The bootstrap method takes an extra trailing int; insertArguments fixes it at 0 in
		// position 4, so the cached handle takes the four arguments (lookup, name, type, target
		// handle) that site passes.
		if ((cell = Linkage$.cells.get(1)) == null) try
		{cell = Linkage$.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
					"bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);

		}
		catch (ReflectiveOperationException e)
		{
			// failure maps the reflective exception to a LinkageError, so both catch paths cache
			// the same kind of error.
			cell = Linkage$.keep(1, null, Linkage$.failure(e));

		}
		catch (LinkageError e)
		{
			cell = Linkage$.keep(1, null, e);
		}

		return (MethodHandle) cell.get();
	}
	private static MethodType bootstrapType()
	{
		// Matches the four-parameter handle left after the int is bound, which returns a CallSite.
		final Class<?>[] array = new Class<?>[] {MethodHandles.Lookup.class,
			String.class, MethodType.class, MethodHandle.class};
		return MethodType.methodType(CallSite.class, array);
	}
	private static MethodType constructorSiteType()
	{
		final Class<?>[] array = new Class<?>[] {ContentClassification$1.class};
		return MethodType.methodType(void.class, array);
	}
	private static MethodHandle constructorHandle()
	{
		Linkage$ cell;
		// findSpecial with this class as caller gives a handle that calls the private body
		// directly, with no virtual dispatch; its type takes the receiver as the first parameter.
		if ((cell = Linkage$.cells.get(2)) == null) try
		{cell = Linkage$.keep(2, MethodHandles.lookup().findSpecial(ContentClassification$1.class,
					"$$robo$$android_app_contentsuggestions_ContentClassification_1$__constructor__",
					constructorType(), ContentClassification$1.class), null);

		}
		catch (ReflectiveOperationException e)
		{
			cell = Linkage$.keep(2, null, Linkage$.failure(e));

		}
		catch (LinkageError e)
		{
			cell = Linkage$.keep(2, null, e);
		}

		return (MethodHandle) cell.get();
	}
	private static MethodType constructorType()
	{
		return MethodType.methodType(void.class, new Class[0]);
	}
	private static ContentClassification linkCreateFromParcel(final ContentClassification$1 receiver,
			Parcel createFromParcel)
	{
		Linkage$ site;
		// The site must have type (ContentClassification$1, Parcel) returning
		// ContentClassification; otherwise site throws WrongMethodTypeException and that error is
		// cached in slot 3.
		if ((site = Linkage$.cells.get(3)) == null) try
		{
			site = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(),
					"createFromParcel", createFromParcelSiteType(), createFromParcelHandle()), null);

		}
		catch (LinkageError e)
		{
			site = Linkage$.keep(3, null, e);
		}

		try
		{
			// invokeExact needs the cast and the argument types to match the site type exactly, or
			// it throws WrongMethodTypeException.
			return (ContentClassification) ((CallSite) site.get()).getTarget().invokeExact(receiver,
					createFromParcel);

		}
		catch (Throwable t)
		{throw Linkage$.pass(t);}
	}
	private static MethodType createFromParcelSiteType()
	{
		final Class<?>[] array = new Class<?>[] {ContentClassification$1.class, Parcel.class};
		return MethodType.methodType(ContentClassification.class, array);
	}
	private static MethodHandle createFromParcelHandle()
	{
		Linkage$ cell;
		if ((cell = Linkage$.cells.get(4)) == null) try
		{cell = Linkage$.keep(4, MethodHandles.lookup().findSpecial(ContentClassification$1.class,
					"$$robo$$android_app_contentsuggestions_ContentClassification_1$createFromParcel",
					createFromParcelType(), ContentClassification$1.class), null);

		}
		catch (ReflectiveOperationException e)
		{
			cell = Linkage$.keep(4, null, Linkage$.failure(e));

		}
		catch (LinkageError e)
		{
			cell = Linkage$.keep(4, null, e);
		}

		return (MethodHandle) cell.get();
	}
	private static MethodType createFromParcelType()
	{
		return MethodType.methodType(ContentClassification.class, new Class[]
					{Parcel.class});
	}
	private static ContentClassification[] linkNewArray(final ContentClassification$1 receiver,
			int nArray)
	{
		Linkage$ site;
		// Slot 5 holds the newArray site, and slot 6 holds its target handle.
		if ((site = Linkage$.cells.get(5)) == null) try
		{
			site = Linkage$.keep(5, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(),
					"newArray", newArraySiteType(), newArrayHandle()), null);

		}
		catch (LinkageError e)
		{
			site = Linkage$.keep(5, null, e);
		}

		try
		{
			return (ContentClassification[]) ((CallSite) site.get()).getTarget().invokeExact(receiver,
					nArray);

		}
		catch (Throwable t)
		{
			throw Linkage$.pass(t);
		}

	}
	private static MethodType newArraySiteType()
	{
		final Class<?>[] array = new Class<?>[] {ContentClassification$1.class, int.class};
		return MethodType.methodType(ContentClassification[].class, array);
	}
	private static MethodHandle newArrayHandle()
	{
		Linkage$ cell;
		if ((cell = Linkage$.cells.get(6)) == null) try
		{cell = Linkage$.keep(6, MethodHandles.lookup().findSpecial(ContentClassification$1.class,
					"$$robo$$android_app_contentsuggestions_ContentClassification_1$newArray",
					newArrayType(), ContentClassification$1.class), null);

		}
		catch (ReflectiveOperationException e)
		{
			cell = Linkage$.keep(6, null, Linkage$.failure(e));

		}
		catch (LinkageError e)
		{
			cell = Linkage$.keep(6, null, e);
		}

		return (MethodHandle) cell.get();
	}
	private static MethodType newArrayType()
	{
		return MethodType.methodType(ContentClassification[].class, new Class[]
					{int.class});
	}
	private static Object linkInit(final ContentClassification$1 receiver)
	{
		Linkage$ site;
		// The init site uses bootstrapInit with only lookup, name and type and no target handle,
		// so its target comes entirely from that bootstrap; it takes the receiver and returns the
		// data object.
		if ((site = Linkage$.cells.get(7)) == null) try
		{
			site = Linkage$.keep(7, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(),
					"initializing", initType()), null);

		}
		catch (LinkageError e)
		{
			site = Linkage$.keep(7, null, e);
		}

		try
		{
			return (Object) ((CallSite) site.get()).getTarget().invokeExact(receiver);

		}
		catch (Throwable t)
		{
			throw Linkage$.pass(t);
		}

	}
	private static MethodHandle initBootstrapHandle()
	{
		Linkage$ cell;
		// No argument is bound here, unlike slot 1, because bootstrapInit already has the
		// three-parameter type from initBootstrapType.
		if ((cell = Linkage$.cells.get(8)) == null) try
		{cell = Linkage$.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
					"bootstrapInit", initBootstrapType()), null);

		}
		catch (ReflectiveOperationException e)
		{
			cell = Linkage$.keep(8, null, Linkage$.failure(e));

		}
		catch (LinkageError e)
		{
			cell = Linkage$.keep(8, null, e);
		}

		return (MethodHandle) cell.get();
	}
	private static MethodType initBootstrapType()
	{
		return MethodType.methodType(CallSite.class, new Class<?>[]
					{MethodHandles.Lookup.class, String.class, MethodType.class});
	}
	private static MethodType initType()
	{
		final Class<?>[] array = new Class<?>[] {ContentClassification$1.class};
		return MethodType.methodType(Object.class, array);
	}
	@Override
	public ContentClassification createFromParcel(Parcel parcel)
	{
		// Slot 3 is linked on the first call from any instance, and later calls reuse it.
		return linkCreateFromParcel(this, parcel);
	}
	@Override
	public ContentClassification[] newArray(int size)
	{
		return linkNewArray(this, size);
	}

	// Caches each linked call site or method handle, or the error that linking it raised, in its own cell.
	private static final class Linkage$
	{
		/**
		 * Nine slots: 0, 3, 5 and 7 hold the constructor, createFromParcel, newArray and init
		 * sites; 1 and 8 hold the two bootstrap handles; 2, 4 and 6 hold the target handles.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
		final Object value;
		/**
		 * When error is non-null, get throws it and value is ignored.
		 */
		final LinkageError error;
		Linkage$(final Object value, final LinkageError error)
		{
			this.value = value;
			this.error = error;
		}
		static Linkage$ keep(final int n, final Object o, final LinkageError linkageError)
		{
			// compareAndSet only writes into an empty slot, so the first stored result wins;
			// reading the slot back returns the winner even when this call lost the race.
			cells.compareAndSet(n, null, new Linkage$(o, linkageError));
			return cells.get(n);
		}
		Object get() throws LinkageError
		{
			if (this.error != null)
			{
				throw this.error;
			}
			return this.value;
		}
		static Object site(final MethodHandle methodHandle, final Object... params)
		{
			try
			{
				// params are lookup, name, type and, for bootstrap, the target handle; params[2]
				// is the expected MethodType.
				final Object invoke = methodHandle.invokeWithArguments(params);
				if (!(invoke instanceof CallSite))
				{
					throw new ClassCastException();
				}
				// A site whose target type differs from the requested type is rejected, so the
				// exact invocations that follow can rely on it.
				if (!((CallSite) invoke).getTarget().type().equals(params[2]))
				{
					throw new WrongMethodTypeException();
				}
				return invoke;
			}
			catch (Error error)
			{
				// Errors such as LinkageError pass through unchanged; any other throwable,
				// including the ClassCastException above, is wrapped in BootstrapMethodError.
				throw error;
			}
			catch (Throwable t)
			{
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(final MethodHandle methodHandle, final Object... params)
		{
			try
			{
				// Requires a handle with at least two parameters and Lookup first; the result of
				// invoking it goes through an identity handle of the class in params[2], which
				// casts it to that type.
				if (methodHandle.type().parameterCount() < 2 ||
							methodHandle.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class) params[2])
							.invoke(methodHandle.invokeWithArguments(params));
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable cause)
			{
				throw new BootstrapMethodError(cause);
			}

		}
		static LinkageError failure(final ReflectiveOperationException ex)
		{
			// A LinkageError cause is returned unchanged.
			if (ex.getCause() instanceof LinkageError)
			{
				return (LinkageError) ex.getCause();
			}
			LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException)
			{
				linkageError = new IllegalAccessError(ex.getMessage());
			}
			// Later checks override earlier ones: NoSuchMethodException becomes NoSuchMethodError
			// with the same message, while any unmatched reflective exception stays an
			// IncompatibleClassChangeError.
			if (ex instanceof NoSuchMethodException)
			{
				linkageError = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException)
			{
				linkageError = new NoSuchFieldError(ex.getMessage());
			}
			// The cause is the exception's own cause if it has one, or else the exception itself.
			linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
			return linkageError;
		}
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T
		{
			// T is inferred as RuntimeException at each call, so checked throwables escape without
			// a throws clause; the method never returns, and the throw at each call site only
			// satisfies the compiler.
			throw (T) t;
		}
	}
}
