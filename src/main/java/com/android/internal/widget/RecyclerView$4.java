/*
 * Adapts a RecyclerView to the ViewInfoStore.ProcessCallback interface: each callback moves a
 * ViewHolder through unscrapping, an appear, disappear, change or persistence animation, or
 * removal and recycling. Every public callback and the constructor reach their private $$robo$$
 * body only through a CallSite, built on first use by Robolectric's InvokeDynamicSupport bootstrap
 * with a direct handle to that body. Linkage keeps each call site, handle or linking error in a
 * static 13-slot table shared by all instances, so linking happens once per slot and a stored
 * error is rethrown on every later call. The one-argument constructor stores the RecyclerView
 * first, then fetches __robo_data__ through dispatchInit, then runs the constructor call site.
 */
package com.android.internal.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RecyclerView$4 implements ViewInfoStore.ProcessCallback, ShadowedObject
{
    /**
     * Per-instance object returned by the "initializing" call site; $$robo$getData hands it out
     * for the ShadowedObject interface.
     */
    public Object __robo_data__;

    private void $$robo$$com_android_internal_widget_RecyclerView_4$__constructor__(final RecyclerView recyclerView) {
    }

    /**
     * Unscraps the holder from the RecyclerView's recycler before starting its disappearance
     * animation.
     */
    private final void $$robo$$com_android_internal_widget_RecyclerView_4$processDisappeared(final RecyclerView.ViewHolder viewHolder, final RecyclerView.ItemAnimator.ItemHolderInfo itemHolderInfo, final RecyclerView.ItemAnimator.ItemHolderInfo itemHolderInfo2) {
        this.recyclerView.mRecycler.unscrapView(viewHolder);
        this.recyclerView.animateDisappearance(viewHolder, itemHolderInfo, itemHolderInfo2);
    }

    private final void $$robo$$com_android_internal_widget_RecyclerView_4$processAppeared(final RecyclerView.ViewHolder viewHolder, final RecyclerView.ItemAnimator.ItemHolderInfo itemHolderInfo, final RecyclerView.ItemAnimator.ItemHolderInfo itemHolderInfo2) {
        this.recyclerView.animateAppearance(viewHolder, itemHolderInfo, itemHolderInfo2);
    }

    private final void $$robo$$com_android_internal_widget_RecyclerView_4$processPersistent(final RecyclerView.ViewHolder viewHolder, final RecyclerView.ItemAnimator.ItemHolderInfo itemHolderInfo, final RecyclerView.ItemAnimator.ItemHolderInfo itemHolderInfo2) {
        // The holder is marked not recyclable before either animation starts, on both branches.
        viewHolder.setIsRecyclable(false);
        // After a data set change the holder is passed as both the old and the new holder to
        // animateChange; otherwise animatePersistence is used with the same pre and post info.
        if (this.recyclerView.mDataSetHasChangedAfterLayout) {
            if (this.recyclerView.mItemAnimator.animateChange(viewHolder, viewHolder, itemHolderInfo, itemHolderInfo2)) {
                // The animation runner is posted only when the animator call returns true, on
                // either branch.
                this.recyclerView.postAnimationRunner();
            }
        }
        else if (this.recyclerView.mItemAnimator.animatePersistence(viewHolder, itemHolderInfo, itemHolderInfo2)) {
            this.recyclerView.postAnimationRunner();
        }
    }

    private final void $$robo$$com_android_internal_widget_RecyclerView_4$unused(final RecyclerView.ViewHolder viewHolder) {
        // Hands the holder's itemView and the RecyclerView's recycler to the layout manager for
        // removal and recycling.
        this.recyclerView.mLayout.removeAndRecycleView(viewHolder.itemView, this.recyclerView.mRecycler);
    }

    /**
     * Calls the $$robo$$ constructor body directly, without going through the slot 0 call site.
     */
    private void __constructor__(final RecyclerView recyclerView) {
        $$robo$$com_android_internal_widget_RecyclerView_4$__constructor__(recyclerView);
    }

    /**
     * Order matters: recyclerView is set before anything else, and __robo_data__ is fetched before
     * the constructor call site runs, so that call runs on an instance that already has both.
     */
    RecyclerView$4(final RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        $$robo$init();
        linkConstructor(this, recyclerView);
    }

    @Override
    public void processDisappeared(final RecyclerView.ViewHolder viewHolder, final RecyclerView.ItemAnimator.ItemHolderInfo itemHolderInfo, final RecyclerView.ItemAnimator.ItemHolderInfo itemHolderInfo2) {
        dispatchProcessDisappeared(this, viewHolder, itemHolderInfo, itemHolderInfo2);
    }

    @Override
    public void processAppeared(final RecyclerView.ViewHolder viewHolder, final RecyclerView.ItemAnimator.ItemHolderInfo itemHolderInfo, final RecyclerView.ItemAnimator.ItemHolderInfo itemHolderInfo2) {
        dispatchProcessAppeared(this, viewHolder, itemHolderInfo, itemHolderInfo2);
    }

    @Override
    public void processPersistent(final RecyclerView.ViewHolder viewHolder, final RecyclerView.ItemAnimator.ItemHolderInfo itemHolderInfo, final RecyclerView.ItemAnimator.ItemHolderInfo itemHolderInfo2) {
        dispatchProcessPersistent(this, viewHolder, itemHolderInfo, itemHolderInfo2);
    }

    @Override
    public void unused(final RecyclerView.ViewHolder viewHolder) {
        dispatchUnused(this, viewHolder);
    }

    /**
     * Leaves recyclerView null and runs only $$robo$init; the constructor call site is not linked
     * or invoked here.
     */
    public RecyclerView$4() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes initialisation run at most once per instance, even if both
        // $$robo$init and a caller invoke it.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = dispatchInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Set only by the one-argument constructor; every $$robo$$ callback body reads its recycler,
     * animator or layout manager through it.
     */
    RecyclerView recyclerView;

    private static void linkConstructor(final RecyclerView$4 instance, final RecyclerView recyclerView) {
        // Slot 0 is static, so the constructor call site is linked by the first construction and
        // reused by all later ones.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Links the "__constructor__" site with type (RecyclerView$4, RecyclerView)void; a
                // failure from bootstrapHandle or constructorHandle arrives here as a LinkageError
                // and is stored in slot 0 as well.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact requires the static argument and return types to equal the target type
        // exactly; site has already checked that the target type equals constructorType.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance, recyclerView);
        }
        catch (Throwable t) {
            // pass rethrows the caught throwable unchanged, so an exception from the body reaches
            // the caller as itself, not wrapped.
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Finds InvokeDynamicSupport.bootstrap with a trailing int parameter, then fixes
                // that argument, at index 4, to 0; the resulting handle takes the four
                // bootstrapType arguments that Linkage.site passes.
                linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Parameters are lookup, name, call site type and target handle; bootstrapHandle appends
        // the int parameter.
        final Class[] array = new Class[4];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        array[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, array);
    }

    private static MethodType constructorType() {
        final Class[] array = new Class[2];
        // The receiver comes first, so the call site type is (RecyclerView$4, RecyclerView)void.
        array[0] = RecyclerView$4.class;
        array[1] = RecyclerView.class;
        return MethodType.methodType(Void.TYPE, array);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with RecyclerView$4 as special caller binds exactly this class's
                // private body with no virtual dispatch; the receiver is prepended to
                // constructorHandleType, giving (RecyclerView$4, RecyclerView)void, the same as
                // constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(RecyclerView$4.class, "$$robo$$com_android_internal_widget_RecyclerView_4$__constructor__", constructorHandleType(), RecyclerView$4.class), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(2, null, Linkage.failure(ex));
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType constructorHandleType() {
        // Omits the receiver, which findSpecial adds.
        final Class[] array = new Class[1];
        array[0] = RecyclerView.class;
        return MethodType.methodType(Void.TYPE, array);
    }

    private static void dispatchProcessDisappeared(final RecyclerView$4 instance, final RecyclerView.ViewHolder viewHolder, final RecyclerView.ItemAnimator.ItemHolderInfo itemHolderInfo, final RecyclerView.ItemAnimator.ItemHolderInfo itemHolderInfo2) {
        // Slots 3 and 4 hold the disappearance call site and its body handle.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // A stored failure in slot 1 or 4 is thrown by get as a LinkageError, caught below
                // and stored in slot 3 too, so later calls fail without relinking.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "processDisappeared", callbackType(), disappearedHandle()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        // The four arguments match callbackType exactly, as invokeExact requires.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance, viewHolder, itemHolderInfo, itemHolderInfo2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Shared by processDisappeared, processAppeared and processPersistent, all of which take the
     * instance followed by the holder and two infos.
     */
    private static MethodType callbackType() {
        final Class[] array = new Class[4];
        array[0] = RecyclerView$4.class;
        array[1] = RecyclerView.ViewHolder.class;
        array[2] = RecyclerView.ItemAnimator.ItemHolderInfo.class;
        array[3] = RecyclerView.ItemAnimator.ItemHolderInfo.class;
        return MethodType.methodType(Void.TYPE, array);
    }

    private static MethodHandle disappearedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Example: targetCallbackType has three parameters; with the receiver prepended
                // the handle becomes (RecyclerView$4, ViewHolder, ItemHolderInfo,
                // ItemHolderInfo)void, matching callbackType.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(RecyclerView$4.class, "$$robo$$com_android_internal_widget_RecyclerView_4$processDisappeared", targetCallbackType(), RecyclerView$4.class), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(4, null, linkageError);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(4, null, Linkage.failure(ex));
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType targetCallbackType() {
        // Receiver-less form of callbackType, used for all three findSpecial lookups of the
        // process bodies.
        final Class[] array = new Class[3];
        array[0] = RecyclerView.ViewHolder.class;
        array[1] = RecyclerView.ItemAnimator.ItemHolderInfo.class;
        array[2] = RecyclerView.ItemAnimator.ItemHolderInfo.class;
        return MethodType.methodType(Void.TYPE, array);
    }

    private static void dispatchProcessAppeared(final RecyclerView$4 instance, final RecyclerView.ViewHolder viewHolder, final RecyclerView.ItemAnimator.ItemHolderInfo itemHolderInfo, final RecyclerView.ItemAnimator.ItemHolderInfo itemHolderInfo2) {
        // Slots 5 and 6 hold the appearance call site and its body handle.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "processAppeared", callbackType(), appearedHandle()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance, viewHolder, itemHolderInfo, itemHolderInfo2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same lookup as disappearedHandle, aimed at the appearance body.
     */
    private static MethodHandle appearedHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(RecyclerView$4.class, "$$robo$$com_android_internal_widget_RecyclerView_4$processAppeared", targetCallbackType(), RecyclerView$4.class), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(6, null, linkageError);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(6, null, Linkage.failure(ex));
            }
        }
        return (MethodHandle)linked.get();
    }

    private static void dispatchProcessPersistent(final RecyclerView$4 instance, final RecyclerView.ViewHolder viewHolder, final RecyclerView.ItemAnimator.ItemHolderInfo itemHolderInfo, final RecyclerView.ItemAnimator.ItemHolderInfo itemHolderInfo2) {
        // Slots 7 and 8 hold the persistence call site and its body handle.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "processPersistent", callbackType(), persistentHandle()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance, viewHolder, itemHolderInfo, itemHolderInfo2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same lookup as disappearedHandle, aimed at the persistence body.
     */
    private static MethodHandle persistentHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(RecyclerView$4.class, "$$robo$$com_android_internal_widget_RecyclerView_4$processPersistent", targetCallbackType(), RecyclerView$4.class), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(8, null, linkageError);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(8, null, Linkage.failure(ex));
            }
        }
        return (MethodHandle)linked.get();
    }

    private static void dispatchUnused(final RecyclerView$4 instance, final RecyclerView.ViewHolder viewHolder) {
        // Slots 9 and 10 hold the unused call site and its body handle; its type has only the
        // instance and the holder.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "unused", unusedType(), unusedHandle()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(9, null, linkageError);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance, viewHolder);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType unusedType() {
        final Class[] array = new Class[2];
        array[0] = RecyclerView$4.class;
        array[1] = RecyclerView.ViewHolder.class;
        return MethodType.methodType(Void.TYPE, array);
    }

    private static MethodHandle unusedHandle() {
        // findSpecial prepends the receiver to unusedTargetType, giving (RecyclerView$4,
        // ViewHolder)void, equal to unusedType.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, MethodHandles.lookup().findSpecial(RecyclerView$4.class, "$$robo$$com_android_internal_widget_RecyclerView_4$unused", unusedTargetType(), RecyclerView$4.class), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(10, null, linkageError);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(10, null, Linkage.failure(ex));
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType unusedTargetType() {
        final Class[] array = new Class[1];
        array[0] = RecyclerView.ViewHolder.class;
        return MethodType.methodType(Void.TYPE, array);
    }

    private static Object dispatchInit(final RecyclerView$4 instance) {
        // Slot 11 holds the "initializing" call site, bootstrapped through slot 12 instead of slot
        // 1.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                // No target handle is passed, so site calls bootstrapInit with three arguments,
                // and array[2] is initType for the type check.
                linked = Linkage.keep(11, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(11, null, linkageError);
            }
        }
        try {
            // The cast to Object keeps the call's return type equal to initType's, as invokeExact
            // requires.
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // bootstrapInit is looked up with no extra int parameter, so nothing is bound before use.
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(12, null, linkageError);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(12, null, Linkage.failure(ex));
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType initBootstrapType() {
        final Class[] array = new Class[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, array);
    }

    private static MethodType initType() {
        // The instance is the only argument, and the call returns the object stored in
        // __robo_data__.
        return MethodType.methodType(Object.class, RecyclerView$4.class);
    }

    // Caches each linked call site or handle, or the error raised while linking it, once per slot.
    private static final class Linkage
    {
        /**
         * Indices 0 to 12 map one-to-one to the slot numbers used by the linking methods above.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        /**
         * Exactly one of value and error is normally set; get checks error first.
         */
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first stored result wins; later callers get that one.
        static Linkage keep(final int cell, final Object value, final LinkageError linkageError) {
            // compareAndSet only fills an empty slot, so when threads race both return the value
            // or error that landed first, and the losing result is discarded.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, linkageError));
            return Linkage.cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every call, so a slot that failed to link is never
            // retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                // array holds lookup, name, type and, for the method sites, the target handle, in
                // the bootstrap's parameter order.
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                // Both checks raise exceptions that are not Errors, so the catch below wraps them
                // in BootstrapMethodError, which the dispatch methods' LinkageError catches then
                // store.
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // array[2] is the requested call site type; a target of any other type would make
                // the later invokeExact fail, so it is rejected here while linking.
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                // Errors, LinkageError included, pass through unwrapped so callers see the
                // original error.
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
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
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, e.g. a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            // IncompatibleClassChangeError is the fallback for reflective failures of any other
            // kind.
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the exception's own cause when there is one, so the chain skips the
            // reflective wrapper.
            incompatibleClassChangeError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return incompatibleClassChangeError;
        }

        // Rethrows any throwable unchecked; the return type only lets callers write "throw pass(t)".
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // The cast to T is erased at run time, so the throwable leaves unchanged, checked
            // exceptions included.
            throw (T)t;
        }

        static {
            // All 13 slots start null, which each linking method reads as not yet linked.
            cells = new AtomicReferenceArray<Linkage>(13);
        }
    }
}
