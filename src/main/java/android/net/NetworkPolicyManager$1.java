/*
 * Adapts an iterator of Range<ZonedDateTime> values into an Iterator of Pair values, each pair
 * holding one range's lower and upper bound. The one-argument constructor, hasNext and next each
 * call a static site method. That method links a CallSite once through Robolectric's
 * InvokeDynamicSupport.bootstrap, handing it a handle to the matching private $$robo$$ method, and
 * then invokes whatever target the call site holds. Linked sites, handles and link errors are
 * cached per class in the nine cells of Linkage$, so later calls skip the lookup. Each instance
 * also gets per-object data from InvokeDynamicSupport.bootstrapInit, stored in __robo_data__
 * before the constructor call site runs.
 */
package android.net;

import android.util.Pair;
import android.util.Range;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.time.ZonedDateTime;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class NetworkPolicyManager$1 implements java.util.Iterator<android.util.Pair<java.time.ZonedDateTime, java.time.ZonedDateTime>>, ShadowedObject {
    /**
     * Assigns the source iterator first, then fills __robo_data__, then runs the constructor call
     * site. The private constructor body that the site falls back to is empty, so the it field is
     * the only iteration state.
     */
    NetworkPolicyManager$1(Iterator iterator) {
        it = iterator;
        $$robo$init();
        site$0(this, iterator);
    }

    @Override
    public boolean hasNext() {
        // Dispatches through the call site in cell 3, whose fallback is the private hasNext below
        // that asks the wrapped iterator.
        return site$1(this);
    }

    @Override
    public Pair<ZonedDateTime, ZonedDateTime> next() {
        // Dispatches through the call site in cell 5, whose fallback is the private next below.
        return site$2(this);
    }

    private void __constructor__(Iterator iterator) {
        $$robo$$android_net_NetworkPolicyManager_1$__constructor__(iterator);
    }

    /**
     * The wrapped source, read by the private hasNext and next. Only the one-argument constructor
     * sets it; the no-argument constructor leaves it null.
     */
    Iterator it;

    private void $$robo$$android_net_NetworkPolicyManager_1$__constructor__(Iterator iterator) {
    }
    private final boolean $$robo$$android_net_NetworkPolicyManager_1$hasNext() {
    // Answers straight from the wrapped iterator, so this wrapper keeps no look-ahead state of its
    // own.
    return it.hasNext();
}
    private final android.util.Pair<java.time.ZonedDateTime, java.time.ZonedDateTime> $$robo$$android_net_NetworkPolicyManager_1$next() {
          // Goes through the public hasNext, and so through its call site, rather than asking it
          // directly. When the source is exhausted, callers get a pair whose two members are null
          // rather than an exception.
          if (!hasNext()) {
              return Pair.create(null, null);
          }
          // The unchecked cast assumes every element is a Range; an element of another type throws
          // ClassCastException here. A range [a, b] yields Pair(a, b), with the lower bound first.
          Range<ZonedDateTime> range = (Range<ZonedDateTime>) it.next();
          return Pair.create(range.getLower(), range.getUpper());
      }

    public NetworkPolicyManager$1() {
        // Skips the source iterator and the constructor call site; only the per-object data is set
        // up.
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes bootstrapInit's call site run at most once per object, even though
        // every constructor calls this method.
        if (__robo_data__ == null) {
            __robo_data__ = site$3(this);
        }
    }

    /**
     * ShadowedObject accessor that returns the data set in $$robo$init, which is null until that
     * method has run.
     */
    public Object $$robo$getData() {
        return __robo_data__;
    }
        public Object __robo_data__;

    private static void site$0(NetworkPolicyManager$1 p0, Iterator p1) {
        // Fast path: once cell 0 holds a result, later constructions skip lookup and bootstrap
        // entirely.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap gets the lookup, the name "__constructor__", the exact type
                // (NetworkPolicyManager$1, Iterator)void and the fallback handle to the private
                // constructor. Linkage$.site rejects a call site whose target type differs.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1()),
                        null);
            } catch (LinkageError error) {
                // A failed link is cached too, so every later construction rethrows the same error
                // without retrying.
                linked = Linkage$.keep(0, null, error);
            }
        }
        // invokeExact needs the call's static types to equal the target type exactly, which the
        // type check in Linkage$.site enforces. Any throwable from the target leaves unchanged
        // through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        // Cell 1 caches the bootstrap handle shared by the three call sites built with
        // InvokeDynamicSupport.bootstrap.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                // InvokeDynamicSupport.bootstrap takes a trailing int, and insertArguments binds 0
                // at position 4. The cached handle therefore takes just (Lookup, String,
                // MethodType, MethodHandle), which matches what Linkage$.site passes.
                linked = Linkage$.keep(1,
                        MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into the matching LinkageError by failure,
                // so it is cached and rethrown like any other link error.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        // The receiver comes first because the call site target is invoked with the object itself.
        Class<?>[] parameters = {NetworkPolicyManager$1.class, Iterator.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as special caller binds the private method without
                // virtual dispatch and prepends the receiver. That turns type$2 (Iterator)void
                // into (NetworkPolicyManager$1, Iterator)void, the type the site requires.
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(NetworkPolicyManager$1.class,
                        "$$robo$$android_net_NetworkPolicyManager_1$__constructor__", type$2(),
                        NetworkPolicyManager$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Iterator.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static boolean site$1(NetworkPolicyManager$1 p0) {
        // Follows the same link-once-then-invoke pattern as site$0, for hasNext in cell 3 with its
        // fallback handle in cell 4.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "hasNext", type$3(), handle$2()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            // The (boolean) cast makes the exact invocation type (NetworkPolicyManager$1)boolean,
            // matching type$3.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {NetworkPolicyManager$1.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static MethodHandle handle$2() {
        // Looks up the private hasNext; findSpecial turns type$4 ()boolean into type$3 by adding
        // the receiver.
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(NetworkPolicyManager$1.class, "$$robo$$android_net_NetworkPolicyManager_1$hasNext",
                        type$4(), NetworkPolicyManager$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static Pair site$2(NetworkPolicyManager$1 p0) {
        // Follows the same pattern for next in cell 5; its fallback is the private next in cell 6.
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "next", type$5(), handle$3()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            // Casts to raw Pair because type$5 declares Pair.class as the return type; the generic
            // arguments are not checked at run time.
            return (Pair) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {NetworkPolicyManager$1.class};
        return MethodType.methodType(Pair.class, parameters);
    }

    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(NetworkPolicyManager$1.class, "$$robo$$android_net_NetworkPolicyManager_1$next",
                        type$6(), NetworkPolicyManager$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Pair.class, parameters);
    }

    private static Object site$3(NetworkPolicyManager$1 p0) {
        // Unlike the other sites, this one is bootstrapped by bootstrapInit with no fallback
        // handle, so only three arguments are passed.
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(handle$4(), MethodHandles.lookup(), "initializing", type$8()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$4() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                // bootstrapInit is looked up directly with no argument bound, because type$7 has
                // no trailing int.
                linked = Linkage$.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$7()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(8, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$7() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$8() {
        Class<?>[] parameters = {NetworkPolicyManager$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and method handles, one cell each; a linkage failure is kept and rethrown on use.
    private static final class Linkage$ {
        /**
         * Holds one cell for each index from 0 to 8 used above; the array is static, so all
         * instances share the links.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps whichever result lands first. A thread that loses a race drops
            // its own value and returns the stored one, so all callers see one link per cell.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on each get, so a failed link fails the same way
            // every time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[0], [1] and [2] are the lookup, the name and the MethodType; any
                // further values, such as the fallback handle, follow.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Compares against arguments[2], the requested MethodType, so the invokeExact
                // calls in the site methods never meet a mismatched target.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged. The ClassCastException and
                // WrongMethodTypeException above are not Errors, so the next catch wraps them in
                // BootstrapMethodError, which callers cache as a LinkageError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A reflective exception that already wraps a LinkageError yields that error itself.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Defaults to IncompatibleClassChangeError and narrows by exception type; for example,
            // a NoSuchMethodException from findSpecial becomes a NoSuchMethodError with the same
            // message.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // Attaches the underlying cause when there is one, else the reflective exception
            // itself, so the stack trace still reaches the lookup failure.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Works because the cast to T is erased, so a checked throwable escapes undeclared.
            // The RuntimeException return type only lets callers write throw pass(...); the method
            // never returns.
            throw (T) thrown;
        }
    }
    }
