/*
 * Builds a Runnable tied to one RecyclerView. Its run() does not execute the body inline; it
 * dispatches through a lazily linked CallSite to the private
 * $$robo$$com_android_internal_widget_RecyclerView_1$run method. That method flushes pending
 * updates, requests a layout, or marks a layout request as eaten, depending on the view's flags.
 * Construction takes the same route: the field is set, $$robo$init fetches per-instance data
 * through a site bootstrapped by InvokeDynamicSupport.bootstrapInit, and a constructor site then
 * dispatches to an empty body. Each site and handle is stored once in a numbered slot of
 * Linkage.cells, and a linkage failure is stored there too and rethrown on later calls.
 */
package com.android.internal.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * run and the one-argument constructor both go through the static site helpers below rather than
 * calling the private bodies directly.
 */
public class RecyclerView$1 implements Runnable, ShadowedObject
{
	/**
	 * Must be non-null before run is called, because the run body reads the view's flags without a
	 * check. Only the one-argument constructor assigns it.
	 */
	RecyclerView recyclerView;

	/**
	 * Target of the slot 0 constructor site, reached through constructorHandle. The body does
	 * nothing with the view.
	 */
	private void $$robo$$com_android_internal_widget_RecyclerView_1$__constructor__(RecyclerView view)
	{
	}

	/**
	 * Forwards to runSite, so the call passes through whatever target the slot 3 call site was
	 * linked to.
	 */
	public void run()
	{
		runSite(this);
	}

	private void __constructor__(RecyclerView view)
	{
		$$robo$$com_android_internal_widget_RecyclerView_1$__constructor__(view);
	}

	/**
	 * The field is assigned before $$robo$init and constructorSite, so the view is in place when
	 * either runs. $$robo$init runs before the constructor site, so __robo_data__ is already set
	 * when the site's target is invoked.
	 */
	RecyclerView$1(RecyclerView view)
	{
		recyclerView = view;
		$$robo$init();
		constructorSite(this, view);
	}

	/**
	 * Leaves recyclerView null and skips the constructor site; only the per-instance data is
	 * initialised.
	 */
	public RecyclerView$1()
	{
		$$robo$init();
	}

	private final void $$robo$$com_android_internal_widget_RecyclerView_1$run()
	{
		// Before the first layout completes, the runnable does nothing.
		if (recyclerView.mFirstLayoutComplete)
		{
			// If a layout is already requested, it returns early without touching any other flag.
			if (recyclerView.isLayoutRequested())
				return;
			// Example: first layout done, no request pending, view not attached, so requestLayout
			// is the only action taken.
			if (!recyclerView.mIsAttached)
			{
				recyclerView.requestLayout();
			} else
			{
				// While layout is frozen, pending updates are not consumed; mLayoutRequestEaten
				// only records that a request was dropped.
				if (recyclerView.mLayoutFrozen)
				{
					recyclerView.mLayoutRequestEaten = true;
				} else
				{
					recyclerView.consumePendingUpdateOperations();
				}
			}
		}
	}

	/**
	 * Returns null until $$robo$init has stored a result.
	 */
	public Object $$robo$getData()
	{
		return __robo_data__;
	}

	/**
	 * Links and calls the slot 5 site only while __robo_data__ is null. If that site returns null,
	 * the next call invokes it again.
	 */
	protected void $$robo$init()
	{
		if (__robo_data__ == null)
		{
			__robo_data__ = initSite(this);
		}
	}

	public Object __robo_data__;

