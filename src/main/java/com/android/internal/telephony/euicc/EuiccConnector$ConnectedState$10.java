/*
 * Receives the completion of a subscription nickname update as a binder stub and hands the result
 * to the connector's state machine. The constructor and onComplete do not run their bodies
 * directly. They reach the private $$robo$$ methods through call sites that
 * InvokeDynamicSupport.bootstrap creates and that the nested Linkage class caches in seven slots
 * shared by all instances. The first use of a slot finds the method handle, runs the bootstrap,
 * checks the returned target type, and stores either the call site or the LinkageError; every
 * later call reuses that entry. $$robo$init fills __robo_data__ once, through a separate init call
 * site, before the constructor site is invoked.
 */
package com.android.internal.telephony.euicc;

import android.service.euicc.IUpdateSubscriptionNicknameCallback;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Binder callback for a nickname update request. Each entry point below is dispatched through a
 * cached call site built from the matching $$robo$$ method handle.
 */
public class EuiccConnector$ConnectedState$10 extends IUpdateSubscriptionNicknameCallback.Stub implements ShadowedObject {
  /**
   * Holds what the slot 5 init call site returns. It is null until $$robo$init succeeds, and
   * $$robo$getData hands it back unchanged.
   */
  public Object __robo_data__;
  /**
   * The command callback given at construction. The posted Runnable casts it to
   * UpdateNicknameCommandCallback and passes it unchanged to onCommandEnd.
   */
  EuiccConnector.BaseEuiccCommandCallback callback;
  /**
   * Enclosing ConnectedState. Its this$0 is the connector that receives CMD_COMMAND_COMPLETE and
   * onCommandEnd.
   */
  EuiccConnector.ConnectedState state;

  /**
   * Empty target of the slot 0 call site. The constructor has already assigned both fields before
   * this runs.
   */
  private void $$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_10$__constructor__(
      EuiccConnector.ConnectedState state, EuiccConnector.BaseEuiccCommandCallback callback) {
  }

  /**
   * Real onComplete body. Slot 4 binds it with findSpecial, and the slot 3 call site invokes it.
   */
  private final void $$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_10$onComplete(int result) {
    // The result is posted to the connector as a Runnable via sendMessage(CMD_COMMAND_COMPLETE,
    // ...) and is not handled on the binder thread. The cast throws ClassCastException if the
    // stored callback is not an UpdateNicknameCommandCallback. onUpdateNicknameComplete runs before
    // onCommandEnd, so the result is delivered before the command is ended.
    state.this$0.sendMessage(EuiccConnector.CMD_COMMAND_COMPLETE, (Runnable) () -> {
      ((EuiccConnector.UpdateNicknameCommandCallback) callback).onUpdateNicknameComplete(result);
      // Runs only after the cast and the delivery succeed. If the cast throws, this line is
      // skipped inside the Runnable.
      state.this$0.onCommandEnd(callback);
    });
  }

  /**
   * Forwards to the $$robo$$ constructor body with the same arguments.
   */
  private void __constructor__(EuiccConnector.ConnectedState state, EuiccConnector.BaseEuiccCommandCallback callback) {
    $$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_10$__constructor__(state, callback);
  }

  /**
   * Steps run in this order: fields, super(), data through $$robo$init, then the constructor call
   * site. A failure in linking or running either site propagates out of the constructor unwrapped.
   */
  EuiccConnector$ConnectedState$10(EuiccConnector.ConnectedState state,
      EuiccConnector.BaseEuiccCommandCallback callback) {
    // These fields are assigned ahead of super() so they hold their values for the whole of
    // construction, including the superclass constructor.
    this.state = state;
    this.callback = callback;
    super();
    // Data is set up before the constructor call site runs, so the dispatched body can already use
    // it.
    $$robo$init();
    linkConstructor(this, state, callback);
  }

  @Override
  public void onComplete(int result) {
    // Every call goes through slot 3, so only the first call pays for linking. A cached link
    // failure is rethrown on each call after that.
    linkOnComplete(this, result);
  }

