/*
 * Gives RecyclerView a child drawing order that paints the helper's overdraw child on top. The
 * constructor and onGetChildDrawingOrder do not call their private bodies directly: each passes
 * its arguments to a static invoke helper. On first use that helper builds a call site through
 * InvokeDynamicSupport's bootstrap, using a findSpecial handle to the matching private body, and
 * stores the site in a Linkage slot; every call then runs the site's target with invokeExact.
 * $$robo$init fills __robo_data__ through the same scheme before the constructor body runs. The
 * seven Linkage slots are static, shared by all instances, and each is filled at most once, errors
 * included.
 */
package com.android.internal.widget.helper;

import com.android.internal.widget.RecyclerView;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ItemTouchHelper$5 implements RecyclerView.ChildDrawingOrderCallback, ShadowedObject
	{
		/**
		 * Per-instance data from the initializing call site; $$robo$init sets it once and
		 * $$robo$getData returns it.
		 */
		public java.lang.Object __robo_data__;
		/**
		 * Helper whose overdraw child and cached child position the drawing order reads and
		 * writes; only the one-argument constructor assigns it.
		 */
		ItemTouchHelper itemTouchHelper;

		/**
		 * Empty body reached through the constructor call site; the helper field is already
		 * assigned by the real constructor before this runs.
		 */
		private void $$robo$$com_android_internal_widget_helper_ItemTouchHelper_5$__constructor__(ItemTouchHelper helper) {}

		// Draws the overdraw child last; children after it move up by one slot.
		private final int $$robo$$com_android_internal_widget_helper_ItemTouchHelper_5$onGetChildDrawingOrder(int childCount, int drawingIndex)
		{
			// With no overdraw child the order is the identity, so each child draws at its own
			// index.
			if (itemTouchHelper.mOverdrawChild == null) {
                return drawingIndex;
            }
            int childPosition = itemTouchHelper.mOverdrawChildPosition;
            // -1 marks the position as not yet known; it is looked up once with indexOfChild and
            // cached on the helper, so later calls skip the search.
            if (childPosition == -1) {
                childPosition = itemTouchHelper.mRecyclerView.indexOfChild(itemTouchHelper.mOverdrawChild);
                itemTouchHelper.mOverdrawChildPosition = childPosition;
            }
            // Worked example: childCount 5 and position 1 give the draw order 0, 2, 3, 4, 1. The
            // last slot returns the overdraw child, and every index from 1 up is shifted by one to
            // fill the gap it leaves.
            if (drawingIndex == childCount - 1) {
                return childPosition;
            }
            return drawingIndex < childPosition ? drawingIndex : drawingIndex + 1;
		}

		private void __constructor__(ItemTouchHelper helper) {
			$$robo$$com_android_internal_widget_helper_ItemTouchHelper_5$__constructor__(helper);
		}

		/**
		 * The helper is assigned first, then __robo_data__ is filled, and only then does the body
		 * run through its call site, so the body sees both fields set.
		 */
		ItemTouchHelper$5(ItemTouchHelper helper) {
			itemTouchHelper = helper;
			$$robo$init();
			invokeConstructor(this, helper);
		}

		@Override
		public int onGetChildDrawingOrder(int childCount, int drawingIndex) {
			return invokeOnGetChildDrawingOrder(this, childCount, drawingIndex);
		}

		/**
		 * Leaves itemTouchHelper null, so the drawing-order body must not run on such an instance
		 * until that field is set.
		 */
		public ItemTouchHelper$5() {
			$$robo$init();
		}

		protected void $$robo$init() {
			// The null check keeps initialization to at most once per instance.
			if (__robo_data__ == null) {
				__robo_data__ = initializing(this);
			}
		}

		public java.lang.Object $$robo$getData() {
			return __robo_data__;
		}

		/*Generated*/
		private static void invokeConstructor(ItemTouchHelper$5 target, ItemTouchHelper helper) {
			// Slot 0 caches the constructor call site; a null slot means it has not been linked
			// yet.
			Linkage linkage = Linkage.cells.get(0);
			if (linkage == null)
			{
				try
				{
					// The site type (ItemTouchHelper$5, ItemTouchHelper)void must equal the
					// target's type, which createCallSite checks, and must match the invokeExact
					// call below exactly.
					linkage = Linkage.keep(0, Linkage.createCallSite(ItemTouchHelper$5.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", ItemTouchHelper$5.constructorSiteType(), ItemTouchHelper$5.constructorHandle()), null);
				}
				catch (LinkageError e)
				{
					// A link failure is cached as well, so every later construction rethrows the
					// same error from get() without retrying the link.
					linkage = Linkage.keep(0, null, e);
				}
			}
			try
			{
				((CallSite) linkage.get()).getTarget().invokeExact(target, helper);
			}
			catch (Throwable e)
			{
				// pass rethrows whatever the target threw unchanged, so exceptions from the body
				// escape without being wrapped.
				throw Linkage.pass(e);
			}
		}

		/*Generated*/
		private static MethodHandle bootstrapHandle() {
			Linkage linkage = Linkage.cells.get(1);
			if (linkage == null)
			{
				try
				{
					// bootstrap is looked up with an extra trailing int parameter, and
					// insertArguments binds 0 at position 4. That leaves a handle with exactly the
					// four parameters of bootstrapType.
					linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", ItemTouchHelper$5.bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
				}
				catch (ReflectiveOperationException e)
				{
					// failure converts the reflective exception into the matching LinkageError
					// before it is cached.
					linkage = Linkage.keep(1, null, Linkage.failure(e));
				}
				catch (LinkageError e)
				{
					linkage = Linkage.keep(1, null, e);
				}
			}
			return (MethodHandle) linkage.get();
		}

		/*Generated*/
		private static MethodType bootstrapType() {
			Class<?>[] parameters = new Class<?>[4];
			parameters[0] = MethodHandles.Lookup.class;
			parameters[1] = String.class;
			parameters[2] = MethodType.class;
			parameters[3] = MethodHandle.class;
			MethodType methodType = MethodType.methodType(CallSite.class, parameters);
			return methodType;
		}

		/*Generated*/
		private static MethodType constructorSiteType() {
			Class<?>[] parameters = new Class<?>[2];
			parameters[0] = ItemTouchHelper$5.class;
			parameters[1] = ItemTouchHelper.class;
			MethodType methodType = MethodType.methodType(Void.TYPE, parameters);
			return methodType;
		}

		/*Generated*/
		private static MethodHandle constructorHandle() {
			Linkage linkage = Linkage.cells.get(2);
			if (linkage == null)
			{
				try
				{
					// findSpecial with this class as caller binds the private body without virtual
					// dispatch and prepends the receiver. That turns (ItemTouchHelper)void into
					// (ItemTouchHelper$5, ItemTouchHelper)void, which matches the site type.
					linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ItemTouchHelper$5.class, "$$robo$$com_android_internal_widget_helper_ItemTouchHelper_5$__constructor__", ItemTouchHelper$5.constructorImplType(), ItemTouchHelper$5.class), null);
				}
				catch (ReflectiveOperationException e)
				{
					linkage = Linkage.keep(2, null, Linkage.failure(e));
				}
				catch (LinkageError e)
				{
					linkage = Linkage.keep(2, null, e);
				}
			}
			return (MethodHandle) linkage.get();
		}

		/*Generated*/
		private static MethodType constructorImplType() {
			Class<?>[] parameters = new Class<?>[1];
			parameters[0] = ItemTouchHelper.class;
			MethodType methodType = MethodType.methodType(Void.TYPE, parameters);
			return methodType;
		}

		/*Generated*/
		private static int invokeOnGetChildDrawingOrder(ItemTouchHelper$5 target, int childCount, int drawingIndex) {
			Linkage linkage = Linkage.cells.get(3);
			if (linkage == null)
			{
				try
				{
					linkage = Linkage.keep(3, Linkage.createCallSite(ItemTouchHelper$5.bootstrapHandle(), MethodHandles.lookup(), "onGetChildDrawingOrder", ItemTouchHelper$5.onGetChildDrawingOrderSiteType(), ItemTouchHelper$5.onGetChildDrawingOrderHandle()), null);
				}
				catch (LinkageError e)
				{
					linkage = Linkage.keep(3, null, e);
				}
			}
			try
			{
				// The (int) cast is required because invokeExact needs the call's return type to
				// match the site's int return exactly.
				return (int) ((CallSite) linkage.get()).getTarget().invokeExact(target, childCount, drawingIndex);
			}
			catch (Throwable e)
			{
				throw Linkage.pass(e);
			}
		}

		/*Generated*/
		private static MethodType onGetChildDrawingOrderSiteType() {
			Class<?>[] parameters = new Class<?>[3];
			parameters[0] = ItemTouchHelper$5.class;
			parameters[1] = Integer.TYPE;
			parameters[2] = Integer.TYPE;
			MethodType methodType = MethodType.methodType(Integer.TYPE, parameters);
			return methodType;
		}

		/*Generated*/
		private static MethodHandle onGetChildDrawingOrderHandle() {
			Linkage linkage = Linkage.cells.get(4);
			if (linkage == null)
			{
				try
				{
					// The receiver that findSpecial prepends makes this handle (ItemTouchHelper$5,
					// int, int)int, equal to onGetChildDrawingOrderSiteType.
					linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ItemTouchHelper$5.class, "$$robo$$com_android_internal_widget_helper_ItemTouchHelper_5$onGetChildDrawingOrder", ItemTouchHelper$5.onGetChildDrawingOrderImplType(), ItemTouchHelper$5.class), null);
				}
				catch (ReflectiveOperationException e)
				{
					linkage = Linkage.keep(4, null, Linkage.failure(e));
				}
				catch (LinkageError e)
				{
					linkage = Linkage.keep(4, null, e);
				}
			}
			return (MethodHandle) linkage.get();
		}

		/*Generated*/
		private static MethodType onGetChildDrawingOrderImplType() {
			Class<?>[] parameters = new Class<?>[2];
			parameters[0] = Integer.TYPE;
			parameters[1] = Integer.TYPE;
			MethodType methodType = MethodType.methodType(Integer.TYPE, parameters);
			return methodType;
		}

		/*Generated*/
		private static java.lang.Object initializing(ItemTouchHelper$5 target) {
			Linkage linkage = Linkage.cells.get(5);
			if (linkage == null)
			{
				try
				{
					// Unlike the other sites, no implementation handle is passed, since
					// bootstrapInit takes only the lookup, the name and the type.
					linkage = Linkage.keep(5, Linkage.createCallSite(ItemTouchHelper$5.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", ItemTouchHelper$5.initSiteType()), null);
				}
				catch (LinkageError e)
				{
					linkage = Linkage.keep(5, null, e);
				}
			}
			try
			{
				return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(target);
			}
			catch (Throwable e)
			{
				throw Linkage.pass(e);
			}
		}

		/*Generated*/
		private static MethodHandle bootstrapInitHandle() {
			Linkage linkage = Linkage.cells.get(6);
			if (linkage == null)
			{
				try
				{
					linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", ItemTouchHelper$5.bootstrapInitType()), null);
				}
				catch (ReflectiveOperationException e)
				{
					linkage = Linkage.keep(6, null, Linkage.failure(e));
				}
				catch (LinkageError e)
				{
					linkage = Linkage.keep(6, null, e);
				}
			}
			return (MethodHandle) linkage.get();
		}

		/*Generated*/
		private static MethodType bootstrapInitType() {
			Class<?>[] parameters = new Class<?>[3];
			parameters[0] = MethodHandles.Lookup.class;
			parameters[1] = String.class;
			parameters[2] = MethodType.class;
			MethodType methodType = MethodType.methodType(CallSite.class, parameters);
			return methodType;
		}

		/*Generated*/
		private static MethodType initSiteType() {
			Class<?>[] parameters = new Class<?>[1];
			parameters[0] = ItemTouchHelper$5.class;
			MethodType methodType = MethodType.methodType(Object.class, parameters);
			return methodType;
		}

		// Keeps, per slot, the linked call site or handle, or the error that linking it raised.
		private static final class Linkage {
			/**
			 * There are seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle,
			 * 3 drawing-order site, 4 drawing-order handle, 5 initializing site, 6 bootstrapInit
			 * handle.
			 */
			static final AtomicReferenceArray<Linkage> cells;
			final java.lang.Object value;
			final java.lang.LinkageError error;
			static {
				cells = new AtomicReferenceArray<>(7);
			}

			Linkage(java.lang.Object value, java.lang.LinkageError error){
				super();
				this.value = value;
				this.error = error;
			}

			/*Generated*/
			static Linkage keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
				Linkage linkage = new Linkage(value, error);
				// Only the first Linkage stored in a slot survives. A thread that loses the race
				// drops its own entry and returns the stored one, so all callers share one site or
				// one error.
				cells.compareAndSet(cell, null, linkage);
				return cells.get(cell);
			}

			java.lang.Object get() {
				// A cached error is thrown on every access, so a failed link makes each later call
				// fail the same way.
				if (this.error != null) {
					throw this.error;
				}
				return this.value;
			}

			/*Generated*/
			static java.lang.Object createCallSite(MethodHandle bootstrap, java.lang.Object... arguments) {
				try {
					java.lang.Object site = bootstrap.invokeWithArguments(arguments);
					if (!(site instanceof CallSite)) {
						throw new java.lang.ClassCastException();
					}
					// arguments[2] is the site MethodType that callers pass in. A target of any
					// other type would make their invokeExact fail, so it is rejected here.
					if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
						throw new WrongMethodTypeException();
					}
					return site;
				} catch (Error e) {
					// Errors pass through as they are; every other throwable, including the
					// ClassCastException and WrongMethodTypeException above, is wrapped in
					// BootstrapMethodError.
					throw e;
				} catch (Throwable e) {
					throw new BootstrapMethodError(e);
				}
			}

			/*Generated*/
			static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... arguments) {
				try {
					// Requires a bootstrap whose first parameter is a Lookup and which takes at
					// least two parameters. Its result is passed through the identity handle for
					// the Class in arguments[2], which converts it to that type or fails.
					if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
						throw new BootstrapMethodError();
					}
					return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				} catch (Error e) {
					throw e;
				} catch (Throwable e) {
					throw new BootstrapMethodError(e);
				}
			}

			/*Generated*/
			static java.lang.LinkageError failure(java.lang.ReflectiveOperationException exception) {
				// A cause that is already a LinkageError is returned as it is, so the original
				// error is kept.
				if (exception.getCause() instanceof LinkageError) {
					return (LinkageError) exception.getCause();
				}
				LinkageError error;
				error = new java.lang.IncompatibleClassChangeError(exception.getMessage());
				// Later checks override earlier ones, with IncompatibleClassChangeError as the
				// default. For example, a NoSuchMethodException with no cause becomes a
				// NoSuchMethodError whose cause is that exception.
				if (exception instanceof java.lang.IllegalAccessException) {
					error = new java.lang.IllegalAccessError(exception.getMessage());
				}
				if (exception instanceof java.lang.NoSuchMethodException) {
					error = new java.lang.NoSuchMethodError(exception.getMessage());
				}
				if (exception instanceof java.lang.NoSuchFieldException) {
					error = new java.lang.NoSuchFieldError(exception.getMessage());
				}
				if (exception.getCause() == null) {
					error.initCause(exception);
				} else {
					error.initCause(exception.getCause());
				}
				return error;
			}

			// Rethrows any throwable unchanged without declaring it.
			/*Generated*/
			static <T extends Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
				// The cast to T is erased, so the original throwable is thrown. The
				// RuntimeException return type lets callers write throw pass(e) to end a method.
				throw (T) thrown;
			}
		}

	}
