/*
 * Turns a RecyclerView's touch stream into drag and swipe state on a shared ItemTouchHelper.
 * Interception handles the finger going down, can pick up an item that is still animating back,
 * and claims the gesture once an item is selected. After that, onTouchEvent moves the selected
 * item, scrolls, and ends the selection on up or cancel. All state lives on the helper, so the
 * DOWN seen during interception sets the pointer and start point that later moves rely on. Each
 * public handler reaches its private body through a call site that Robolectric's bootstrap links
 * once and that is kept in a Linkage$ cell.
 */
package com.android.internal.widget.helper;

import android.view.MotionEvent;

import com.android.internal.widget.RecyclerView;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Handles user drag and swipe.
 */
public class ItemTouchHelper$2 implements RecyclerView.OnItemTouchListener, ShadowedObject {
  /**
   * Filled once by $$robo$init through site$4 and returned by $$robo$getData. It stays null until
   * that call succeeds.
   */
  public Object __robo_data__;
  /**
   * Every handler reads and writes gesture state here. The one-argument constructor sets it before
   * any linking runs, and the no-argument constructor leaves it null.
   */
  ItemTouchHelper helper;

  /**
   * Target of site$0. Its body is empty, because the constructor assigns helper itself before this
   * is invoked.
   */
  private void $$robo$$com_android_internal_widget_helper_ItemTouchHelper_2$__constructor__(ItemTouchHelper helper) {
  }

