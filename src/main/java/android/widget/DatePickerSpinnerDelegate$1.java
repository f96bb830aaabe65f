/*
 * Listens to the day, month and year NumberPickers of a DatePickerSpinnerDelegate and turns each
 * spinner step into a new date on that delegate, treating wraparound on the day and month spinners
 * as a move across a month or year boundary. The package-private constructor and onValueChange do
 * not run this logic directly: each one invokes a CallSite built by Robolectric's
 * InvokeDynamicSupport.bootstrap, which receives a handle to the private $$robo$$-prefixed method
 * holding the real body. Bootstrap handles, implementation handles and call sites are built on
 * first use and cached in seven static Linkage slots shared by every instance. Per-instance data
 * from the bootstrapInit site is stored once in __robo_data__ and returned by $$robo$getData.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DatePickerSpinnerDelegate$1 implements NumberPicker.OnValueChangeListener, ShadowedObject {
    /**
     * Enclosing delegate that every step of the listener body reads and updates; the constructor
     * assigns it before any routed call runs.
     */
    DatePickerSpinnerDelegate this$0;
    /**
     * Per-instance object produced by the init call site; it stays null until $$robo$init runs,
     * and that null check is what keeps initialization to a single run.
     */
    public Object __robo_data__;

    /**
     * Target of the constructor call site; its body is empty, so the only construction work is the
     * this$0 assignment done in the real constructor.
     */
    private void $$robo$$android_widget_DatePickerSpinnerDelegate_1$__constructor__(DatePickerSpinnerDelegate delegate) {
    }

    /**
     * Listener body reached through call-site slot 3, whose implementation handle is built from
     * this method in slot 4.
     */
    private final void $$robo$$android_widget_DatePickerSpinnerDelegate_1$onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
        // Runs before the current date is copied, so the copy below is taken after the delegate's
        // input state has been updated.
        this.this$0.updateInputState();
        // The step is applied to the scratch calendar mTempDate, seeded from mCurrentDate, so the
        // current date changes only through setDate at the end.
        this.this$0.mTempDate.setTimeInMillis(this.this$0.mCurrentDate.getTimeInMillis());
        if (numberPicker == this.this$0.mDaySpinner) {
            // Wrap detection uses the length of the current month: for February in a non-leap year
            // the maximum is 28, so only a 28 to 1 step counts as a wrap.
            int maxDayOfMonth = this.this$0.mTempDate.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (oldVal == maxDayOfMonth && newVal == 1) {
                // Wrapping forward from the last day to 1 moves one day ahead into the next month,
                // not back a month. Jan 31 becomes Feb 1.
                this.this$0.mTempDate.add(Calendar.DAY_OF_MONTH, 1);
            } else if (oldVal == 1 && newVal == maxDayOfMonth) {
                // Wrapping backward from 1 to the last day moves one day back, so March 1 stepping
                // to 31 becomes February 28, or February 29 in a leap year.
                this.this$0.mTempDate.add(Calendar.DAY_OF_MONTH, -1);
            } else {
                // An ordinary step adds the difference, so 10 to 13 adds 3 days; Calendar.add
                // carries into the neighbouring month if the result leaves it.
                this.this$0.mTempDate.add(Calendar.DAY_OF_MONTH, newVal - oldVal);
            }
        } else if (numberPicker == this.this$0.mMonthSpinner) {
            // Month values run 0..11. Going from 11 to 0 adds one month, so
            // December rolls into January of the next year.
            if (oldVal == 11 && newVal == 0) {
                this.this$0.mTempDate.add(Calendar.MONTH, 1);
            } else if (oldVal == 0 && newVal == 11) {
                // January (0) stepping to 11 moves back one month, into December of the previous
                // year.
                this.this$0.mTempDate.add(Calendar.MONTH, -1);
            } else {
                // An ordinary step adds the difference, so 3 to 5 adds two months; Calendar.add
                // pins the day to the new month's length, so January 31 plus one month becomes the
                // last day of February.
                this.this$0.mTempDate.add(Calendar.MONTH, newVal - oldVal);
            }
        } else if (numberPicker == this.this$0.mYearSpinner) {
            // The year spinner sets the year directly and has no wrap case.
            this.this$0.mTempDate.set(Calendar.YEAR, newVal);
        } else {
            // The listener accepts only the delegate's three spinners; any other picker is
            // rejected.
            throw new IllegalArgumentException();
        }
        // Year, month and day are read back from mTempDate after Calendar has normalized the step,
        // so carries across month or year boundaries reach setDate.
        this.this$0.setDate(this.this$0.mTempDate.get(Calendar.YEAR), this.this$0.mTempDate.get(Calendar.MONTH),
                this.this$0.mTempDate.get(Calendar.DAY_OF_MONTH));
        // These run after setDate, so they work against the date just set, and listeners are
        // notified last.
        this.this$0.updateSpinners();
        this.this$0.updateCalendarView();
        this.this$0.notifyDateChanged();
    }

    private void __constructor__(DatePickerSpinnerDelegate delegate) {
        $$robo$$android_widget_DatePickerSpinnerDelegate_1$__constructor__(delegate);
    }

    /**
     * this$0 is assigned first, then per-instance data is initialized, and only then does the
     * routed constructor call run.
     */
    DatePickerSpinnerDelegate$1(DatePickerSpinnerDelegate this$0) {
        this.this$0 = this$0;
        $$robo$init();
        siteConstructor(this, this$0);
    }

    @Override // android.widget.NumberPicker.OnValueChangeListener
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Dispatches through the cached call site instead of calling the private body directly, so
        // whatever target the bootstrap chose is what runs.
        siteOnValueChange(this, picker, oldVal, newVal);
    }

    protected void $$robo$init() {
        // Guarded by the null check, so a second call does not replace data that is already
        // stored.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = siteInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links call-site slot 0 on first use: the bootstrap receives the lookup, the name
     * "__constructor__", the expected type and the private constructor handle; a LinkageError is
     * cached in the slot and rethrown on every later call.
     */
    private static void siteConstructor(DatePickerSpinnerDelegate$1 receiver, DatePickerSpinnerDelegate arg2) {
        Linkage result0 = Linkage.cells.get(0);
        if (result0 == null) {
            try {
                result0 = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                result0 = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) result0.get()).getTarget().invokeExact(receiver, arg2);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * InvokeDynamicSupport.bootstrap is looked up with an extra trailing int parameter, and
     * insertArguments fixes that int at 0, leaving a four-parameter handle that matches
     * bootstrapType and is cached in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage result0 = Linkage.cells.get(1);
        if (result0 == null) {
            try {
                result0 = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (LinkageError e) {
                result0 = Linkage.keep(1, null, e);
            } catch (ReflectiveOperationException e2) {
                result0 = Linkage.keep(1, null, Linkage.failure(e2));
            }
        }
        return (MethodHandle) result0.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] param0 = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, param0);
    }

    private static MethodType constructorType() {
        Class<?>[] param0 = {DatePickerSpinnerDelegate$1.class, DatePickerSpinnerDelegate.class};
        return MethodType.methodType(Void.TYPE, param0);
    }

    /**
     * findSpecial binds the private method without virtual dispatch and prepends the receiver, so
     * the handle type becomes (DatePickerSpinnerDelegate$1, DatePickerSpinnerDelegate)void, which
     * matches constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage result0 = Linkage.cells.get(2);
        if (result0 == null) {
            try {
                result0 = Linkage.keep(2, MethodHandles.lookup().findSpecial(DatePickerSpinnerDelegate$1.class, "$$robo$$android_widget_DatePickerSpinnerDelegate_1$__constructor__", robolectricConstructorType(), DatePickerSpinnerDelegate$1.class), null);
            } catch (LinkageError e) {
                result0 = Linkage.keep(2, null, e);
            } catch (ReflectiveOperationException e2) {
                result0 = Linkage.keep(2, null, Linkage.failure(e2));
            }
        }
        return (MethodHandle) result0.get();
    }

    private static MethodType robolectricConstructorType() {
        Class<?>[] param0 = {DatePickerSpinnerDelegate.class};
        return MethodType.methodType(Void.TYPE, param0);
    }

    /**
     * Same linking pattern as the constructor site, in slot 3; its type puts the receiver ahead of
     * the picker and the two ints, to fit the handle cached in slot 4.
     */
    private static void siteOnValueChange(DatePickerSpinnerDelegate$1 receiver, NumberPicker arg2, int arg3, int arg4) {
        Linkage result0 = Linkage.cells.get(3);
        if (result0 == null) {
            try {
                result0 = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onValueChange", onValueChangeType(), onValueChangeHandle()), null);
            } catch (LinkageError e) {
                result0 = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) result0.get()).getTarget().invokeExact(receiver, arg2, arg3, arg4);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType onValueChangeType() {
        Class<?>[] param0 = {DatePickerSpinnerDelegate$1.class, NumberPicker.class, Integer.TYPE, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, param0);
    }

    private static MethodHandle onValueChangeHandle() {
        Linkage result0 = Linkage.cells.get(4);
        if (result0 == null) {
            try {
                result0 = Linkage.keep(4, MethodHandles.lookup().findSpecial(DatePickerSpinnerDelegate$1.class, "$$robo$$android_widget_DatePickerSpinnerDelegate_1$onValueChange", implOnValueChangeType(), DatePickerSpinnerDelegate$1.class), null);
            } catch (LinkageError e) {
                result0 = Linkage.keep(4, null, e);
            } catch (ReflectiveOperationException e2) {
                result0 = Linkage.keep(4, null, Linkage.failure(e2));
            }
        }
        return (MethodHandle) result0.get();
    }

    private static MethodType implOnValueChangeType() {
        Class<?>[] param0 = {NumberPicker.class, Integer.TYPE, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, param0);
    }

    /**
     * The init site is bootstrapped through bootstrapInit with no implementation handle; its
     * (receiver)Object target produces the value stored in __robo_data__.
     */
    private static Object siteInit(DatePickerSpinnerDelegate$1 receiver) {
        Linkage result0 = Linkage.cells.get(5);
        if (result0 == null) {
            try {
                result0 = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                result0 = Linkage.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) result0.get()).getTarget().invokeExact(receiver);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage result0 = Linkage.cells.get(6);
        if (result0 == null) {
            try {
                result0 = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (LinkageError e) {
                result0 = Linkage.keep(6, null, e);
            } catch (ReflectiveOperationException e2) {
                result0 = Linkage.keep(6, null, Linkage.failure(e2));
            }
        }
        return (MethodHandle) result0.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] param0 = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, param0);
    }

    private static MethodType initType() {
        Class<?>[] param0 = {DatePickerSpinnerDelegate$1.class};
        return MethodType.methodType(Object.class, param0);
    }

    /**
     * Only initializes per-instance data: this$0 stays null and the routed constructor call is
     * skipped.
     */
    public DatePickerSpinnerDelegate$1() {
        $$robo$init();
    }

    // Lazily linked call sites and method handles, cached once per slot (value or linkage error).
    private static final class Linkage {
        /**
         * Slot indices: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
         * onValueChange site, 4 onValueChange handle, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(Object value2, LinkageError error2) {
            this.value = value2;
            this.error = error2;
        }

        /**
         * compareAndSet keeps the first result stored in a slot; threads that race all return that
         * stored entry, so every caller ends up with the same handle or the same error.
         */
        static Linkage keep(int n, Object value2, LinkageError error2) {
            cells.compareAndSet(n, null, new Linkage(value2, error2));
            return cells.get(n);
        }

        /**
         * A cached failure is thrown again on each access, so a slot that failed to link is never
         * retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Errors pass through unchanged; any other throwable from the bootstrap, including the
         * class and type checks below, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object s = bootstrap.invokeWithArguments(args);
                if (!(s instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) s).getTarget().type().equals(args[2])) {
                    return s;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, then converts
         * its result through the identity handle of the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is; otherwise the matching
         * error subtype is chosen, with IncompatibleClassChangeError for any other reflective
         * failure.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result2 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result2 = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result2 = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result2 = new NoSuchFieldError(e.getMessage());
            }
            // The new error is chained to the underlying cause when there is one, otherwise to the
            // reflective exception itself.
            if (e.getCause() == null) {
                result2.initCause(e);
            } else {
                result2.initCause(e.getCause());
            }
            return result2;
        }

        /**
         * The unchecked cast is erased, so a checked throwable is rethrown without being wrapped;
         * the RuntimeException return type lets callers write "throw pass(th)" to end the catch
         * block.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
