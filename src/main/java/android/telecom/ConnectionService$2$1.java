/*
 * Defers a connection-creation request until this Logging.Runnable runs. The constructor captures
 * the phone account handle, id, request and the incoming/unknown flags, and loggedRun later hands
 * them to createConnection on the object in outer's this$0 field. The constructor step and
 * loggedRun each go through a call site from Robolectric's InvokeDynamicSupport, each starting
 * from a direct handle to a private method that holds the real body. The nested Linkage class
 * links each site or handle on first use and caches it, or the LinkageError that stopped it, in
 * seven shared static cells.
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

public class ConnectionService$2$1 extends android.telecom.Logging.Runnable implements ShadowedObject {

    /**
     * Empty body used as the starting target of the "__constructor__" call site, so unless the
     * bootstrap installs another target, the site-based constructor step adds nothing to the field
     * assignments.
     */
    private void $$robo$$android_telecom_ConnectionService_2_1$__constructor__(ConnectionService$2 outer, String subsessionName, Object lock, PhoneAccountHandle connectionManagerPhoneAccount, String id, ConnectionRequest request, boolean isIncoming, boolean isUnknown) {
    }

    private final void $$robo$$android_telecom_ConnectionService_2_1$loggedRun() {
      outer.this$0.createConnection(connectionManagerPhoneAccount, id, request, isIncoming,
                  isUnknown);
    }

    private void __constructor__(ConnectionService$2 outer, String subsessionName, Object lock, PhoneAccountHandle connectionManagerPhoneAccount, String id, ConnectionRequest request, boolean isIncoming, boolean isUnknown) {
      $$robo$$android_telecom_ConnectionService_2_1$__constructor__(outer, subsessionName, lock, connectionManagerPhoneAccount, id, request, isIncoming, isUnknown);
    }

    PhoneAccountHandle connectionManagerPhoneAccount;
    String id;
    ConnectionRequest request;
    boolean isIncoming;
    boolean isUnknown;
    ConnectionService$2 outer;

    /**
     * Fields are assigned before $$robo$init and siteConstructor run, so code reached through
     * either call site already sees the captured arguments.
     */
    ConnectionService$2$1(final ConnectionService$2 outer, String subsessionName, Object lock, PhoneAccountHandle connectionManagerPhoneAccount, String id, ConnectionRequest request, boolean isIncoming, boolean isUnknown) {
      super(subsessionName, lock);
      this.outer = outer;
      this.connectionManagerPhoneAccount = connectionManagerPhoneAccount;
      this.id = id;
      this.request = request;
      this.isIncoming = isIncoming;
      this.isUnknown = isUnknown;
      $$robo$init();
      siteConstructor(this, outer, subsessionName, lock, connectionManagerPhoneAccount, id, request, isIncoming, isUnknown);
    }


    /**
     * Runs whatever target the loggedRun call site holds rather than the body directly; the target
     * linked from robotLoggedRunHandle calls createConnection.
     */
    @Override
    public void loggedRun() {
      siteLoggedRun(this);
    }

    
/**
 * Only sets up the per-instance data; the captured fields keep their defaults (null and false) and
 * siteConstructor is never called.
 */
