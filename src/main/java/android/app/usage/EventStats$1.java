/*
 * Reads EventStats objects from a Parcel and allocates arrays of them. The constructor,
 * createFromParcel and newArray do not run their private $$robo$$ bodies directly; each goes
 * through a call site. Each invoke* helper builds its site on first use by handing Robolectric's
 * InvokeDynamicSupport bootstrap a findSpecial handle to the matching private method, then calls
 * the site's target with invokeExact. The nested Linkage class keeps all nine sites and handles in
 * one static atomic array, so each link happens once per class and a failed link is kept and
 * rethrown later. Construction fills __robo_data__ through the init site before running the
 * constructor site.
 */
package android.app.usage;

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
 * Creator whose constructor and two interface methods route through call sites to the private
 * $$robo$$-prefixed bodies, reached by findSpecial handles.
 */
public class EventStats$1 implements Parcelable.Creator<EventStats>, ShadowedObject {
/**
 * Empty body that call site 0 reaches through constructorHandle; it adds nothing to the object.
 */
private void $$robo$$android_app_usage_EventStats_1$__constructor__() {}

/**
 * Builds a new EventStats and reads six values in a fixed order: int event type, four longs, int
 * count; the parcel must hold them in that order, with no flag or optional part. Example: a parcel
 * of 5, 1000, 2000, 1900, 300, 4 gives event type 5, begin 1000, end 2000, last event 1900, total
 * time 300 and count 4.
 */
private final EventStats $$robo$$android_app_usage_EventStats_1$createFromParcel(Parcel in) {
  EventStats stats = new EventStats();
  stats.mEventType = in.readInt();
  // Each readLong takes the next value, so swapping any two of these reads would move values
  // between fields without an error.
  stats.mBeginTimeStamp = in.readLong();
  stats.mEndTimeStamp = in.readLong();
  stats.mLastEventTime = in.readLong();
  stats.mTotalTime = in.readLong();
  // The count ends the record; the parcel position is left just after it.
  stats.mCount = in.readInt();
  return stats;
}

/**
 * Slots of the new array start null; a negative size throws NegativeArraySizeException.
 */
private final EventStats[] $$robo$$android_app_usage_EventStats_1$newArray(int size) { return new EventStats[size]; }

/**
 * Private forwarder to the empty $$robo$$ constructor body.
 */
private void __constructor__() { $$robo$$android_app_usage_EventStats_1$__constructor__(); }

/**
 * Package-private constructor: __robo_data__ is set up first, then the constructor body runs
 * through call site 0.
 */
EventStats$1() {
  $$robo$init();
  invokeConstructor(this);
}

/**
 * Forwards the parcel unchanged to invokeCreateFromParcel and call site 3.
 */
@Override
public EventStats createFromParcel(Parcel p1) { return invokeCreateFromParcel(this, p1); }

/**
 * Forwards the size unchanged to invokeNewArray and call site 5.
 */
@Override
public EventStats[] newArray(int p1) { return invokeNewArray(this, p1); }

/**
 * Only a null __robo_data__ is replaced, so the first stored value stays; a null from the init
 * site leaves the field null for a later retry.
 */
protected void $$robo$init() {
if (__robo_data__ == null)
  __robo_data__ = invokeInit(this);
}
/**
 * Null until $$robo$init has stored a value.
 */
@Override public Object $$robo$getData() { return __robo_data__; }
/**
 * Written by $$robo$init only while it is null.
 */
public Object __robo_data__;
/**
 * On first use links call site 0, then invokes its target with this instance.
 */
private static void invokeConstructor(EventStats$1 instance) {
      // A filled cell is used as is; a stored failure is rethrown by linkage.get().
      Linkage linkage = Linkage.cells.get(0);
      if (linkage == null) {
        try {
          // Bootstraps a "__constructor__" site of type (EventStats$1)void over the private
          // constructor handle; keep stores it unless another thread already filled the cell, and
          // returns the cell's entry either way.
          linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                  MethodHandles.lookup(),
                  "__constructor__",
                  constructorSiteType(),
                  constructorHandle()
                  ), null);
        } catch (LinkageError e) {
          // LinkageErrors, BootstrapMethodError from site included, are stored so later calls fail
          // identically; any other Error escapes and nothing is stored.
          linkage = Linkage.keep(0, null, e);
        }
      }
      // The target type is already known to equal (EventStats$1)void, which invokeExact requires.
      try {
        ((CallSite) linkage.get())
                  .getTarget()
                  .invokeExact(instance);
                  } catch (Throwable throwable) {
                    // Rethrows the original throwable, checked or not, without wrapping.
                    throw Linkage.pass(throwable);
                  }
            }
            /**
             * Cell 1 holds the bootstrap handle shared by the constructor, createFromParcel and
             * newArray sites.
             */
            private static MethodHandle bootstrapHandle() {
                            Linkage linkage = Linkage.cells.get(1);
                            if (linkage == null) {
                              try {
                                // Finds InvokeDynamicSupport.bootstrap with the bootstrapType
                                // parameters plus a trailing int and fixes that int, at index 4,
                                // to 0 with insertArguments, leaving the four-argument shape that
                                // site calls.
                                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup()
                                      .findStatic(InvokeDynamicSupport.class,
                                        "bootstrap",
                                        bootstrapType().appendParameterTypes(int.class)
                                        ), 4, 0), null);
                              } catch (ReflectiveOperationException e) {
                                // failure turns the reflective exception into the matching
                                // LinkageError before it is stored.
                                linkage = Linkage.keep(1, null, Linkage.failure(e));
                              } catch (LinkageError e) {
                                linkage = Linkage.keep(1, null, e);
                              }
                            }
                            // Gives back the stored handle or throws the stored error.
                            return (MethodHandle) linkage.get();
                          }
                          /**
                           * Lookup, name, call-site type and one extra MethodHandle in; CallSite
                           * out.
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
                               * The receiver in, nothing out.
                               */
                              private static MethodType constructorSiteType() {
                                    return MethodType.methodType(void.class,
                                      new Class<?>[] {
                                      EventStats$1.class
                                      });
                                  }
                                  /**
                                   * Cell 2 keeps a findSpecial handle to the private empty
                                   * constructor body; binding with this class as caller avoids
                                   * virtual dispatch and adds the receiver as the first parameter,
                                   * so the handle type is (EventStats$1)void, equal to
                                   * constructorSiteType.
                                   */
                                  private static MethodHandle constructorHandle() {
                                                    Linkage linkage = Linkage.cells.get(2);
                                                    if (linkage == null) {
                                                      try {
                                                        linkage = Linkage.keep(2, MethodHandles.lookup()
                                                              .findSpecial(EventStats$1.class,
                                                                "$$robo$$android_app_usage_EventStats_1$__constructor__",
                                                                noArgsVoidType(),
                                                                EventStats$1.class
                                                                ), null);
                                                      } catch (ReflectiveOperationException e) {
                                                        // A missing or inaccessible method is stored as the
                                                        // LinkageError that failure builds.
                                                        linkage = Linkage.keep(2, null, Linkage.failure(e));
                                                      } catch (LinkageError e) {
                                                        linkage = Linkage.keep(2, null, e);
                                                      }
                                                    }
                                                    return (MethodHandle) linkage.get();
                                                  }
                                                  /**
                                                   * Type of the private constructor body before the
                                                   * receiver is added.
                                                   */
                                                  private static MethodType noArgsVoidType() { return MethodType.methodType(void.class, new Class<?>[] {}); }
            /**
             * Cell 3 pattern as in invokeConstructor: link a "createFromParcel" site once, then
             * call it with the instance and the parcel.
             */
            private static EventStats invokeCreateFromParcel(EventStats$1 instance, Parcel p1) {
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
                              // Casting to EventStats gives invokeExact the symbolic type
                              // (EventStats$1, Parcel)EventStats, the same type site verified; any
                              // other static type would fail with WrongMethodTypeException.
                              return (EventStats) ((CallSite) linkage.get())
                                        .getTarget()
                                        .invokeExact(instance, p1);
                            } catch (Throwable throwable) {
                              throw Linkage.pass(throwable);
                            }
                          }
                          /**
                           * createFromParcelType with the receiver prepended by findSpecial.
                           */
                          private static MethodType createFromParcelSiteType() {
                                          return MethodType.methodType(EventStats.class,
                                            new Class<?>[] {
                                            EventStats$1.class,
                                            Parcel.class
                                            });
                                        }
                                        /**
                                         * Cell 4 keeps the findSpecial handle to the private
                                         * parcel reader.
                                         */
                                        private static MethodHandle createFromParcelHandle() {
                                                          Linkage linkage = Linkage.cells.get(4);
                                                          if (linkage == null) {
                                                            try {
                                                              linkage = Linkage.keep(4, MethodHandles.lookup()
                                                                    .findSpecial(EventStats$1.class,
                                                                      "$$robo$$android_app_usage_EventStats_1$createFromParcel",
                                                                      createFromParcelType(),
                                                                      EventStats$1.class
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
                                                         * takes it.
                                                         */
                                                        private static MethodType createFromParcelType() {
                                                              return MethodType.methodType(EventStats.class,
                                                                new Class<?>[] {
                                                                Parcel.class
                                                                });
                                                            }
                /**
                 * Cell 5 keeps the "newArray" call site; the size goes through unchanged.
                 */
                private static EventStats[] invokeNewArray(EventStats$1 instance, int size) {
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
                                // The cast and the int argument together produce the exact type
                                // (EventStats$1, int)EventStats[] required by invokeExact.
                                return (EventStats[]) ((CallSite) linkage.get())
                                          .getTarget()
                                          .invokeExact(instance, size);
                              } catch (Throwable throwable) {
                                throw Linkage.pass(throwable);
                              }
                            }
                            /**
                             * Integer.TYPE is primitive int, so the site type is (EventStats$1,
                             * int)EventStats[].
                             */
                            private static MethodType newArraySiteType() {
                                            return MethodType.methodType(EventStats[].class,
                                              new Class<?>[] {
                                              EventStats$1.class,
                                              Integer.TYPE
                                              });
                                          }
                                          /**
                                           * Cell 6 keeps the findSpecial handle to the private
                                           * array allocator.
                                           */
                                          private static MethodHandle newArrayHandle() {
                                                            Linkage linkage = Linkage.cells.get(6);
                                                            if (linkage == null) {
                                                              try {
                                                                linkage = Linkage.keep(6, MethodHandles.lookup()
                                                                      .findSpecial(EventStats$1.class,
                                                                        "$$robo$$android_app_usage_EventStats_1$newArray",
                                                                        newArrayType(),
                                                                        EventStats$1.class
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
                                                                return MethodType.methodType(EventStats[].class,
                                                                  new Class<?>[] {
                                                                  Integer.TYPE
                                                                  });
                                                              }
            /**
             * Cell 7 holds an "initializing" site built through bootstrapInit without any target
             * handle; its result for this instance is returned for __robo_data__.
             */
            private static Object invokeInit(EventStats$1 instance) {
                  Linkage linkage = Linkage.cells.get(7);
                  if (linkage == null) {
                    try {
                      // With three bootstrap arguments args[2] is initSiteType, so the target must
                      // be (EventStats$1)Object.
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
                    // Storing into an Object variable keeps the invokeExact return type Object, as
                    // initSiteType requires.
                    Object result = ((CallSite) linkage.get())
                              .getTarget()
                              .invokeExact(instance);
                    return (Object) result;
                  } catch (Throwable throwable) {
                    throw Linkage.pass(throwable);
                  }
                }
                /**
                 * Cell 8 keeps InvokeDynamicSupport.bootstrapInit, found with the three-parameter
                 * bootstrapInitType and no fixed extra arguments.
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
                                         * Lookup, name and type only, with no extra handle.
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
                                             * The init target maps the receiver to the Object
                                             * stored in __robo_data__.
                                             */
                                            private static MethodType initSiteType() {
                                                  return MethodType.methodType(Object.class,
                                                    new Class<?>[] {
                                                    EventStats$1.class
                                                    });
                                                }
            // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown.
            private static final class Linkage {
      /**
       * Cells 0 to 8 hold the constructor site, bootstrap, constructor handle, createFromParcel
       * site and handle, newArray site and handle, init site and bootstrapInit; static, so every
       * instance shares them.
       */
      private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
      /**
       * The linked CallSite or MethodHandle; unreachable when error is set, since get throws
       * first.
       */
      private final Object value;
      private final LinkageError error;
      /**
       * Final fields make each entry fixed once it is in a cell.
       */
      private Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }
      /**
       * compareAndSet fills cell i only if it is empty, and the cell is read back, so when threads
       * race every one of them uses the first stored entry.
       */
      private static Linkage keep(int i, Object value, LinkageError error) {
        cells.compareAndSet(i, null, new Linkage(value, error));
        return cells.get(i);
      }
      /**
       * A stored error is thrown again on each call, the same object every time.
       */
      private Object get() {
        if (error != null) {
          throw error;
        }
        return value;
      }
      /**
       * Invokes a bootstrap with args ordered as lookup, name, call-site type and extras, and
       * accepts only a CallSite whose target type equals args[2]. Errors propagate as they are;
       * other throwables are wrapped in BootstrapMethodError, so only Errors reach callers.
       */
      private static Object site(MethodHandle bootstrap, Object... args) {
        try {
          Object candidate = bootstrap.invokeWithArguments(args);
          // A null result fails this test too and ends up wrapped in BootstrapMethodError.
          if (!(candidate instanceof CallSite)) {
            throw new ClassCastException();
          }
          // Exact equality here guarantees later invokeExact calls match.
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
       * Accepts only a bootstrap whose first of two or more parameters is a Lookup, runs it, and
       * converts its result to the class in args[2] through an identity handle, unboxing for a
       * primitive class; errors follow the same rule as site.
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
       * A LinkageError cause is returned directly; otherwise the exception type picks the error:
       * IllegalAccessException to IllegalAccessError, NoSuchMethodException to NoSuchMethodError,
       * NoSuchFieldException to NoSuchFieldError, and anything else IncompatibleClassChangeError.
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
        // The cause is the exception's own cause if it has one, otherwise the exception, so the
        // chain stays reachable.
        err.initCause(e.getCause() == null ? e : e.getCause());
        return err;
      }
      /**
       * Throws a throwable unchecked: T is inferred as RuntimeException, so checked exceptions
       * need no declaration, and the return type lets callers write throw pass(t) so the compiler
       * sees the branch end.
       */
      @SuppressWarnings("unchecked")
      private static <T extends Throwable>
                RuntimeException pass(Throwable throwable)
                throws T {
        // The erased cast checks nothing, so the very same object is thrown.
        throw (T) throwable;
      }
    }
}
