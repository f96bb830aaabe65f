/*
 * Defines a placeholder whose construction, toString and per-instance data setup are each routed
 * through a lazily built call site rather than run directly. Construction first asks the
 * initializing call site for the instance's data object, then invokes the constructor call site,
 * which is bootstrapped with a handle to the empty private constructor body. toString likewise
 * goes through a call site bootstrapped with a handle to the private body that returns "_". The
 * nested Linkage class holds one shared cell per call site or bootstrap handle. Each cell is
 * filled once on first use and reused by every later call, and a linkage failure is cached and
 * rethrown on each later use.
 */
package com.android.internal.util.function.pooled;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ArgumentPlaceholder<R>
  implements ShadowedObject {

  /**
   * Per-instance data from the initializing call site; it is assigned in $$robo$init and stays
   * null until then.
   */
  public java.lang.Object __robo_data__;

  static void __staticInitializer__() {
    // Sets the shared INSTANCE; INSTANCE stays null until this runs, since the static block does
    // not assign it.
    INSTANCE = new ArgumentPlaceholder<>();

  }

  private void $$robo$$com_android_internal_util_function_pooled_ArgumentPlaceholder$__constructor__() {
    
  }

  private final java.lang.String $$robo$$com_android_internal_util_function_pooled_ArgumentPlaceholder$toString() {
    // Body of toString, reached only through the call site built in invokeToString, which receives
    // a handle to this method.
    return "_";
  }

  private ArgumentPlaceholder() {
    // The data object is fetched before the constructor call site runs, so __robo_data__ is
    // already set whenever that call site's target executes.
    this.$$robo$init();
    invokeConstructor(this);
  }

  /**
   * Static and not final, so it can be reassigned; it is null until __staticInitializer__ runs.
   */
  static ArgumentPlaceholder<?> INSTANCE;

  @Override
  public java.lang.String toString() {
    // Dispatches through cell 3 instead of returning the private body's result directly.
    return invokeToString(this);
  }

  protected void $$robo$init() {
    // The null check makes the fetch happen at most once per instance; a second call keeps the
    // existing data.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

    // Lazily linked call sites and method handles, one cell per index; a linkage failure is kept and rethrown.
    private static final class Linkage {
        /**
         * Seven cells, indexed as follows: 0 constructor site, 1 bootstrap handle, 2 constructor
         * body handle, 3 toString site, 4 toString body handle, 5 initializing site, 6
         * bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage store(int index, Object value, LinkageError error) {
            // Only the first store into an empty cell wins; a thread that loses the race gets the
            // winner's entry from the read below, so every caller sees the same site or the same
            // error.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A cached failure is rethrown on each use, so one failed linkage fails every
                // later call on that cell the same way.
                throw error;
            }
            return value;
        }

        static Object createCallSite(MethodHandle bootstrapMethod, Object... args) {
            try {
                // args holds the lookup, the site name and the expected MethodType, in that order,
                // then any extra bootstrap arguments.
                Object result = bootstrapMethod.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    // The returned site must have exactly the requested type, because callers use
                    // invokeExact, which rejects any other type.
                    if (!((CallSite) result).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return result;
                } else {
                    throw new ClassCastException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Non-Error throwables, including the WrongMethodTypeException and
                // ClassCastException thrown above, end up wrapped in a BootstrapMethodError.
                throw new BootstrapMethodError(t);
            }
        }

        static Object createConstant(MethodHandle bootstrapMethod, Object... args) {
            try {
                // The bootstrap must take at least a Lookup followed by one more parameter;
                // otherwise a BootstrapMethodError is thrown, and it passes through the Error
                // catch unchanged.
                if (bootstrapMethod.type().parameterCount() < 2
                        || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object result = bootstrapMethod.invokeWithArguments(args);
                // Passing the result through an identity handle for args[2] converts it to that
                // class, so a mismatched result fails here and is wrapped.
                return MethodHandles.identity((Class<Object>) args[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException t) {
            // A LinkageError cause is returned as-is rather than wrapped again.
            if (t.getCause() instanceof LinkageError) {
                return (LinkageError) t.getCause();
            }

            LinkageError result;
            // The default is IncompatibleClassChangeError; the checks below override it by
            // exception type. For example, a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError whose cause is that exception.
            result = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException) {
                result = new IllegalAccessError(t.getMessage());
            }
            if (t instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(t.getMessage());
            }
            if (t instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(t.getMessage());
            }
            result.initCause(t.getCause() == null ? t : t.getCause());

            return result;
        }

        static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
            // The unchecked cast lets a checked throwable leave a method that does not declare it;
            // the method never returns, and its return type only lets callers write throw.
            throw (T) t;
        }
    }

  private void __constructor__() {

      $$robo$$com_android_internal_util_function_pooled_ArgumentPlaceholder$__constructor__();
  }

  private static void invokeConstructor(ArgumentPlaceholder instance) {
      MethodHandle target;
      final Linkage linkage = Linkage.cells.get(0);
      if (linkage == null) {
          try {
              // createCallSite checks that the site's target matches constructorType, so
              // invokeExact below cannot fail on a type mismatch.
              target = ((CallSite) Linkage.store(0, Linkage.createCallSite(ArgumentPlaceholder.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null).get()).getTarget();
          } catch (LinkageError e) {
              // The catch covers failures from building the bootstrap or body handle as well as
              // from the bootstrap itself; the failure is stored, then rethrown by get.
              target = ((CallSite) Linkage.store(0, null, e).get()).getTarget();
          }
      } else {
          target = ((CallSite) linkage.get()).getTarget();
      }
      try {
          target.invokeExact(instance);
      } catch (Throwable t) {
          // Anything the target throws is rethrown unwrapped, checked or not.
          throw Linkage.rethrow(t);
      }
  }

  private static MethodHandle bootstrapHandle() {
      Linkage linkage = Linkage.cells.get(1);
      if (linkage == null) {
          try {
              // The bootstrap method takes one more int than bootstrapType; insertArguments fixes
              // it to 0 at position 4, leaving the four-parameter shape that createCallSite calls
              // with.
              linkage = Linkage.store(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
          } catch (ReflectiveOperationException e) {
              linkage = Linkage.store(1, null, Linkage.toLinkageError(e));
          } catch (LinkageError e) {
              linkage = Linkage.store(1, null, e);
          }
      }
      return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
  }

  private static MethodType constructorType() {
      return MethodType.methodType(void.class, new Class<?>[] { ArgumentPlaceholder.class });
  }

  private static MethodHandle constructorHandle() {
      Linkage linkage = Linkage.cells.get(2);
      if (linkage == null) {
          try {
              // findSpecial with this class as caller binds the private body without virtual
              // dispatch; the handle's type gains a leading receiver, giving
              // (ArgumentPlaceholder)void to match constructorType.
              linkage = Linkage.store(2, MethodHandles.lookup().findSpecial(ArgumentPlaceholder.class, "$$robo$$com_android_internal_util_function_pooled_ArgumentPlaceholder$__constructor__", noArgVoidType(), ArgumentPlaceholder.class), null);
          } catch (ReflectiveOperationException e) {
              linkage = Linkage.store(2, null, Linkage.toLinkageError(e));
          } catch (LinkageError e) {
              linkage = Linkage.store(2, null, e);
          }
      }
      return (MethodHandle) linkage.get();
  }

  private static MethodType noArgVoidType() {
      return MethodType.methodType(void.class, new Class<?>[] {});
  }

  private static String invokeToString(ArgumentPlaceholder instance) {
      MethodHandle target;
      final Linkage linkage = Linkage.cells.get(3);
      if (linkage == null) {
          try {
              target = ((CallSite) Linkage.store(3, Linkage.createCallSite(ArgumentPlaceholder.bootstrapHandle(), MethodHandles.lookup(), "toString", toStringSiteType(), toStringHandle()), null).get()).getTarget();
          } catch (LinkageError e) {
              target = ((CallSite) Linkage.store(3, null, e).get()).getTarget();
          }
      } else {
          target = ((CallSite) linkage.get()).getTarget();
      }
      try {
          // The cast to String is part of the exact type String(ArgumentPlaceholder) that
          // invokeExact needs.
          return (String) target.invokeExact(instance);
      } catch (Throwable t) {
          throw Linkage.rethrow(t);
      }
  }

  private static MethodType toStringSiteType() {
      return MethodType.methodType(String.class, new Class<?>[] { ArgumentPlaceholder.class });
  }

  private static MethodHandle toStringHandle() {
      Linkage linkage = Linkage.cells.get(4);
      if (linkage == null) {
          try {
              linkage = Linkage.store(4, MethodHandles.lookup().findSpecial(ArgumentPlaceholder.class, "$$robo$$com_android_internal_util_function_pooled_ArgumentPlaceholder$toString", stringNoArgType(), ArgumentPlaceholder.class), null);
          } catch (ReflectiveOperationException e) {
              linkage = Linkage.store(4, null, Linkage.toLinkageError(e));
          } catch (LinkageError e) {
              linkage = Linkage.store(4, null, e);
          }
      }
      return (MethodHandle) linkage.get();
  }

  private static MethodType stringNoArgType() {
      return MethodType.methodType(String.class, new Class<?>[] {});
  }

  private static Object invokeInitializing(ArgumentPlaceholder instance) {
      MethodHandle target;
      final Linkage linkage = Linkage.cells.get(5);
      if (linkage == null) {
          try {
              // This site uses bootstrapInit, which takes only the lookup, name and type, so no
              // body handle is passed.
              target = ((CallSite) Linkage.store(5, Linkage.createCallSite(ArgumentPlaceholder.initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null).get()).getTarget();
          } catch (LinkageError e) {
              target = ((CallSite) Linkage.store(5, null, e).get()).getTarget();
          }
      } else {
          target = ((CallSite) linkage.get()).getTarget();
      }
      try {
          // Returns the data object stored into __robo_data__; the cast to Object makes the call
          // type match initializingSiteType exactly.
          return (Object) target.invokeExact(instance);
      } catch (Throwable t) {
          throw Linkage.rethrow(t);
      }
  }

  private static MethodHandle initializingBootstrapHandle() {
      Linkage linkage = Linkage.cells.get(6);
      if (linkage == null) {
          try {
              linkage = Linkage.store(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
          } catch (ReflectiveOperationException e) {
              linkage = Linkage.store(6, null, Linkage.toLinkageError(e));
          } catch (LinkageError e) {
              linkage = Linkage.store(6, null, e);
          }
      }
      return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
      return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType initializingSiteType() {
      return MethodType.methodType(Object.class, new Class<?>[] { ArgumentPlaceholder.class });
  }

  static {
      // Runs once at class initialization, handing the class to RobolectricInternals before any
      // Linkage cell is filled.
      RobolectricInternals.classInitializing(ArgumentPlaceholder.class);
  }

}