  /**
   * Returns true only if an item is selected once this event has been handled. That is the signal
   * for RecyclerView to send the rest of the gesture to onTouchEvent.
   */
  private final boolean $$robo$$com_android_internal_widget_helper_ItemTouchHelper_2$onInterceptTouchEvent(
      RecyclerView recyclerView, MotionEvent event) {
    helper.mGestureDetector.onTouchEvent(event);
    final int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      // At ACTION_DOWN the single pointer is at index 0, and its id becomes the active pointer
      // that later moves are looked up by.
      helper.mActivePointerId = event.getPointerId(0);
      helper.mInitialTouchX = event.getX();
      helper.mInitialTouchY = event.getY();
      helper.obtainVelocityTracker();
      // Only with no current selection: a touch on an item that is still running a recover
      // animation takes that item back mid-flight.
      if (helper.mSelected == null) {
        final ItemTouchHelper.RecoverAnimation animation = helper.findAnimation(event);
        if (animation != null) {
          // Shifts the stored start point by the animation's current offset. For example, a touch
          // at x 300 while mX is 40 stores 260.
          helper.mInitialTouchX -= animation.mX;
          helper.mInitialTouchY -= animation.mY;
          helper.endRecoverAnimation(animation.mViewHolder, true);
          // remove both tests membership and drops the view, so clearView runs only for a view
          // that was waiting for cleanup.
          if (helper.mPendingCleanup.remove(animation.mViewHolder.itemView)) {
            helper.mCallback.clearView(helper.mRecyclerView, animation.mViewHolder);
          }
          // Reselects with the animation's own action state, then updates offsets from pointer
          // index 0, the only pointer at DOWN.
          helper.select(animation.mViewHolder, animation.mActionState);
          helper.updateDxDy(event, helper.mSelectedFlags, 0);
        }
      }
    } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
      // A finished or cancelled gesture clears both the pointer and the selection, so this call
      // returns false.
      helper.mActivePointerId = ItemTouchHelper.ACTIVE_POINTER_ID_NONE;
      helper.select(null, ItemTouchHelper.ACTION_STATE_IDLE);
    } else if (helper.mActivePointerId != ItemTouchHelper.ACTIVE_POINTER_ID_NONE) {
      final int index = event.findPointerIndex(helper.mActivePointerId);
      if (index >= 0) {
        // This may select an item, which makes the return below true and starts intercepting.
        helper.checkSelectForSwipe(action, event, index);
      }
    }
    // Runs after the action branches, so a tracker obtained on DOWN also records the DOWN event
    // itself.
    if (helper.mVelocityTracker != null) {
      helper.mVelocityTracker.addMovement(event);
    }
    return helper.mSelected != null;
  }

  /**
   * Receives the events that interception claimed. The detector and tracker are fed first, so they
   * see every event even when the method returns early.
   */
  private final void $$robo$$com_android_internal_widget_helper_ItemTouchHelper_2$onTouchEvent(
      RecyclerView recyclerView, MotionEvent event) {
    helper.mGestureDetector.onTouchEvent(event);
    if (helper.mVelocityTracker != null) {
      helper.mVelocityTracker.addMovement(event);
    }
    // After UP, CANCEL or a disallowed intercept the pointer id is ACTIVE_POINTER_ID_NONE. Events
    // are then only fed to the detector and tracker.
    if (helper.mActivePointerId == ItemTouchHelper.ACTIVE_POINTER_ID_NONE) {
      return;
    }
    final int action = event.getActionMasked();
    // This can be -1 if the active pointer is missing from this event. Moves are then ignored, but
    // UP and CANCEL still reach the switch.
    final int activePointerIndex = event.findPointerIndex(helper.mActivePointerId);
    if (activePointerIndex >= 0) {
      helper.checkSelectForSwipe(action, event, activePointerIndex);
    }
    // Read after checkSelectForSwipe, because that call can create a selection during this same
    // event.
    RecyclerView.ViewHolder selected = helper.mSelected;
    if (selected == null) {
      return;
    }
    switch (action) {
      case MotionEvent.ACTION_MOVE: {
        // Find the index of the active pointer and fetch its position
        if (activePointerIndex >= 0) {
          // Updates the offsets, lets moveIfNecessary act on the new position, then cancels any
          // queued scroll runnable and runs it at once, so scrolling follows this move before the
          // redraw.
          helper.updateDxDy(event, helper.mSelectedFlags, activePointerIndex);
          helper.moveIfNecessary(selected);
          helper.mRecyclerView.removeCallbacks(helper.mScrollRunnable);
          helper.mScrollRunnable.run();
          helper.mRecyclerView.invalidate();
        }
        break;
      }
      case MotionEvent.ACTION_CANCEL:
        // Cancel first discards the recorded movement, then shares UP's teardown: the selection is
        // dropped, then the pointer is cleared.
        if (helper.mVelocityTracker != null) {
          helper.mVelocityTracker.clear();
        }
        // fall through
      case MotionEvent.ACTION_UP:
        helper.select(null, ItemTouchHelper.ACTION_STATE_IDLE);
        helper.mActivePointerId = ItemTouchHelper.ACTIVE_POINTER_ID_NONE;
        break;
      // Only the lift of the active pointer matters. A secondary finger lifting leaves the state
      // alone.
      case MotionEvent.ACTION_POINTER_UP: {
        final int pointerIndex = event.getActionIndex();
        final int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == helper.mActivePointerId) {
          // This was our active pointer going up. Choose a new
          // active pointer and adjust accordingly.
          final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
          helper.mActivePointerId = event.getPointerId(newPointerIndex);
          helper.updateDxDy(event, helper.mSelectedFlags, pointerIndex);
        }
        break;
      }
    }
  }

  /**
   * Only true drops the selection, and false does nothing. mActivePointerId is not changed here.
   */
  private final void $$robo$$com_android_internal_widget_helper_ItemTouchHelper_2$onRequestDisallowInterceptTouchEvent(
      boolean disallowIntercept) {
    if (disallowIntercept) {
      helper.select(null, ItemTouchHelper.ACTION_STATE_IDLE);
    }
  }

  /**
   * Delegates to the empty private body.
   */
  private void __constructor__(ItemTouchHelper helper) {
    $$robo$$com_android_internal_widget_helper_ItemTouchHelper_2$__constructor__(helper);
  }

  /**
   * Order matters: helper is assigned before init and before site$0 runs, so any linked target
   * already sees it.
   */
  ItemTouchHelper$2(ItemTouchHelper helper) {
    this.helper = helper;
    $$robo$init();
    site$0(this, helper);
  }

  /**
   * Each public handler forwards to its site$N, which links once and then invokes the matching
   * private body with this as receiver.
   */
  @Override
  public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
    return site$1(this, view, event);
  }

  @Override
  public void onTouchEvent(RecyclerView view, MotionEvent event) {
    site$2(this, view, event);
  }

  @Override
  public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    site$3(this, disallowIntercept);
  }

  /**
   * Only sets up __robo_data__. helper stays null.
   */
  public ItemTouchHelper$2() {
    $$robo$init();
  }

  /**
   * The null check makes the call through site$4 happen at most once per instance that completes
   * initialization.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = site$4(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  // Each site$N links its call site once through Robolectric's bootstrap and then invokes it.
  private static void site$0(ItemTouchHelper$2 p0, ItemTouchHelper p1) {
    // Cell 0 holds the constructor's call site. A null cell means it is not linked yet.
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        // Linkage$.site also checks that the new site's type equals type$1, including the receiver
        // parameter.
        linked = Linkage$.keep(0,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1()),
            null);
      } catch (LinkageError error) {
        // A link failure is stored in the cell, so every later call rethrows the same error
        // through get instead of retrying.
        linked = Linkage$.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      // Rethrows whatever the target threw, checked or not, without wrapping it.
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Robolectric's bootstrap takes an extra trailing int. insertArguments binds 0 at position 4,
   * leaving the four-parameter shape that type$0 describes.
   */
  private static MethodHandle handle$0() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(1,
            MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0().appendParameterTypes(int.class)), 4, 0), null);
      } catch (ReflectiveOperationException error) {
        // Turns a reflective exception into the matching LinkageError before storing it.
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
    Class<?>[] parameters = {ItemTouchHelper$2.class, ItemTouchHelper.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial reaches the private body without virtual dispatch and adds the receiver in front,
   * so the handle's type matches type$1 while type$2 lists only the declared parameter.
   */
  private static MethodHandle handle$1() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage$.keep(2,
            MethodHandles.lookup()
                .findSpecial(ItemTouchHelper$2.class,
                    "$$robo$$com_android_internal_widget_helper_ItemTouchHelper_2$__constructor__", type$2(),
                    ItemTouchHelper$2.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(2, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$2() {
    Class<?>[] parameters = {ItemTouchHelper.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static boolean site$1(ItemTouchHelper$2 p0, RecyclerView p1, MotionEvent p2) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(3,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "onInterceptTouchEvent", type$3(), handle$2()),
            null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(3, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Site types include the receiver. The handle lookup types, such as type$4, leave it out,
   * because findSpecial supplies it.
   */
  private static MethodType type$3() {
    Class<?>[] parameters = {ItemTouchHelper$2.class, RecyclerView.class, MotionEvent.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  private static MethodHandle handle$2() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage$.keep(4,
            MethodHandles.lookup()
                .findSpecial(ItemTouchHelper$2.class,
                    "$$robo$$com_android_internal_widget_helper_ItemTouchHelper_2$onInterceptTouchEvent", type$4(),
                    ItemTouchHelper$2.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(4, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$4() {
    Class<?>[] parameters = {RecyclerView.class, MotionEvent.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  private static void site$2(ItemTouchHelper$2 p0, RecyclerView p1, MotionEvent p2) {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage$.keep(5,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "onTouchEvent", type$5(), handle$3()), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(5, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$5() {
    Class<?>[] parameters = {ItemTouchHelper$2.class, RecyclerView.class, MotionEvent.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle handle$3() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage$.keep(6,
            MethodHandles.lookup()
                .findSpecial(ItemTouchHelper$2.class,
                    "$$robo$$com_android_internal_widget_helper_ItemTouchHelper_2$onTouchEvent", type$6(),
                    ItemTouchHelper$2.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(6, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$6() {
    Class<?>[] parameters = {RecyclerView.class, MotionEvent.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void site$3(ItemTouchHelper$2 p0, boolean p1) {
    Linkage$ linked = Linkage$.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage$.keep(7,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "onRequestDisallowInterceptTouchEvent",
                type$7(), handle$4()), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(7, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$7() {
    Class<?>[] parameters = {ItemTouchHelper$2.class, boolean.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle handle$4() {
    Linkage$ linked = Linkage$.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage$.keep(8,
            MethodHandles.lookup()
                .findSpecial(ItemTouchHelper$2.class,
                    "$$robo$$com_android_internal_widget_helper_ItemTouchHelper_2$onRequestDisallowInterceptTouchEvent",
                    type$8(), ItemTouchHelper$2.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(8, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$8() {
    Class<?>[] parameters = {boolean.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Unlike the other sites, this one uses bootstrapInit with the name "initializing" and no target
   * handle. It returns the value stored in __robo_data__.
   */
  private static Object site$4(ItemTouchHelper$2 p0) {
    Linkage$ linked = Linkage$.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage$.keep(9, Linkage$.site(handle$5(), MethodHandles.lookup(), "initializing", type$10()),
            null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(9, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodHandle handle$5() {
    Linkage$ linked = Linkage$.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage$.keep(10,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$9()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(10, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(10, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$9() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$10() {
    Class<?>[] parameters = {ItemTouchHelper$2.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Lazily linked call sites and method handles, one cell each; a failed link is kept and rethrown.
   */
  private static final class Linkage$ {
    /**
     * Eleven cells: call sites at 0, 3, 5, 7 and 9, method handles at 1, 2, 4, 6, 8 and 10.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(11);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps only the first value stored. Racing threads all read back that one
      // cell value, so they share a single link result.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows a stored failure on every call. Otherwise it returns the linked object.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the expected MethodType. A result that is not a CallSite, or whose target
     * type differs, is rejected.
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
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Needs a bootstrap of at least two parameters whose first is a Lookup. The result is passed
     * through an identity handle of the class in arguments[2], so a value that cannot be adapted
     * to that class fails.
     */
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

    /**
     * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError and NoSuchFieldException to
     * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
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
      // The cause is the inner cause when there is one, else the reflective exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * The unchecked cast to T lets a checked throwable leave without being declared. It never
     * returns; the return type only lets callers write throw pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
