/*
 * Listens for the end of a fragment's animation. When it ends, it finishes the view transition in
 * the container, clears the fragment's animating-away animator and, if the view has left the
 * container, moves a fragment on to its post-animation state through the manager. Construction and
 * onAnimationEnd are dispatched through call sites linked with Robolectric's InvokeDynamicSupport;
 * each is built on first use from a bootstrap handle, a call-site type and a handle to a private
 * body. Sites, handles and linking errors are cached per slot in the static Linkage table, and the
 * constructor sets the per-instance data through $$robo$init before dispatching its own site.
 */
package android.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FragmentManagerImpl$2 extends AnimatorListenerAdapter implements ShadowedObject {

    /**
     * The five fields below are filled only by the five-argument constructor and read by the
     * animation-end body.
     */
    FragmentManagerImpl manager;

    ViewGroup container;

    View view;

    Fragment fragment;

    /**
     * This is the fragment whose state is advanced when the view has gone, while the animator is
     * read from and cleared on fragment.
     */
    Fragment fragmentAfter;

    @Override
    public void onAnimationEnd(Animator animation) { linkAnimationEnd(this, animation); }

    private final void $$robo$$android_app_FragmentManagerImpl_2$onAnimationEnd(Animator animation) {
        this.container.endViewTransition(this.view);
        // The animator is read before it is cleared. Reading it after setAnimatingAway(null) would
        // make the check below fail every time, and the state change would never run.
        Animator animator = this.fragment.getAnimatingAway();
        this.fragment.setAnimatingAway(null);
        // A state move happens only when the view is no longer a child of the container
        // (indexOfChild returns -1) and an animator was actually running.
        if ((this.container.indexOfChild(this.view) == -1) && (animator != null)) {
            // Passes 0, 0 and false as the last three arguments of moveToState.
            this.manager.moveToState(this.fragmentAfter, this.fragmentAfter.getStateAfterAnimating(), 0, 0, false);
        }
    }

    /**
     * All fields are assigned before $$robo$init and linkConstructor, so both see them set; init
     * runs first so __robo_data__ exists when the constructor site is invoked.
     */
    FragmentManagerImpl$2(FragmentManagerImpl manager, ViewGroup container, View view, Fragment fragment, Fragment fragmentAfter) {
        this.manager = manager;
        this.container = container;
        this.view = view;
        this.fragment = fragment;
        this.fragmentAfter = fragmentAfter;
        super();
        $$robo$init();
        linkConstructor(this, manager, container, view, fragment, fragmentAfter);
    }

    public FragmentManagerImpl$2() {
        $$robo$init();
    }

    private void __constructor__(FragmentManagerImpl manager, ViewGroup container, View view, Fragment fragment,
            Fragment fragmentAfter) {
        $$robo$$android_app_FragmentManagerImpl_2$__constructor__(manager, container, view, fragment, fragmentAfter);
    }

    /**
     * Empty body whose name and five-parameter void signature are what constructorHandle looks up.
     */
    private void $$robo$$android_app_FragmentManagerImpl_2$__constructor__(FragmentManagerImpl manager, ViewGroup container, View view, Fragment fragment, Fragment fragmentAfter) {}


    /**
     * Builds the "__constructor__" site on first use and caches it in slot 0. A LinkageError
     * raised while linking is cached instead and rethrown on every later construction, with no
     * retry.
     */
    private static void linkConstructor(FragmentManagerImpl$2 target, FragmentManagerImpl manager, ViewGroup container, View view, Fragment fragment, Fragment fragmentAfter) {
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                cached = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                        constructorType(), constructorHandle()));
            } catch (LinkageError error) {
                cached = Linkage.keep(0, error);
            }
        }

        try {
            CallSite site = (CallSite) cached.get();
            // invokeExact needs the exact six-parameter void type from constructorType;
            // Linkage.site checks the target type when linking.
            site.getTarget().invokeExact(target, manager, container, view, fragment, fragmentAfter);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * insertArguments at index 4 fixes the trailing int parameter of
     * InvokeDynamicSupport.bootstrap to 0, leaving the (Lookup, String, MethodType,
     * MethodHandle)CallSite shape. Slot 1 is shared by the constructor and animation-end sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                cached = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",
                        bootstrapType().appendParameterTypes(int.class)), 4, 0));
            } catch (ReflectiveOperationException error) {
                cached = Linkage.keep(1, Linkage.failure(error));
            } catch (LinkageError error) {
                cached = Linkage.keep(1, error);
            }
        }

        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
                new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class,
                new Class[] { FragmentManagerImpl$2.class, FragmentManagerImpl.class, ViewGroup.class, View.class,
                        Fragment.class, Fragment.class });
    }

    /**
     * findSpecial prepends the receiver to superConstructorType, giving (FragmentManagerImpl$2,
     * FragmentManagerImpl, ViewGroup, View, Fragment, Fragment)void, equal to constructorType;
     * cached in slot 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                cached = Linkage.keep(2, MethodHandles.lookup().findSpecial(FragmentManagerImpl$2.class,
                        "$$robo$$android_app_FragmentManagerImpl_2$__constructor__", superConstructorType(),
                        FragmentManagerImpl$2.class));
            } catch (ReflectiveOperationException error) {
                cached = Linkage.keep(2, Linkage.failure(error));
            } catch (LinkageError error) {
                cached = Linkage.keep(2, error);
            }
        }

        return (MethodHandle) cached.get();
    }

    private static MethodType superConstructorType() {
        return MethodType.methodType(void.class,
                new Class[] { FragmentManagerImpl.class, ViewGroup.class, View.class, Fragment.class, Fragment.class });
    }


    /**
     * Links the "onAnimationEnd" site in slot 3 the same way as the constructor. Throwables from
     * the body reach the animation framework unchanged through pass.
     */
    private static void linkAnimationEnd(FragmentManagerImpl$2 target, Animator animation) {
        Linkage cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                cached = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd",
                        animationEndSiteType(), animationEndHandle()));
            } catch (LinkageError error) {
                cached = Linkage.keep(3, error);
            }
        }

        try {
            CallSite site = (CallSite) cached.get();
            site.getTarget().invokeExact(target, animation);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType animationEndSiteType() {
        return MethodType.methodType(void.class, new Class[] { FragmentManagerImpl$2.class, Animator.class });
    }

    /**
     * The (Animator)void lookup plus the receiver gives (FragmentManagerImpl$2, Animator)void,
     * matching animationEndSiteType; cached in slot 4.
     */
    private static MethodHandle animationEndHandle() {
        Linkage cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                cached = Linkage.keep(4, MethodHandles.lookup().findSpecial(FragmentManagerImpl$2.class,
                        "$$robo$$android_app_FragmentManagerImpl_2$onAnimationEnd", animationEndHandleType(),
                        FragmentManagerImpl$2.class));
            } catch (ReflectiveOperationException error) {
                cached = Linkage.keep(4, Linkage.failure(error));
            } catch (LinkageError error) {
                cached = Linkage.keep(4, error);
            }
        }

        return (MethodHandle) cached.get();
    }

    private static MethodType animationEndHandleType() {
        return MethodType.methodType(void.class, new Class[] { Animator.class });
    }

    /**
     * Holds the result of the init call site for this instance; it is null until $$robo$init first
     * runs.
     */
    public Object __robo_data__;

    @Override
    protected void $$robo$init() {
        // The null check keeps linking to once per instance even though both constructors call
        // this method.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Uses bootstrapInit with no body handle; the site is cached in slot 5 and maps the instance
     * to an Object.
     */
    private static Object linkInit(FragmentManagerImpl$2 target) {
        Linkage cached = Linkage.cells.get(5);
        if (cached == null) {
            try {
                cached = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing",
                        initSiteType()));
            } catch (LinkageError error) {
                cached = Linkage.keep(5, error);
            }
        }

        try {
            CallSite site = (CallSite) cached.get();
            MethodHandle handle = site.getTarget();
            return (Object) handle.invokeExact(target);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrapInit as (Lookup, String, MethodType)CallSite and
     * caches it in slot 6.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage cached = Linkage.cells.get(6);
        if (cached == null) {
            try {
                cached = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapType()));
            } catch (ReflectiveOperationException error) {
                cached = Linkage.keep(6, Linkage.failure(error));
            } catch (LinkageError error) {
                cached = Linkage.keep(6, error);
            }
        }

        return (MethodHandle) cached.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class,
                new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, new Class[] { FragmentManagerImpl$2.class });
    }

    // Caches each linked call site or handle, or the error that linking it raised, by slot.
    private static final class Linkage {
        /**
         * Slots 0 to 6 hold, in order, the constructor site, bootstrap, constructor body,
         * animation-end site, animation-end body, init site and init bootstrap.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static Linkage keep(int index, Object value) {
            // Only the first entry stored in a slot survives; racing threads all read back and use
            // that one.
            cells.compareAndSet(index, null, new Linkage(value, null));
            return cells.get(index);
        }

        private static Linkage keep(int index, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(null, error));
            return cells.get(index);
        }

        /**
         * A cached linking error is rethrown as the same instance on each access.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        private static Object site(MethodHandle factory, Object... args) {
            try {
                Object site = factory.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested call-site type, because the args are lookup, name, type
                // and then any extra bootstrap arguments.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static Object constant(MethodHandle factory, Object... args) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = factory.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * If the cause is already a LinkageError it is returned directly. Otherwise an
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError, with the original cause, or the exception itself,
         * attached.
         */
        private static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // T is inferred as RuntimeException by callers, so this unchecked cast throws the
            // original throwable, even a checked one, without wrapping it.
            throw (T) throwable;
        }
    }
}
