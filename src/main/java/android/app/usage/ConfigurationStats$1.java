/*
 * Reads ConfigurationStats objects from a Parcel and allocates arrays of them. The constructor,
 * createFromParcel and newArray do not call their private $$robo$$ bodies directly; each goes
 * through a call site. Each invoke* helper builds its site on first use by passing a findSpecial
 * handle to the matching private method to Robolectric's InvokeDynamicSupport bootstrap, then
 * calls the site's target with invokeExact. Linkage keeps all nine sites and handles in one static
 * atomic array, so a link is made once per class and a failed link is stored and rethrown on every
 * later call. The constructor runs $$robo$init, which fills __robo_data__ through the init site,
 * and only then the constructor site.
 */
package android.app.usage;

import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Creator whose constructor and two interface methods each go through a call site; the parcel
 * reading and array allocation sit in the private $$robo$$-prefixed methods, which the sites reach
 * through findSpecial handles.
 */
public class ConfigurationStats$1 implements Parcelable.Creator<ConfigurationStats>, ShadowedObject {
/**
 * Empty body that the constructor call site reaches through constructorHandle; running it adds
 * nothing to the object.
 */
private void $$robo$$android_app_usage_ConfigurationStats_1$__constructor__() {}

/**
 * Builds a new ConfigurationStats and fills it in a fixed read order, so the parcel must hold an
 * int presence flag, an optional Configuration, four longs and an int, in that sequence. Example:
 * a parcel of 0, 100, 200, 150, 50, 3 reads no Configuration and gives begin 100, end 200, last
 * active 150, total active 50 and activation count 3.
 */
private final ConfigurationStats $$robo$$android_app_usage_ConfigurationStats_1$createFromParcel(Parcel source) {
  ConfigurationStats stats = new ConfigurationStats();
  // Any nonzero flag, not only 1, means a Configuration follows; on 0 nothing is read for it and
  // mConfiguration keeps whatever the new ConfigurationStats gave it.
  if (source.readInt() != 0) {
    stats.mConfiguration = Configuration.CREATOR.createFromParcel(source);
  }
  // The four timestamps and durations are read as longs in this order; each read takes the next
  // value, so a different order would shift values between fields without any error.
  stats.mBeginTimeStamp = source.readLong();
  stats.mEndTimeStamp = source.readLong();
  stats.mLastTimeActive = source.readLong();
  stats.mTotalTimeActive = source.readLong();
  // The activation count is the last value read; the parcel's position is left just past it for
  // whatever reads next.
  stats.mActivationCount = source.readInt();
  return stats;
}

/**
 * Every slot of the new array is null; a negative size throws NegativeArraySizeException.
 */
private final ConfigurationStats[] $$robo$$android_app_usage_ConfigurationStats_1$newArray(int size) { return new ConfigurationStats[size]; }

/**
 * Private forwarder to the empty $$robo$$ constructor body.
 */
private void __constructor__() { $$robo$$android_app_usage_ConfigurationStats_1$__constructor__(); }

/**
 * Package-private constructor that fills __robo_data__ first and then runs the constructor body
 * through call site 0.
 */
ConfigurationStats$1() {
  $$robo$init();
  invokeConstructor(this);
}

/**
 * Passes the parcel unchanged to invokeCreateFromParcel, which reaches the private reader through
 * call site 3.
 */
@Override
public ConfigurationStats createFromParcel(Parcel p1) { return invokeCreateFromParcel(this, p1); }

/**
 * Passes the size unchanged to invokeNewArray, which reaches the private allocator through call
 * site 5.
 */
@Override
public ConfigurationStats[] newArray(int p1) { return invokeNewArray(this, p1); }

/**
 * Assigns __robo_data__ only while it is null, so repeated calls keep the first value; if the init
 * site returns null the field stays null and a later call tries again.
 */
protected void $$robo$init() {
if (__robo_data__ == null)
  __robo_data__ = invokeInit(this);
}
/**
 * Returns the value $$robo$init stored, or null if none has been stored.
 */
@Override public Object $$robo$getData() { return __robo_data__; }
/**
 * Public and non-final so $$robo$init can assign it; it is written only while null.
 */
public Object __robo_data__;
/**
 * Links call site 0 on first use, then calls its target with this instance.
 */
private static void invokeConstructor(ConfigurationStats$1 instance) {
      // A filled cell is reused as is, including a stored failure, which linkage.get() rethrows.
      Linkage linkage = Linkage.cells.get(0);
      if (linkage == null) {
        try {
          // Asks the bootstrap for a CallSite named "__constructor__" of type
          // (ConfigurationStats$1)void over the private constructor handle; keep stores it only if
          // no other thread stored an entry first and returns whichever entry the cell holds.
          linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                  MethodHandles.lookup(),
                  "__constructor__",
                  constructorSiteType(),
                  constructorHandle()
                  ), null);
        } catch (LinkageError e) {
          // A LinkageError, including the BootstrapMethodError that site raises, is stored so
          // every later call fails the same way; other Errors pass through and nothing is stored.
          linkage = Linkage.keep(0, null, e);
        }
      }
      // invokeExact needs the target type to equal (ConfigurationStats$1)void exactly, which site
      // has already checked.
      try {
        ((CallSite) linkage.get())
                  .getTarget()
                  .invokeExact(instance);
                  } catch (Throwable throwable) {
                    // pass rethrows the throwable unchanged, checked ones included, without
                    // wrapping it.
                    throw Linkage.pass(throwable);
                  }
            }
            /**
             * Shared bootstrap handle in cell 1, used by the constructor, createFromParcel and
             * newArray sites.
             */
            private static MethodHandle bootstrapHandle() {
                            Linkage linkage = Linkage.cells.get(1);
                            if (linkage == null) {
                              try {
                                // Looks up InvokeDynamicSupport.bootstrap with the four
                                // bootstrapType parameters plus a trailing int, then
                                // insertArguments fixes that fifth argument, at index 4, to 0, so
                                // the result takes exactly the four arguments site passes.
                                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup()
                                      .findStatic(InvokeDynamicSupport.class,
                                        "bootstrap",
                                        bootstrapType().appendParameterTypes(int.class)
                                        ), 4, 0), null);
                              } catch (ReflectiveOperationException e) {
                                // A ReflectiveOperationException from the lookup is turned into
                                // the matching LinkageError by failure before it is stored.
                                linkage = Linkage.keep(1, null, Linkage.failure(e));
                              } catch (LinkageError e) {
                                linkage = Linkage.keep(1, null, e);
                              }
                            }
                            // Returns the stored handle or throws the stored error.
                            return (MethodHandle) linkage.get();
                          }
                          /**
                           * Bootstrap shape: lookup, name, call-site type and one extra
                           * MethodHandle, returning a CallSite.
                           */
                          private static MethodType bootstrapType() {
                                return MethodType.methodType(CallSite.class,
                                  new Class<?>[] {
                                  MethodHandles.Lookup.class,
                                  String.class,
                                  MethodType.class,
                                  MethodHandle.class
                                  });
                              }
                              /**
                               * Constructor call-site type: the receiver in, nothing out.
                               */
                              private static MethodType constructorSiteType() {
                                    return MethodType.methodType(void.class,
                                      new Class<?>[] {
                                      ConfigurationStats$1.class
                                      });
                                  }
                                  /**
                                   * Resolves the handle to the private empty constructor body on
                                   * first use and stores it in cell 2; findSpecial with this class
                                   * as caller binds to that exact method without virtual dispatch
                                   * and prepends the receiver, giving (ConfigurationStats$1)void
                                   * to match constructorSiteType.
                                   */
                                  private static MethodHandle constructorHandle() {
                                                    Linkage linkage = Linkage.cells.get(2);
                                                    if (linkage == null) {
                                                      try {
                                                        linkage = Linkage.keep(2, MethodHandles.lookup()
                                                              .findSpecial(ConfigurationStats$1.class,
                                                                "$$robo$$android_app_usage_ConfigurationStats_1$__constructor__",
                                                                noArgsVoidType(),
                                                                ConfigurationStats$1.class
                                                                ), null);
                                                      } catch (ReflectiveOperationException e) {
                                                        // Reflective lookup failures, such as a missing or
                                                        // inaccessible method, are stored as the
                                                        // LinkageError failure builds.
                                                        linkage = Linkage.keep(2, null, Linkage.failure(e));
                                                      } catch (LinkageError e) {
                                                        linkage = Linkage.keep(2, null, e);
                                                      }
                                                    }
                                                    return (MethodHandle) linkage.get();
                                                  }
                                                  /**
                                                   * Type of the private constructor body before
                                                   * findSpecial adds the receiver.
                                                   */
                                                  private static MethodType noArgsVoidType() { return MethodType.methodType(void.class, new Class<?>[] {}); }
            /**
             * Same pattern as invokeConstructor on cell 3: links a "createFromParcel" site on
             * first use, then calls it with the instance and the parcel.
             */
            private static ConfigurationStats invokeCreateFromParcel(ConfigurationStats$1 instance, Parcel p1) {
                            Linkage linkage = Linkage.cells.get(3);
                            if (linkage == null) {
                              try {
                                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "createFromParcel",
                                        createFromParcelSiteType(),
                                        createFromParcelHandle()
                                        ), null);
                              } catch (LinkageError e) {
                                linkage = Linkage.keep(3, null, e);
                              }
                            }
                            try {
                              // The cast makes invokeExact's symbolic type (ConfigurationStats$1,
                              // Parcel)ConfigurationStats, the type site checked; a different
                              // static type would throw WrongMethodTypeException.
                              return (ConfigurationStats) ((CallSite) linkage.get())
                                        .getTarget()
                                        .invokeExact(instance, p1);
                            } catch (Throwable throwable) {
                              throw Linkage.pass(throwable);
                            }
                          }
                          /**
                           * Equals createFromParcelType with the receiver that findSpecial
                           * prepends.
                           */
                          private static MethodType createFromParcelSiteType() {
                                          return MethodType.methodType(ConfigurationStats.class,
                                            new Class<?>[] {
                                            ConfigurationStats$1.class,
                                            Parcel.class
                                            });
                                        }
                                        /**
                                         * Cell 4 stores the findSpecial handle to the private
                                         * parcel reader.
                                         */
                                        private static MethodHandle createFromParcelHandle() {
                                                          Linkage linkage = Linkage.cells.get(4);
                                                          if (linkage == null) {
                                                            try {
                                                              linkage = Linkage.keep(4, MethodHandles.lookup()
                                                                    .findSpecial(ConfigurationStats$1.class,
                                                                      "$$robo$$android_app_usage_ConfigurationStats_1$createFromParcel",
                                                                      createFromParcelType(),
                                                                      ConfigurationStats$1.class
                                                                      ), null);
                                                            } catch (ReflectiveOperationException e) {
                                                              linkage = Linkage.keep(4, null, Linkage.failure(e));
                                                            } catch (LinkageError e) {
                                                              linkage = Linkage.keep(4, null, e);
                                                            }
                                                          }
                                                          return (MethodHandle) linkage.get();
                                                        }
                                                        /**
                                                         * Handle type without the receiver, as findSpecial
                                                         * expects.
                                                         */
                                                        private static MethodType createFromParcelType() {
                                                              return MethodType.methodType(ConfigurationStats.class,
                                                                new Class<?>[] {
                                                                Parcel.class
                                                                });
                                                            }
                /**
                 * Cell 5 stores the "newArray" call site; the size reaches the allocator
                 * unchanged.
                 */
                private static ConfigurationStats[] invokeNewArray(ConfigurationStats$1 instance, int size) {
                              Linkage linkage = Linkage.cells.get(5);
                              if (linkage == null) {
                                try {
                                  linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(),
                                          MethodHandles.lookup(),
                                          "newArray",
                                          newArraySiteType(),
                                          newArrayHandle()
                                          ), null);
                                } catch (LinkageError e) {
                                  linkage = Linkage.keep(5, null, e);
                                }
                              }
                              try {
                                // The array cast and the int argument give the exact type
                                // (ConfigurationStats$1, int)ConfigurationStats[] that invokeExact
                                // needs.
                                return (ConfigurationStats[]) ((CallSite) linkage.get())
                                          .getTarget()
                                          .invokeExact(instance, size);
                              } catch (Throwable throwable) {
                                throw Linkage.pass(throwable);
                              }
                            }
                            /**
                             * Integer.TYPE is the primitive int class, so the site type is
                             * (ConfigurationStats$1, int)ConfigurationStats[].
                             */
                            private static MethodType newArraySiteType() {
                                            return MethodType.methodType(ConfigurationStats[].class,
                                              new Class<?>[] {
                                              ConfigurationStats$1.class,
                                              Integer.TYPE
                                              });
                                          }
                                          /**
                                           * Cell 6 stores the findSpecial handle to the private
                                           * array allocator.
                                           */
                                          private static MethodHandle newArrayHandle() {
                                                            Linkage linkage = Linkage.cells.get(6);
                                                            if (linkage == null) {
                                                              try {
                                                                linkage = Linkage.keep(6, MethodHandles.lookup()
                                                                      .findSpecial(ConfigurationStats$1.class,
                                                                        "$$robo$$android_app_usage_ConfigurationStats_1$newArray",
                                                                        newArrayType(),
                                                                        ConfigurationStats$1.class
                                                                        ), null);
                                                              } catch (ReflectiveOperationException e) {
                                                                linkage = Linkage.keep(6, null, Linkage.failure(e));
                                                              } catch (LinkageError e) {
                                                                linkage = Linkage.keep(6, null, e);
                                                              }
                                                            }
                                                            return (MethodHandle) linkage.get();
                                                          }
                                                          private static MethodType newArrayType() {
                                                                return MethodType.methodType(ConfigurationStats[].class,
                                                                  new Class<?>[] {
                                                                  Integer.TYPE
                                                                  });
                                                              }
            /**
             * Links an "initializing" site in cell 7 through the separate bootstrapInit handle,
             * with no target handle passed, and returns what its target produces for this
             * instance.
             */
            private static Object invokeInit(ConfigurationStats$1 instance) {
                  Linkage linkage = Linkage.cells.get(7);
                  if (linkage == null) {
                    try {
                      // Only three bootstrap arguments go in here, so args[2] in site is
                      // initSiteType and the target must be (ConfigurationStats$1)Object.
                      linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(),
                              MethodHandles.lookup(),
                              "initializing",
                              initSiteType()
                              ), null);
                    } catch (LinkageError e) {
                      linkage = Linkage.keep(7, null, e);
                    }
                  }
                  try {
                    // Assigning to Object keeps the invokeExact return type Object, matching
                    // initSiteType.
                    Object result = ((CallSite) linkage.get())
                              .getTarget()
                              .invokeExact(instance);
                    return (Object) result;
                  } catch (Throwable throwable) {
                    throw Linkage.pass(throwable);
                  }
                }
                /**
                 * Cell 8 stores InvokeDynamicSupport.bootstrapInit, looked up with the
                 * three-parameter bootstrapInitType and no fixed extra arguments.
                 */
                private static MethodHandle bootstrapInitHandle() {
                                          Linkage linkage = Linkage.cells.get(8);
                                          if (linkage == null) {
                                            try {
                                              linkage = Linkage.keep(8, MethodHandles.lookup()
                                                    .findStatic(InvokeDynamicSupport.class,
                                                      "bootstrapInit",
                                                      bootstrapInitType()
                                                      ), null);
                                            } catch (ReflectiveOperationException e) {
                                              linkage = Linkage.keep(8, null, Linkage.failure(e));
                                            } catch (LinkageError e) {
                                              linkage = Linkage.keep(8, null, e);
                                            }
                                          }
                                          return (MethodHandle) linkage.get();
                                        }
                                        /**
                                         * Bootstrap shape without the extra handle: lookup, name
                                         * and type.
                                         */
                                        private static MethodType bootstrapInitType() {
                                              return MethodType.methodType(CallSite.class,
                                                new Class<?>[] {
                                                MethodHandles.Lookup.class,
                                                String.class,
                                                MethodType.class
                                                });
                                            }
                                            /**
                                             * The init target takes the receiver and returns the
                                             * Object stored in __robo_data__.
                                             */
                                            private static MethodType initSiteType() {
                                                  return MethodType.methodType(Object.class,
                                                    new Class<?>[] {
                                                    ConfigurationStats$1.class
                                                    });
                                                }
            // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown.
            private static final class Linkage {
      /**
       * One cell per stored site or handle: 0 constructor site, 1 bootstrap, 2 constructor handle,
       * 3 and 4 createFromParcel site and handle, 5 and 6 newArray site and handle, 7 init site, 8
       * bootstrapInit. Being static, the cells are shared by every instance.
       */
      private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
      /**
       * The linked CallSite or MethodHandle; callers never see it when error is set, since get
       * throws first.
       */
      private final Object value;
      private final LinkageError error;
      /**
       * Both fields are final, so an entry never changes once stored in a cell.
       */
      private Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }
      /**
       * Publishes an entry only if cell i is still empty and returns what the cell holds
       * afterwards, so racing threads all end up using the first stored entry and their own
       * results are dropped.
       */
      private static Linkage keep(int i, Object value, LinkageError error) {
        cells.compareAndSet(i, null, new Linkage(value, error));
        return cells.get(i);
      }
      /**
       * Throws the stored error on every call, so a failed link fails each later call with the
       * same error object.
       */
      private Object get() {
        if (error != null) {
          throw error;
        }
        return value;
      }
      /**
       * Runs a bootstrap with args laid out as lookup, name, call-site type and any extra values,
       * and accepts the result only if it is a CallSite whose target type equals args[2]. Errors
       * are rethrown as they are; any other throwable becomes a BootstrapMethodError, so callers
       * see only Errors.
       */
      private static Object site(MethodHandle bootstrap, Object... args) {
        try {
          Object candidate = bootstrap.invokeWithArguments(args);
          // A null result also fails this check; the ClassCastException is then wrapped in
          // BootstrapMethodError below.
          if (!(candidate instanceof CallSite)) {
            throw new ClassCastException();
          }
          // The exact type check here lets callers use invokeExact without a mismatch at call
          // time.
          if (!((CallSite) candidate).getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
          }
          return candidate;
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }
      /**
       * Requires a bootstrap whose first of at least two parameters is a Lookup, runs it, and
       * passes the result through an identity handle of the class in args[2], which converts it to
       * that type, unboxing for a primitive class; failures follow the same Error and
       * BootstrapMethodError rule as site.
       */
      private static Object constant(MethodHandle bootstrap, Object... args) {
        try {
          if (bootstrap.type().parameterCount() < 2
              || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          return MethodHandles.identity((Class<?>) args[2])
              .invoke(bootstrap.invokeWithArguments(args));
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }
      /**
       * Maps a reflective lookup failure to a LinkageError: a LinkageError cause is returned as
       * is; otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
       * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
       * IncompatibleClassChangeError.
       */
      private static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) {
          return (LinkageError) e.getCause();
        }
        LinkageError err = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          err = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          err = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          err = new NoSuchFieldError(e.getMessage());
        }
        // The new error's cause is the exception's own cause when present, else the exception
        // itself, so the original chain stays reachable.
        err.initCause(e.getCause() == null ? e : e.getCause());
        return err;
      }
      /**
       * Throws any throwable without declaring it: T is inferred as RuntimeException at each call,
       * so checked exceptions escape, and the RuntimeException return type lets callers write
       * throw pass(t) so the compiler treats the branch as ending.
       */
      @SuppressWarnings("unchecked")
      private static <T extends Throwable>
                RuntimeException pass(Throwable throwable)
                throws T {
        // The cast is erased, so nothing is checked at run time and the same object is thrown.
        throw (T) throwable;
      }
    }
}