  /**
   * Leaves state and callback null and never goes through linkConstructor.
   */
  public EuiccConnector$ConnectedState$10() {
    // Fills the data only. No constructor call site runs.
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // Only the first call fills the data. Repeated calls keep it.
    if (__robo_data__ == null) {
      // If the init site throws, __robo_data__ stays null and the next $$robo$init calls the site
      // again.
      __robo_data__ = linkInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Static, so the receiver travels as the first argument, which matches the receiver-first
   * constructorType().
   */
  private static void linkConstructor(EuiccConnector$ConnectedState$10 instance, EuiccConnector.ConnectedState state,
      EuiccConnector.BaseEuiccCommandCallback callback) {
    // Cell 0 caches the constructor call site. A LinkageError is cached too, so every later
    // construction rethrows it. Other Errors propagate uncached, and the next call retries.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // bootstrapHandle (slot 1) and constructorHandle (slot 2) are resolved first. An error
        // cached in either is rethrown as a LinkageError, caught below and cached in slot 0 as
        // well.
        linkage = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                constructorHandle()),
            null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(0, null, e);
      }
    }
    // invokeExact needs the target type to be exactly (EuiccConnector$ConnectedState$10,
    // ConnectedState, BaseEuiccCommandCallback)void, which Linkage.site has checked against
    // constructorType().
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, state, callback);
    } catch (Throwable throwable) {
      // Rethrows unchanged, checked exceptions included, with no wrapping.
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Returns the shared four-argument bootstrap handle cached in slot 1. Lookup failures become a
   * LinkageError that is cached and rethrown by get().
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        // findStatic looks up bootstrap with an extra int parameter after the four of
        // bootstrapType(). insertArguments at position 4 binds that int to 0, leaving the (Lookup,
        // String, MethodType, MethodHandle)CallSite shape that Linkage.site invokes.
        linkage = Linkage.keep(1,
            MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    // The order must match the arguments given to Linkage.site: lookup, name, type, then the
    // target handle.
    Class<?>[] classes = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class };
    MethodType methodType = MethodType.methodType(CallSite.class, classes);
    return methodType;
  }

  /**
   * Receiver-first type of the constructor site. Linkage.site compares the bootstrapped target
   * against it, and linkConstructor's invokeExact relies on the same type.
   */
  private static MethodType constructorType() {
    Class<?>[] classes = {EuiccConnector$ConnectedState$10.class, EuiccConnector.ConnectedState.class,
        EuiccConnector.BaseEuiccCommandCallback.class};
    MethodType methodType = MethodType.methodType(void.class, classes);
    return methodType;
  }

  /**
   * Caches in slot 2 a handle to the private $$robo$$ constructor body. The handle's type is
   * robotConstructorType() with the receiver prepended, which equals constructorType().
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      // findSpecial with this class as the caller binds the private $$robo$$ method without
      // virtual dispatch.
      try {
        linkage = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(EuiccConnector$ConnectedState$10.class,
                "$$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_10$__constructor__",
                robotConstructorType(), EuiccConnector$ConnectedState$10.class),
            null);
      } catch (ReflectiveOperationException e) {
        // A reflective failure, such as NoSuchMethodException, is mapped by Linkage.failure to the
        // matching LinkageError subclass and cached for good.
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType robotConstructorType() {
    // findSpecial supplies the receiver, so only the declared parameters are listed here.
    // constructorType() puts the receiver first.
    Class<?>[] classes = {EuiccConnector.ConnectedState.class, EuiccConnector.BaseEuiccCommandCallback.class};
    MethodType methodType = MethodType.methodType(void.class, classes);
    return methodType;
  }

  /**
   * Follows the same pattern as linkConstructor for onComplete: slot 3 caches a site built from
   * slots 1 and 4, and invokeExact needs (EuiccConnector$ConnectedState$10, int)void.
   */
  private static void linkOnComplete(EuiccConnector$ConnectedState$10 instance, int result) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onComplete", onCompleteType(), onCompleteHandle()),
            null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(3, null, e);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, result);
    } catch (Throwable throwable) {
      // On an instance from the no-argument constructor, state is null, and the
      // NullPointerException from the body comes out here unchanged.
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType onCompleteType() {
    Class<?>[] classes = {EuiccConnector$ConnectedState$10.class, int.class};
    MethodType methodType = MethodType.methodType(void.class, classes);
    return methodType;
  }

  /**
   * Slot 4 binds the private onComplete body. robotOnCompleteType lists only int, and findSpecial
   * prepends the receiver.
   */
  private static MethodHandle onCompleteHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(EuiccConnector$ConnectedState$10.class,
                "$$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_10$onComplete",
                robotOnCompleteType(), EuiccConnector$ConnectedState$10.class),
            null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType robotOnCompleteType() {
    Class<?>[] classes = {int.class};
    MethodType methodType = MethodType.methodType(void.class, classes);
    return methodType;
  }

  /**
   * Slot 5 caches the init call site. Its target takes the instance and returns the object that
   * $$robo$init stores.
   */
  private static Object linkInit(EuiccConnector$ConnectedState$10 instance) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        // The init site is built without a target handle, matching the three-parameter
        // initBootstrapType.
        linkage = Linkage.keep(5,
            Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(5, null, e);
      }
    }
    try {
      // The (Object) cast makes the call's static return type Object, which invokeExact needs to
      // match initType().
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Slot 6 caches bootstrapInit, found with the three-parameter initBootstrapType. Unlike
   * bootstrapHandle, no extra argument is bound.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
            null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] classes = { MethodHandles.Lookup.class, String.class, MethodType.class };
    MethodType methodType = MethodType.methodType(CallSite.class, classes);
    return methodType;
  }

  private static MethodType initType() {
    Class<?>[] classes = {EuiccConnector$ConnectedState$10.class};
    MethodType methodType = MethodType.methodType(Object.class, classes);
    return methodType;
  }

  /**
   * Each entry is immutable and holds either a linked value or the LinkageError from linking it.
   * keep only writes into a null slot, so a stored entry is never replaced.
   */
  private static final class Linkage {

    /**
     * Cells: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 onComplete site, 4
     * onComplete handle, 5 init site, 6 init bootstrap. The size must cover the highest index.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // The first writer wins. Racing threads all return the stored linkage, so each cell yields
      // one shared value.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A cached failure is rethrown on every use, as the same instance.
      if (error != null) {
        throw error;
      }

      return value;
    }

    // Runs the bootstrap method and checks that it yields a call site of the requested type.
    // Errors pass through unchanged; any other throwable is wrapped in a BootstrapMethodError.
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object value = bootstrap.invokeWithArguments(arguments);
        // arguments[2] is the requested MethodType. For onComplete the target must be
        // (EuiccConnector$ConnectedState$10, int)void.
        if (!(value instanceof CallSite)) {
          // This bare ClassCastException is not an Error, so the catch below wraps it in
          // BootstrapMethodError.
          throw new ClassCastException();
        }
        if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
          // This also leaves as BootstrapMethodError. Because that is a LinkageError, the link
          // methods cache it in their slot.
          throw new WrongMethodTypeException();
        }
        return value;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Rejects bootstrap handles whose first two parameters cannot be a Lookup and a name. The
     * identity handle of type arguments[2] casts the result, so a mismatched value ends up as a
     * ClassCastException inside BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          // An Error, so the first catch rethrows it without wrapping.
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException throwable) {
      // A LinkageError found as the cause is returned as is.
      if (throwable.getCause() instanceof LinkageError) {
        return (LinkageError) throwable.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(throwable.getMessage());
      // Later checks replace the generic IncompatibleClassChangeError. For example,
      // IllegalAccessException becomes IllegalAccessError with the same message.
      if (throwable instanceof IllegalAccessException) {
        result = new IllegalAccessError(throwable.getMessage());
      }
      if (throwable instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(throwable.getMessage());
      }
      if (throwable instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(throwable.getMessage());
      }
      // The cause is the underlying cause when present, otherwise the reflective exception itself.
      result.initCause(throwable.getCause() == null ? throwable : throwable.getCause());
      return result;
    }

    /**
     * Declared to return RuntimeException so callers can write throw pass(...), but it never
     * returns. The unchecked cast lets checked exceptions escape undeclared.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
