/*
 * Relays a day picked in a CalendarView back to the owning DatePickerSpinnerDelegate: the chosen
 * year, month and day go to setDate, then the spinners are refreshed and listeners are notified.
 * The calendar view is not refreshed here, since it is the source of the change. The constructor
 * and onSelectedDayChange invoke CallSites built by Robolectric's InvokeDynamicSupport, which
 * receive handles to the private $$robo$$-prefixed bodies. Handles and call sites are linked
 * lazily into seven static Linkage slots shared by all instances, each slot holding either a value
 * or the LinkageError raised while linking it.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DatePickerSpinnerDelegate$2 implements CalendarView.OnDateChangeListener, ShadowedObject {
    /**
     * Owning delegate that receives the picked date; set in the constructor before any routed code
     * runs.
     */
    DatePickerSpinnerDelegate this$0;
    /**
     * Holds the result of the init call site; null means initialization has not happened yet.
     */
    public Object __robo_data__;

    /**
     * Routed constructor target with an empty body; all real setup happens in the package-private
     * constructor.
     */
    private void $$robo$$android_widget_DatePickerSpinnerDelegate_2$__constructor__(DatePickerSpinnerDelegate delegate) {
    }

    /**
     * Real listener body, reached through call-site slot 3; the arguments are passed to setDate
     * exactly as the calendar view reported them.
     */
    private final void $$robo$$android_widget_DatePickerSpinnerDelegate_2$onSelectedDayChange(CalendarView view, int year, int month, int monthDay) {
        this.this$0.setDate(year, month, monthDay);
        // Spinners are refreshed only after setDate, and notification comes last.
        this.this$0.updateSpinners();
        this.this$0.notifyDateChanged();
    }

    private void __constructor__(DatePickerSpinnerDelegate delegate) {
        $$robo$$android_widget_DatePickerSpinnerDelegate_2$__constructor__(delegate);
    }

    /**
     * Assigns this$0 before $$robo$init and the routed constructor call, so both see a fully
     * linked receiver.
     */
    DatePickerSpinnerDelegate$2(DatePickerSpinnerDelegate this$0) {
        this.this$0 = this$0;
        $$robo$init();
        siteConstructor(this, this$0);
    }

    @Override // android.widget.CalendarView.OnDateChangeListener
    public void onSelectedDayChange(CalendarView calendarView, int year, int month, int monthDay) {
        // Goes through the cached call site, never straight to the private body.
        siteOnSelectedDayChange(this, calendarView, year, month, monthDay);
    }

    protected void $$robo$init() {
        // Only the first call stores data; later calls keep it.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = siteInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * First use links slot 0 from the bootstrap handle, the name "__constructor__",
     * constructorType and the private constructor handle; a failure is cached and rethrown by
     * every later construction.
     */
    private static void siteConstructor(DatePickerSpinnerDelegate$2 receiver, DatePickerSpinnerDelegate arg2) {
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
     * The bootstrap's trailing int parameter is fixed at 0 with insertArguments, so the cached
     * handle in slot 1 takes exactly lookup, name, type and implementation handle.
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
        Class<?>[] param0 = {DatePickerSpinnerDelegate$2.class, DatePickerSpinnerDelegate.class};
        return MethodType.methodType(Void.TYPE, param0);
    }

    /**
     * Because of findSpecial the handle gains a leading receiver parameter, giving the
     * two-parameter shape that constructorType expects; it is cached in slot 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage result0 = Linkage.cells.get(2);
        if (result0 == null) {
            try {
                result0 = Linkage.keep(2, MethodHandles.lookup().findSpecial(DatePickerSpinnerDelegate$2.class, "$$robo$$android_widget_DatePickerSpinnerDelegate_2$__constructor__", robolectricConstructorType(), DatePickerSpinnerDelegate$2.class), null);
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
     * Links slot 3 on first use; the expected type is receiver, CalendarView and three ints,
     * matching the handle from slot 4.
     */
    private static void siteOnSelectedDayChange(DatePickerSpinnerDelegate$2 receiver, CalendarView arg2, int arg3, int arg4, int arg5) {
        Linkage result0 = Linkage.cells.get(3);
        if (result0 == null) {
            try {
                result0 = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onSelectedDayChange", onSelectedDayChangeType(), onSelectedDayChangeHandle()), null);
            } catch (LinkageError e) {
                result0 = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) result0.get()).getTarget().invokeExact(receiver, arg2, arg3, arg4, arg5);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType onSelectedDayChangeType() {
        Class<?>[] param0 = {DatePickerSpinnerDelegate$2.class, CalendarView.class, Integer.TYPE, Integer.TYPE, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, param0);
    }

    /**
     * Bound with findSpecial against this class, so the private body is called directly on the
     * receiver; cached in slot 4.
     */
    private static MethodHandle onSelectedDayChangeHandle() {
        Linkage result0 = Linkage.cells.get(4);
        if (result0 == null) {
            try {
                result0 = Linkage.keep(4, MethodHandles.lookup().findSpecial(DatePickerSpinnerDelegate$2.class, "$$robo$$android_widget_DatePickerSpinnerDelegate_2$onSelectedDayChange", implOnSelectedDayChangeType(), DatePickerSpinnerDelegate$2.class), null);
            } catch (LinkageError e) {
                result0 = Linkage.keep(4, null, e);
            } catch (ReflectiveOperationException e2) {
                result0 = Linkage.keep(4, null, Linkage.failure(e2));
            }
        }
        return (MethodHandle) result0.get();
    }

    private static MethodType implOnSelectedDayChangeType() {
        Class<?>[] param0 = {CalendarView.class, Integer.TYPE, Integer.TYPE, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, param0);
    }

    /**
     * Uses bootstrapInit from slot 6 and the type (receiver)Object; its result becomes the
     * instance's __robo_data__.
     */
    private static Object siteInit(DatePickerSpinnerDelegate$2 receiver) {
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
        Class<?>[] param0 = {DatePickerSpinnerDelegate$2.class};
        return MethodType.methodType(Object.class, param0);
    }

    /**
     * Leaves this$0 null and does not make the routed constructor call; it only runs $$robo$init.
     */
    public DatePickerSpinnerDelegate$2() {
        $$robo$init();
    }

    // Lazily linked call sites and method handles, cached once per slot (value or linkage error).
    private static final class Linkage {
        /**
         * Seven slots: constructor site, bootstrap handle, constructor handle, listener site,
         * listener handle, init site, init bootstrap handle, in that order.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(Object value2, LinkageError error2) {
            this.value = value2;
            this.error = error2;
        }

        /**
         * Only the first store into an empty slot succeeds; the entry read back afterwards is what
         * every caller receives.
         */
        static Linkage keep(int n, Object value2, LinkageError error2) {
            cells.compareAndSet(n, null, new Linkage(value2, error2));
            return cells.get(n);
        }

        /**
         * Returns the linked object, or throws the cached LinkageError again each time it is read.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Accepts only a CallSite whose target type equals args[2]; a non-Error failure is
         * reported as a BootstrapMethodError.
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
         * Rejects a bootstrap without a leading Lookup parameter, then converts its result through
         * the identity handle of the class given in args[2].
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
         * Converts a reflective failure into a LinkageError: IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError.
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
            // Chains the underlying cause when one exists, otherwise the original exception.
            if (e.getCause() == null) {
                result2.initCause(e);
            } else {
                result2.initCause(e.getCause());
            }
            return result2;
        }

        /**
         * Rethrows any throwable unchanged by way of an erased generic cast; callers throw its
         * declared return value only to satisfy flow analysis.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
