/*
 * Acts as the Parcelable.Creator for UserData: it rebuilds a UserData from a Parcel and makes
 * empty UserData arrays. Each public entry point reaches its private body through a call site
 * produced by Robolectric's InvokeDynamicSupport bootstrap methods rather than by a direct call.
 * The constructor first fills __robo_data__ through the "initializing" site and then runs the
 * "__constructor__" site. Every site$N and handle$N helper links lazily through one slot of the
 * shared Linkage$.cells array. The first result or LinkageError is stored there and reused on
 * every later call.
 */
package android.service.autofill;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArrayMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class UserData$1 implements Parcelable.Creator<UserData>, ShadowedObject {

    /**
     * Holds the object returned by the "initializing" call site. $$robo$init sets it only while it
     * is null, and $$robo$getData returns it.
     */
    public Object __robo_data__;

    private void $$robo$$android_service_autofill_UserData_1$__constructor__() {
    }

    /**
     * Reads fields in a fixed order: id, category ids, values, default algorithm, default args,
     * then the two maps. The writer must use the same order. Index 0 of each array seeds the
     * Builder. An empty categoryIds or values array therefore throws
     * ArrayIndexOutOfBoundsException, as does a values array shorter than categoryIds.
     */
    private final UserData $$robo$$android_service_autofill_UserData_1$createFromParcel(final Parcel parcel) {
        final String id = parcel.readString();
        final String[] categoryIds = parcel.readStringArray();
        final String[] values = parcel.readStringArray();
        final String defaultAlgorithm = parcel.readString();
        final Bundle defaultArgs = parcel.readBundle();
        final ArrayMap<String, String> categoryAlgorithms = new ArrayMap<String, String>();
        // readMap fills the map that is passed in, so it is created empty just before. The String
        // class loader is used to read the entries.
        parcel.readMap(categoryAlgorithms, String.class.getClassLoader());
        final ArrayMap<String, Bundle> categoryArgs = new ArrayMap<String, Bundle>();
        parcel.readMap(categoryArgs, Bundle.class.getClassLoader());
        // For example, categoryIds {"a","b"} with values {"x","y"} gives Builder(id, "x", "a")
        // here, and then add("y", "b") in the loop below.
        final UserData.Builder builder = new UserData.Builder(id, values[0], categoryIds[0]).setFieldClassificationAlgorithm(defaultAlgorithm, defaultArgs);
        for (int i = 1; i < categoryIds.length; ++i) {
            final String categoryId = categoryIds[i];
            builder.add(values[i], categoryId);
        }
        // Each category algorithm gets its args from categoryArgs under the same key. A category
        // with no args entry passes null, because ArrayMap.get returns null for a missing key.
        for (int size = categoryAlgorithms.size(), j = 0; j < size; ++j) {
            final String categoryId2 = categoryAlgorithms.keyAt(j);
            builder.setFieldClassificationAlgorithmForCategory(categoryId2, categoryAlgorithms.valueAt(j), categoryArgs.get(categoryId2));
        }
        return builder.build();
    }
    
    /**
     * Returns n null slots. A negative n throws NegativeArraySizeException.
     */
    private final UserData[] $$robo$$android_service_autofill_UserData_1$newArray(final int n) {
        return new UserData[n];
    }
    
    private void __constructor__() {
        $$robo$$android_service_autofill_UserData_1$__constructor__();
    }

    /**
     * $$robo$init runs before site$0, so __robo_data__ is already set when the constructor call
     * site is linked and invoked.
     */
    UserData$1() {
        $$robo$init();
        site$0(this);
    }
    
    @Override
    public UserData createFromParcel(Parcel parcel) {
        // Linked to the private createFromParcel body through handle$2, and all parcel reading
        // happens there.
        return site$1(this, parcel);
    }
    
    @Override
    public UserData[] newArray(int n) {
        return site$2(this, n);
    }
    
    protected void $$robo$init() {
        // The null check makes initialization happen once per instance, even if $$robo$init is
        // reached again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = site$3(this);
        }
    }
    
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Uses cell 0. It bootstraps through handle$0 with the name "__constructor__", type
     * (UserData$1)void and the handle to the private constructor body. If linking fails, the
     * LinkageError is cached, and every later construction rethrows that same error from get().
     */
    private static void site$0(UserData$1 instance) {
        Linkage$ linkage$ = Linkage$.cells.get(0);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1()), (LinkageError)null);
            }
            catch (LinkageError error) {
                linkage$ = Linkage$.keep(0, (Object)null, error);
            }
        }
        try {
            ((CallSite)linkage$.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable t) {
            // pass rethrows t unchanged. Its RuntimeException return type only lets this line be
            // written as a throw.
            throw Linkage$.pass(t);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ linkage$ = Linkage$.cells.get(1);
        if (linkage$ == null) {
            try {
                // Finds InvokeDynamicSupport.bootstrap with the four type$0 parameters plus a
                // trailing int. insertArguments fixes that int, at position 4, to 0. The resulting
                // handle has exactly the type$0 shape, which Linkage$.site calls with four
                // arguments.
                linkage$ = Linkage$.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0().appendParameterTypes(int.class)), 4, 0), (LinkageError)null);
            }
            catch (ReflectiveOperationException ex) {
                // Reflective lookup failures are turned into a LinkageError by failure, so every
                // cell stores the same kind of error.
                linkage$ = Linkage$.keep(1, (Object)null, Linkage$.failure(ex));
            }
            catch (LinkageError error) {
                linkage$ = Linkage$.keep(1, (Object)null, error);
            }
        }
        return (MethodHandle)linkage$.get();
    }

    private static MethodType type$0() {
        // This is the bootstrap shape: lookup, site name, site type and target handle, returning a
        // CallSite.
        Class<?>[] parameterArray = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class };
        return MethodType.methodType(CallSite.class, parameterArray);
    }

    private static MethodType type$1() {
        // The receiver comes first because the site target takes the instance as an explicit
        // argument. Linkage$.site requires the target type to equal this type exactly.
        Class<?>[] parameterArray = { UserData$1.class };
        return MethodType.methodType(Void.TYPE, parameterArray);
    }

    private static MethodHandle handle$1() {
        Linkage$ keep = Linkage$.cells.get(2);
        if (keep == null) {
            try {
                // findSpecial with this class as caller binds the private body without virtual
                // dispatch. It prepends the receiver to the type, so the type$2 shape ()void
                // becomes (UserData$1)void, which equals type$1.
                keep = Linkage$.keep(2, MethodHandles.lookup().findSpecial(UserData$1.class, "$$robo$$android_service_autofill_UserData_1$__constructor__", type$2(), UserData$1.class), (LinkageError) null);
            }
            catch (ReflectiveOperationException ex) {
                keep = Linkage$.keep(2, (Object) null, Linkage$.failure(ex));
            }
            catch (LinkageError error) {
                keep = Linkage$.keep(2, (Object) null, error);
            }
        }
        return (MethodHandle)keep.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameterArray = new Class<?>[0];
        return MethodType.methodType(Void.TYPE, parameterArray);
    }

    private static UserData site$1(UserData$1 instance, Parcel parcel) {
        // Cell 3 holds the createFromParcel call site.
        Linkage$ linkage$ = Linkage$.cells.get(3);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "createFromParcel", type$3(), handle$2()), (LinkageError)null);
            }
            catch (LinkageError error) {
                linkage$ = Linkage$.keep(3, (Object)null, error);
            }
        }
        try {
            // invokeExact requires the argument types and the UserData cast to match type$3
            // exactly. Any mismatch throws WrongMethodTypeException.
            return (UserData)((CallSite)linkage$.get()).getTarget().invokeExact(instance, parcel);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameterArray = { UserData$1.class, Parcel.class };
        return MethodType.methodType(UserData.class, parameterArray);
    }

    private static MethodHandle handle$2() {
        Linkage$ keep = Linkage$.cells.get(4);
        if (keep == null) {
            try {
                // The type$4 shape (Parcel)UserData becomes (UserData$1,Parcel)UserData after
                // findSpecial, which matches type$3.
                keep = Linkage$.keep(4, MethodHandles.lookup().findSpecial(UserData$1.class, "$$robo$$android_service_autofill_UserData_1$createFromParcel", type$4(), UserData$1.class), (LinkageError) null);
            }
            catch (ReflectiveOperationException ex) {
                keep = Linkage$.keep(4, (Object) null, Linkage$.failure(ex));
            }
            catch (LinkageError error) {
                keep = Linkage$.keep(4, (Object) null, error);
            }
        }
        return (MethodHandle)keep.get();
    }

    private static MethodType type$4() {
        Class<?>[] parameterArray = { Parcel.class };
        return MethodType.methodType(UserData.class, parameterArray);
    }

    private static UserData[] site$2(UserData$1 instance, int n) {
        // Cell 5 holds the newArray call site. Its target comes from handle$3, which is cached in
        // cell 6.
        Linkage$ linkage$ = Linkage$.cells.get(5);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "newArray", type$5(), handle$3()), (LinkageError)null);
            }
            catch (LinkageError error) {
                linkage$ = Linkage$.keep(5, (Object)null, error);
            }
        }
        try {
            // The primitive int argument and the UserData[] cast must match type$5 for
            // invokeExact.
            return (UserData[])((CallSite)linkage$.get()).getTarget().invokeExact(instance, n);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parameterArray = { UserData$1.class, Integer.TYPE };
        return MethodType.methodType(UserData[].class, parameterArray);
    }

    private static MethodHandle handle$3() {
        Linkage$ keep = Linkage$.cells.get(6);
        if (keep == null) {
            try {
                keep = Linkage$.keep(6, MethodHandles.lookup().findSpecial(UserData$1.class, "$$robo$$android_service_autofill_UserData_1$newArray", type$6(), UserData$1.class), (LinkageError) null);
            }
            catch (ReflectiveOperationException ex) {
                keep = Linkage$.keep(6, (Object) null, Linkage$.failure(ex));
            }
            catch (LinkageError error) {
                keep = Linkage$.keep(6, (Object) null, error);
            }
        }
        return (MethodHandle)keep.get();
    }

    private static MethodType type$6() {
        Class<?>[] parameterArray = { Integer.TYPE };
        return MethodType.methodType(UserData[].class, parameterArray);
    }

    private static Object site$3(UserData$1 instance) {
        // Cell 7 holds this site. Unlike the other sites, it passes no target handle, so
        // bootstrapInit receives only the lookup, name and type.
        Linkage$ linkage$ = Linkage$.cells.get(7);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(7, Linkage$.site(handle$4(), MethodHandles.lookup(), "initializing", type$8()), (LinkageError)null);
            }
            catch (LinkageError error) {
                linkage$ = Linkage$.keep(7, (Object)null, error);
            }
        }
        try {
            // The Object cast keeps the call type equal to type$8, which invokeExact requires.
            return (Object)((CallSite)linkage$.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodHandle handle$4() {
        Linkage$ linkage$ = Linkage$.cells.get(8);
        if (linkage$ == null) {
            try {
                // bootstrapInit already has the three-argument type$7 shape, so no argument is
                // inserted here, unlike in handle$0.
                linkage$ = Linkage$.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$7()), (LinkageError)null);
            }
            catch (ReflectiveOperationException ex) {
                linkage$ = Linkage$.keep(8, (Object)null, Linkage$.failure(ex));
            }
            catch (LinkageError error) {
                linkage$ = Linkage$.keep(8, (Object)null, error);
            }
        }
        return (MethodHandle)linkage$.get();
    }

    private static MethodType type$7() {
        Class<?>[] parameterArray = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameterArray);
    }

    private static MethodType type$8() {
        Class<?>[] parameterArray = { UserData$1.class };
        return MethodType.methodType(Object.class, parameterArray);
    }

    /**
     * Stores either a linked value or the LinkageError from linking it. Callers here always pass
     * null for one of the two.
     */
    private static final class Linkage$
    {
        /**
         * Nine slots. Call sites use slots 0, 3, 5 and 7, and method handles use slots 1, 2, 4, 6
         * and 8.
         */
        static final AtomicReferenceArray<Linkage$> cells;
        final Object value;
        final LinkageError error;

        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet from null lets only the first writer win. A thread that loses a race
            // discards its own result and returns the stored one, so all threads share one handle
            // or one error.
            Linkage$.cells.compareAndSet(n, null, new Linkage$(o, linkageError));
            return Linkage$.cells.get(n);
        }

        /**
         * A cached error is thrown again on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * array[2] is the MethodType passed by the callers. The bootstrap result must be a
         * CallSite whose target type equals it exactly. Errors propagate unchanged, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // Rejects a bootstrap handle that has fewer than two parameters or whose first
                // parameter is not a Lookup. The result is then passed through identity for the
                // class in array[2], which converts it to that type.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A cause that is already a LinkageError is returned as it is. Otherwise
            // IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
            // Error counterparts, and anything else becomes IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the exception's own cause if it has one, otherwise the
            // exception itself.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

        static {
            cells = new AtomicReferenceArray<Linkage$>(9);
        }

    }
}
