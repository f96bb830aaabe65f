/*
 * Implements the parser's DisplayListener for Cea708CCParser by sending construction and every
 * emitEvent call through Robolectric call sites instead of running method bodies directly. Each
 * constructor first sets up the per-instance __robo_data__ through an init call site. The
 * one-argument constructor then calls a static link method, which finds or lazily builds a
 * CallSite and invokes its target with invokeExact; emitEvent does the same. Call sites and method
 * handles are cached per class in the seven slots of Linkage.cells, shared by all instances and
 * threads, and a linking failure is cached too and rethrown on later calls.
 */
package android.media;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Cea708CCParser$1
  implements ShadowedObject, Cea708CCParser.DisplayListener
{
  /**
   * Assigned by the one-argument constructor before any linkage runs; stays null when the
   * no-argument constructor is used.
   */
  Cea708CCParser parser;
  /**
   * Per-instance data returned by the init call site, written at most once by $$robo$init and
   * exposed through $$robo$getData.
   */
  public Object __robo_data__;
  
  /**
   * Reached through the handle in slot 2, which findSpecial can build even though this method is
   * private.
   */
  private void $$robo$$android_media_Cea708CCParser_1$__constructor__(Cea708CCParser parser)
  {
  }
  
  /**
   * Reached through the handle in slot 4, which is passed to the emitEvent call site's bootstrap
   * as its last argument.
   */
  private final void $$robo$$android_media_Cea708CCParser_1$emitEvent(Cea708CCParser.CaptionEvent event) {}
  
  
  /**
   * Calls the constructor body directly, without going through the call site.
   */
  private void __constructor__(Cea708CCParser parser)
  {
    $$robo$$android_media_Cea708CCParser_1$__constructor__(parser);
  }
  
  /**
   * Order matters: the field is set first, then instance data, and only then is the constructor
   * call site invoked, so its target sees both already in place.
   */
  Cea708CCParser$1(Cea708CCParser parser)
  {
    this.parser = parser;
    $$robo$init();
    $$robo$link$__constructor__(this, parser);
  }
  
  /**
   * Each event the parser emits goes through the cached call site in slot 3; a cached linkage
   * failure is thrown from here.
   */
  @Override
  public void emitEvent(Cea708CCParser.CaptionEvent event)
  {
    $$robo$link$emitEvent(this, event);
  }
  
  /**
   * Skips the constructor call site and leaves parser null; only instance data is set up.
   */
  public Cea708CCParser$1()
  {
    $$robo$init();
  }
  
  
  protected void $$robo$init()
  {
    // The null check keeps the first value, so later calls never run the init site again.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = $$robo$link$$linit(this);
    }
  }
  
  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }
  
  /**
   * On first use, slot 0 gets a site built from the bound bootstrap, the lookup, the name
   * __constructor__, the type (Cea708CCParser$1, Cea708CCParser)void and the slot 2 handle.
   */
  private static void $$robo$link$__constructor__(Cea708CCParser$1 $robo$instance, Cea708CCParser parser)
  {
    Linkage linkable0 = Linkage.cells.get(0);
    if (linkable0 == null) {
      try
      {
        linkable0 = Linkage.keep(0, Linkage.site($$robo$link$$from_com_android_internal_bytecode_InvokeDynamic$BProvider(), MethodHandles.lookup(), "__constructor__", $$robo$link$constructorType$__constructor__$android_media_Cea708CCParser(), $$robo$link$constructor()), null);
      }
      catch (LinkageError error)
      {
        // site wraps any non-Error throwable in BootstrapMethodError, a LinkageError, so such
        // failures are cached here as well; other Errors propagate uncached.
        linkable0 = Linkage.keep(0, null, error);
      }
    }
    
    // invokeExact needs exact types; site has already checked the target type against the
    // requested type, so a mismatch fails while linking rather than here.
    try
    {
      ((CallSite)linkable0.get()).getTarget().invokeExact($robo$instance, parser);
      return;
    }
    catch (Throwable throwable)
    {
      // pass rethrows the throwable unchanged, checked or not; the throw only ends the method for
      // Java's flow rules.
      throw Linkage.<RuntimeException>pass(throwable);
    }
  }
  
  
  

  
  private static MethodHandle $$robo$link$$from_com_android_internal_bytecode_InvokeDynamic$BProvider()
  {
    Linkage linkable0 = Linkage.cells.get(1);
    if (linkable0 == null) {
      try
      {
        // bootstrap is looked up with the four-argument type plus a trailing int; insertArguments
        // at position 4 binds that int to 0, leaving (Lookup, String, MethodType,
        // MethodHandle)CallSite, which site calls with four arguments.
        linkable0 = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", $$robo$link$bootstrapType$__indy_bootstrap$internal_bytecode_InvokeDynamic$B().appendParameterTypes(int.class)), 4, 0), null);
      }
      catch (ReflectiveOperationException error)
      {
        // failure turns the reflective exception into a matching LinkageError, so it can be cached
        // and rethrown by get.
        linkable0 = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linkable0 = Linkage.keep(1, null, error);
      }
    }
    
    return (MethodHandle)linkable0.get();
  }
  
  private static MethodType $$robo$link$bootstrapType$__indy_bootstrap$internal_bytecode_InvokeDynamic$B()
  {
    return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
  }
  
  private static MethodType $$robo$link$constructorType$__constructor__$android_media_Cea708CCParser()
  {
    return MethodType.methodType(void.class, new Class[]{Cea708CCParser$1.class, Cea708CCParser.class});
  }
  
  private static MethodHandle $$robo$link$constructor()
  {
    Linkage linkable0 = Linkage.cells.get(2);
    if (linkable0 == null) {
      try
      {
        // With this class as special caller, findSpecial reaches the private body and prepends the
        // receiver, so the handle type becomes (Cea708CCParser$1, Cea708CCParser)void, the same
        // type the constructor site is built with.
        linkable0 = Linkage.keep(2, MethodHandles.lookup().findSpecial(Cea708CCParser$1.class, "$$robo$$android_media_Cea708CCParser_1$__constructor__", $$robo$link$constructorHandleType(), Cea708CCParser$1.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linkable0 = Linkage.keep(2, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linkable0 = Linkage.keep(2, null, error);
      }
    }
    
    return (MethodHandle)linkable0.get();
  }
  
  private static MethodType $$robo$link$constructorHandleType()
  {
    return MethodType.methodType(void.class, new Class[]{Cea708CCParser.class});
  }
  
  private static void $$robo$link$emitEvent(Cea708CCParser$1 $robo$instance, Cea708CCParser.CaptionEvent event)
  {
    Linkage linkable0 = Linkage.cells.get(3);
    if (linkable0 == null) {
      try
      {
        linkable0 = Linkage.keep(3, Linkage.site($$robo$link$$from_com_android_internal_bytecode_InvokeDynamic$BProvider(), MethodHandles.lookup(), "emitEvent", $$robo$link$emitEventType$emitEvent$android_media_Cea708CCParser_CaptionEvent(), $$robo$link$emitEventHandle$emitEvent$android_media_Cea708CCParser_CaptionEvent()), null);
      }
      catch (LinkageError error)
      {
        linkable0 = Linkage.keep(3, null, error);
      }
    }
    
    try
    {
      ((CallSite)linkable0.get()).getTarget().invokeExact($robo$instance, event);
      return;
    }
    catch (Throwable throwable)
    {
      throw Linkage.<RuntimeException>pass(throwable);
    }
  }
  
  
  

  
  private static MethodType $$robo$link$emitEventType$emitEvent$android_media_Cea708CCParser_CaptionEvent()
  {
    return MethodType.methodType(void.class, new Class[]{Cea708CCParser$1.class, Cea708CCParser.CaptionEvent.class});
  }
  
  private static MethodHandle $$robo$link$emitEventHandle$emitEvent$android_media_Cea708CCParser_CaptionEvent()
  {
    Linkage linkable0 = Linkage.cells.get(4);
    if (linkable0 == null) {
      try
      {
        linkable0 = Linkage.keep(4, MethodHandles.lookup().findSpecial(Cea708CCParser$1.class, "$$robo$$android_media_Cea708CCParser_1$emitEvent", $$robo$link$emitEventHandleType(), Cea708CCParser$1.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linkable0 = Linkage.keep(4, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linkable0 = Linkage.keep(4, null, error);
      }
    }
    
    return (MethodHandle)linkable0.get();
  }
  
  private static MethodType $$robo$link$emitEventHandleType()
  {
    return MethodType.methodType(void.class, new Class[]{Cea708CCParser.CaptionEvent.class});
  }
  
  /**
   * Slot 5 holds a site from bootstrapInit built with only lookup, the name initializing and the
   * type (Cea708CCParser$1)Object; no target handle is passed.
   */
  private static Object $$robo$link$$linit(Cea708CCParser$1 $robo$instance)
  {
    Linkage linkable0 = Linkage.cells.get(5);
    if (linkable0 == null) 
    {
      try
      {
        linkable0 = Linkage.keep(5, Linkage.site($$robo$link$initHandle$initializing$android_media_Json$Object(), MethodHandles.lookup(), "initializing", $$robo$link$initType$initializing$android_media_Json$Object()), null);
      }
      catch (LinkageError error)
      {
        linkable0 = Linkage.keep(5, null, error);
      }
    }
    
    try
    {
      // The returned object becomes __robo_data__.
      return (Object)((CallSite)linkable0.get()).getTarget().invokeExact($robo$instance);
    }
    catch (Throwable throwable)
    {
      throw Linkage.<RuntimeException>pass(throwable);
    }
  }
  
  
  

  
  private static MethodHandle $$robo$link$initHandle$initializing$android_media_Json$Object()
  {
    Linkage linkable0 = Linkage.cells.get(6);
    if (linkable0 == null) {
      try
      {
        // bootstrapInit is found with its exact three-parameter type, so unlike slot 1 no argument
        // is bound.
        linkable0 = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", $$robo$link$bootstrapInitType$__indy_bootstrapInit$internal_bytecode_InvokeDynamic$B()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linkable0 = Linkage.keep(6, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linkable0 = Linkage.keep(6, null, error);
      }
    }
    
    return (MethodHandle)linkable0.get();
  }
  
  private static MethodType $$robo$link$bootstrapInitType$__indy_bootstrapInit$internal_bytecode_InvokeDynamic$B()
  {
    return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
  }
  
  private static MethodType $$robo$link$initType$initializing$android_media_Json$Object()
  {
    return MethodType.methodType(Object.class, new Class[]{Cea708CCParser$1.class});
  }
  
  /**
   * Caches one linking outcome per slot: a CallSite or MethodHandle, or the LinkageError raised
   * while building it.
   */
  private static final class Linkage 
  {
    static final AtomicReferenceArray<Linkage> cells;
    final Object value;
    final LinkageError error;
    
    
    static 
    {
      // Seven slots, 0 to 6: constructor site, bootstrap handle, constructor handle, emitEvent
      // site, emitEvent handle, init site, bootstrapInit handle.
      cells = new AtomicReferenceArray<>(7);
    }
    
    
    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int i, Object value, LinkageError error)
    {
      // compareAndSet fills only an empty slot, so when threads race the first stored outcome wins
      // and every caller gets that one back.
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }
    
    Object get() {
      // A cached failure is thrown again on each call, so a slot that failed to link never
      // retries.
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    /**
     * args holds lookup, name, type, then any extra bootstrap arguments; args[2] is the MethodType
     * the target must equal.
     */
    static Object site(MethodHandle bsm, Object... args) {
      try {
        Object value = bsm.invokeWithArguments(args);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!(((CallSite) value).getTarget().type().equals(args[2]))) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch (Error err) {
        throw err;
      } catch (Throwable thr) {
        throw new BootstrapMethodError(thr);
      }
    }
    
    static Object constant(MethodHandle bsm, Object... args) {
      try {
        // The bootstrap must take a Lookup first and at least two parameters; its result is passed
        // through an identity handle for the class in args[2], which converts it to that type.
        if (bsm.type().parameterCount() >= 2 && bsm.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error err) {
        throw err;
      } catch (Throwable thr) {
        throw new BootstrapMethodError(thr);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException err) {
      // If the exception already wraps a LinkageError, that error is reused.
      if (err.getCause() instanceof LinkageError) {
        return (LinkageError) err.getCause();
      } else {
        // Starts as IncompatibleClassChangeError and narrows by exception kind, e.g.
        // NoSuchMethodException becomes NoSuchMethodError; the cause is the wrapped cause or, if
        // none, the exception itself.
        LinkageError result = new IncompatibleClassChangeError(err.getMessage());
        if (err instanceof IllegalAccessException) {
          result = new IllegalAccessError(err.getMessage());
        }
        if (err instanceof NoSuchMethodException) {
          result = new NoSuchMethodError(err.getMessage());
        }
        if (err instanceof NoSuchFieldException) {
          result = new NoSuchFieldError(err.getMessage());
        }
        result.initCause((err.getCause() == null) ? err : err.getCause());
        return result;
      }
    }
    
    /**
     * Casting to the type parameter lets a checked Throwable escape undeclared; the
     * RuntimeException return type lets callers write throw pass(...).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable err)
        throws T {
      throw (T) err;
    }
  }
  
}
