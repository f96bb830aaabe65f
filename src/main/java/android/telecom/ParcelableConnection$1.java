/*
 * Rebuilds ParcelableConnection objects from a Parcel and allocates arrays of them for the
 * Parcelable.Creator contract. The constructor first runs $$robo$init, which stores the
 * initializing site's result in __robo_data__, and then the constructor site. createFromParcel and
 * newArray each go through their own link helper. Each helper reads a static Linkage cell, links
 * it on first use from MethodHandles.lookup and a findSpecial handle to the matching $$robo$$
 * body, then calls the target with invokeExact. The cells are shared by all instances and threads,
 * and a failed link stays failed.
 */
package android.telecom;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.telecom.IVideoProvider;

import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Creator for ParcelableConnection whose public methods each forward to a private body through a
 * call site built by Robolectric's InvokeDynamicSupport bootstrap. Each call site and method
 * handle is resolved once and cached in Linkage.cells.
 */
@SuppressWarnings("unchecked")
public class ParcelableConnection$1 implements ShadowedObject, Parcelable.Creator<ParcelableConnection> {

  /**
   * Set by $$robo$init from the initializing call site and returned by $$robo$getData.
   */
  public java.lang.Object __robo_data__;

  /**
   * $$robo$init must run before linkConstructor so __robo_data__ is already set when the
   * constructor call site is invoked.
   */
  ParcelableConnection$1() {
    $$robo$init();
    linkConstructor(this);
  }

  private void __constructor__() {
    $$robo$$android_telecom_ParcelableConnection_1$__constructor__();
  }

  /**
   * Empty body, reached through the cell 2 handle when the constructor site runs.
   */
  private void $$robo$$android_telecom_ParcelableConnection_1$__constructor__() {}

  @Override
  public ParcelableConnection createFromParcel(Parcel in) {
    // Runs through cell 3, so the code that executes is the target of the call site the bootstrap
    // returned, not a direct call to the private body.
    return linkCreateFromParcel(this, in);
  }

  private final ParcelableConnection $$robo$$android_telecom_ParcelableConnection_1$createFromParcel(Parcel in) {
    // One class loader is used for every nested parcelable and for the extras bundle.
    final ClassLoader classLoader = ParcelableConnection.class.getClassLoader();

    // Fields must be read in exactly the order and width they were written. Moving, adding or
    // dropping a read shifts every later field. This order differs from the constructor's argument
    // order: properties and supportedAudioRoutes are read after extras but passed fourth and
    // fifth.
    PhoneAccountHandle phoneAccount = in.readParcelable(classLoader, PhoneAccountHandle.class);
    int state = in.readInt();
    int capabilities = in.readInt();
    Uri address = in.readParcelable(classLoader, Uri.class);
    int addressPresentation = in.readInt();
    String callerDisplayName = in.readString();
    int callerDisplayNamePresentation = in.readInt();
    // A null binder gives a null provider, and a binder from another process is wrapped in a
    // proxy.
    IVideoProvider videoProvider =
        IVideoProvider.Stub.asInterface(in.readStrongBinder());
    int videoState = in.readInt();
    // Only a byte of exactly 1 means true; 0 or any other value reads as false.
    boolean ringbackRequested = in.readByte() == 1;
    boolean audioModeIsVoip = in.readByte() == 1;
    // Only connectTimeMillis is read here. The other long passed next to it,
    // connectElapsedTimeMillis, is read much later, after parentCallId.
    long connectTimeMillis = in.readLong();
    StatusHints statusHints = in.readParcelable(classLoader, StatusHints.class);
    DisconnectCause disconnectCause = in.readParcelable(classLoader, DisconnectCause.class);
    // readStringList fills the list passed in, so the list must exist before the call.
    List<String> conferenceableConnectionIds = new ArrayList<>();
    in.readStringList(conferenceableConnectionIds);
    // The bundle is marked defusable before use. setDefusable returns the bundle, so it can be
    // assigned directly.
    Bundle extras = Bundle.setDefusable(in.readBundle(classLoader), true);
    int properties = in.readInt();
    int supportedAudioRoutes = in.readInt();
    String parentCallId = in.readString();
    // Passed to the constructor right after connectTimeMillis, although it is read after
    // parentCallId; both are long, so swapping them would still compile.
    long connectElapsedTimeMillis = in.readLong();
    int callDirection = in.readInt();
    int callerNumberVerificationStatus = in.readInt();
    // Arguments of one type, such as the ints capabilities, properties and supportedAudioRoutes,
    // are matched only by position, so a misplaced one compiles and silently mixes fields.
    return new ParcelableConnection(
        phoneAccount,
        state,
        capabilities,
        properties,
        supportedAudioRoutes,
        address,
        addressPresentation,
        callerDisplayName,
        callerDisplayNamePresentation,
        videoProvider,
        videoState,
        ringbackRequested,
        audioModeIsVoip,
        connectTimeMillis,
        connectElapsedTimeMillis,
        statusHints,
        disconnectCause,
        conferenceableConnectionIds,
        extras,
        parentCallId,
        callDirection,
        callerNumberVerificationStatus);
  }

