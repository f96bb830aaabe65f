/*
 * Defers the notice that a connection has been created: the constructor captures an id, and when
 * this Logging.Runnable runs, loggedRun passes it to notifyCreateConnectionComplete on the object
 * in outer's this$0 field. The constructor step, loggedRun and per-instance initialization each go
 * through a call site built by Robolectric's InvokeDynamicSupport; the first two start from a
 * direct handle to a private body. The nested Linkage class links each site or handle on first use
 * and caches it, or the LinkageError that stopped it, in seven static cells shared by all
 * instances.
 */
package android.telecom;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ConnectionService$2$2 extends android.telecom.Logging.Runnable implements ShadowedObject {

    /**
     * Empty, so by default the constructor call site does no work beyond what the Java constructor
     * has already assigned.
     */
    private void $$robo$$android_telecom_ConnectionService_2_2$__constructor__(ConnectionService$2 outer, String subsessionName, Object lock, String id) {
    }

    /**
     * Reads outer and id as set by the four-argument constructor; it runs when the loggedRun call
     * site invokes its target.
     */
    private final void $$robo$$android_telecom_ConnectionService_2_2$loggedRun() {
      outer.this$0.notifyCreateConnectionComplete(id);
    }

    private void __constructor__(ConnectionService$2 outer, String subsessionName, Object lock, String id) {
      $$robo$$android_telecom_ConnectionService_2_2$__constructor__(outer, subsessionName, lock, id);
    }

    /**
     * Copied from the constructor and read only by the loggedRun body; they are not final, so
     * reassigning them before the runnable runs changes what it reports.
     */
    String id;
    ConnectionService$2 outer;

    /**
     * super receives subsessionName and lock; the fields are set before $$robo$init and the
     * constructor site run, so both call sites see them.
     */
    ConnectionService$2$2(final ConnectionService$2 outer, String subsessionName, Object lock, String id) {
      super(subsessionName, lock);
      this.outer = outer;
      this.id = id;
      $$robo$init();
      siteConstructor(this, outer, subsessionName, lock, id);
    }


    @Override
    public void loggedRun() {
      siteLoggedRun(this);
    }

     
/**
 * Leaves outer and id null; only the per-instance data is set up.
 */
public ConnectionService$2$2(){
    $$robo$init();
    }
    
  @Override
  protected void $$robo$init() {
    // Runs only while __robo_data__ is null, so calling it from both constructors links the data
    // once per instance.
    if (__robo_data__ == null) {
      __robo_data__ = siteInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() { return __robo_data__; }
  public Object __robo_data__;

    /**
     * Cell 0 is linked once and shared. invokeExact requires exactly (ConnectionService$2$2,
     * ConnectionService$2, String, Object, String)void, which the declared parameter types supply.
     */
    private static void siteConstructor(ConnectionService$2$2 self, ConnectionService$2 outer, String subsessionName, Object lock, String id) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
        try {
          linked = Linkage.keep(0, Linkage.site(
            bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
            constructorSiteType(), robotConstructorHandle()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(0, null, error);
        }
      }
      try {
        ((CallSite) linked.get()).getTarget().invokeExact(self, outer, subsessionName, lock, id);
      } catch (Throwable throwable$) {
        // Rethrows whatever the target threw, checked exceptions included, without wrapping.
        throw Linkage.pass(throwable$);
      }
    }

    /**
     * Cell 1 holds InvokeDynamicSupport.bootstrap with its trailing int bound to 0, so
     * siteConstructor and siteLoggedRun share one four-argument bootstrap handle.
     */
    private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
        try {
          linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
        } catch (ReflectiveOperationException e) {
          linked = Linkage.keep(1, null, Linkage.failure(e));
        } catch (LinkageError error) {
          linked = Linkage.keep(1, null, error);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[] {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class
      };
      return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
      Class<?>[] parameters = new Class<?>[] {
        ConnectionService$2$2.class,
        ConnectionService$2.class,
          String.class,
            Object.class,
          String.class
      };
      return MethodType.methodType(void.class, parameters);
    }

    /**
     * The handle adds the receiver as its first parameter, so the four parameters of
     * robotConstructorType match the five of constructorSiteType.
     */
    private static MethodHandle robotConstructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
        try {
          linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(
            ConnectionService$2$2.class,
            "$$robo$$android_telecom_ConnectionService_2_2$__constructor__",
            robotConstructorType(),
            ConnectionService$2$2.class), null);
        } catch (ReflectiveOperationException e) {
          linked = Linkage.keep(2, null, Linkage.failure(e));
        } catch (LinkageError error) {
          linked = Linkage.keep(2, null, error);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType robotConstructorType() {
      Class<?>[] parameters = new Class<?>[] {
        ConnectionService$2.class,
        String.class,
        Object.class,
        String.class
      };
      return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 3 uses the same pattern as siteConstructor, for the loggedRun site, passing only self.
     */
    private static void siteLoggedRun(ConnectionService$2$2 self) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
        try {
          linked = Linkage.keep(3, Linkage.site(
            bootstrapHandle(), MethodHandles.lookup(), "loggedRun",
            loggedRunSiteType(), robotLoggedRunHandle()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(3, null, error);
        }
      }
      try {
        ((CallSite) linked.get()).getTarget().invokeExact(self);
      } catch (Throwable throwable$) {
        throw Linkage.pass(throwable$);
      }
    }

    private static MethodType loggedRunSiteType() {
      Class<?>[] parameters = new Class<?>[] {
        ConnectionService$2$2.class
      };
      return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle robotLoggedRunHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
        try {
          linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(
            ConnectionService$2$2.class,
            "$$robo$$android_telecom_ConnectionService_2_2$loggedRun",
            robotLoggedRunType(),
            ConnectionService$2$2.class), null);
        } catch (ReflectiveOperationException e) {
          linked = Linkage.keep(4, null, Linkage.failure(e));
        } catch (LinkageError error) {
          linked = Linkage.keep(4, null, error);
        }
      }
      return (MethodHandle) linked.get();
    }

    /**
     * No parameters: the receiver that findSpecial prepends is the only one, giving
     * (ConnectionService$2$2)void as loggedRunSiteType needs.
     */
    private static MethodType robotLoggedRunType() {
      Class<?>[] parameters = new Class<?>[] {
        
      };
      return MethodType.methodType(void.class, parameters);
    }

    /**
     * The initializing site gets no fallback handle; its Object result becomes __robo_data__.
     */
    private static Object siteInitializing(ConnectionService$2$2 self) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
        try {
          linked = Linkage.keep(5, Linkage.site(
            bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
            initializingType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(5, null, error);
        }
      }
      try {
        return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
      } catch (Throwable throwable$) {
        throw Linkage.pass(throwable$);
      }
    }

    /**
     * No argument is bound here, since bootstrapInit already matches the three-parameter
     * bootstrapInitType.
     */
    private static MethodHandle bootstrapInitHandle() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
        try {
          linked = Linkage.keep(6, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
            null);
        } catch (ReflectiveOperationException e) {
          linked = Linkage.keep(6, null, Linkage.failure(e));
        } catch (LinkageError error) {
          linked = Linkage.keep(6, null, error);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
      Class<?>[] parameters = new Class<?>[] {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class
      };
      return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
      Class<?>[] parameters = new Class<?>[] {
        ConnectionService$2$2.class
      };
      return MethodType.methodType(Object.class, parameters);
    }

    // Lazily links and caches the call sites and method handles used above, one cell each.
    private static final class Linkage {
      /**
       * Seven static cells, indexes 0 to 6, shared by all instances of this class.
       */
      static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<Linkage>(7);

      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
      }

      /**
       * Rethrows the cached LinkageError on every call, so a failed link fails the same way each
       * time without relinking.
       */
      Object get() {
        if (error != null) {
          throw error;
        }
        return value;
      }

      /**
       * Checks two things before returning. The bootstrap must produce a CallSite, else
       * ClassCastException, and its target type must equal arguments[2]; both of these exceptions
       * are RuntimeExceptions and end up wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
          Object made = bootstrap.invokeWithArguments(arguments);
          if (!(made instanceof CallSite)) {
            throw new ClassCastException();
          }
          if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
            throw new WrongMethodTypeException();
          }
          return made;
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type()
              .parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          return MethodHandles.identity((Class<?>) arguments[2])
              .invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }

      /**
       * For example, a NoSuchMethodException without a cause becomes a NoSuchMethodError with the
       * same message and the exception as its cause; one whose cause is already a LinkageError
       * yields that cause itself.
       */
      static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) {
          return (LinkageError) e.getCause();
        }
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          error = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(e.getMessage());
        }
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
      }

      /**
       * A generic rethrow: erasure removes the cast, so the original Throwable escapes as is and
       * the caller's throw is never reached.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T) t;
      }
    }
  }
