/*
 * TextWatcher that forwards each text change to its owner SearchView's onTextChanged, while its
 * beforeTextChanged and afterTextChanged bodies do nothing. Every callback, the one-argument
 * constructor and per-instance data setup go through a static call* helper. On first use the
 * helper links a java.lang.invoke CallSite by calling a bootstrap method in Robolectric's
 * InvokeDynamicSupport with the private $$robo$$ body as a method handle, then invokes the site's
 * target. Sites, handles and linking errors are cached in a shared eleven-slot Linkage array, so
 * linking happens once per class and a failed link rethrows the same error on every later call.
 */
package android.widget;

import android.text.Editable;
import android.text.TextWatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

public class SearchView$10 implements TextWatcher, ShadowedObject {
  /**
   * SearchView that receives the changed text; set by the one-argument constructor and left null
   * by the no-argument one.
   */
  SearchView owner;

  SearchView$10(SearchView owner) {
    this.owner = owner;
    // owner is assigned before $$robo$init and callConstructor run, so it is already in place when
    // either call site's target executes.
    $$robo$init();
    callConstructor(this, owner);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int before, int after) {
    // Routed through call site cell 3, so the linked target, not the empty private body, decides
    // what happens.
    callBeforeTextChanged(this, s, start, before, after);
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int after) {
    // The three int arguments pass through the site unchanged; the private body reads only s.
    callOnTextChanged(this, s, start, before, after);
  }

  @Override
  public void afterTextChanged(Editable editable) {
    // Routed through cell 7, whose site type takes the Editable rather than a CharSequence and
    // ints.
    callAfterTextChanged(this, editable);
  }

  /**
   * Empty body handed to the bootstrap by beforeTextChangedHandle.
   */
  private final void $$robo$$android_widget_SearchView_10$beforeTextChanged(CharSequence s,int start,int before,int after) {
  }

  private final void $$robo$$android_widget_SearchView_10$onTextChanged(CharSequence s,int start,int before,int count) {
    // Only the changed text reaches the owner; start, before and count are dropped here.
    owner.onTextChanged(s);
  }

  /**
   * Empty body handed to the bootstrap by afterTextChangedHandle.
   */
  private final void $$robo$$android_widget_SearchView_10$afterTextChanged(Editable s) {
  }

  private void $$robo$$android_widget_SearchView_10$__constructor__(SearchView owner) {
  }

  private void __constructor__(SearchView owner) {
    $$robo$$android_widget_SearchView_10$__constructor__(owner);
  }

  /**
   * Holds the object returned by the init call site, exposed through $$robo$getData.
   */
  public Object __robo_data__;

