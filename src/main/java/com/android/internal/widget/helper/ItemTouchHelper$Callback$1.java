/*
 * Supplies an Interpolator whose output is its input raised to the fifth power. The constructor
 * and getInterpolation each pass their arguments to a static invoke helper. On first use that
 * helper builds a call site through InvokeDynamicSupport's bootstrap, using a findSpecial handle
 * to the matching private body, and caches it in a Linkage slot; every call then runs the site's
 * target with invokeExact. $$robo$init fills __robo_data__ through the initializing site before
 * the constructor body runs. The seven Linkage slots are static and shared by all instances, and
 * each is filled at most once, with a link failure cached just like a success.
 */
package com.android.internal.widget.helper;

import android.view.animation.Interpolator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ItemTouchHelper$Callback$1 implements Interpolator, ShadowedObject {
		/**
		 * Per-instance data returned by the initializing call site; written once by $$robo$init
		 * and read back by $$robo$getData.
		 */
		public java.lang.Object __robo_data__;

		/**
		 * Empty body with no state to set, reached only through the slot 0 call site.
		 */
		private void $$robo$$com_android_internal_widget_helper_ItemTouchHelper_Callback_1$__constructor__() {}

		// Quintic ease-in curve.
		private final float $$robo$$com_android_internal_widget_helper_ItemTouchHelper_Callback_1$getInterpolation(float t)
		{
			// Worked values: t = 0.5 gives 0.03125 and t = 0.8 gives about 0.328, so the output
			// stays near 0 for most of the range and rises steeply close to 1. Inputs 0 and 1 map
			// to themselves.
			return t * t * t * t * t;
		}

		private void __constructor__() {
			$$robo$$com_android_internal_widget_helper_ItemTouchHelper_Callback_1$__constructor__();
		}

		/**
		 * __robo_data__ is filled before the empty body runs through the constructor call site, so
		 * the body sees the data already set.
		 */
		ItemTouchHelper$Callback$1() {
			$$robo$init();
			invokeConstructor(this);
		}

		@Override
		public float getInterpolation(float t) {
			return invokeGetInterpolation(this, t);
		}

		protected void $$robo$init() {
			// Because of the null check, the initializing site is invoked at most once for each
			// instance.
			if (__robo_data__ == null) {
				__robo_data__ = initializing(this);
			}
		}

		public java.lang.Object $$robo$getData() {
			return __robo_data__;
		}

		/*Generated*/
		private static void invokeConstructor(ItemTouchHelper$Callback$1 target) {
			// Slot 0 holds the constructor call site; null means it has not been linked yet.
			Linkage linkage = Linkage.cells.get(0);
			if (linkage == null)
			{
				try
				{
					// The site type (ItemTouchHelper$Callback$1)void has to equal the target's
					// type and match the one-argument invokeExact call below.
					linkage = Linkage.keep(0, Linkage.createCallSite(ItemTouchHelper$Callback$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", ItemTouchHelper$Callback$1.constructorSiteType(), ItemTouchHelper$Callback$1.constructorHandle()), null);
				}
				catch (LinkageError e)
				{
					// The failure is stored in the slot, so each later construction rethrows it
					// from get() instead of linking again.
					linkage = Linkage.keep(0, null, e);
				}
			}
			try
			{
				((CallSite) linkage.get()).getTarget().invokeExact(target);
			}
			catch (Throwable e)
			{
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
					// The extra int parameter of bootstrap is bound to 0 at position 4, which
					// leaves exactly the four parameters listed in bootstrapType.
					linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", ItemTouchHelper$Callback$1.bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
				}
				catch (ReflectiveOperationException e)
				{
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
			Class<?>[] parameters = new Class<?>[1];
			parameters[0] = ItemTouchHelper$Callback$1.class;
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
					// findSpecial binds the private body without virtual dispatch and adds the
					// receiver as the first parameter, so ()void becomes
					// (ItemTouchHelper$Callback$1)void.
					linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ItemTouchHelper$Callback$1.class, "$$robo$$com_android_internal_widget_helper_ItemTouchHelper_Callback_1$__constructor__", ItemTouchHelper$Callback$1.constructorImplType(), ItemTouchHelper$Callback$1.class), null);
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
			// Takes no parameters because the receiver is added by findSpecial, not listed here.
			return MethodType.methodType(Void.TYPE);
		}

		/*Generated*/
		private static float invokeGetInterpolation(ItemTouchHelper$Callback$1 target, float t) {
			Linkage linkage = Linkage.cells.get(3);
			if (linkage == null)
			{
				try
				{
					linkage = Linkage.keep(3, Linkage.createCallSite(ItemTouchHelper$Callback$1.bootstrapHandle(), MethodHandles.lookup(), "getInterpolation", ItemTouchHelper$Callback$1.getInterpolationSiteType(), ItemTouchHelper$Callback$1.getInterpolationHandle()), null);
				}
				catch (LinkageError e)
				{
					linkage = Linkage.keep(3, null, e);
				}
			}
			try
			{
				// The (float) cast is needed so that the return type of the invokeExact call
				// matches the site's float return exactly.
				return (float) ((CallSite) linkage.get()).getTarget().invokeExact(target, t);
			}
			catch (Throwable e)
			{
				throw Linkage.pass(e);
			}
		}

		/*Generated*/
		private static MethodType getInterpolationSiteType() {
			Class<?>[] parameters = new Class<?>[2];
			parameters[0] = ItemTouchHelper$Callback$1.class;
			parameters[1] = Float.TYPE;
			MethodType methodType = MethodType.methodType(Float.TYPE, parameters);
			return methodType;
		}

		/*Generated*/
		private static MethodHandle getInterpolationHandle() {
			Linkage linkage = Linkage.cells.get(4);
			if (linkage == null)
			{
				try
				{
					// With the receiver prepended, this handle has the type
					// (ItemTouchHelper$Callback$1, float)float, the same as
					// getInterpolationSiteType.
					linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ItemTouchHelper$Callback$1.class, "$$robo$$com_android_internal_widget_helper_ItemTouchHelper_Callback_1$getInterpolation", ItemTouchHelper$Callback$1.getInterpolationImplType(), ItemTouchHelper$Callback$1.class), null);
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
		private static MethodType getInterpolationImplType() {
			Class<?>[] parameters = new Class<?>[1];
			parameters[0] = Float.TYPE;
			MethodType methodType = MethodType.methodType(Float.TYPE, parameters);
			return methodType;
		}

		/*Generated*/
		private static java.lang.Object initializing(ItemTouchHelper$Callback$1 target) {
			Linkage linkage = Linkage.cells.get(5);
			if (linkage == null)
			{
				try
				{
					// No implementation handle is passed here, because bootstrapInit takes only
					// the lookup, the name and the type.
					linkage = Linkage.keep(5, Linkage.createCallSite(ItemTouchHelper$Callback$1.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", ItemTouchHelper$Callback$1.initSiteType()), null);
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
					linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", ItemTouchHelper$Callback$1.bootstrapInitType()), null);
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
			parameters[0] = ItemTouchHelper$Callback$1.class;
			MethodType methodType = MethodType.methodType(Object.class, parameters);
			return methodType;
		}

		// Keeps, per slot, the linked call site or handle, or the error that linking it raised.
		private static final class Linkage {
			/**
			 * Slot use: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
			 * interpolation site, 4 interpolation handle, 5 initializing site, 6 bootstrapInit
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
				// compareAndSet lets only the first entry into a slot; later callers get that
				// stored entry back, so racing threads end up with the same site or error.
				cells.compareAndSet(cell, null, linkage);
				return cells.get(cell);
			}

			java.lang.Object get() {
				// A stored error is rethrown on every read, so once linking fails, each later call
				// through that slot fails too.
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
					// arguments[2] is the expected site type; a target of another type could not
					// serve the callers' invokeExact, so it is refused here.
					if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
						throw new WrongMethodTypeException();
					}
					return site;
				} catch (Error e) {
					// Errors are rethrown unchanged; any other throwable is wrapped in
					// BootstrapMethodError.
					throw e;
				} catch (Throwable e) {
					throw new BootstrapMethodError(e);
				}
			}

			/*Generated*/
			static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... arguments) {
				try {
					// The bootstrap must start with a Lookup parameter and take at least two
					// parameters. Its result is then converted through the identity handle for the
					// Class given in arguments[2].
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
				// If the cause is already a LinkageError, it is returned directly instead of a new
				// error.
				if (exception.getCause() instanceof LinkageError) {
					return (LinkageError) exception.getCause();
				}
				LinkageError error;
				error = new java.lang.IncompatibleClassChangeError(exception.getMessage());
				// Each matching check replaces the error chosen before it. For example, an
				// IllegalAccessException whose cause is not a LinkageError becomes an
				// IllegalAccessError carrying that cause.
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
				// Because the cast to T is erased, the same throwable object is thrown; the
				// declared RuntimeException return only lets callers write throw pass(e).
				throw (T) thrown;
			}
		}

	}
