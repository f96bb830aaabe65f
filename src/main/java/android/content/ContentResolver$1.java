/*
 * A ContentResolver subclass whose constructor and five provider-management overrides each send
 * their call through a lazily linked CallSite instead of running their own bodies directly. Each
 * invoke helper reads its cell in Linkage.cells and, on first use, builds the site from a
 * bootstrap handle from InvokeDynamicSupport, the lookup, the method name, a site type and a
 * findSpecial handle to the matching private $$robo$$ body; it then calls the site's current
 * target with invokeExact. The private bodies throw UnsupportedOperationException, and the
 * constructor body is empty, so any other behavior comes from the target the bootstrap installs.
 * Per-instance data from a separate "initializing" site is kept in __robo_data__. The cells are
 * static and shared by all instances, and the first result or error stored in a cell is kept.
 */
package android.content;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ContentResolver$1
extends ContentResolver
implements ShadowedObject {
    /**
     * Holds the object returned by the "initializing" call site; it stays null until $$robo$init
     * runs and is handed out unchanged by $$robo$getData.
     */
    public Object __robo_data__;

    /**
     * Default target for the constructor site, reached through the handle in cell 2; it is empty,
     * so any construction work after super comes from the linked site's target.
     */
    private void $$robo$$android_content_ContentResolver_1$__constructor__(Context context, ContentInterface wrapped) {
    }

    private final void $$robo$$android_content_ContentResolver_1$unstableProviderDied(IContentProvider icp) {
        // Default target for the unstableProviderDied site, reached through cell 4; it throws
        // unless the bootstrap's CallSite points somewhere else.
        throw new UnsupportedOperationException();
    }

    /**
     * The boolean bodies here and below have no value to return; reaching them through their cells
     * (6 and 8) always ends in this exception.
     */
    private final boolean $$robo$$android_content_ContentResolver_1$releaseUnstableProvider(IContentProvider icp) {
        throw new UnsupportedOperationException();
    }

    private final boolean $$robo$$android_content_ContentResolver_1$releaseProvider(IContentProvider icp) {
        throw new UnsupportedOperationException();
    }

    /**
     * The two acquire bodies, reached through cells 10 and 12, likewise throw rather than return a
     * provider.
     */
    private final IContentProvider $$robo$$android_content_ContentResolver_1$acquireUnstableProvider(Context c, String name) {
        throw new UnsupportedOperationException();
    }

    private final IContentProvider $$robo$$android_content_ContentResolver_1$acquireProvider(Context c, String name) {
        throw new UnsupportedOperationException();
    }

    private void __constructor__(Context context, ContentInterface contentInterface) {
        this.$$robo$$android_content_ContentResolver_1$__constructor__(context, contentInterface);
    }

    ContentResolver$1(Context context, ContentInterface contentInterface) {
        super(context, contentInterface);
        // Runs before invokeConstructor, so __robo_data__ is already set when the constructor
        // site's target runs and can read it through $$robo$getData.
        this.$$robo$init();
        ContentResolver$1.invokeConstructor(this, context, contentInterface);
    }

    @Override
    public void unstableProviderDied(IContentProvider icp) {
        // Passes this as the first argument because the site type puts the receiver first:
        // (ContentResolver$1, IContentProvider)void.
        ContentResolver$1.invokeUnstableProviderDied(this, icp);
    }

    @Override
    public boolean releaseUnstableProvider(IContentProvider icp) {
        return ContentResolver$1.invokeReleaseUnstableProvider(this, icp);
    }

    @Override
    public boolean releaseProvider(IContentProvider icp) {
        return ContentResolver$1.invokeReleaseProvider(this, icp);
    }

    @Override
    protected IContentProvider acquireUnstableProvider(Context c, String name) {
        return ContentResolver$1.invokeAcquireUnstableProvider(this, c, name);
    }

    @Override
    protected IContentProvider acquireProvider(Context c, String name) {
        return ContentResolver$1.invokeAcquireProvider(this, c, name);
    }

    public ContentResolver$1() {
        // Sets up only the instance data; unlike the two-argument constructor it never reaches the
        // constructor call site.
        this.$$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps a value set by an earlier call, so repeated calls on one instance
        // run the initializing site only the first time.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = ContentResolver$1.invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void invokeConstructor(ContentResolver$1 self, Context context, ContentInterface contentInterface) {
        // Cell 0 holds either the built constructor CallSite or the LinkageError from building it;
        // after the first attempt no further linking is tried.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()),
                        null);
            }
            catch (LinkageError error) {
                // Caching the error means every later construction rethrows that same error from
                // get() rather than retrying the bootstrap.
                linked = Linkage.keep(0, null, error);
            }
        }
        // The LinkageError that get() throws is also caught below, so the caller sees it
        // unwrapped, the same as an exception from the target.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, context, contentInterface);
        }
        catch (Throwable throwable) {
            // Target exceptions, such as UnsupportedOperationException from a default body, reach
            // the caller as they are, without being wrapped.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap with a trailing int parameter, (Lookup, String,
     * MethodType, MethodHandle, int)CallSite, then binds position 4 to 0. The result has the
     * four-parameter shape of bootstrapType, which is what Linkage.site passes. The five method
     * sites share it through cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflection failures are turned into the matching LinkageError, so that get()
                // always throws an Error and the callers' LinkageError catches store it.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The site type has the receiver first because a findSpecial handle for an instance method
     * takes the receiver as an added leading parameter; Linkage.site requires the target's type to
     * equal this exactly.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {ContentResolver$1.class, Context.class, ContentInterface.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        // findSpecial with ContentResolver$1 as the special caller gives a non-virtual handle to
        // the private body, so a subclass override cannot be picked up here.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup().findSpecial(ContentResolver$1.class,
                                "$$robo$$android_content_ContentResolver_1$__constructor__", constructorType(), ContentResolver$1.class),
                        null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The handle type leaves out the receiver; findSpecial adds it, and the result matches
     * constructorSiteType.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = {Context.class, ContentInterface.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void invokeUnstableProviderDied(ContentResolver$1 self, IContentProvider iContentProvider) {
        // Same pattern as invokeConstructor, using cell 3 for the site and cell 4 for the default
        // handle.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "unstableProviderDied", providerVoidSiteType(), unstableProviderDiedHandle()),
                        null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, iContentProvider);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Differs from providerBooleanSiteType only in the return type; the two are kept apart because
     * the site type must match the handle exactly.
     */
    private static MethodType providerVoidSiteType() {
        Class<?>[] parameters = {ContentResolver$1.class, IContentProvider.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle unstableProviderDiedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup().findSpecial(ContentResolver$1.class,
                                "$$robo$$android_content_ContentResolver_1$unstableProviderDied", providerVoidType(),
                                ContentResolver$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The type without the receiver, passed to findSpecial; compare providerVoidSiteType, which
     * adds the receiver first.
     */
    private static MethodType providerVoidType() {
        Class<?>[] parameters = {IContentProvider.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static boolean invokeReleaseUnstableProvider(ContentResolver$1 self, IContentProvider iContentProvider) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "releaseUnstableProvider", providerBooleanSiteType(),
                                releaseUnstableProviderHandle()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The boolean cast sets invokeExact's expected return type; without it the call would
            // expect Object and fail with WrongMethodTypeException against the boolean target.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, iContentProvider);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType providerBooleanSiteType() {
        Class<?>[] parameters = {ContentResolver$1.class, IContentProvider.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static MethodHandle releaseUnstableProviderHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findSpecial(ContentResolver$1.class,
                                "$$robo$$android_content_ContentResolver_1$releaseUnstableProvider", providerBooleanType(),
                                ContentResolver$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType providerBooleanType() {
        Class<?>[] parameters = {IContentProvider.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static boolean invokeReleaseProvider(ContentResolver$1 self, IContentProvider iContentProvider) {
        // Shares providerBooleanSiteType and providerBooleanType with the unstable variant but
        // keeps its own cells, 7 and 8, because the site name and the target body differ.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "releaseProvider", providerBooleanSiteType(), releaseProviderHandle()),
                        null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, iContentProvider);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle releaseProviderHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup().findSpecial(ContentResolver$1.class,
                                "$$robo$$android_content_ContentResolver_1$releaseProvider", providerBooleanType(), ContentResolver$1.class),
                        null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 9 and 10; the provider name is passed through to the target unchanged.
     */
    private static IContentProvider invokeAcquireUnstableProvider(ContentResolver$1 self, Context context, String string) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "acquireUnstableProvider", acquireSiteType(),
                                acquireUnstableProviderHandle()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            // The IContentProvider cast makes the call's return type match acquireSiteType; a cast
            // to any other type would fail the exact type check.
            return (IContentProvider) ((CallSite) linked.get()).getTarget().invokeExact(self, context, string);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType acquireSiteType() {
        Class<?>[] parameters = {ContentResolver$1.class, Context.class, String.class};
        return MethodType.methodType(IContentProvider.class, parameters);
    }

    private static MethodHandle acquireUnstableProviderHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        MethodHandles.lookup().findSpecial(ContentResolver$1.class,
                                "$$robo$$android_content_ContentResolver_1$acquireUnstableProvider", acquireType(),
                                ContentResolver$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(10, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType acquireType() {
        Class<?>[] parameters = {Context.class, String.class};
        return MethodType.methodType(IContentProvider.class, parameters);
    }

    private static IContentProvider invokeAcquireProvider(ContentResolver$1 self, Context context, String string) {
        // Reuses acquireSiteType and acquireType from the unstable variant, with cells 11 and 12.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "acquireProvider", acquireSiteType(), acquireProviderHandle()),
                        null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (IContentProvider) ((CallSite) linked.get()).getTarget().invokeExact(self, context, string);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle acquireProviderHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        MethodHandles.lookup().findSpecial(ContentResolver$1.class,
                                "$$robo$$android_content_ContentResolver_1$acquireProvider", acquireType(), ContentResolver$1.class),
                        null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(12, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Builds its site from the three-argument bootstrapInit, with no default target handle, so
     * whatever the "initializing" site computes comes from InvokeDynamicSupport; it uses cell 13.
     */
    private static Object invokeInitializing(ContentResolver$1 self) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()),
                        null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            // The (Object) cast looks redundant, but it keeps the call's return type Object, which
            // invokeExact needs to match initializingSiteType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        // Cell 14; no int is bound here, unlike bootstrapHandle, because bootstrapInit is looked
        // up with the three-parameter bootstrapInitType as it stands.
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(14, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {ContentResolver$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /*
     * Lazily linked call sites and handles, one cell per index; the first
     * result (or linkage error) stored in a cell is kept for good.
     */
    private static final class Linkage {
        /**
         * Fifteen cells, indices 0 to 14, each one used by exactly one helper above; adding a
         * linked call needs a new index and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(15);
        /**
         * Holds a CallSite or a MethodHandle on success; it is null exactly when error is set.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell. If two threads race, the later one's
         * result is dropped and both get the stored one. For example, if thread A stores a site
         * and thread B then fails, B still receives A's site.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // Throws the same cached error instance on every call, so a failed link fails the
                // same way each time.
                throw error;
            }
            return value;
        }

        /**
         * invokeWithArguments spreads the array as the bootstrap's parameters (lookup, name, type
         * and an optional handle), so arguments[2] is the requested MethodType. A result that is
         * not a CallSite, or whose target type differs, raises an exception that is wrapped into a
         * BootstrapMethodError. That is a LinkageError, so callers cache it.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                // Errors from the bootstrap, including linkage errors, pass through unwrapped;
                // only non-Error throwables are wrapped below.
                throw error;
            }
            catch (Throwable thrown) {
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
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflection failure to the matching error type, with the message copied. For
         * example, NoSuchMethodException("m") becomes NoSuchMethodError("m"), with the exception
         * as its cause. Any other kind becomes an IncompatibleClassChangeError, and a cause that
         * is already a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            // Uses the exception's own cause when it has one, so the chain skips the reflection
            // wrapper.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Never returns; the RuntimeException return type lets callers write throw
            // Linkage.pass(t), so the compiler treats that branch as ending.
            throw (T) thrown;
        }
    }
}