  @Override
  public ParcelableConnection[] newArray(int size) {
    // Runs through cell 5; the target chosen by the bootstrap returns the array.
    return linkNewArray(this, size);
  }

  private final ParcelableConnection[] $$robo$$android_telecom_ParcelableConnection_1$newArray(int size) {
    // size comes from the caller; a negative value throws NegativeArraySizeException.
    return new ParcelableConnection[size];
  }
  /**
   * Holds the cached outcome of one lookup: either the resolved value or the LinkageError the
   * lookup raised. cells has one slot per call site or handle, indices 0 to 8, and each index must
   * stay tied to a single lookup.
   */
  private static final class Linkage {
    /**
     * Slot use: 0 constructor site, 1 shared bootstrap, 2 constructor body, 3 createFromParcel
     * site, 4 its body, 5 newArray site, 6 its body, 7 init site, 8 init bootstrap. The array is
     * raw, so every read is cast to Linkage.
     */
    private static final AtomicReferenceArray cells = new AtomicReferenceArray<Linkage>(9);
    /**
     * The resolved CallSite or MethodHandle; null when error holds a failure.
     */
    private final java.lang.Object value;
    /**
     * Set only for a failed lookup; get rethrows it in place of value.
     */
    private final java.lang.LinkageError error;

    private Linkage(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }
    private static Linkage keep(int idx, java.lang.Object value, java.lang.LinkageError error) {
      // compareAndSet keeps the first result stored for a slot, and a thread that loses the race
      // returns the winner's entry, so all callers share one call site. Failures are cached too,
      // so a failed lookup is never retried.
      cells.compareAndSet(idx, null, new Linkage(value, error));
      // The raw array returns Object, hence the cast; after compareAndSet the slot is never null.
      return (Linkage) cells.get(idx);
    }
    private java.lang.Object get() {
      // A cached failure is rethrown as the same error object on every later use.
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * Invokes the bootstrap method {@code bsm} with the given arguments and checks that it returns a
     * call site whose target has the requested type ({@code site[2]}).
     *
     * @param bsm  bootstrap method handle
     * @param site bootstrap arguments: lookup, name, call site type and optional extra arguments
     * @return the call site returned by {@code bsm}
     * @throws BootstrapMethodError if {@code bsm} fails or returns no call site of the requested type
     * @throws Error                if {@code bsm} fails with an {@code Error}
     */
    private static java.lang.Object site(java.lang.invoke.MethodHandle bsm, java.lang.Object... site) {
      try {
        // invokeWithArguments spreads the varargs array, so site must list exactly the bootstrap's
        // parameters in order: three for bootstrapInit, four for the shared bootstrap.
        java.lang.Object invokec = bsm.invokeWithArguments(site);
        // Neither exception here is an Error, so the catch below wraps both in
        // BootstrapMethodError.
        if (!(invokec instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        // site[2] is the requested call site type, for example (ParcelableConnection$1,
        // Parcel)ParcelableConnection for createFromParcel. The callers' invokeExact depends on an
        // exact match.
        boolean targetTypeMatches = ((java.lang.invoke.CallSite) invokec).getTarget().type().equals(site[2]);
        if (!targetTypeMatches) {
          throw new WrongMethodTypeException();
        }
        return invokec;
      } catch (java.lang.Error e) {
        // A LinkageError is stored unwrapped by the link helpers. Any other Error skips their
        // LinkageError handlers, so the slot stays empty and the next call links again.
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * Invokes the bootstrap method {@code bsm} for a constant and converts the result to the requested
     * type ({@code site[2]}).
     *
     * @param bsm  bootstrap method handle, taking a {@code Lookup} first
     * @param site bootstrap arguments: lookup, name, constant type and optional extra arguments
     * @return the constant value
     * @throws BootstrapMethodError if {@code bsm} has an unsuitable type or fails
     * @throws Error                if {@code bsm} fails with an {@code Error}
     */
    private static java.lang.Object constant(java.lang.invoke.MethodHandle bsm, java.lang.Object... site) {
      try {
        // Rejects a bootstrap with fewer than two parameters or whose first parameter is not
        // Lookup.
        boolean notLookupBootstrap = bsm.type().parameterCount() < 2
                || bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class;
        if (notLookupBootstrap) {
          throw new BootstrapMethodError();
        }
        // identity over the requested type casts the result to that type; a value that does not
        // fit throws and is wrapped below.
        return java.lang.invoke.MethodHandles.identity((Class) site[2]).invoke(bsm.invokeWithArguments(site));
      } catch (java.lang.Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * Compute Robolectric linkage error from an unsuccessful Method|Field|Constructor lookup.
     *
     * @param e Method|Field|Constructor lookup error
     * @return representative error of Java linkage errors
     */
    private static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
      // A cause that is already a LinkageError is returned unchanged.
      if (e.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) e.getCause();
      }
      // This is the default for any other lookup failure, and the three checks below narrow it.
      // For example, a NoSuchMethodException without a cause becomes a NoSuchMethodError caused by
      // that exception.
      java.lang.LinkageError sketchOfError = new java.lang.IncompatibleClassChangeError(e.getMessage());
      if (e instanceof java.lang.IllegalAccessException) sketchOfError = new java.lang.IllegalAccessError(e.getMessage());
      if (e instanceof java.lang.NoSuchMethodException) sketchOfError = new java.lang.NoSuchMethodError(e.getMessage());
      if (e instanceof java.lang.NoSuchFieldException) sketchOfError = new java.lang.NoSuchFieldError(e.getMessage());
      sketchOfError.initCause(e.getCause() == null ? e : e.getCause());
      return sketchOfError;
    }
    /**
     * Rethrows {@code Error|Throwable} without declaring it as checked.
     *
     * @param t Error|Throwable
     * @param <T> generic type of Rethrowable to rethrow
     * @return never returns; the return type lets callers write {@code throw pass(t)}
     * @throws T rethrown
     */
    @java.lang.SuppressWarnings("unchecked")
    private static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable t) throws T {
      // Type erasure makes this cast unchecked, so t is thrown unchanged, checked or not, without
      // being wrapped.
      throw (T) t;
    }
  }

  /**
   * Resolves cell 0 on first use, then calls it with this instance. The bootstrap receives a
   * handle to the private constructor body.
   */
  private static void linkConstructor(ParcelableConnection$1 $this) {
    Linkage site = (Linkage) Linkage.cells.get(0);
    if (site == null) {
      try {
        site = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorImplHandle()), null);
      } catch (java.lang.LinkageError e) {
        // A LinkageError from bootstrapHandle, constructorImplHandle or site is stored in cell 0,
        // so every later construction fails with that same error.
        site = Linkage.keep(0, null, e);
      }
    }
    // invokeExact needs the static argument and result types to match the site type exactly, so
    // the argument and result types here must track constructorSiteType.
    try {
      ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact($this);
    } catch (java.lang.Throwable t) {
      // site.get() is inside the try, so a stored failure reaches the caller through pass in the
      // same way as an exception from the target.
      throw Linkage.pass(t);
    }
  }
  
  /**
   * Cell 1 is shared by all three method call sites.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage handle = (Linkage) Linkage.cells.get(1);
    if (handle == null) {
      try {
        // findStatic looks up bootstrap with an extra trailing int; insertArguments binds that
        // fifth argument, index 4, to 0, so the cached handle takes only the lookup, name, site
        // type and target that Linkage.site passes.
        handle = Linkage.keep(1, java.lang.invoke.MethodHandles.insertArguments(java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
      } catch (java.lang.ReflectiveOperationException e) {
        // failure turns the reflective exception into a LinkageError, because the link helpers
        // catch only LinkageError and store it in their own cell.
        handle = Linkage.keep(1, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        handle = Linkage.keep(1, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) handle.get();
  }
  
  /**
   * The four parameters line up with the four arguments that each method site hands to
   * Linkage.site.
   */
  private static java.lang.invoke.MethodType bootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class);
  }
  