public ConnectionService$2$1(){
    $$robo$init();
    }
    
  /**
   * Runs the "initializing" site only while __robo_data__ is null, so both constructors can call
   * this and the site normally runs once per instance; a null result would let it run again.
   */
  @Override
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = siteInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() { return __robo_data__; }
  public Object __robo_data__;

    /**
     * On first use, links cell 0 by passing the lookup, the name, the expected type and the
     * private-body handle to the bootstrap. invokeExact then needs the arguments to match
     * constructorSiteType exactly, receiver first.
     */
    private static void siteConstructor(ConnectionService$2$1 self, ConnectionService$2 outer, String subsessionName, Object lock, PhoneAccountHandle connectionManagerPhoneAccount, String id, ConnectionRequest request, boolean isIncoming, boolean isUnknown) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
        try {
          linked = Linkage.keep(0, Linkage.site(
            bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
            constructorSiteType(), robotConstructorHandle()), null);
        } catch (LinkageError error) {
          // A failed link is cached as well, so every later construction rethrows the same
          // LinkageError instead of retrying the bootstrap.
          linked = Linkage.keep(0, null, error);
        }
      }
      try {
        ((CallSite) linked.get()).getTarget().invokeExact(self, outer, subsessionName, lock, connectionManagerPhoneAccount, id, request, isIncoming, isUnknown);
      } catch (Throwable throwable$) {
        throw Linkage.pass(throwable$);
      }
    }

    /**
     * The int appended to bootstrapType is fixed to 0 at position 4, leaving a handle that takes
     * exactly the four arguments Linkage.site passes it.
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
        ConnectionService$2$1.class,
        ConnectionService$2.class,
          String.class,
            Object.class,
          PhoneAccountHandle.class,
          String.class,
          ConnectionRequest.class,
          boolean.class,
        boolean.class
      };
      return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as caller binds the private body non-virtually and prepends the
     * receiver, turning the eight parameters of robotConstructorType into the nine of
     * constructorSiteType.
     */
    private static MethodHandle robotConstructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
        try {
          linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(
            ConnectionService$2$1.class,
            "$$robo$$android_telecom_ConnectionService_2_1$__constructor__",
            robotConstructorType(),
            ConnectionService$2$1.class), null);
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
        PhoneAccountHandle.class,
          String.class,
            ConnectionRequest.class,
          boolean.class,
            boolean.class
      };
      return MethodType.methodType(void.class, parameters);
    }

    private static void siteLoggedRun(ConnectionService$2$1 self) {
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
        ConnectionService$2$1.class
      };
      return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle robotLoggedRunHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
        try {
          linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(
            ConnectionService$2$1.class,
            "$$robo$$android_telecom_ConnectionService_2_1$loggedRun",
            robotLoggedRunType(),
            ConnectionService$2$1.class), null);
        } catch (ReflectiveOperationException e) {
          linked = Linkage.keep(4, null, Linkage.failure(e));
        } catch (LinkageError error) {
          linked = Linkage.keep(4, null, error);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType robotLoggedRunType() {
      Class<?>[] parameters = new Class<?>[] {
        
      };
      return MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses bootstrapInit, which takes no fallback handle, and returns the site's result for
     * $$robo$init to store; the site type is (ConnectionService$2$1)Object.
     */
    private static Object siteInitializing(ConnectionService$2$1 self) {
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
        ConnectionService$2$1.class
      };
      return MethodType.methodType(Object.class, parameters);
    }

    // Lazily links and caches the call sites and method handles used above, one cell each.
    private static final class Linkage {
      /**
       * One cell per index 0 to 6 used above; because they are static, they are shared by every
       * instance, so each site is linked once per class.
       */
      static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<Linkage>(7);

      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      /**
       * compareAndSet keeps only the first Linkage stored in a cell; a thread that loses a race
       * gets the winner back, so all callers see one call site or one error.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
      }

      Object get() {
        if (error != null) {
          throw error;
        }
        return value;
      }

      /**
       * arguments[2] is always the site's MethodType, and the target must equal it. A loggedRun
       * target typed (Object)void instead of (ConnectionService$2$1)void fails with
       * WrongMethodTypeException, which is then wrapped in BootstrapMethodError; Errors from the
       * bootstrap pass through unwrapped.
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
       * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
       * as is; IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
       * IllegalAccessError, NoSuchMethodError and NoSuchFieldError, and anything else becomes
       * IncompatibleClassChangeError, with the cause, or the exception itself, attached.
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
       * The unchecked cast to an erased type variable lets any Throwable, checked or not, escape
       * unwrapped. Nothing is ever returned; the return type only lets callers write throw
       * pass(...).
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T) t;
      }
    }
  }
