/*
 * Collects TypeVariable objects in an ArrayList and hands them back as an array. The constructor,
 * add and getArray do no work themselves: each links a CallSite through
 * InvokeDynamicSupport.bootstrap, passing a MethodHandle to the matching private body, and then
 * calls that site's target. Call sites and handles are linked lazily and cached in the nine
 * Linkage.cells slots. A LinkageError from linking is cached as well, so every later call rethrows
 * it without linking again. Construction runs $$robo$init first, filling __robo_data__, and only
 * then reaches the body that creates the list.
 */
package libcore.reflect;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ListOfVariables implements ShadowedObject {
  /**
   * Holds whatever the init call site returns. It stays null until $$robo$init runs.
   */
  public Object __robo_data__;
  /**
   * Created only by the constructor body, so it is null until the constructor call site has run
   * that body.
   */
  ArrayList<TypeVariable<?>> array;
  /**
   * Reached only through the handle cached in cell 2.
   */
  private void $$robo$$libcore_reflect_ListOfVariables$__constructor__() {
    this.array = new ArrayList<>();
  }

  private final void $$robo$$libcore_reflect_ListOfVariables$add(TypeVariable<?> elem) {
    this.array.add(elem);
  }

  /**
   * The array is sized to the list, so toArray fills it and returns that same array. An empty list
   * gives a zero-length array.
   */
  private final TypeVariable<?>[] $$robo$$libcore_reflect_ListOfVariables$getArray() {
    TypeVariable<?>[] result = new TypeVariable[this.array.size()];
    return this.array.toArray(result);
  }
  private void __constructor__() { $$robo$$libcore_reflect_ListOfVariables$__constructor__(); }

  /**
   * Init must run before the constructor call so that __robo_data__ is set before any body method
   * can run.
   */
  ListOfVariables() {
    // call bootstrap init
    this.$$robo$init();

    // call constructor
    invokeConstructor(this);
  }

  void add(TypeVariable<?> variable) { invokeAdd(this, variable); }

  TypeVariable<?>[] getArray() { return invokeGetArray(this); }

  /**
   * The null check means only the first call links and runs the init site. Later calls leave the
   * stored object unchanged.
   */
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = invokeInit(this);
    }
  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }
  /**
   * Cell 0 holds the constructor site. Once a LinkageError is cached there, every later
   * construction rethrows that same error.
   */
  private static void invokeConstructor(ListOfVariables instance) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Linkage.site passes lookup, name, type and target handle as the four arguments that the
        // bound bootstrap handle expects.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }

    try {
      CallSite callSite = (CallSite)linked.get();
      // invokeExact needs the call's static type, (ListOfVariables)void, to equal the target type
      // that Linkage.site already checked against constructorType.
      callSite.getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      // Rethrows any throwable unchanged. Checked exceptions are not wrapped.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // insertArguments at position 4 fixes the trailing int parameter to 0. This turns
        // (Lookup,String,MethodType,MethodHandle,int)CallSite into the four-argument bootstrapType
        // shape.
        linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
      } catch (ReflectiveOperationException error) {
        // The reflective exception is turned into a LinkageError so it fits the same cache field.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[]{ListOfVariables.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with ListOfVariables as caller binds the private body directly, without
        // virtual dispatch. The handle takes the receiver first, so its type is
        // (ListOfVariables)void, matching constructorType.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ListOfVariables.class, "$$robo$$libcore_reflect_ListOfVariables$__constructor__", constructorImplType(), ListOfVariables.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType constructorImplType() {
    Class<?>[] parameters = new Class<?>[0];
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static void invokeAdd(ListOfVariables instance, TypeVariable variable) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "add", addType(), addHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }

    try {
      CallSite callSite = (CallSite)linked.get();
      // The static call type (ListOfVariables,TypeVariable)void must equal addType exactly, or
      // invokeExact throws.
      callSite.getTarget().invokeExact(instance, variable);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType addType() {
    Class<?>[] parameters = new Class<?>[]{ListOfVariables.class, TypeVariable.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static MethodHandle addHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ListOfVariables.class, "$$robo$$libcore_reflect_ListOfVariables$add", addImplType(), ListOfVariables.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType addImplType() {
    Class<?>[] parameters = new Class<?>[]{TypeVariable.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static TypeVariable[] invokeGetArray(ListOfVariables instance) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getArray", getArrayType(), getArrayHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }

    try {
      CallSite callSite = (CallSite)linked.get();
      // The cast sets the symbolic return type of invokeExact to TypeVariable[], matching
      // getArrayType. Without it the exact call would not match.
      return (TypeVariable[])callSite.getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType getArrayType() {
    Class<?>[] parameters = new Class<?>[]{ListOfVariables.class};
    return MethodType.methodType(TypeVariable[].class, parameters);
  }

  private static MethodHandle getArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(ListOfVariables.class, "$$robo$$libcore_reflect_ListOfVariables$getArray", getArrayImplType(), ListOfVariables.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType getArrayImplType() {
    Class<?>[] parameters = new Class<?>[0];
    return MethodType.methodType(TypeVariable[].class, parameters);
  }

  private static Object invokeInit(ListOfVariables instance) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        // The init site uses the three-argument bootstrapInit and passes no target handle, only
        // the name "initializing" and initType.
        linked = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }

    try {
      CallSite callSite = (CallSite)linked.get();
      // The (Object) cast keeps the symbolic return type at Object, matching initType for
      // invokeExact.
      return (Object)callSite.getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class<?>[] parameters = new Class<?>[]{ListOfVariables.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each linked call site or handle (or the error from linking it) once per cell.
  private static final class Linkage {
    /**
     * Slot layout: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 add site, 4 add
     * handle, 5 getArray site, 6 getArray handle, 7 init site, 8 bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // If two threads link the same cell at once, compareAndSet keeps only the first entry
      // stored. Re-reading the cell makes every caller use that winner, even one whose own result
      // was dropped.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Returns the linked value, or throws the stored error for a cell whose linking failed.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // arguments[2] is the expected MethodType, since arguments[0] is the lookup and
        // arguments[1] the name.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          // ClassCastException and WrongMethodTypeException are not Errors. The Throwable clause
          // wraps them in BootstrapMethodError, a LinkageError that callers then cache.
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (Error error) {
        // Errors such as a LinkageError from the bootstrap pass through as they are.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned as it is. Otherwise the exception type is mapped:
      // IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
      // NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
      // becomes IncompatibleClassChangeError.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) {
          error = new IllegalAccessError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(thrown.getMessage());
        }

        // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
        // cause is that exception itself.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    /**
     * At the call sites T is inferred as RuntimeException, so any throwable can be thrown without
     * a throws clause. The erased cast leaves the original object as it is. The return type only
     * lets callers write throw pass(...); the method never returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }
}