  /**
   * Only the receiver, since the constructor takes no arguments; constructorImplHandle must
   * produce exactly this type.
   */
  private static java.lang.invoke.MethodType constructorSiteType() {
    return java.lang.invoke.MethodType.methodType(void.class, ParcelableConnection$1.class);
  }
  
  private static java.lang.invoke.MethodHandle constructorImplHandle() {
    Linkage handle = (Linkage) Linkage.cells.get(2);
    if (handle == null) {
      try {
        // findSpecial with this class as caller binds the private method without virtual dispatch.
        // The handle gains the receiver as its first parameter, so the impl type ()void becomes
        // (ParcelableConnection$1)void, which matches constructorSiteType.
        handle = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(ParcelableConnection$1.class, "$$robo$$android_telecom_ParcelableConnection_1$__constructor__", constructorImplType(), ParcelableConnection$1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {
        handle = Linkage.keep(2, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        handle = Linkage.keep(2, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) handle.get();
  }
  
  private static java.lang.invoke.MethodType constructorImplType() {
    return java.lang.invoke.MethodType.methodType(void.class);
  }
  
  /**
   * Cell 3 holds the site built from the shared bootstrap, the name createFromParcel and the cell
   * 4 handle; a kept failure is rethrown on every call.
   */
  private static ParcelableConnection linkCreateFromParcel(ParcelableConnection$1 $this, Parcel in) {
    Linkage site = (Linkage) Linkage.cells.get(3);
    if (site == null) {
      try {
        site = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelImplHandle()), null);
      } catch (java.lang.LinkageError e) {
        site = Linkage.keep(3, null, e);
      }
    }
    try {
      // The cast sets the static return type, so invokeExact matches createFromParcelSiteType;
      // exceptions raised while reading the parcel pass through pass unchanged.
      return (ParcelableConnection) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact($this, in);
    } catch (java.lang.Throwable t) {
      throw Linkage.pass(t);
    }
  }
  
  /**
   * Receiver first, then the parcel; Linkage.site compares this against the target's type.
   */
  private static java.lang.invoke.MethodType createFromParcelSiteType() {
    return java.lang.invoke.MethodType.methodType(ParcelableConnection.class, ParcelableConnection$1.class, Parcel.class);
  }
  
  /**
   * findSpecial prepends the receiver, so createFromParcelImplType (Parcel)ParcelableConnection
   * becomes (ParcelableConnection$1, Parcel)ParcelableConnection.
   */
  private static java.lang.invoke.MethodHandle createFromParcelImplHandle() {
    Linkage handle = (Linkage) Linkage.cells.get(4);
    if (handle == null) {
      try {
        handle = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(ParcelableConnection$1.class, "$$robo$$android_telecom_ParcelableConnection_1$createFromParcel", createFromParcelImplType(), ParcelableConnection$1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {
        handle = Linkage.keep(4, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        handle = Linkage.keep(4, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) handle.get();
  }
  
  private static java.lang.invoke.MethodType createFromParcelImplType() {
    return java.lang.invoke.MethodType.methodType(ParcelableConnection.class, Parcel.class);
  }
  
  /**
   * Links cell 5 once with the cell 6 handle, then calls it; a negative size reaches the caller as
   * NegativeArraySizeException through pass.
   */
  private static ParcelableConnection[] linkNewArray(ParcelableConnection$1 $this, int size) {
    Linkage site = (Linkage) Linkage.cells.get(5);
    if (site == null) {
      try {
        site = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayImplHandle()), null);
      } catch (java.lang.LinkageError e) {
        site = Linkage.keep(5, null, e);
      }
    }
    try {
      // The array cast fixes the return type that invokeExact compares with newArraySiteType.
      return (ParcelableConnection[]) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact($this, size);
    } catch (java.lang.Throwable t) {
      throw Linkage.pass(t);
    }
  }
  
  private static java.lang.invoke.MethodType newArraySiteType() {
    return java.lang.invoke.MethodType.methodType(ParcelableConnection[].class, ParcelableConnection$1.class, int.class);
  }
  
  /**
   * findSpecial turns newArrayImplType (int)ParcelableConnection[] into (ParcelableConnection$1,
   * int)ParcelableConnection[], matching newArraySiteType.
   */
  private static java.lang.invoke.MethodHandle newArrayImplHandle() {
    Linkage handle = (Linkage) Linkage.cells.get(6);
    if (handle == null) {
      try {
        handle = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(ParcelableConnection$1.class, "$$robo$$android_telecom_ParcelableConnection_1$newArray", newArrayImplType(), ParcelableConnection$1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {
        handle = Linkage.keep(6, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        handle = Linkage.keep(6, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) handle.get();
  }
  
  private static java.lang.invoke.MethodType newArrayImplType() {
    return java.lang.invoke.MethodType.methodType(ParcelableConnection[].class, int.class);
  }
  
  /**
   * The constructor calls this before linkConstructor, so cells 7 and 8 are linked before cell 0.
   */
  protected void $$robo$init() {
    // Only the first call stores data; later calls keep the existing value.
    if (__robo_data__ == null) {
      // If the init site returns null, the field stays null and the next call invokes the site
      // again.
      __robo_data__ = linkInit(this);
    }
  }
  
  /**
   * Returns null until the init site has produced a non-null value.
   */
  @Override public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }
  
  /**
   * Cell 7 holds the init site; it takes its bootstrap from cell 8, not the shared one in cell 1.
   */
  private static java.lang.Object linkInit(ParcelableConnection$1 $this) {
    Linkage site = (Linkage) Linkage.cells.get(7);
    if (site == null) {
      try {
        // The init site gets no target handle, because bootstrapInitType has no MethodHandle
        // parameter.
        site = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (java.lang.LinkageError e) {
        site = Linkage.keep(7, null, e);
      }
    }
    try {
      // The Object cast matches initSiteType, so invokeExact accepts the call.
      return (java.lang.Object) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact($this);
    } catch (java.lang.Throwable t) {
      throw Linkage.pass(t);
    }
  }
  
  /**
   * Looked up with the exact three-parameter bootstrapInitType, so unlike cell 1 no argument is
   * inserted.
   */
  private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
    Linkage handle = (Linkage) Linkage.cells.get(8);
    if (handle == null) {
      try {
        handle = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (java.lang.ReflectiveOperationException e) {
        handle = Linkage.keep(8, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        handle = Linkage.keep(8, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) handle.get();
  }
  
  private static java.lang.invoke.MethodType bootstrapInitType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class);
  }
  
  /**
   * Takes the receiver and returns the object that $$robo$init stores in __robo_data__.
   */
  private static java.lang.invoke.MethodType initSiteType() {
    return java.lang.invoke.MethodType.methodType(Object.class, ParcelableConnection$1.class);
  }
}
