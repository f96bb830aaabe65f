/*
 * Acts as a binder death callback for one download progress listener: when that listener dies, it
 * notifies the owning service and removes the listener's binder from two of the service's maps.
 * The constructor and binderDied do not run their bodies directly. Each one resolves a CallSite
 * once through a Robolectric InvokeDynamicSupport bootstrap, caches it in a fixed slot of a shared
 * seven-entry array, and calls its target. Each bootstrap is given a handle to the private
 * $$robo$$ method that holds the body. Construction assigns the fields, obtains per-object data
 * through the "initializing" site, and then links the constructor call. A resolution failure is
 * cached and rethrown on every later use.
 */
package android.telephony.mbms.vendor;

import android.os.IBinder;
import android.telephony.mbms.DownloadRequest;
import android.telephony.mbms.IDownloadProgressListener;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MbmsDownloadServiceBase$6 implements IBinder.DeathRecipient, ShadowedObject {
    /**
     * Body reached through the constructor call site; it is empty, because the public constructor
     * has already assigned all four fields before linking here.
     */
    private void $$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_6$__constructor__(
        MbmsDownloadServiceBase service,
        int uid,
        DownloadRequest downloadRequest,
        IDownloadProgressListener listener) {
    }

    /**
     * Body reached from binderDied through call site slot 3. The service is notified with the
     * app's uid and the request's subscription id. Both maps are keyed by listener.asBinder(), so
     * the dead listener's entries are dropped from both.
     */
    private final void $$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_6$binderDied() {
      service.onAppCallbackDied(uid, downloadRequest.getSubscriptionId());
      service.mDownloadProgressListenerBinderMap.remove(listener.asBinder());
      service.mDownloadCallbackDeathRecipients.remove(listener.asBinder());
    }

    /**
     * Per-object data returned by the "initializing" call site; null until $$robo$init runs, and
     * set at most once per object.
     */
    public Object __robo_data__;

    int uid;

    IDownloadProgressListener listener;

    DownloadRequest downloadRequest;

    MbmsDownloadServiceBase service;

    /**
     * Forwards its arguments unchanged to the $$robo$$ constructor body.
     */
    private void __constructor__(MbmsDownloadServiceBase service,
                                 int uid,
                                 DownloadRequest downloadRequest,
                                 IDownloadProgressListener listener) {
      $$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_6$__constructor__(service, uid, downloadRequest, listener);
    }

    MbmsDownloadServiceBase$6(
        MbmsDownloadServiceBase service,
        int uid,
        DownloadRequest downloadRequest,
        IDownloadProgressListener listener) {
      // Fields are assigned before any linked call so that code reached through the constructor or
      // initializing sites already sees a populated object.
      this.service = service;
      this.uid = uid;
      this.downloadRequest = downloadRequest;
      this.listener = listener;
      $$robo$init();
      // Every construction goes through cached slot 0. A stored linkage failure therefore makes
      // each later construction throw the same error.
      linkConstructor(
          this,
          service,
          uid,
          downloadRequest,
          listener);
    }

    @Override
    public void binderDied() {
      // Routes to the $$robo$$binderDied body via slot 3 rather than running it inline.
      linkBinderDied(this);
    }

    /**
     * Leaves uid, listener, downloadRequest and service at their defaults (0 and null); only the
     * per-object data is set up.
     */
    public MbmsDownloadServiceBase$6()  {
      $$robo$init();
    }

    protected void $$robo$init() {
      // The null check keeps linkInitializing to one call per object, even though both
      // constructors call this method.
      if (__robo_data__ == null) {
        __robo_data__ = linkInitializing(this);
      }
    }

    public Object $$robo$getData() {
      return __robo_data__;
    }

    private static void linkConstructor(
        MbmsDownloadServiceBase$6 object,
        MbmsDownloadServiceBase service,
        int uid,
        DownloadRequest downloadRequest,
        IDownloadProgressListener listener) {
      // Slot 0 caches the constructor CallSite. The first thread to store it wins, and any other
      // thread racing here receives that same entry back from keep.
      CallSiteLinkage root_1 = CallSiteLinkage.cells.get(0);
      if (root_1 == null) {
        try {
          CallSite site_2 = (CallSite) CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle());
          root_1 = CallSiteLinkage.keep(0, site_2, null);
        } catch (LinkageError e) {
          root_1 = CallSiteLinkage.keep(0, null, e);
        }
      }
      try {
        CallSite site_2 = (CallSite) root_1.get();
        MethodHandle target_4 = site_2.getTarget();
        // invokeExact requires the argument and return types to match the target type exactly.
        // site() has already checked that the target equals constructorType(), which takes (this
        // class, service, int, DownloadRequest, listener) and returns void.
        target_4.invokeExact(object, service, uid, downloadRequest, listener);
      } catch (Throwable t_5) {
        // Written as "throw pass(t)" so the compiler sees a throw statement; pass itself rethrows
        // t unchanged, checked or not.
        throw CallSiteLinkage.pass(t_5);
      }
    }

    private static MethodHandle bootstrapHandle() {
      CallSiteLinkage root_2 = CallSiteLinkage.cells.get(1);
      if (root_2 == null) {
        try {
          // InvokeDynamicSupport.bootstrap takes five parameters: bootstrapType's four plus an
          // int. insertArguments at index 4 fixes that int to 0, which leaves a handle whose shape
          // is exactly bootstrapType(), as site() expects.
          MethodHandle handle_3 = MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0);
          root_2 = CallSiteLinkage.keep(1, handle_3, null);
        } catch (ReflectiveOperationException e) {
          // Reflective lookup exceptions are converted to LinkageError so that all cached failures
          // have one type that get() can rethrow.
          LinkageError t_6 = CallSiteLinkage.failure(e);
          root_2 = CallSiteLinkage.keep(1, null, t_6);
        } catch (LinkageError e) {
          root_2 = CallSiteLinkage.keep(1, null, e);
        }
      }
      return (MethodHandle) root_2.get();
    }

    private static MethodType bootstrapType() {
      Class<?>[] args_0 = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class };
      return MethodType.methodType(CallSite.class, args_0);
    }

    private static MethodType constructorType() {
      Class<?>[] args_0 = new Class<?>[] { MbmsDownloadServiceBase$6.class, MbmsDownloadServiceBase.class, int.class, DownloadRequest.class, IDownloadProgressListener.class };
      return MethodType.methodType(void.class, args_0);
    }

    private static MethodHandle constructorHandle() {
      CallSiteLinkage root_2 = CallSiteLinkage.cells.get(2);
      if (root_2 == null) {
        try {
          // findSpecial with this class as the caller binds the private body without virtual
          // dispatch. The resulting handle type is (this class, service, int, DownloadRequest,
          // listener) -> void, which matches constructorType().
          MethodHandle handle_3 = MethodHandles.lookup().findSpecial(MbmsDownloadServiceBase$6.class, "$$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_6$__constructor__", constructorImplType(), MbmsDownloadServiceBase$6.class);
          root_2 = CallSiteLinkage.keep(2, handle_3, null);
        } catch (ReflectiveOperationException e) {
          LinkageError t_6 = CallSiteLinkage.failure(e);
          root_2 = CallSiteLinkage.keep(2, null, t_6);
        } catch (LinkageError e) {
          root_2 = CallSiteLinkage.keep(2, null, e);
        }
      }
      return (MethodHandle) root_2.get();
    }

    private static MethodType constructorImplType() {
      Class<?>[] args_0 = new Class<?>[] { MbmsDownloadServiceBase.class, int.class, DownloadRequest.class, IDownloadProgressListener.class };
      return MethodType.methodType(void.class, args_0);
    }

    private static void linkBinderDied(MbmsDownloadServiceBase$6 object) {
      CallSiteLinkage root_1 = CallSiteLinkage.cells.get(3);
      if (root_1 == null) {
        try {
          // Same pattern as linkConstructor, but for slot 3 with handle slot 4. The CallSite is
          // named "binderDied" and has type (this class) -> void.
          CallSite site_2 = (CallSite) CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "binderDied", binderDiedType(), binderDiedHandle());
          root_1 = CallSiteLinkage.keep(3, site_2, null);
        } catch (LinkageError e) {
          root_1 = CallSiteLinkage.keep(3, null, e);
        }
      }
      try {
        CallSite site_2 = (CallSite) root_1.get();
        MethodHandle target_4 = site_2.getTarget();
        target_4.invokeExact(object);
      } catch (Throwable t_5) {
        throw CallSiteLinkage.pass(t_5);
      }
    }

    private static MethodType binderDiedType() {
      Class<?>[] args_0 = new Class<?>[] { MbmsDownloadServiceBase$6.class };
      return MethodType.methodType(void.class, args_0);
    }

    private static MethodHandle binderDiedHandle() {
      CallSiteLinkage root_2 = CallSiteLinkage.cells.get(4);
      if (root_2 == null) {
        try {
          MethodHandle handle_3 = MethodHandles.lookup().findSpecial(MbmsDownloadServiceBase$6.class, "$$robo$$android_telephony_mbms_vendor_MbmsDownloadServiceBase_6$binderDied", noArgVoidType(), MbmsDownloadServiceBase$6.class);
          root_2 = CallSiteLinkage.keep(4, handle_3, null);
        } catch (ReflectiveOperationException e) {
          LinkageError t_6 = CallSiteLinkage.failure(e);
          root_2 = CallSiteLinkage.keep(4, null, t_6);
        } catch (LinkageError e) {
          root_2 = CallSiteLinkage.keep(4, null, e);
        }
      }
      return (MethodHandle) root_2.get();
    }

    private static MethodType noArgVoidType() {
      Class<?>[] args_0 = new Class<?>[] {  };
      return MethodType.methodType(void.class, args_0);
    }

    private static Object linkInitializing(MbmsDownloadServiceBase$6 object) {
      CallSiteLinkage root_1 = CallSiteLinkage.cells.get(5);
      if (root_1 == null) {
        try {
          // Uses the three-argument bootstrapInit, so no implementation handle is passed. The
          // site's type is (this class) -> Object, and its result becomes __robo_data__.
          CallSite site_2 = (CallSite) CallSiteLinkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType());
          root_1 = CallSiteLinkage.keep(5, site_2, null);
        } catch (LinkageError e) {
          root_1 = CallSiteLinkage.keep(5, null, e);
        }
      }
      try {
        CallSite site_2 = (CallSite) root_1.get();
        MethodHandle target_4 = site_2.getTarget();
        // The cast to Object is required so that invokeExact's call-site type matches initType()'s
        // Object return exactly.
        return (Object) target_4.invokeExact(object);
      } catch (Throwable t_5) {
        throw CallSiteLinkage.pass(t_5);
      }
    }

    private static MethodHandle initBootstrapHandle() {
      CallSiteLinkage root_2 = CallSiteLinkage.cells.get(6);
      if (root_2 == null) {
        try {
          MethodHandle handle_3 = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
          root_2 = CallSiteLinkage.keep(6, handle_3, null);
        } catch (ReflectiveOperationException e) {
          LinkageError t_6 = CallSiteLinkage.failure(e);
          root_2 = CallSiteLinkage.keep(6, null, t_6);
        } catch (LinkageError e) {
          root_2 = CallSiteLinkage.keep(6, null, e);
        }
      }
      return (MethodHandle) root_2.get();
    }

    private static MethodType initBootstrapType() {
      Class<?>[] args_0 = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
      return MethodType.methodType(CallSite.class, args_0);
    }

    private static MethodType initType() {
      Class<?>[] args_0 = new Class<?>[] { MbmsDownloadServiceBase$6.class };
      return MethodType.methodType(Object.class, args_0);
    }

    // Caches each resolved call site or handle (or its linkage failure) in a fixed slot.
    private static final class CallSiteLinkage {
      /**
       * Holds the resolved CallSite or MethodHandle; null when error is set.
       */
      final Object value;
      
      final LinkageError error;
      
      /**
       * Slots: 0 is the constructor site, 1 the bootstrap handle, 2 the constructor body handle, 3
       * the binderDied site, 4 the binderDied body handle, 5 the initializing site, and 6 the init
       * bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);

      CallSiteLinkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      // The first stored entry for a slot wins; later ones are discarded.
      static CallSiteLinkage keep(int id, Object value, LinkageError error) {
        cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
        // Reads the slot back instead of returning the new entry, so a thread that loses the
        // compareAndSet still uses the winner's value or error.
        return cells.get(id);
      }

      Object get() {
        // A cached failure is thrown again on every access, so a slot is never resolved a second
        // time.
        if (error != null) {
          throw error;
        }
        return value;
      }

      static Object site(MethodHandle bootstrap, Object... args) {
        try {
          Object result_2 = bootstrap.invokeWithArguments(args);
          // args are (lookup, name, type, implementation handle...), so args[2] is the expected
          // MethodType. For example, for slot 3 the target must have exactly type (this class) ->
          // void, or WrongMethodTypeException is thrown.
          if (!(result_2 instanceof CallSite)) {
            throw new ClassCastException();
          } else {
            if (!((CallSite) result_2).getTarget().type().equals(args[2])) {
              throw new WrongMethodTypeException();
            } else {
              return result_2;
            }
          }
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
        try {
          // Accepts only bootstraps whose first parameter is a Lookup and that take at least two
          // parameters. args[2] is read as the target Class, and invoking identity of that class
          // converts the bootstrap's result to it.
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          } else {
            Class<?> type_3 = (Class<?>) args[2];
            MethodHandle identity_4 = MethodHandles.identity(type_3);
            Object value_2 = bootstrap.invokeWithArguments(args);
            return identity_4.invoke(value_2);
          }
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }

      static LinkageError failure(ReflectiveOperationException e) {
        // A cause that is already a LinkageError is returned as is. Otherwise the exception type
        // picks the error: IllegalAccessException becomes IllegalAccessError,
        // NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
        // NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
        if (e.getCause() instanceof LinkageError) {
          return (LinkageError) e.getCause();
        } else {
          LinkageError failure_2 = new IncompatibleClassChangeError(e.getMessage());
          if (e instanceof IllegalAccessException) {
            failure_2 = new IllegalAccessError(e.getMessage());
          }
          if (e instanceof NoSuchMethodException) {
            failure_2 = new NoSuchMethodError(e.getMessage());
          }
          if (e instanceof NoSuchFieldException) {
            failure_2 = new NoSuchFieldError(e.getMessage());
          }
          // Keeps the innermost available cause. A NoSuchMethodException with no cause becomes the
          // cause of the NoSuchMethodError itself.
          failure_2.initCause(e.getCause() == null ? e : e.getCause());
          return failure_2;
        }
      }

      // Rethrows any throwable without declaring it as checked.
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T) t;
      }
    }
  }
