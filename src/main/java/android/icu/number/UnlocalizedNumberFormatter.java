/*
 * Provides an unlocalized number formatter whose constructors and public methods do not run their
 * bodies directly. Instead they dispatch through CallSite objects built by Robolectric's
 * InvokeDynamicSupport bootstrap methods, and the private $$robo$$-prefixed methods are the
 * default targets. Each dispatch helper reads its own slot in the static Linkage.cells array and
 * links it on first use from a bootstrap handle, a method type and a target handle. It caches
 * either the result or the LinkageError, so later calls on any instance reuse that outcome.
 * Constructors run $$robo$init before dispatching, so __robo_data__ is filled by the
 * "initializing" call site.
 */
package android.icu.number;

import android.icu.util.ULocale;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class UnlocalizedNumberFormatter
    extends NumberFormatterSettings<UnlocalizedNumberFormatter> implements ShadowedObject
{
  /**
   * Per-instance data returned by the initializing call site; $$robo$init fills it and
   * $$robo$getData returns it.
   */
  public java.lang.Object __robo_data__;
  
  /**
   * Empty body used as the default call-site target for the no-argument constructor;
   * constructorHandle binds it through cell 2.
   */
  private void $$robo$$android_icu_number_UnlocalizedNumberFormatter$__constructor__() {}
  
  /**
   * Empty body used as the default target for the settings constructor; settingsConstructorHandle
   * binds it through cell 4.
   */
  private void $$robo$$android_icu_number_UnlocalizedNumberFormatter$__constructor__(NumberFormatterSettings<?> parent, int key, java.lang.Object value) {}
  
  private final LocalizedNumberFormatter $$robo$$android_icu_number_UnlocalizedNumberFormatter$locale(java.util.Locale locale)
  {
    // Converts the java.util.Locale with ULocale.forLocale, then builds the same node as the
    // ULocale overload: parent this, key 1, the locale as value.
    return new LocalizedNumberFormatter(this, 1, ULocale.forLocale(locale));
  }
  
  private final LocalizedNumberFormatter $$robo$$android_icu_number_UnlocalizedNumberFormatter$locale(ULocale locale)
  {
    return new LocalizedNumberFormatter(this, 1, locale);
  }
  
  private final UnlocalizedNumberFormatter $$robo$$android_icu_number_UnlocalizedNumberFormatter$create(int key, java.lang.Object value)
  {
    // Returns a new formatter with this one as parent, so each setting adds a node to the chain
    // and leaves this instance unchanged.
    return new UnlocalizedNumberFormatter(this, key, value);
  }
  
  private void __constructor__()
  {
    // Calls the empty no-argument body directly, without going through a call site.
    $$robo$$android_icu_number_UnlocalizedNumberFormatter$__constructor__();
  }
  
  UnlocalizedNumberFormatter()
  {
    // A null parent makes this formatter the root of its settings chain, holding key 14 with the
    // boxed value 3.
    super(null, 14, new Long(3L));
    // Must run before constructorSite so __robo_data__ is already set when the dispatched
    // constructor body runs.
    $$robo$init();
    constructorSite(this);
  }
  
  private void __constructor__(NumberFormatterSettings<?> settings, int key, java.lang.Object value)
  {
    // Calls the empty settings body directly, without going through a call site.
    $$robo$$android_icu_number_UnlocalizedNumberFormatter$__constructor__(settings, key, value);
  }
  
  UnlocalizedNumberFormatter(NumberFormatterSettings<?> settings, int key, java.lang.Object value)
  {
    super(settings, key, value);
    $$robo$init();
    // Dispatches through cell 3; the default target is the empty three-argument body.
    settingsConstructorSite(this, settings, key, value);
  }
  
  public LocalizedNumberFormatter locale(java.util.Locale locale)
  {
    // Dispatches through cell 5; the default target is the private locale(Locale) body.
    return localeSite(this, locale);
  }
  
  public LocalizedNumberFormatter locale(ULocale locale)
  {
    // Dispatches through cell 7; the default target is the private locale(ULocale) body.
    return uLocaleSite(this, locale);
  }
  
  @Override
  UnlocalizedNumberFormatter create(int key, java.lang.Object value)
  {
    // Dispatches through cell 9; the default target is the private create body, which chains a new
    // node.
    return createSite(this, key, value);
  }
  
  @Override
  protected void $$robo$init()
  {
    // Only the first call stores a value; repeated calls, for example from more than one
    // constructor path, keep the existing data.
    if (__robo_data__ == null) {
      __robo_data__ = initializingSite(this);
    }
  }
  
  @Override
  public java.lang.Object $$robo$getData()
  {
    return __robo_data__;
  }
  
  private static void constructorSite(UnlocalizedNumberFormatter formatter)
  {
    // Cell 0 caches the linked call site or the error from linking it; if linking fails, every
    // later call rethrows that same error from get().
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the exact static types (UnlocalizedNumberFormatter)void, which match
    // constructorType.
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(formatter);
    } catch (Throwable thrown) {
      // pass rethrows whatever the target threw, checked or not, unchanged to the caller.
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle bootstrapHandle()
  {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // The bootstrap method takes Lookup, String, MethodType, MethodHandle and int.
        // insertArguments binds the int at position 4 to 0, leaving a four-parameter handle that
        // Linkage.site can call with lookup, name, type and target.
        linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
      } catch (ReflectiveOperationException error) {
        // Turns the reflective exception into a LinkageError so it is cached and rethrown like an
        // error raised by the JVM itself.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
  }
  
  private static MethodType constructorType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { UnlocalizedNumberFormatter.class });
  }
  
  private static MethodHandle constructorHandle()
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as caller binds the private method without virtual dispatch
        // and adds the receiver as first parameter. The handle's type is then
        // (UnlocalizedNumberFormatter)void, equal to constructorType.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(UnlocalizedNumberFormatter.class, "$$robo$$android_icu_number_UnlocalizedNumberFormatter$__constructor__", noArgConstructorType(), UnlocalizedNumberFormatter.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType noArgConstructorType()
  {
    return MethodType.methodType(Void.TYPE, new Class[0]);
  }
  
  private static void settingsConstructorSite(UnlocalizedNumberFormatter formatter, NumberFormatterSettings settings, int key, java.lang.Object value)
  {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        // Same pattern as constructorSite, with cell 3 and the four-argument site type.
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", settingsConstructorSiteType(), settingsConstructorHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(formatter, settings, key, value);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType settingsConstructorSiteType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { UnlocalizedNumberFormatter.class, NumberFormatterSettings.class, Integer.TYPE, java.lang.Object.class });
  }
  
  private static MethodHandle settingsConstructorHandle()
  {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        // Adding the receiver to settingsConstructorType gives exactly
        // settingsConstructorSiteType, the type the site's target must match.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(UnlocalizedNumberFormatter.class, "$$robo$$android_icu_number_UnlocalizedNumberFormatter$__constructor__", settingsConstructorType(), UnlocalizedNumberFormatter.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType settingsConstructorType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { NumberFormatterSettings.class, Integer.TYPE, java.lang.Object.class });
  }
  
  private static LocalizedNumberFormatter localeSite(UnlocalizedNumberFormatter formatter, java.util.Locale locale)
  {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        // Cell 5 links the "locale" site for the java.util.Locale overload.
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "locale", localeSiteType(), localeHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (LocalizedNumberFormatter)((CallSite)linked.get()).getTarget().invokeExact(formatter, locale);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType localeSiteType()
  {
    return MethodType.methodType(LocalizedNumberFormatter.class, new Class[] { UnlocalizedNumberFormatter.class, java.util.Locale.class });
  }
  
  private static MethodHandle localeHandle()
  {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        // Found by name and by localeType, which picks the overload taking java.util.Locale from
        // the two private locale methods.
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(UnlocalizedNumberFormatter.class, "$$robo$$android_icu_number_UnlocalizedNumberFormatter$locale", localeType(), UnlocalizedNumberFormatter.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType localeType()
  {
    return MethodType.methodType(LocalizedNumberFormatter.class, new Class[] { java.util.Locale.class });
  }
  
  private static LocalizedNumberFormatter uLocaleSite(UnlocalizedNumberFormatter formatter, ULocale locale)
  {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        // Cell 7 links the "locale" site for the ULocale overload; it is kept apart from cell 5
        // because the types differ.
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "locale", uLocaleSiteType(), uLocaleHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (LocalizedNumberFormatter)((CallSite)linked.get()).getTarget().invokeExact(formatter, locale);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType uLocaleSiteType()
  {
    return MethodType.methodType(LocalizedNumberFormatter.class, new Class[] { UnlocalizedNumberFormatter.class, ULocale.class });
  }
  
  private static MethodHandle uLocaleHandle()
  {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        // uLocaleType selects the ULocale overload of the private locale body.
        linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(UnlocalizedNumberFormatter.class, "$$robo$$android_icu_number_UnlocalizedNumberFormatter$locale", uLocaleType(), UnlocalizedNumberFormatter.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType uLocaleType()
  {
    return MethodType.methodType(LocalizedNumberFormatter.class, new Class[] { ULocale.class });
  }
  
  private static UnlocalizedNumberFormatter createSite(UnlocalizedNumberFormatter formatter, int key, java.lang.Object value)
  {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        // Cell 9 links the "create" site; the cast on the result matches the
        // UnlocalizedNumberFormatter return in createSiteType.
        linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "create", createSiteType(), createHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try {
      return (UnlocalizedNumberFormatter)((CallSite)linked.get()).getTarget().invokeExact(formatter, key, value);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType createSiteType()
  {
    return MethodType.methodType(UnlocalizedNumberFormatter.class, new Class[] { UnlocalizedNumberFormatter.class, Integer.TYPE, java.lang.Object.class });
  }
  
  private static MethodHandle createHandle()
  {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        // Binds the private create body; with the receiver added, its type equals createSiteType.
        linked = Linkage.keep(10, MethodHandles.lookup().findSpecial(UnlocalizedNumberFormatter.class, "$$robo$$android_icu_number_UnlocalizedNumberFormatter$create", createType(), UnlocalizedNumberFormatter.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(10, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType createType()
  {
    return MethodType.methodType(UnlocalizedNumberFormatter.class, new Class[] { Integer.TYPE, java.lang.Object.class });
  }
  
  private static java.lang.Object initializingSite(UnlocalizedNumberFormatter formatter)
  {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        // The init bootstrap takes only lookup, name and type, so no target handle is passed; site
        // still checks the target type against initializingType.
        linked = Linkage.keep(11, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    try {
      return (java.lang.Object)((CallSite)linked.get()).getTarget().invokeExact(formatter);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle initBootstrapHandle()
  {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        // Unlike bootstrapHandle, no extra argument is bound, so the handle already matches
        // initBootstrapType.
        linked = Linkage.keep(12, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(12, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType initBootstrapType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  private static MethodType initializingType()
  {
    return MethodType.methodType(java.lang.Object.class, new Class[] { UnlocalizedNumberFormatter.class });
  }
  
  // One lazily filled cell per call site or handle; keeps either the linked value or the linkage error.
  private static final class Linkage
  {
    /**
     * Thirteen slots, indices 0 to 12; each helper in the outer class owns exactly one, and the
     * array is static, so all instances share the linked results.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(13);
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // Only the first writer wins: if two threads link cell 5 at once, one Linkage is stored, the
      // other is discarded, and both return the stored one.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return (Linkage)cells.get(cell);
    }
    
    Object get()
    {
      // Returns the cached value, or rethrows the same cached error instance on every call.
      if (error == null) {
        return value;
      }
      throw error;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // invokeWithArguments spreads the arguments as lookup, name, type and optional target into
        // the bootstrap method.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the requested MethodType; a target of any other type is rejected before
        // the site is cached.
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        // Errors, including LinkageErrors raised by the bootstrap, pass through unchanged.
        throw error;
      }
      catch (Throwable thrown)
      {
        // Any other throwable is wrapped, including the ClassCastException and
        // WrongMethodTypeException thrown above.
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // The bootstrap must take at least two parameters, the first being a Lookup; otherwise
        // linking fails at once.
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        // Passes the bootstrap result through an identity handle of the class in arguments[2], so
        // a result of the wrong type fails on invoke and is wrapped as a BootstrapMethodError.
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // A LinkageError already present as the cause is returned as it is.
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }
      // The default error is overridden by the matching subtype; for example, a
      // NoSuchMethodException from findSpecial becomes a NoSuchMethodError with the same message.
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The cause is the original cause, or the reflective exception itself when it has none.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    
    // Rethrows any throwable without the caller having to declare it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      // The cast is erased, so the actual throwable is thrown. The declared return type lets
      // callers write "throw Linkage.pass(...)", so the compiler sees that the path ends; the
      // method never returns.
      throw (T) thrown;
    }
  }
}
