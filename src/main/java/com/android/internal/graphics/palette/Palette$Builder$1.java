/*
 * Runs palette generation as an AsyncTask: doInBackground asks the stored builder to generate a
 * Palette, and onPostExecute hands the result, which may be null, to the stored listener. The
 * constructor and each overridden method do not run their bodies directly. Each calls a static
 * link method that resolves a CallSite once through InvokeDynamicSupport, and that call site's
 * target leads to the matching private $$robo$$ body. Resolved call sites, method handles or the
 * LinkageError from resolving them are cached in the shared Linkage.cells array, indexed 0 to 8,
 * so later calls reuse them.
 */
package com.android.internal.graphics.palette;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Generates the palette asynchronously. The provided listener's
 * {@link Palette.PaletteAsyncListener#onGenerated} method will be invoked with
 * the palette when generated.
 */
public class Palette$Builder$1 extends AsyncTask<Bitmap, Void, Palette> implements ShadowedObject {

  /**
   * Reached through the constructor call site; the body is empty because the two-argument
   * constructor has already assigned both fields.
   */
  private void $$robo$$com_android_internal_graphics_palette_Palette_Builder_1$__constructor__(Palette.Builder builder,
                                                                                             Palette.PaletteAsyncListener listener) {}

  private void __constructor__(Palette.Builder builder, Palette.PaletteAsyncListener listener) {
    $$robo$$com_android_internal_graphics_palette_Palette_Builder_1$__constructor__(builder, listener);
  }

  @Override
  protected Palette doInBackground(Bitmap... bitmaps) {
    // Dispatches through call site cell 3; whatever its target returns is the value AsyncTask
    // later passes to onPostExecute.
    return linkDoInBackground(this, bitmaps);
  }


  private final Palette $$robo$$com_android_internal_graphics_palette_Palette_Builder_1$doInBackground(Bitmap... bitmaps) {
    // Any Exception from generate is caught and logged instead of failing the task, so the
    // listener then receives null instead of a palette.
    try {
      // The bitmaps argument is not read; the builder already holds the input it generates from.
      return builder.generate();
    } catch (Exception e) {
      Log.e("Palette", "Exception thrown during async generate", e);
      return null;
    }
  }


  @Override
  protected void onPostExecute(Palette colorExtractor) {
    // Dispatches through call site cell 5, passing null along unchanged when generation failed.
    linkOnPostExecute(this, colorExtractor);
  }


  private final void $$robo$$com_android_internal_graphics_palette_Palette_Builder_1$onPostExecute(Palette colorExtractor) {
    // Gets null whenever the background step caught an exception, so listeners must accept a null
    // palette.
    listener.onGenerated(colorExtractor);
  }


  /**
   * Stores both fields first, then initializes the per-instance data, then runs the linked
   * constructor, so the linked body sees a fully populated object.
   */
  Palette$Builder$1(Palette.Builder wrappedObject,
                    Palette.PaletteAsyncListener listener) {
    this.builder = wrappedObject;this.listener = listener;
    $$robo$init();
    linkConstructor(this, wrappedObject, listener);
  }

  /**
   * Sets up only __robo_data__; builder and listener stay null.
   */
  public Palette$Builder$1() {
    $$robo$init();
  }

  /**
   * Per-instance object produced by the initializing call site and exposed through $$robo$getData.
   */
  public Object __robo_data__;

  @Override
  protected void $$robo$init() {
    // The null check makes repeated calls keep the first data object instead of replacing it.
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Read by the background body; assigned only by the two-argument constructor.
   */
  Palette.Builder builder;
  Palette.PaletteAsyncListener listener;

  private static void linkConstructor(Palette$Builder$1 __self, Palette.Builder builder, Palette.PaletteAsyncListener listener) {
    // Cell 0 holds the constructor call site; it is null only until the first construction builds
    // it, and with concurrent first calls keep retains whichever Linkage was stored first.
    Linkage site = Linkage.cells.get(0);
    if (site == null) {
      try {
        site = Linkage.keep(0, Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "__constructor__",
            constructorType(),
            constructorHandle()), null);
      } catch (LinkageError error) {
        // A linking failure is cached too, so every later construction rethrows the same error
        // from site.get() without retrying.
        site = Linkage.keep(0, null, error);
      }
    }
    // get() throws any cached LinkageError here; invokeExact needs the exact type
    // (Palette$Builder$1, Palette.Builder, Palette.PaletteAsyncListener)void, which site() already
    // checked against constructorType.
    try {
      ((CallSite) site.get())
          .getTarget()
          .invokeExact(__self, builder, listener);
    } catch (Throwable throwable) {
      // pass rethrows the throwable unchanged, checked ones included, and never returns; the throw
      // keyword only tells the compiler control ends here.
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage site = Linkage.cells.get(1);
    if (site == null) {
      try {
      // bootstrap is looked up with the four bootstrapType parameters plus a trailing int, and
      // insertArguments fixes that int at position 4 to 0, leaving the (Lookup, String,
      // MethodType, MethodHandle) shape the link methods pass to site().
      MethodHandle bootstrap = MethodHandles.insertArguments(MethodHandles.lookup().findStatic(
          InvokeDynamicSupport.class,
          "bootstrap",
          bootstrapType().appendParameterTypes(int.class)), 4, 0);
        site = Linkage.keep(1, bootstrap, null);
      } catch (ReflectiveOperationException reflectiveError) {
        // Reflective exceptions are converted to LinkageErrors so Linkage can cache them and
        // rethrow them as Errors.
        site = Linkage.keep(1, null, Linkage.failure(reflectiveError));
      } catch (LinkageError error) {
        site = Linkage.keep(1, null, error);
      }
    }
    // Throws the cached error if the lookup failed, which the calling link method's LinkageError
    // catch then records in its own cell as well.
    return (MethodHandle) site.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {
          MethodHandles.Lookup.class,
          String.class,
          MethodType.class,
          MethodHandle.class
        });
  }

  /**
   * Type every constructor call site must have: the receiver first, then the two constructor
   * arguments.
   */
  private static MethodType constructorType() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] {
          com.android.internal.graphics.palette.Palette$Builder$1.class,
          com.android.internal.graphics.palette.Palette.Builder.class,
          com.android.internal.graphics.palette.Palette.PaletteAsyncListener.class
        });
  }

  private static MethodHandle constructorHandle() {
    Linkage site = Linkage.cells.get(2);
    if (site == null) {
      try {
      // findSpecial with this class as caller binds the private method without virtual dispatch
      // and prepends the receiver, turning constructorImplType (Builder, Listener)void into
      // (Palette$Builder$1, Builder, Listener)void, which equals constructorType.
      MethodHandle implementation = MethodHandles.lookup().findSpecial(
          com.android.internal.graphics.palette.Palette$Builder$1.class,
          "$$robo$$com_android_internal_graphics_palette_Palette_Builder_1$__constructor__",
          constructorImplType(),
          com.android.internal.graphics.palette.Palette$Builder$1.class);
        site = Linkage.keep(2, implementation, null);
      } catch (ReflectiveOperationException reflectiveError) {
        site = Linkage.keep(2, null, Linkage.failure(reflectiveError));
      } catch (LinkageError error) {
        site = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) site.get();
  }

  private static MethodType constructorImplType() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] {
          com.android.internal.graphics.palette.Palette.Builder.class,
          com.android.internal.graphics.palette.Palette.PaletteAsyncListener.class
        });
  }

  private static Palette linkDoInBackground(Palette$Builder$1 __self, Bitmap[] bitmaps) {
    Linkage site = Linkage.cells.get(3);
    if (site == null) {
      try {
        site = Linkage.keep(3, Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "doInBackground",
            doInBackgroundType(),
            doInBackgroundHandle()), null);
      } catch (LinkageError error) {
        site = Linkage.keep(3, null, error);
      }
    }
    try {
      // The (Palette) cast sets the call's symbolic return type to Palette, so it matches
      // doInBackgroundType exactly as invokeExact requires.
      return (Palette)
          ((CallSite) site.get())
              .getTarget()
              .invokeExact(__self, bitmaps);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType doInBackgroundType() {
    return MethodType.methodType(
        com.android.internal.graphics.palette.Palette.class,
        new Class<?>[] {
          com.android.internal.graphics.palette.Palette$Builder$1.class,
          android.graphics.Bitmap[].class
        });
  }

  private static MethodHandle doInBackgroundHandle() {
    Linkage site = Linkage.cells.get(4);
    if (site == null) {
      try {
      // The same findSpecial binding turns (Bitmap[])Palette into (Palette$Builder$1,
      // Bitmap[])Palette, matching doInBackgroundType.
      MethodHandle implementation = MethodHandles.lookup().findSpecial(
          com.android.internal.graphics.palette.Palette$Builder$1.class,
          "$$robo$$com_android_internal_graphics_palette_Palette_Builder_1$doInBackground",
          doInBackgroundImplType(),
          com.android.internal.graphics.palette.Palette$Builder$1.class);
        site = Linkage.keep(4, implementation, null);
      } catch (ReflectiveOperationException reflectiveError) {
        site = Linkage.keep(4, null, Linkage.failure(reflectiveError));
      } catch (LinkageError error) {
        site = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) site.get();
  }

  private static MethodType doInBackgroundImplType() {
    return MethodType.methodType(
        com.android.internal.graphics.palette.Palette.class,
        new Class<?>[] {
          android.graphics.Bitmap[].class
        });
  }

  private static void linkOnPostExecute(Palette$Builder$1 __self, Palette colorExtractor) {
    Linkage site = Linkage.cells.get(5);
    if (site == null) {
      try {
        site = Linkage.keep(5, Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "onPostExecute",
            onPostExecuteType(),
            onPostExecuteHandle()), null);
      } catch (LinkageError error) {
        site = Linkage.keep(5, null, error);
      }
    }
    try {
      ((CallSite) site.get())
          .getTarget()
          .invokeExact(__self, colorExtractor);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType onPostExecuteType() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] {
          com.android.internal.graphics.palette.Palette$Builder$1.class,
          com.android.internal.graphics.palette.Palette.class
        });
  }

  private static MethodHandle onPostExecuteHandle() {
    Linkage site = Linkage.cells.get(6);
    if (site == null) {
      try {
      // Binding prepends the receiver, so (Palette)void becomes (Palette$Builder$1, Palette)void,
      // matching onPostExecuteType.
      MethodHandle implementation = MethodHandles.lookup().findSpecial(
          com.android.internal.graphics.palette.Palette$Builder$1.class,
          "$$robo$$com_android_internal_graphics_palette_Palette_Builder_1$onPostExecute",
          onPostExecuteImplType(),
          com.android.internal.graphics.palette.Palette$Builder$1.class);
        site = Linkage.keep(6, implementation, null);
      } catch (ReflectiveOperationException reflectiveError) {
        site = Linkage.keep(6, null, Linkage.failure(reflectiveError));
      } catch (LinkageError error) {
        site = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) site.get();
  }

  private static MethodType onPostExecuteImplType() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] {
          com.android.internal.graphics.palette.Palette.class
        });
  }

  private static Object linkInitializing(Palette$Builder$1 __self) {
    Linkage site = Linkage.cells.get(7);
    if (site == null) {
      try {
        // Unlike the other sites, this one is bootstrapped with only lookup, name and type, so no
        // implementation handle is passed.
        site = Linkage.keep(7, Linkage.site(
            initializingBootstrapHandle(),
            MethodHandles.lookup(),
            "initializing",
            initializingType()), null);
      } catch (LinkageError error) {
        site = Linkage.keep(7, null, error);
      }
    }
    try {
      // The (Object) cast keeps the symbolic type (Palette$Builder$1)Object equal to
      // initializingType.
      return (Object)
          ((CallSite) site.get())
              .getTarget()
              .invokeExact(__self);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle initializingBootstrapHandle() {
    Linkage site = Linkage.cells.get(8);
    if (site == null) {
      try {
      // bootstrapInit takes no trailing int, so no insertArguments step is needed here.
      MethodHandle bootstrap = MethodHandles.lookup().findStatic(
          InvokeDynamicSupport.class,
          "bootstrapInit",
          bootstrapInitType());
        site = Linkage.keep(8, bootstrap, null);
      } catch (ReflectiveOperationException reflectiveError) {
        site = Linkage.keep(8, null, Linkage.failure(reflectiveError));
      } catch (LinkageError error) {
        site = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) site.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {
          MethodHandles.Lookup.class,
          String.class,
          MethodType.class
        });
  }

  private static MethodType initializingType() {
    return MethodType.methodType(
        Object.class,
        new Class<?>[] {
          com.android.internal.graphics.palette.Palette$Builder$1.class
        });
  }

  /** Lazily resolved call sites and method handles, one per cell, or the error that resolving gave. */
  private static final class Linkage {
    /**
     * Nine cells: 0, 3, 5 and 7 hold call sites, 1 and 8 hold bootstrap handles, and 2, 4 and 6
     * hold implementation handles.
     */
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<Linkage>(9);

    /**
     * Null when error is set; the resolved call site or handle otherwise.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet installs only into a still-empty cell, so when two threads link at once the
      // loser's result is discarded and both return the winner's from cells.get.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * After a failure, every call rethrows the same cached error object.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... parameters) {
      try {
        // Parameters are lookup, name, type and optionally an implementation handle, so
        // parameters[2] is the requested MethodType.
        Object linked = bootstrap.invokeWithArguments(parameters);
        if (!(linked instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Comparing the target's type with the requested type makes a mismatch fail once, at link
        // time, wrapped in BootstrapMethodError below, instead of at each invokeExact.
        if (!((CallSite) linked).getTarget().type().equals(parameters[2])) {
          throw new WrongMethodTypeException();
        }
        return linked;
      } catch (Error error) {
        // Errors, including LinkageErrors, pass through unchanged so callers can cache them; any
        // other throwable becomes a BootstrapMethodError, itself a LinkageError.
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters starting with a Lookup, then converts its
     * result through an identity handle for the class in parameters[2], so a wrongly typed value
     * fails there and is rethrown as BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... parameters) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object value = bootstrap.invokeWithArguments(parameters);
        return MethodHandles.identity((Class<?>) parameters[2]).invoke(value);
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
     * that exception, while one whose cause is already a LinkageError simply returns that cause.
     */
    static LinkageError failure(ReflectiveOperationException reflectiveError) {
      if (reflectiveError.getCause() instanceof LinkageError) {
        return (LinkageError) reflectiveError.getCause();
      }
      // Default for any other reflective failure; the three checks below replace it for their
      // specific exception types.
      LinkageError error = new IncompatibleClassChangeError(reflectiveError.getMessage());
      if (reflectiveError instanceof IllegalAccessException) {
        error = new IllegalAccessError(reflectiveError.getMessage());
      }
      if (reflectiveError instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(reflectiveError.getMessage());
      }
      if (reflectiveError instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(reflectiveError.getMessage());
      }
      // Keeps the underlying cause when there is one, otherwise the reflective exception itself,
      // so the stack trace is not lost.
      error.initCause(reflectiveError.getCause() == null ? reflectiveError : reflectiveError.getCause());
      return error;
    }

    /**
     * The unchecked cast to T, inferred as RuntimeException at call sites, lets checked throwables
     * escape without declaration or wrapping; the declared return type exists only so callers can
     * write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