	public SearchView$10() {
				$$robo$init();
	}
	protected void $$robo$init() {
		// The null check makes $$robo$init idempotent once a non-null value is stored; a null
		// result lets a later call try the init site again.
		if (__robo_data__ == null) {
			__robo_data__ = callInit(this);
		}
	}
    public Object $$robo$getData(){
			return __robo_data__;
	}
	private static void callConstructor(SearchView$10 obj,SearchView owner) {
		// Cell 0 caches the constructor's CallSite, or the LinkageError raised while linking it.
		final Linkage linkage = Linkage.cells.get(0);
		Linkage local_0 = linkage;
		if (local_0 == null) {
			try {
				// On a first call from several threads each may link a site, but keep stores only
				// the first and all of them use that one.
				local_0 = Linkage.keep(0,
				Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle()),
				null);
			}
			catch (LinkageError error) {
				// A link failure is cached in the same slot, so later constructions rethrow it
				// from get() without retrying the bootstrap.
				local_0 = Linkage.keep(0, null, error);
			}
		}
		try {
			final java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) local_0.get();
			site.getTarget().invokeExact(obj,owner);
		}
		catch (Throwable e) {
			// pass rethrows e unchanged, checked or not; it never returns, so the throw only
			// satisfies Java's flow rules.
			throw Linkage.pass(e);
		}
	}
	private static MethodHandle bootstrapHandle() {
		final Linkage linkage = Linkage.cells.get(1);
		Linkage handle = linkage;
			if (handle == null) {
			try {
				// Looks up bootstrap as (Lookup, String, MethodType, MethodHandle, int)CallSite
				// and binds the int at position 4 to 0, leaving the four-argument shape
				// Linkage.site passes.
				handle = Linkage.keep(1,MethodHandles.insertArguments(MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,"bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0),null);
			}
			catch (ReflectiveOperationException noSuch) {
				// failure turns the checked lookup exception into a LinkageError so it can be
				// cached alongside other link errors.
				handle = Linkage.keep(1, null, Linkage.failure(noSuch));
			}
			catch (LinkageError error) {
				handle = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) (handle.get());
	}
	private static MethodType bootstrapType() {
		final Class<?> returnType = java.lang.invoke.CallSite.class;
		final Class<?>[] args = new Class[4];
			args[0] = MethodHandles.Lookup.class;
		args[1] = java.lang.String.class;
		args[2] = MethodType.class;
		args[3] = MethodHandle.class;
		return MethodType.methodType(returnType,args);
	}
	private static MethodType constructorType() {
		final Class<?> returnType = void.class;
		final Class<?>[] args = new Class[2];
			// The receiver is listed first because findSpecial prepends it to constructorImplType:
			// (SearchView)void becomes (SearchView$10, SearchView)void, which must equal this type
			// for Linkage.site to accept the site.
			args[0] = android.widget.SearchView$10.class;
		args[1] = android.widget.SearchView.class;
		return MethodType.methodType(returnType,args);
	}
	private static MethodHandle constructorHandle() {
		final Linkage linkage = Linkage.cells.get(2);
		Linkage handle = linkage;
			if (handle == null) {
			try {
				// findSpecial with this class as caller yields a non-virtual handle to the private
				// body; if the method is absent, failure maps NoSuchMethodException to
				// NoSuchMethodError.
				handle = Linkage.keep(2,MethodHandles.lookup().findSpecial(android.widget.SearchView$10.class,"$$robo$$android_widget_SearchView_10$__constructor__", constructorImplType(),android.widget.SearchView$10.class),null);
			}
			catch (ReflectiveOperationException noSuch) {
				handle = Linkage.keep(2, null, Linkage.failure(noSuch));
			}
			catch (LinkageError error) {
				handle = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) (handle.get());
	}
	private static MethodType constructorImplType() {
		final Class<?> returnType = void.class;
		final Class<?>[] args = new Class[1];
			args[0] = android.widget.SearchView.class;
		return MethodType.methodType(returnType,args);
	}
	private static void callBeforeTextChanged(SearchView$10 obj,java.lang.CharSequence s,int start,int before,int after) {
		final Linkage linkage = Linkage.cells.get(3);
		Linkage local_0 = linkage;
		if (local_0 == null) {
			try {
				local_0 = Linkage.keep(3,
				Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"beforeTextChanged",beforeTextChangedSiteType(),beforeTextChangedHandle()),
				null);
			}
			catch (LinkageError error) {
				local_0 = Linkage.keep(3, null, error);
			}
		}
		try {
			final java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) local_0.get();
			// invokeExact needs the exact static types (SearchView$10, CharSequence, int, int,
			// int) returning void, matching beforeTextChangedSiteType; any other shape throws
			// WrongMethodTypeException.
			site.getTarget().invokeExact(obj,s,start,before,after);
		}
		catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}
	/**
	 * Shared by the beforeTextChanged and onTextChanged sites, since both callbacks take the same
	 * parameter list.
	 */
	private static MethodType beforeTextChangedSiteType() {
		final Class<?> returnType = void.class;
		final Class<?>[] args = new Class[5];
			args[0] = android.widget.SearchView$10.class;
		args[1] = java.lang.CharSequence.class;
		args[2] = int.class;
		args[3] = int.class;
		args[4] = int.class;
		return MethodType.methodType(returnType,args);
	}
	private static MethodHandle beforeTextChangedHandle() {
		final Linkage linkage = Linkage.cells.get(4);
		Linkage handle = linkage;
			if (handle == null) {
			try {
				// textChangedImplType is (CharSequence, int, int, int)void; findSpecial prepends
				// SearchView$10, giving the five-parameter site type the bootstrap result is
				// checked against.
				handle = Linkage.keep(4,MethodHandles.lookup().findSpecial(android.widget.SearchView$10.class,"$$robo$$android_widget_SearchView_10$beforeTextChanged", textChangedImplType(),android.widget.SearchView$10.class),null);
			}
			catch (ReflectiveOperationException noSuch) {
				handle = Linkage.keep(4, null, Linkage.failure(noSuch));
			}
			catch (LinkageError error) {
				handle = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle) (handle.get());
	}
	private static MethodType textChangedImplType() {
		final Class<?> returnType = void.class;
		final Class<?>[] args = new Class[4];
			args[0] = java.lang.CharSequence.class;
		args[1] = int.class;
		args[2] = int.class;
		args[3] = int.class;
		return MethodType.methodType(returnType,args);
	}
	private static void callOnTextChanged(SearchView$10 obj,java.lang.CharSequence s,int start,int before,int count) {
		final Linkage linkage = Linkage.cells.get(5);
		Linkage local_0 = linkage;
		if (local_0 == null) {
			try {
				local_0 = Linkage.keep(5,
				Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"onTextChanged",beforeTextChangedSiteType(),onTextChangedHandle()),
				null);
			}
			catch (LinkageError error) {
				local_0 = Linkage.keep(5, null, error);
			}
		}
		try {
			final java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) local_0.get();
			site.getTarget().invokeExact(obj,s,start,before,count);
		}
		catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}
	private static MethodHandle onTextChangedHandle() {
		final Linkage linkage = Linkage.cells.get(6);
		Linkage handle = linkage;
			if (handle == null) {
			try {
				// Same implementation type as the beforeTextChanged handle, but pointing at the
				// onTextChanged body that forwards s to the owner.
				handle = Linkage.keep(6,MethodHandles.lookup().findSpecial(android.widget.SearchView$10.class,"$$robo$$android_widget_SearchView_10$onTextChanged", textChangedImplType(),android.widget.SearchView$10.class),null);
			}
			catch (ReflectiveOperationException noSuch) {
				handle = Linkage.keep(6, null, Linkage.failure(noSuch));
			}
			catch (LinkageError error) {
				handle = Linkage.keep(6, null, error);
			}
		}
		return (MethodHandle) (handle.get());
	}
	private static void callAfterTextChanged(SearchView$10 obj,android.text.Editable s) {
		final Linkage linkage = Linkage.cells.get(7);
		Linkage local_0 = linkage;
		if (local_0 == null) {
			try {
				// Cell 7 caches the afterTextChanged site; its type pairs the receiver with an
				// Editable.
				local_0 = Linkage.keep(7,
				Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"afterTextChanged",afterTextChangedSiteType(),afterTextChangedHandle()),
				null);
			}
			catch (LinkageError error) {
				local_0 = Linkage.keep(7, null, error);
			}
		}
		try {
			final java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) local_0.get();
			site.getTarget().invokeExact(obj,s);
		}
		catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}
	private static MethodType afterTextChangedSiteType() {
		final Class<?> returnType = void.class;
		final Class<?>[] args = new Class[2];
			args[0] = android.widget.SearchView$10.class;
		args[1] = android.text.Editable.class;
		return MethodType.methodType(returnType,args);
	}
	private static MethodHandle afterTextChangedHandle() {
		final Linkage linkage = Linkage.cells.get(8);
		Linkage handle = linkage;
			if (handle == null) {
			try {
				handle = Linkage.keep(8,MethodHandles.lookup().findSpecial(android.widget.SearchView$10.class,"$$robo$$android_widget_SearchView_10$afterTextChanged", afterTextChangedImplType(),android.widget.SearchView$10.class),null);
			}
			catch (ReflectiveOperationException noSuch) {
				handle = Linkage.keep(8, null, Linkage.failure(noSuch));
			}
			catch (LinkageError error) {
				handle = Linkage.keep(8, null, error);
			}
		}
		return (MethodHandle) (handle.get());
	}
	/**
	 * After findSpecial prepends SearchView$10, (Editable)void becomes (SearchView$10,
	 * Editable)void, matching afterTextChangedSiteType.
	 */
	private static MethodType afterTextChangedImplType() {
		final Class<?> returnType = void.class;
		final Class<?>[] args = new Class[1];
			args[0] = android.text.Editable.class;
		return MethodType.methodType(returnType,args);
	}
	private static Object callInit(SearchView$10 obj) {
		final Linkage linkage = Linkage.cells.get(9);
		Linkage local_0 = linkage;
		if (local_0 == null) {
			try {
				// The init site uses the three-argument bootstrapInit with no implementation
				// handle; its target maps the instance to the data object stored in __robo_data__.
				local_0 = Linkage.keep(9,
				Linkage.site(initBootstrapHandle(),MethodHandles.lookup(),"initializing",initSiteType()),
				null);
			}
			catch (LinkageError error) {
				local_0 = Linkage.keep(9, null, error);
			}
		}
		try {
			final java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) local_0.get();
			return (Object) site.getTarget().invokeExact(obj);
		}
		catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}
	private static MethodHandle initBootstrapHandle() {
		final Linkage linkage = Linkage.cells.get(10);
		Linkage handle = linkage;
			if (handle == null) {
			try {
				// findStatic needs the exact type (Lookup, String, MethodType)CallSite built by
				// initBootstrapType, unlike the callback bootstrap, which has the int bound away.
				handle = Linkage.keep(10,MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,"bootstrapInit", initBootstrapType()),null);
			}
			catch (ReflectiveOperationException noSuch) {
				handle = Linkage.keep(10, null, Linkage.failure(noSuch));
			}
			catch (LinkageError error) {
				handle = Linkage.keep(10, null, error);
			}
		}
		return (MethodHandle) (handle.get());
	}
	private static MethodType initBootstrapType() {
		final Class<?> returnType = java.lang.invoke.CallSite.class;
		final Class<?>[] args = new Class[3];
			args[0] = MethodHandles.Lookup.class;
		args[1] = java.lang.String.class;
		args[2] = MethodType.class;
		return MethodType.methodType(returnType,args);
	}
	private static MethodType initSiteType() {
		final Class<?> returnType = java.lang.Object.class;
		final Class<?>[] args = new Class[1];
			args[0] = android.widget.SearchView$10.class;
		return MethodType.methodType(returnType,args);
	}
	private static final class Linkage {
		/**
		 * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 and 4
		 * beforeTextChanged site and handle, 5 and 6 onTextChanged, 7 and 8 afterTextChanged, 9
		 * init site, 10 init bootstrap handle; shared by all instances.
		 */
		final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

		final Object value;

		final LinkageError error;

		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Linkage keep(final int index, final Object value, final LinkageError error) {
			// compareAndSet only fills a null slot, so the first entry stays for good and the
			// returned entry may be another thread's rather than the one just built.
			Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
			return Linkage.cells.get(index);
		}
		Object get() {
			// A cached error is rethrown as the same LinkageError instance on every call, instead
			// of the link being retried.
			if (error != null) {
				throw error;
			}
			return this.value;
		}
		static Object site(final MethodHandle bootstrap, final Object... arguments) {
			try {
				final Object value = bootstrap.invokeWithArguments(arguments);
				if (value instanceof CallSite) {
					// arguments[2] is the site's MethodType. A mismatched target or a result that
					// is not a CallSite throws a runtime exception, which the catch below wraps in
					// BootstrapMethodError; Errors from the bootstrap pass through unchanged.
					if (((CallSite) value).getTarget().type().equals(arguments[2])) {
						return value;
					}
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				throw new java.lang.ClassCastException();
			}
			catch (Error e) {
				throw e;
			}
			catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(final MethodHandle bootstrap, final Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					final Object result = bootstrap.invokeWithArguments(arguments);
					return MethodHandles.identity((Class<?>) arguments[2]).invoke(result);
				}
				throw new BootstrapMethodError();
			}
			catch (Error e) {
				throw e;
			}
			catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static LinkageError failure(final ReflectiveOperationException checked) {
			// A LinkageError cause is reused directly. Otherwise IncompatibleClassChangeError is
			// the default, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError
			// by exception type. The new error's cause is the original's cause, or the exception
			// itself when there is none.
			if (checked.getCause() instanceof LinkageError) {
				return (LinkageError) checked.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(checked.getMessage());
			if (checked instanceof IllegalAccessException) {
				error = new IllegalAccessError(checked.getMessage());
			}
			if (checked instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(checked.getMessage());
			}
			if (checked instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(checked.getMessage());
			}
			error.initCause(checked.getCause() == null ? checked : checked.getCause());
			return error;
		}
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			// The unchecked cast to T lets a checked Throwable escape without a throws clause;
			// callers write throw pass(e) so the statement ends the path.
			throw (T) t;
		}
	}
}
