/*
 * Turns a Parcel into a ContentSelection and makes sized ContentSelection arrays, with both public
 * Creator methods routed through call sites that Robolectric's InvokeDynamicSupport.bootstrap
 * links. Each site's target is a special handle to the matching private $$robo$$ body.
 * Construction runs in a fixed order: an "initializing" site from bootstrapInit sets
 * __robo_data__, then the constructor site runs the empty body. Sites, handles and linking errors
 * live in this file's own static Linkage$ slots, shared by every instance, and the first value
 * stored in a slot is the one all later calls use.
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

public class ContentSelection$1 implements Parcelable.Creator<ContentSelection>,ShadowedObject
{
	public Object __robo_data__;
	private final ContentSelection $$robo$$android_app_contentsuggestions_ContentSelection_1$createFromParcel(Parcel source)
	{
		// The parcel is read as a string followed by a bundle; this order decides which
		// constructor argument each value fills.
		return new ContentSelection(source.readString(), source.readBundle());
	}
	private final ContentSelection[] $$robo$$android_app_contentsuggestions_ContentSelection_1$newArray(int size)
	{
		// Zero yields an empty array; a negative size throws NegativeArraySizeException.
		return new ContentSelection[size];
	}
	private void __constructor__()
	{
		$$robo$$android_app_contentsuggestions_ContentSelection_1$__constructor__();

	}
	private void $$robo$$android_app_contentsuggestions_ContentSelection_1$__constructor__()
	{
	}
	ContentSelection$1()
	{
		// Init must come before linkConstructor so the data field is set before the constructor
		// site runs.
		$$robo$init();
		linkConstructor(this);
	}
	protected void $$robo$init()
	{
		// Only an empty field is filled, so calling init again keeps the earlier data object.
		if (__robo_data__ == null)
		{__robo_data__ = linkInit(this);
	}}
	public Object $$robo$getData()
	{
		return __robo_data__;
	}
	private static void linkConstructor(final ContentSelection$1 receiver)
	{
		Linkage$ site;
		// A null slot means slot 0 is not linked yet; when two threads race, keep hands both of
		// them the cell that was stored first.
		if ((site = Linkage$.cells.get(0)) == null) try
		{
			site = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(),
					"__constructor__", constructorSiteType(), constructorHandle()), null);

		}
		catch (LinkageError e)
		{
			// The error is cached, so every later constructor call rethrows it from get without
			// another linking attempt.
			site = Linkage$.keep(0, null, e);
		}

		try
		{
			((CallSite) site.get()).getTarget().invokeExact(receiver);

		}
		catch (Throwable t)
		{
			// The throwable is rethrown as is, even a checked one.
			throw Linkage$.pass(t);
		}

	}
	private static MethodHandle bootstrapHandle()
	{
		Linkage$ cell;
		// insertArguments binds 0 to the trailing int parameter at position 4, which leaves the
		// four-parameter shape that site invokes.
		if ((cell = Linkage$.cells.get(1)) == null) try
		{cell = Linkage$.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
					"bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);

		}
		catch (ReflectiveOperationException e)
		{
			// Reflective failures are turned into LinkageErrors so that get throws only
			// LinkageError.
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
		final Class<?>[] array = new Class<?>[] {MethodHandles.Lookup.class,
			String.class, MethodType.class, MethodHandle.class};
		return MethodType.methodType(CallSite.class, array);
	}
	private static MethodType constructorSiteType()
	{
		final Class<?>[] array = new Class<?>[] {ContentSelection$1.class};
		return MethodType.methodType(void.class, array);
	}
	private static MethodHandle constructorHandle()
	{
		Linkage$ cell;
		// The handle calls the private body by special invocation with this class as caller; the
		// receiver becomes its first parameter.
		if ((cell = Linkage$.cells.get(2)) == null) try
		{cell = Linkage$.keep(2, MethodHandles.lookup().findSpecial(ContentSelection$1.class,
					"$$robo$$android_app_contentsuggestions_ContentSelection_1$__constructor__",
					constructorType(), ContentSelection$1.class), null);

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
	private static ContentSelection linkCreateFromParcel(final ContentSelection$1 receiver,
			Parcel createFromParcel)
	{
		Linkage$ site;
		// Slot 3 caches the createFromParcel site, which bootstrap builds around the handle from
		// slot 4.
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
			// The cast and the argument types must equal the site type exactly for invokeExact to
			// succeed.
			return (ContentSelection) ((CallSite) site.get()).getTarget().invokeExact(receiver,
					createFromParcel);

		}
		catch (Throwable t)
		{throw Linkage$.pass(t);}
	}
	private static MethodType createFromParcelSiteType()
	{
		final Class<?>[] array = new Class<?>[] {ContentSelection$1.class, Parcel.class};
		return MethodType.methodType(ContentSelection.class, array);
	}
	private static MethodHandle createFromParcelHandle()
	{
		Linkage$ cell;
		if ((cell = Linkage$.cells.get(4)) == null) try
		{cell = Linkage$.keep(4, MethodHandles.lookup().findSpecial(ContentSelection$1.class,
					"$$robo$$android_app_contentsuggestions_ContentSelection_1$createFromParcel",
					createFromParcelType(), ContentSelection$1.class), null);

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
		return MethodType.methodType(ContentSelection.class, new Class[]
					{Parcel.class});
	}
	private static ContentSelection[] linkNewArray(final ContentSelection$1 receiver,
			int nArray)
	{
		Linkage$ site;
		// Slot 5 caches the newArray site, and its target handle sits in slot 6.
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
			return (ContentSelection[]) ((CallSite) site.get()).getTarget().invokeExact(receiver,
					nArray);

		}
		catch (Throwable t)
		{
			throw Linkage$.pass(t);
		}

	}
	private static MethodType newArraySiteType()
	{
		final Class<?>[] array = new Class<?>[] {ContentSelection$1.class, int.class};
		return MethodType.methodType(ContentSelection[].class, array);
	}
	private static MethodHandle newArrayHandle()
	{
		Linkage$ cell;
		if ((cell = Linkage$.cells.get(6)) == null) try
		{cell = Linkage$.keep(6, MethodHandles.lookup().findSpecial(ContentSelection$1.class,
					"$$robo$$android_app_contentsuggestions_ContentSelection_1$newArray",
					newArrayType(), ContentSelection$1.class), null);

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
		return MethodType.methodType(ContentSelection[].class, new Class[]
					{int.class});
	}
	private static Object linkInit(final ContentSelection$1 receiver)
	{
		Linkage$ site;
		if ((site = Linkage$.cells.get(7)) == null) try
		{
			// bootstrapInit gets no target handle, so the target of the init site comes entirely
			// from that bootstrap and maps the receiver to its data object.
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
		// bootstrapInit is used without bound arguments because its type already has the three
		// parameters that site supplies.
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
		final Class<?>[] array = new Class<?>[] {ContentSelection$1.class};
		return MethodType.methodType(Object.class, array);
	}
	@Override
	public ContentSelection createFromParcel(Parcel parcel)
	{
		// The first call from any instance links slot 3; after that the cached site is reused.
		return linkCreateFromParcel(this, parcel);
	}
	@Override
	public ContentSelection[] newArray(int size)
	{
		return linkNewArray(this, size);
	}

	// Caches each linked call site or method handle, or the error that linking it raised, in its own cell.
	private static final class Linkage$
	{
		/**
		 * Slots 0, 3, 5 and 7 are sites; slots 1 and 8 are bootstrap handles; slots 2, 4 and 6 are
		 * target handles.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
		final Object value;
		/**
		 * A non-null error makes get throw instead of returning value.
		 */
		final LinkageError error;
		Linkage$(final Object value, final LinkageError error)
		{
			this.value = value;
			this.error = error;
		}
		static Linkage$ keep(final int n, final Object o, final LinkageError linkageError)
		{
			// The write succeeds only into an empty slot; reading the slot back gives whichever
			// cell was stored first.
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
				final Object invoke = methodHandle.invokeWithArguments(params);
				if (!(invoke instanceof CallSite))
				{
					throw new ClassCastException();
				}
				// params[2] is the requested MethodType; a target with any other type is rejected
				// with WrongMethodTypeException.
				if (!((CallSite) invoke).getTarget().type().equals(params[2]))
				{
					throw new WrongMethodTypeException();
				}
				return invoke;
			}
			catch (Error error)
			{
				// Errors are rethrown unchanged; other throwables, including the
				// ClassCastException above, become BootstrapMethodError.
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
				// The handle must take a Lookup first and at least two parameters; identity of the
				// class in params[2] then casts the invoked result to that type.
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
			// A cause that is already a LinkageError is reused directly.
			if (ex.getCause() instanceof LinkageError)
			{
				return (LinkageError) ex.getCause();
			}
			LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException)
			{
				linkageError = new IllegalAccessError(ex.getMessage());
			}
			// The last matching check wins: IllegalAccessException gives IllegalAccessError, and
			// an exception of another kind stays IncompatibleClassChangeError.
			if (ex instanceof NoSuchMethodException)
			{
				linkageError = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException)
			{
				linkageError = new NoSuchFieldError(ex.getMessage());
			}
			// The new error keeps the original cause, or the exception itself when there is none.
			linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
			return linkageError;
		}
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T
		{
			// T is inferred as RuntimeException, so any throwable escapes unchecked; nothing is
			// ever returned.
			throw (T) t;
		}
	}
}