	/**
	 * Slot 0. On first use, site() runs the bootstrap with the lookup, the name "__constructor__",
	 * the type (RecyclerView$1, RecyclerView)void and the handle to the empty body. invokeExact
	 * then needs the static argument types to match that type exactly.
	 */
	private static void constructorSite(RecyclerView$1 instance, RecyclerView view)
	{
		Linkage linkage = (Linkage) Linkage.cells.get(0);
		if (linkage == null)
			try
			{
				linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
			}
			catch (LinkageError error)
			{
				// The LinkageError is stored in the slot, so every later construction rethrows it
				// without retrying the bootstrap.
				linkage = Linkage.keep(0, null, error);
			}
		try
		{
			((CallSite) linkage.get()).getTarget().invokeExact(instance, view);
		}
		catch (Throwable thrown)
		{
			// The original throwable is rethrown unchanged, including checked ones that
			// invokeExact declares as Throwable.
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 1. Looks up InvokeDynamicSupport.bootstrap with an extra trailing int parameter, then
	 * binds that int (index 4) to 0. The result has exactly bootstrapType, which fits the four
	 * arguments site() passes.
	 */
	private static MethodHandle bootstrapHandle()
	{
		Linkage linkage = (Linkage) Linkage.cells.get(1);
		if (linkage == null)
			try
			{
				linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
			}
			catch (ReflectiveOperationException exception)
			{
				// Reflective lookup failures are turned into the matching LinkageError before they
				// are cached.
				linkage = Linkage.keep(1, null, Linkage.failure(exception));
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(1, null, error);
			}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType()
	{
		Class methodTypeClass = java.lang.invoke.MethodType.class;
		Class callSiteClass = java.lang.invoke.CallSite.class;
		Class methodHandleClass = java.lang.invoke.MethodHandle.class;
		Class stringClass = java.lang.String.class;
		Class lookupClass = java.lang.invoke.MethodHandles.Lookup.class;
		Class parameters[] = { lookupClass, stringClass, methodTypeClass, methodHandleClass };
		return MethodType.methodType(callSiteClass, parameters);
	}

	/**
	 * receiver first, then the view, returning void; site() checks the linked target against this
	 * type.
	 */
	private static MethodType constructorSiteType()
	{
		Class viewClass = com.android.internal.widget.RecyclerView.class;
		Class returnType = java.lang.Void.TYPE;
		Class ownerClass = RecyclerView$1.class;
		Class parameters[] = { ownerClass, viewClass };
		return MethodType.methodType(returnType, parameters);
	}

	/**
	 * Slot 2. findSpecial with RecyclerView$1 as the special caller adds the receiver as a leading
	 * parameter. The handle's type is therefore (RecyclerView$1, RecyclerView)void, matching
	 * constructorSiteType, although constructorHandleType lists only the view.
	 */
	private static MethodHandle constructorHandle()
	{
		Linkage linkage = (Linkage) Linkage.cells.get(2);
		if (linkage == null)
			try
			{
				linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(RecyclerView$1.class, "$$robo$$com_android_internal_widget_RecyclerView_1$__constructor__", constructorHandleType(), RecyclerView$1.class), null);
			}
			catch (ReflectiveOperationException exception)
			{
				linkage = Linkage.keep(2, null, Linkage.failure(exception));
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(2, null, error);
			}
		return (MethodHandle) linkage.get();
	}

	private static MethodType constructorHandleType()
	{
		Class viewClass = com.android.internal.widget.RecyclerView.class;
		Class returnType = java.lang.Void.TYPE;
		Class parameters[] = { viewClass };
		return MethodType.methodType(returnType, parameters);
	}

	/**
	 * Slot 3, the same pattern as constructorSite, with the type (RecyclerView$1)void and the
	 * private run body as target.
	 */
	private static void runSite(RecyclerView$1 instance)
	{
		Linkage linkage = (Linkage) Linkage.cells.get(3);
		if (linkage == null)
			try
			{
				linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle()), null);
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(3, null, error);
			}
		try
		{
			((CallSite) linkage.get()).getTarget().invokeExact(instance);
		}
		catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType runSiteType()
	{
		Class returnType = java.lang.Void.TYPE;
		Class ownerClass = RecyclerView$1.class;
		Class parameters[] = { ownerClass };
		return MethodType.methodType(returnType, parameters);
	}

	/**
	 * Slot 4. As with slot 2, findSpecial turns the no-argument body into a handle that takes the
	 * receiver as its only argument.
	 */
	private static MethodHandle runHandle()
	{
		Linkage linkage = (Linkage) Linkage.cells.get(4);
		if (linkage == null)
			try
			{
				linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(RecyclerView$1.class, "$$robo$$com_android_internal_widget_RecyclerView_1$run", runHandleType(), RecyclerView$1.class), null);
			}
			catch (ReflectiveOperationException exception)
			{
				linkage = Linkage.keep(4, null, Linkage.failure(exception));
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(4, null, error);
			}
		return (MethodHandle) linkage.get();
	}

	private static MethodType runHandleType()
	{
		Class returnType = java.lang.Void.TYPE;
		Class parameters[] = {};
		return MethodType.methodType(returnType, parameters);
	}

	/**
	 * Slot 5. Uses the separate bootstrapInit handle with only lookup, name and type, and no
	 * target handle. The Object the target returns becomes __robo_data__.
	 */
	private static Object initSite(RecyclerView$1 instance)
	{
		Linkage linkage = (Linkage) Linkage.cells.get(5);
		if (linkage == null)
			try
			{
				linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(5, null, error);
			}
		try
		{
			return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
		}
		catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 6. Unlike slot 1, no argument is bound: bootstrapInit is looked up with exactly
	 * initBootstrapType.
	 */
	private static MethodHandle initBootstrapHandle()
	{
		Linkage linkage = (Linkage) Linkage.cells.get(6);
		if (linkage == null)
			try
			{
				linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
			}
			catch (ReflectiveOperationException exception)
			{
				linkage = Linkage.keep(6, null, Linkage.failure(exception));
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(6, null, error);
			}
		return (MethodHandle) linkage.get();
	}

	private static MethodType initBootstrapType()
	{
		Class methodTypeClass = java.lang.invoke.MethodType.class;
		Class callSiteClass = java.lang.invoke.CallSite.class;
		Class stringClass = java.lang.String.class;
		Class lookupClass = java.lang.invoke.MethodHandles.Lookup.class;
		Class parameters[] = { lookupClass, stringClass, methodTypeClass };
		return MethodType.methodType(callSiteClass, parameters);
	}

	private static MethodType initSiteType()
	{
		Class returnType = java.lang.Object.class;
		Class ownerClass = RecyclerView$1.class;
		Class parameters[] = { ownerClass };
		return MethodType.methodType(returnType, parameters);
	}

// Caches the linked handle or linkage error of each call site slot.
private static final class Linkage {

        /**
         * Seven slots, indexed 0 to 6 by the helpers above; a null slot means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object  value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first Linkage stored in a slot. If two threads link slot 3 at
         * once, both build a site, but only the first store survives and both return it.
         */
        static Linkage keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new Linkage(v, e));
            return cells.get(i);
        }

        /**
         * Rethrows the cached error instance itself, so repeated failures share one object and one
         * stack trace.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are lookup, name, type and an optional target handle, so arguments[2] is the
         * MethodType in every call shown. Checking the target type against it means the later
         * invokeExact is not refused on type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError carrying its
         * message, with the exception itself as cause. Any other reflective failure falls back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to T is unchecked, so the throwable leaves as it is. The RuntimeException
            // return type lets callers write throw Linkage.pass(t).
            throw (T) t;
        }
    }
}
