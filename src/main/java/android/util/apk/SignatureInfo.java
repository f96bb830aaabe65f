/*
 * Holds a signature block buffer, three long offsets and an end buffer, with construction and
 * per-instance setup both routed through lazily linked method handles bootstrapped by
 * InvokeDynamicSupport. The package-private constructor first runs per-instance setup via the
 * "initializing" call site, then hands its arguments to the "__constructor__" call site, whose
 * target may end in the private method that assigns the fields. Each bootstrap handle and call
 * site is linked at most once and kept in the shared Linkage.cells array, so later calls reuse it.
 * A linkage failure is kept as well and rethrown on each later use.
 */
package android.util.apk;

import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SignatureInfo implements ShadowedObject {

  public java.nio.ByteBuffer signatureBlock;
  public long apkSigningBlockOffset;
  public long centralDirOffset;
  public long eocdOffset;
  public java.nio.ByteBuffer eocd;
  public java.lang.Object __robo_data__;
  /**
   * Only place the five fields are assigned; it stores the arguments as given, with no copying or
   * range checks.
   */
  private void $$robo$$android_util_apk_SignatureInfo$__constructor__(java.nio.ByteBuffer signatureBlock, long apkSigningBlockOffset, long centralDirOffset, long eocdOffset, java.nio.ByteBuffer eocd) {
    this.signatureBlock = signatureBlock;
    this.apkSigningBlockOffset = apkSigningBlockOffset;
    this.centralDirOffset = centralDirOffset;
    this.eocdOffset = eocdOffset;
    this.eocd = eocd;
  }
  private void __constructor__(java.nio.ByteBuffer signatureBlock, long apkSigningBlockOffset, long centralDirOffset, long eocdOffset, java.nio.ByteBuffer eocd) {
    $$robo$$android_util_apk_SignatureInfo$__constructor__(signatureBlock, apkSigningBlockOffset, centralDirOffset, eocdOffset, eocd);
  }
  /**
   * Setup must run before the constructor call site is invoked, so the linked target sees
   * __robo_data__ already set.
   */
  SignatureInfo(java.nio.ByteBuffer signatureBlock, long apkSigningBlockOffset, long centralDirOffset, long eocdOffset, java.nio.ByteBuffer eocd) {
    $$robo$init();
    invokeConstructor(this, signatureBlock, apkSigningBlockOffset, centralDirOffset, eocdOffset, eocd);
  }
  public SignatureInfo() { $$robo$init(); }

  /**
   * The null check makes setup idempotent: calling it again after __robo_data__ is set does not
   * call invokeInit a second time.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      this.__robo_data__ = invokeInit(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  // Dispatches the constructor through a lazily linked "__constructor__" call site.
  private static void invokeConstructor(SignatureInfo instance, java.nio.ByteBuffer signatureBlock, long apkSigningBlockOffset, long centralDirOffset, long eocdOffset, java.nio.ByteBuffer eocd) {
    // Cell 0 caches the linked CallSite; only the first successful keep is stored, so every later
    // call reuses that same site.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
          Linkage.linkCallSite(constructorBootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()),
          null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }
    // invokeExact needs the call-site type to match exactly, so the arguments follow
    // constructorType and there is no result, matching its void return.
    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, signatureBlock, apkSigningBlockOffset, centralDirOffset, eocdOffset, eocd);
    } catch (java.lang.Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static java.lang.invoke.MethodHandle constructorBootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // The bootstrap lookup asks for the four standard parameters plus an int; insertArguments
        // binds that int, at index 4, to 0, leaving the four-parameter shape linkCallSite invokes.
        linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
          "bootstrap",
          constructorBootstrapType().appendParameterTypes(int.class)), 4, 0), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType constructorBootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,java.lang.invoke.MethodHandles.Lookup.class,String.class,java.lang.invoke.MethodType.class,java.lang.invoke.MethodHandle.class);
  }

  private static java.lang.invoke.MethodType constructorType() {
    return java.lang.invoke.MethodType.methodType(void.class,SignatureInfo.class,java.nio.ByteBuffer.class,long.class,long.class,long.class,java.nio.ByteBuffer.class);
  }

  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with SignatureInfo as caller adds a SignatureInfo receiver as the first
        // parameter, giving the same shape as constructorType.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SignatureInfo.class,"$$robo$$android_util_apk_SignatureInfo$__constructor__",
          constructorImplType(),
          SignatureInfo.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType constructorImplType() {
    return java.lang.invoke.MethodType.methodType(void.class,java.nio.ByteBuffer.class,long.class,long.class,long.class,java.nio.ByteBuffer.class);
  }

  private static Object invokeInit(SignatureInfo instance) {
    // Cell 3 caches the "initializing" call site and cell 4 its bootstrap handle, apart from the
    // constructor's cells 0 to 2.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.linkCallSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing",
          initType()), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      // The (Object) cast makes the call's return type Object, as invokeExact needs to match
      // initType.
      return (Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (java.lang.Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
          "bootstrapInit",
          initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType initBootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,java.lang.invoke.MethodHandles.Lookup.class,String.class,java.lang.invoke.MethodType.class);
  }

  private static java.lang.invoke.MethodType initType() {
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class,SignatureInfo.class);
  }

  /**
   * Pairs a linked value with a LinkageError; when the error is set, get throws it, so a failure
   * seen once is seen on every later use.
   */
  private final static class Linkage {

    final java.lang.Object value;
    final java.lang.LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet fills a cell only while it is still null, so when threads race, all of them
     * read back and use the first Linkage stored.
     */
    static Linkage keep(int num, Object value, LinkageError error) {
      Linkage.cells.compareAndSet(num, null, new Linkage(value, error));
      return Linkage.cells.get(num);
    }

    java.lang.Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
      new java.util.concurrent.atomic.AtomicReferenceArray<>(5);

    /**
     * args are the lookup, name, MethodType and any extra values; the handle's result must be a
     * CallSite whose target type equals args[2], the requested MethodType.
     */
    static Object linkCallSite(java.lang.invoke.MethodHandle handle, Object... args) {
      try {
        Object callSite = handle.invokeWithArguments(args);
        if (!(callSite instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }

        if (!java.util.Objects.equals(((java.lang.invoke.CallSite) callSite).getTarget().type(), args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }

        return callSite;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(java.lang.invoke.MethodHandle handle, Object... args) {
      try {
        if (handle.type().parameterCount() < 2 ||
          !handle.type().parameterType(0).equals(java.lang.invoke.MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }

        Class<?> constantType = (Class<?>) args[2];
        return java.lang.invoke.MethodHandles.identity(constantType).invoke(handle.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise the error type follows the exception type,
     * defaulting to IncompatibleClassChangeError; for example, a NoSuchMethodException with no
     * cause gives a NoSuchMethodError whose cause is that exception.
     */
    static LinkageError toLinkageError(ReflectiveOperationException roe) {
      if (roe.getCause() instanceof LinkageError) {
        return (LinkageError) roe.getCause();
      }
      LinkageError linkageError = new IncompatibleClassChangeError(roe.getMessage());
      if (roe instanceof IllegalAccessException) linkageError = new IllegalAccessError(roe.getMessage());
      if (roe instanceof NoSuchMethodException) linkageError = new NoSuchMethodError(roe.getMessage());
      if (roe instanceof NoSuchFieldException) linkageError = new NoSuchFieldError(roe.getMessage());
      linkageError.initCause(roe.getCause() == null ? roe : roe.getCause());
      return linkageError;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
    }
  }
}
