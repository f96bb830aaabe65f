/*
 * Serves the IImsMMTelFeature binder stub for one MMTelFeature, forwarding each incoming call to
 * that feature while holding the feature's mLock. Each public method hands its arguments to a
 * static site$N helper. That helper links a CallSite through InvokeDynamicSupport.bootstrap,
 * passing the matching private $$robo$$ method as the handle the bootstrap receives, and then
 * invokes whatever target the site currently holds. Resolved handles and sites, or the
 * LinkageError raised while resolving them, live in the class-wide Linkage$.cells array, and only
 * the first entry stored in a cell is ever used. The constructor stores the feature, then fills
 * __robo_data__, then runs the constructor call site.
 */
package android.telephony.ims.compat.feature;

import android.app.PendingIntent;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.ims.ImsCallProfile;
import android.telephony.ims.stub.ImsEcbmImplBase;
import android.telephony.ims.stub.ImsMultiEndpointImplBase;
import android.telephony.ims.stub.ImsUtImplBase;

import com.android.ims.internal.IImsCallSession;
import com.android.ims.internal.IImsConfig;
import com.android.ims.internal.IImsEcbm;
import com.android.ims.internal.IImsMMTelFeature;
import com.android.ims.internal.IImsMultiEndpoint;
import com.android.ims.internal.IImsRegistrationListener;
import com.android.ims.internal.IImsUt;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject through __robo_data__ and $$robo$getData. It extends the
 * IImsMMTelFeature binder stub, so its public methods are the entry points remote callers reach;
 * each declares RemoteException even though the static helpers it delegates to do not.
 */
public class MMTelFeature$1 extends IImsMMTelFeature.Stub implements ShadowedObject {

    private void $$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$__constructor__(final MMTelFeature feature) {
    }

    /**
     * Default target for the startSession site, resolved in cell 4. It runs feature.startSession
     * under feature.mLock, so it cannot interleave with any other method here that takes the same
     * lock, and it returns that call's int unchanged.
     */
    private final int $$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$startSession(PendingIntent incomingCallIntent, IImsRegistrationListener listener) throws RemoteException {
        synchronized (feature.mLock) {
            return feature.startSession(incomingCallIntent, listener);
        }
    }

    /**
     * Runs feature.endSession for the given id under feature.mLock. The id is passed through as
     * is, with no range check on this side.
     */
    private final void $$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$endSession(int sessionId) throws RemoteException {
        synchronized (feature.mLock) {
            feature.endSession(sessionId);
        }
    }

    /**
     * Returns feature.isConnected for the two int codes, read while holding feature.mLock so the
     * answer is not taken in the middle of another locked call.
     */
    private final boolean $$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$isConnected(int callSessionType, int callType) throws RemoteException {
        synchronized (feature.mLock) {
            return feature.isConnected(callSessionType, callType);
        }
    }

    /**
     * Returns feature.isOpened under feature.mLock.
     */
    private final boolean $$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$isOpened() throws RemoteException {
        synchronized (feature.mLock) {
            return feature.isOpened();
        }
    }

    /**
     * The binder method is called getFeatureStatus but reads feature.getFeatureState, so a change
     * to either name must keep this pairing.
     */
    private final int $$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$getFeatureStatus() throws RemoteException {
        synchronized (feature.mLock) {
            return feature.getFeatureState();
        }
    }

    /**
     * Adds the listener through feature.addRegistrationListener under feature.mLock. Any duplicate
     * or null handling is left to the feature.
     */
    private final void $$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$addRegistrationListener(IImsRegistrationListener listener) throws RemoteException {
        synchronized (feature.mLock) {
            feature.addRegistrationListener(listener);
        }
    }

    /**
     * Removes the listener through feature.removeRegistrationListener under the same lock used for
     * adding, so an add and a remove never overlap.
     */
    private final void $$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$removeRegistrationListener(IImsRegistrationListener listener) throws RemoteException {
        synchronized (feature.mLock) {
            feature.removeRegistrationListener(listener);
        }
    }

    /**
     * Builds the profile through feature.createCallProfile under feature.mLock, passing sessionId,
     * callSessionType and callType in that same order.
     */
    private final ImsCallProfile $$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$createCallProfile(int sessionId, int callSessionType, int callType) throws RemoteException {
        synchronized (feature.mLock) {
            return feature.createCallProfile(sessionId, callSessionType,
                    callType);
        }
    }

    /**
     * The binder method has two parameters, but the feature call takes three; the third is always
     * passed as null here.
     */
    private final IImsCallSession $$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$createCallSession(int sessionId, ImsCallProfile profile) throws RemoteException {
        synchronized (feature.mLock) {
            return feature.createCallSession(sessionId, profile, null);
        }
    }

    /**
     * Looks up a pending session by session id and call id through the feature, under
     * feature.mLock, and returns the feature's result as is.
     */
    private final IImsCallSession $$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$getPendingCallSession(int sessionId, String callId) throws RemoteException {
        synchronized (feature.mLock) {
            return feature.getPendingCallSession(sessionId, callId);
        }
    }

    /**
     * Unwraps the feature's ImsUtImplBase into its IImsUt binder interface. If the feature has
     * none, this returns null instead of throwing, and the caller must handle that.
     */
    private final IImsUt $$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$getUtInterface() throws RemoteException {
        synchronized (feature.mLock) {
            ImsUtImplBase utImpl = feature.getUtInterface();
            if (utImpl != null) {
                return utImpl.getInterface();
            }
            return null;
        }
    }

    /**
     * Returns the feature's IImsConfig directly, under feature.mLock. Unlike the Ut, Ecbm and
     * multi-endpoint getters, there is no null check or unwrapping.
     */
    private final IImsConfig $$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$getConfigInterface() throws RemoteException {
        synchronized (feature.mLock) {
            return feature.getConfigInterface();
        }
    }

    /**
     * Calls feature.turnOnIms under feature.mLock; it returns nothing and reports no result back
     * to the caller.
     */
    private final void $$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$turnOnIms() throws RemoteException {
        synchronized (feature.mLock) {
            feature.turnOnIms();
        }
    }

    /**
     * Calls feature.turnOffIms under feature.mLock, so it is serialized against turnOnIms and
     * every other forwarded call.
     */
    private final void $$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$turnOffIms() throws RemoteException {
        synchronized (feature.mLock) {
            feature.turnOffIms();
        }
    }

    /**
     * Gets the feature's ImsEcbmImplBase and returns its IImsEcbm, or null when the feature
     * supplies none.
     */
    private final IImsEcbm $$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$getEcbmInterface() throws RemoteException {
        synchronized (feature.mLock) {
            ImsEcbmImplBase ecbmImpl = feature.getEcbmInterface();
            if (ecbmImpl != null) {
                return ecbmImpl.getImsEcbm();
            }
            return null;
        }
    }

    /**
     * Passes the TTY mode and the completion Message to the feature under feature.mLock. When and
     * how onComplete is sent is up to the feature.
     */
    private final void $$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$setUiTTYMode(int uiTtyMode, Message onComplete) throws RemoteException {
        synchronized (feature.mLock) {
            feature.setUiTTYMode(uiTtyMode, onComplete);
        }
    }

    /**
     * Same null-or-unwrap pattern as the Ut and Ecbm getters. It returns getIImsMultiEndpoint of
     * the feature's implementation, or null when there is none.
     */
    private final IImsMultiEndpoint $$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$getMultiEndpointInterface() throws RemoteException {
        synchronized (feature.mLock) {
            ImsMultiEndpointImplBase multiendpointImpl = feature.getMultiEndpointInterface();
            if (multiendpointImpl != null) {
                return multiendpointImpl.getIImsMultiEndpoint();
            }
            return null;
        }
    }

    /**
     * Calls the private constructor body directly rather than through site$0, so it skips the
     * Linkage$ cache.
     */
    private void __constructor__(final MMTelFeature feature) {
        $$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$__constructor__(feature);
    }

    /**
     * Read on every forwarded call, both for its mLock and as the call target. It is
     * package-private and not final, so it can be reassigned after construction.
     */
    MMTelFeature feature;

    /**
     * The order matters. feature is assigned before site$0 runs the constructor call site, and
     * $$robo$init fills __robo_data__ before that site is invoked.
     */
    MMTelFeature$1(final MMTelFeature feature) {
        super();
        this.feature = feature;
        $$robo$init();
        site$0(this, feature);
    }

    /**
     * Goes through site$1, which links in cell 3 using the handle cached in cell 4. The int result
     * comes from the site's current target.
     */
    public int startSession(PendingIntent incomingCallIntent, IImsRegistrationListener listener) throws RemoteException {
        return site$1(this, incomingCallIntent, listener);
    }

    /**
     * Goes through site$2, which caches its site in cell 5 and its target handle in cell 6.
     */
    public void endSession(int sessionId) throws RemoteException {
        site$2(this, sessionId);
    }

    /**
     * Goes through site$3, using cells 7 and 8, and returns the boolean from the site's target.
     */
    public boolean isConnected(int callSessionType, int callType) throws RemoteException {
        return site$3(this, callSessionType, callType);
    }

    /**
     * Goes through site$4, using cells 9 and 10.
     */
    public boolean isOpened() throws RemoteException {
        return site$4(this);
    }

    /**
     * Goes through site$5, using cells 11 and 12. The site is linked under the name
     * getFeatureStatus.
     */
    public int getFeatureStatus() throws RemoteException {
        return site$5(this);
    }

    /**
     * Goes through site$6, using cells 13 and 14.
     */
    public void addRegistrationListener(IImsRegistrationListener listener) throws RemoteException {
        site$6(this, listener);
    }

    /**
     * Goes through site$7, using cells 15 and 16.
     */
    public void removeRegistrationListener(IImsRegistrationListener listener) throws RemoteException {
        site$7(this, listener);
    }

    /**
     * Goes through site$8, using cells 17 and 18, with the three ints in the same order they were
     * received.
     */
    public ImsCallProfile createCallProfile(int sessionId, int callSessionType, int callType) throws RemoteException {
        return site$8(this, sessionId, callSessionType, callType);
    }

    /**
     * Goes through site$9, using cells 19 and 20.
     */
    public IImsCallSession createCallSession(int sessionId, ImsCallProfile profile) throws RemoteException {
        return site$9(this, sessionId, profile);
    }

    /**
     * Goes through site$10, using cells 21 and 22.
     */
    public IImsCallSession getPendingCallSession(int sessionId, String callId) throws RemoteException {
        return site$10(this, sessionId, callId);
    }

    /**
     * Goes through site$11, using cells 23 and 24. The result may be null.
     */
    public IImsUt getUtInterface() throws RemoteException {
        return site$11(this);
    }

    /**
     * Goes through site$12, using cells 25 and 26.
     */
    public IImsConfig getConfigInterface() throws RemoteException {
        return site$12(this);
    }

    /**
     * Goes through site$13, using cells 27 and 28.
     */
    public void turnOnIms() throws RemoteException {
        site$13(this);
    }

    /**
     * Goes through site$14, using cells 29 and 30.
     */
    public void turnOffIms() throws RemoteException {
        site$14(this);
    }

    /**
     * Goes through site$15, using cells 31 and 32. The result may be null.
     */
    public IImsEcbm getEcbmInterface() throws RemoteException {
        return site$15(this);
    }

    /**
     * Goes through site$16, using cells 33 and 34.
     */
    public void setUiTTYMode(int uiTtyMode, Message onComplete) throws RemoteException {
        site$16(this, uiTtyMode, onComplete);
    }

    /**
     * Goes through site$17, using cells 35 and 36. The result may be null.
     */
    public IImsMultiEndpoint getMultiEndpointInterface() throws RemoteException {
        return site$17(this);
    }

    /**
     * Only fills __robo_data__. It neither assigns feature nor runs the constructor call site.
     */
    public MMTelFeature$1() {
        $$robo$init();
    }

    /**
     * Public so it can be read from outside, and returned by $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Fills __robo_data__ only while it is null, so calling this a second time (for example from
     * both constructor paths) keeps the first value. If site$18 returns null, the next call tries
     * again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = site$18(this);
        }
    }
    /**
     * Returns whatever $$robo$init stored. It may be null if initialization has not run or
     * produced null.
     */
    public Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * Links the constructor call site in cell 0 on first use. The bootstrap receives the lookup,
     * the name "__constructor__", the type (MMTelFeature$1, MMTelFeature)void and the handle from
     * handle$1.
     */
    private static void site$0(final MMTelFeature$1 stub, final MMTelFeature feature) {
        Linkage$ cached = Linkage$.cells.get(0);
        if (cached == null) {
            try {
                // Arguments are evaluated left to right, so handle$0 is resolved or rethrows its
                // cached error before the lookup is created. A LinkageError from it lands in cell
                // 0 as well.
                cached = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, MMTelFeature$1.class, MMTelFeature.class), handle$1()), null);
            }
            catch (LinkageError error) {
                // Caching the error means every later construction rethrows this same LinkageError
                // instance without trying to resolve again.
                cached = Linkage$.keep(0, null, error);
            }
        }
        // invokeExact needs the call's static types to match the site type exactly:
        // (MMTelFeature$1, MMTelFeature) returning void. Changing a parameter type without
        // updating the MethodType above fails with WrongMethodTypeException.
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(stub, feature);
        }
        catch (Throwable t) {
            // pass rethrows t unchanged, including checked exceptions from the target, even though
            // this method declares none. The throw keyword lets the compiler treat the line as
            // ending the method.
            throw Linkage$.pass(t);
        }
    }
    /**
     * Builds the bootstrap handle shared by site$0 through site$17, and caches it in cell 1.
     */
    private static MethodHandle handle$0() {
        Linkage$ cached = Linkage$.cells.get(1);
        if (cached == null) {
            try {
                // Finds InvokeDynamicSupport.bootstrap with type (Lookup, String, MethodType,
                // MethodHandle, int)CallSite. insertArguments at index 4 fixes the int to 0,
                // leaving a four-argument handle that Linkage$.site can call with lookup, name,
                // type and target.
                cached = Linkage$.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class }).appendParameterTypes(int.class)), 4, 0), null);
            }
            catch (ReflectiveOperationException error) {
                // findStatic can raise ReflectiveOperationException subtypes. failure turns them
                // into matching LinkageErrors so that one error type is stored in and rethrown
                // from the cell.
                cached = Linkage$.keep(1, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Resolves the private constructor body as a MethodHandle for the bootstrap, caching it in
     * cell 2.
     */
    private static MethodHandle handle$1() {
        Linkage$ cached = Linkage$.cells.get(2);
        if (cached == null) {
            try {
                // findSpecial with MMTelFeature$1 as the caller binds the private method without
                // virtual dispatch. The resulting handle takes the receiver first, giving
                // (MMTelFeature$1, MMTelFeature)void, which matches the site type in site$0.
                cached = Linkage$.keep(2, MethodHandles.lookup().findSpecial(MMTelFeature$1.class, "$$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$__constructor__", MethodType.methodType(void.class, MMTelFeature.class), MMTelFeature$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                // A missing or renamed target, for example after renaming the private method,
                // raises NoSuchMethodException here, and it is stored as a NoSuchMethodError.
                cached = Linkage$.keep(2, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Same pattern as site$0 for startSession: cell 3 holds the CallSite, and handle$2 provides
     * the private target.
     */
    private static int site$1(final MMTelFeature$1 stub, final PendingIntent incomingCallIntent, final IImsRegistrationListener listener) {
        Linkage$ cached = Linkage$.cells.get(3);
        if (cached == null) {
            try {
                cached = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "startSession", MethodType.methodType(int.class, MMTelFeature$1.class, PendingIntent.class, IImsRegistrationListener.class), handle$2()), null);
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(3, null, error);
            }
        }
        try {
            // The (int) cast is part of the invokeExact signature and is needed to match the int
            // return in the MethodType. Without it, the call would fail with a type mismatch.
            return (int) ((CallSite) cached.get()).getTarget().invokeExact(stub, incomingCallIntent, listener);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    /**
     * Caches the handle to the private startSession body in cell 4. Its type (PendingIntent,
     * IImsRegistrationListener)int gains the receiver as its first parameter.
     */
    private static MethodHandle handle$2() {
        Linkage$ cached = Linkage$.cells.get(4);
        if (cached == null) {
            try {
                cached = Linkage$.keep(4, MethodHandles.lookup().findSpecial(MMTelFeature$1.class, "$$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$startSession", MethodType.methodType(int.class, PendingIntent.class, IImsRegistrationListener.class), MMTelFeature$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                cached = Linkage$.keep(4, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Links endSession in cell 5. There is no value to return, so the invokeExact result is
     * discarded, which fits the void site type.
     */
    private static void site$2(final MMTelFeature$1 stub, final int sessionId) {
        Linkage$ cached = Linkage$.cells.get(5);
        if (cached == null) {
            try {
                cached = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "endSession", MethodType.methodType(void.class, MMTelFeature$1.class, int.class), handle$3()), null);
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(5, null, error);
            }
        }
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(stub, sessionId);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    /**
     * Cell 6 holds the handle to the private endSession body, of type (int)void before the
     * receiver is added.
     */
    private static MethodHandle handle$3() {
        Linkage$ cached = Linkage$.cells.get(6);
        if (cached == null) {
            try {
                cached = Linkage$.keep(6, MethodHandles.lookup().findSpecial(MMTelFeature$1.class, "$$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$endSession", MethodType.methodType(void.class, int.class), MMTelFeature$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                cached = Linkage$.keep(6, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Links isConnected in cell 7, with site type (MMTelFeature$1, int, int)boolean.
     */
    private static boolean site$3(final MMTelFeature$1 stub, final int callSessionType, final int callType) {
        Linkage$ cached = Linkage$.cells.get(7);
        if (cached == null) {
            try {
                cached = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "isConnected", MethodType.methodType(boolean.class, MMTelFeature$1.class, int.class, int.class), handle$4()), null);
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(7, null, error);
            }
        }
        try {
            // The (boolean) cast keeps the invokeExact return type exactly boolean, matching the
            // linked site type.
            return (boolean) ((CallSite) cached.get()).getTarget().invokeExact(stub, callSessionType, callType);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    /**
     * Cell 8 holds the private isConnected handle of type (int, int)boolean.
     */
    private static MethodHandle handle$4() {
        Linkage$ cached = Linkage$.cells.get(8);
        if (cached == null) {
            try {
                cached = Linkage$.keep(8, MethodHandles.lookup().findSpecial(MMTelFeature$1.class, "$$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$isConnected", MethodType.methodType(boolean.class, int.class, int.class), MMTelFeature$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                cached = Linkage$.keep(8, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(8, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Links isOpened in cell 9. Its only argument is the stub.
     */
    private static boolean site$4(final MMTelFeature$1 stub) {
        Linkage$ cached = Linkage$.cells.get(9);
        if (cached == null) {
            try {
                cached = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "isOpened", MethodType.methodType(boolean.class, MMTelFeature$1.class), handle$5()), null);
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cached.get()).getTarget().invokeExact(stub);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    /**
     * Cell 10 holds the private isOpened handle, which takes no arguments apart from the receiver.
     */
    private static MethodHandle handle$5() {
        Linkage$ cached = Linkage$.cells.get(10);
        if (cached == null) {
            try {
                cached = Linkage$.keep(10, MethodHandles.lookup().findSpecial(MMTelFeature$1.class, "$$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$isOpened", MethodType.methodType(boolean.class), MMTelFeature$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                cached = Linkage$.keep(10, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(10, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Links getFeatureStatus in cell 11, returning int.
     */
    private static int site$5(final MMTelFeature$1 stub) {
        Linkage$ cached = Linkage$.cells.get(11);
        if (cached == null) {
            try {
                cached = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "getFeatureStatus", MethodType.methodType(int.class, MMTelFeature$1.class), handle$6()), null);
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (int) ((CallSite) cached.get()).getTarget().invokeExact(stub);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    /**
     * Cell 12 holds the private getFeatureStatus handle.
     */
    private static MethodHandle handle$6() {
        Linkage$ cached = Linkage$.cells.get(12);
        if (cached == null) {
            try {
                cached = Linkage$.keep(12, MethodHandles.lookup().findSpecial(MMTelFeature$1.class, "$$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$getFeatureStatus", MethodType.methodType(int.class), MMTelFeature$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                cached = Linkage$.keep(12, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(12, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Links addRegistrationListener in cell 13, with type (MMTelFeature$1,
     * IImsRegistrationListener)void.
     */
    private static void site$6(final MMTelFeature$1 stub, final IImsRegistrationListener listener) {
        Linkage$ cached = Linkage$.cells.get(13);
        if (cached == null) {
            try {
                cached = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "addRegistrationListener", MethodType.methodType(void.class, MMTelFeature$1.class, IImsRegistrationListener.class), handle$7()), null);
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(13, null, error);
            }
        }
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(stub, listener);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    /**
     * Cell 14 holds the private addRegistrationListener handle.
     */
    private static MethodHandle handle$7() {
        Linkage$ cached = Linkage$.cells.get(14);
        if (cached == null) {
            try {
                cached = Linkage$.keep(14, MethodHandles.lookup().findSpecial(MMTelFeature$1.class, "$$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$addRegistrationListener", MethodType.methodType(void.class, IImsRegistrationListener.class), MMTelFeature$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                cached = Linkage$.keep(14, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(14, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Links removeRegistrationListener in cell 15. It has the same shape as
     * addRegistrationListener but a separate cell, so a linkage failure in one does not affect the
     * other.
     */
    private static void site$7(final MMTelFeature$1 stub, final IImsRegistrationListener listener) {
        Linkage$ cached = Linkage$.cells.get(15);
        if (cached == null) {
            try {
                cached = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "removeRegistrationListener", MethodType.methodType(void.class, MMTelFeature$1.class, IImsRegistrationListener.class), handle$8()), null);
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(15, null, error);
            }
        }
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(stub, listener);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    /**
     * Cell 16 holds the private removeRegistrationListener handle.
     */
    private static MethodHandle handle$8() {
        Linkage$ cached = Linkage$.cells.get(16);
        if (cached == null) {
            try {
                cached = Linkage$.keep(16, MethodHandles.lookup().findSpecial(MMTelFeature$1.class, "$$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$removeRegistrationListener", MethodType.methodType(void.class, IImsRegistrationListener.class), MMTelFeature$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                cached = Linkage$.keep(16, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(16, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Links createCallProfile in cell 17, with three int parameters after the stub.
     */
    private static ImsCallProfile site$8(final MMTelFeature$1 stub, final int sessionId, final int callSessionType, final int callType) {
        Linkage$ cached = Linkage$.cells.get(17);
        if (cached == null) {
            try {
                cached = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "createCallProfile", MethodType.methodType(ImsCallProfile.class, MMTelFeature$1.class, int.class, int.class, int.class), handle$9()), null);
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(17, null, error);
            }
        }
        try {
            // The ImsCallProfile cast fixes the invokeExact return type to match the declared site
            // type.
            return (ImsCallProfile) ((CallSite) cached.get()).getTarget().invokeExact(stub, sessionId, callSessionType, callType);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    /**
     * Cell 18 holds the private createCallProfile handle of type (int, int, int)ImsCallProfile.
     */
    private static MethodHandle handle$9() {
        Linkage$ cached = Linkage$.cells.get(18);
        if (cached == null) {
            try {
                cached = Linkage$.keep(18, MethodHandles.lookup().findSpecial(MMTelFeature$1.class, "$$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$createCallProfile", MethodType.methodType(ImsCallProfile.class, int.class, int.class, int.class), MMTelFeature$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                cached = Linkage$.keep(18, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(18, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Links createCallSession in cell 19 with two arguments. The null third argument is added only
     * inside the private body.
     */
    private static IImsCallSession site$9(final MMTelFeature$1 stub, final int sessionId, final ImsCallProfile profile) {
        Linkage$ cached = Linkage$.cells.get(19);
        if (cached == null) {
            try {
                cached = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "createCallSession", MethodType.methodType(IImsCallSession.class, MMTelFeature$1.class, int.class, ImsCallProfile.class), handle$10()), null);
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(19, null, error);
            }
        }
        try {
            return (IImsCallSession) ((CallSite) cached.get()).getTarget().invokeExact(stub, sessionId, profile);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    /**
     * Cell 20 holds the private createCallSession handle.
     */
    private static MethodHandle handle$10() {
        Linkage$ cached = Linkage$.cells.get(20);
        if (cached == null) {
            try {
                cached = Linkage$.keep(20, MethodHandles.lookup().findSpecial(MMTelFeature$1.class, "$$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$createCallSession", MethodType.methodType(IImsCallSession.class, int.class, ImsCallProfile.class), MMTelFeature$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                cached = Linkage$.keep(20, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(20, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Links getPendingCallSession in cell 21, with type (MMTelFeature$1, int,
     * String)IImsCallSession.
     */
    private static IImsCallSession site$10(final MMTelFeature$1 stub, final int sessionId, final String callId) {
        Linkage$ cached = Linkage$.cells.get(21);
        if (cached == null) {
            try {
                cached = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "getPendingCallSession", MethodType.methodType(IImsCallSession.class, MMTelFeature$1.class, int.class, String.class), handle$11()), null);
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(21, null, error);
            }
        }
        try {
            return (IImsCallSession) ((CallSite) cached.get()).getTarget().invokeExact(stub, sessionId, callId);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    /**
     * Cell 22 holds the private getPendingCallSession handle.
     */
    private static MethodHandle handle$11() {
        Linkage$ cached = Linkage$.cells.get(22);
        if (cached == null) {
            try {
                cached = Linkage$.keep(22, MethodHandles.lookup().findSpecial(MMTelFeature$1.class, "$$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$getPendingCallSession", MethodType.methodType(IImsCallSession.class, int.class, String.class), MMTelFeature$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                cached = Linkage$.keep(22, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(22, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Links getUtInterface in cell 23. A null result from the target passes straight through the
     * cast.
     */
    private static IImsUt site$11(final MMTelFeature$1 stub) {
        Linkage$ cached = Linkage$.cells.get(23);
        if (cached == null) {
            try {
                cached = Linkage$.keep(23, Linkage$.site(handle$0(), MethodHandles.lookup(), "getUtInterface", MethodType.methodType(IImsUt.class, MMTelFeature$1.class), handle$12()), null);
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(23, null, error);
            }
        }
        try {
            return (IImsUt) ((CallSite) cached.get()).getTarget().invokeExact(stub);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    /**
     * Cell 24 holds the private getUtInterface handle.
     */
    private static MethodHandle handle$12() {
        Linkage$ cached = Linkage$.cells.get(24);
        if (cached == null) {
            try {
                cached = Linkage$.keep(24, MethodHandles.lookup().findSpecial(MMTelFeature$1.class, "$$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$getUtInterface", MethodType.methodType(IImsUt.class), MMTelFeature$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                cached = Linkage$.keep(24, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(24, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Links getConfigInterface in cell 25.
     */
    private static IImsConfig site$12(final MMTelFeature$1 stub) {
        Linkage$ cached = Linkage$.cells.get(25);
        if (cached == null) {
            try {
                cached = Linkage$.keep(25, Linkage$.site(handle$0(), MethodHandles.lookup(), "getConfigInterface", MethodType.methodType(IImsConfig.class, MMTelFeature$1.class), handle$13()), null);
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(25, null, error);
            }
        }
        try {
            return (IImsConfig) ((CallSite) cached.get()).getTarget().invokeExact(stub);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    /**
     * Cell 26 holds the private getConfigInterface handle.
     */
    private static MethodHandle handle$13() {
        Linkage$ cached = Linkage$.cells.get(26);
        if (cached == null) {
            try {
                cached = Linkage$.keep(26, MethodHandles.lookup().findSpecial(MMTelFeature$1.class, "$$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$getConfigInterface", MethodType.methodType(IImsConfig.class), MMTelFeature$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                cached = Linkage$.keep(26, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(26, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Links turnOnIms in cell 27.
     */
    private static void site$13(final MMTelFeature$1 stub) {
        Linkage$ cached = Linkage$.cells.get(27);
        if (cached == null) {
            try {
                cached = Linkage$.keep(27, Linkage$.site(handle$0(), MethodHandles.lookup(), "turnOnIms", MethodType.methodType(void.class, MMTelFeature$1.class), handle$14()), null);
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(27, null, error);
            }
        }
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(stub);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    /**
     * Cell 28 holds the private turnOnIms handle.
     */
    private static MethodHandle handle$14() {
        Linkage$ cached = Linkage$.cells.get(28);
        if (cached == null) {
            try {
                cached = Linkage$.keep(28, MethodHandles.lookup().findSpecial(MMTelFeature$1.class, "$$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$turnOnIms", MethodType.methodType(void.class), MMTelFeature$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                cached = Linkage$.keep(28, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(28, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Links turnOffIms in cell 29.
     */
    private static void site$14(final MMTelFeature$1 stub) {
        Linkage$ cached = Linkage$.cells.get(29);
        if (cached == null) {
            try {
                cached = Linkage$.keep(29, Linkage$.site(handle$0(), MethodHandles.lookup(), "turnOffIms", MethodType.methodType(void.class, MMTelFeature$1.class), handle$15()), null);
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(29, null, error);
            }
        }
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(stub);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    /**
     * Cell 30 holds the private turnOffIms handle.
     */
    private static MethodHandle handle$15() {
        Linkage$ cached = Linkage$.cells.get(30);
        if (cached == null) {
            try {
                cached = Linkage$.keep(30, MethodHandles.lookup().findSpecial(MMTelFeature$1.class, "$$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$turnOffIms", MethodType.methodType(void.class), MMTelFeature$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                cached = Linkage$.keep(30, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(30, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Links getEcbmInterface in cell 31.
     */
    private static IImsEcbm site$15(final MMTelFeature$1 stub) {
        Linkage$ cached = Linkage$.cells.get(31);
        if (cached == null) {
            try {
                cached = Linkage$.keep(31, Linkage$.site(handle$0(), MethodHandles.lookup(), "getEcbmInterface", MethodType.methodType(IImsEcbm.class, MMTelFeature$1.class), handle$16()), null);
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(31, null, error);
            }
        }
        try {
            return (IImsEcbm) ((CallSite) cached.get()).getTarget().invokeExact(stub);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    /**
     * Cell 32 holds the private getEcbmInterface handle.
     */
    private static MethodHandle handle$16() {
        Linkage$ cached = Linkage$.cells.get(32);
        if (cached == null) {
            try {
                cached = Linkage$.keep(32, MethodHandles.lookup().findSpecial(MMTelFeature$1.class, "$$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$getEcbmInterface", MethodType.methodType(IImsEcbm.class), MMTelFeature$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                cached = Linkage$.keep(32, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(32, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Links setUiTTYMode in cell 33, with type (MMTelFeature$1, int, Message)void.
     */
    private static void site$16(final MMTelFeature$1 stub, final int uiTtyMode, final Message onComplete) {
        Linkage$ cached = Linkage$.cells.get(33);
        if (cached == null) {
            try {
                cached = Linkage$.keep(33, Linkage$.site(handle$0(), MethodHandles.lookup(), "setUiTTYMode", MethodType.methodType(void.class, MMTelFeature$1.class, int.class, Message.class), handle$17()), null);
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(33, null, error);
            }
        }
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(stub, uiTtyMode, onComplete);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    /**
     * Cell 34 holds the private setUiTTYMode handle.
     */
    private static MethodHandle handle$17() {
        Linkage$ cached = Linkage$.cells.get(34);
        if (cached == null) {
            try {
                cached = Linkage$.keep(34, MethodHandles.lookup().findSpecial(MMTelFeature$1.class, "$$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$setUiTTYMode", MethodType.methodType(void.class, int.class, Message.class), MMTelFeature$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                cached = Linkage$.keep(34, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(34, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Links getMultiEndpointInterface in cell 35.
     */
    private static IImsMultiEndpoint site$17(final MMTelFeature$1 stub) {
        Linkage$ cached = Linkage$.cells.get(35);
        if (cached == null) {
            try {
                cached = Linkage$.keep(35, Linkage$.site(handle$0(), MethodHandles.lookup(), "getMultiEndpointInterface", MethodType.methodType(IImsMultiEndpoint.class, MMTelFeature$1.class), handle$18()), null);
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(35, null, error);
            }
        }
        try {
            return (IImsMultiEndpoint) ((CallSite) cached.get()).getTarget().invokeExact(stub);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    /**
     * Cell 36 holds the private getMultiEndpointInterface handle.
     */
    private static MethodHandle handle$18() {
        Linkage$ cached = Linkage$.cells.get(36);
        if (cached == null) {
            try {
                cached = Linkage$.keep(36, MethodHandles.lookup().findSpecial(MMTelFeature$1.class, "$$robo$$android_telephony_ims_compat_feature_MMTelFeature_1$getMultiEndpointInterface", MethodType.methodType(IImsMultiEndpoint.class), MMTelFeature$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                cached = Linkage$.keep(36, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(36, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Produces the value stored in __robo_data__. Its site lives in cell 37 and is bootstrapped by
     * handle$19 rather than handle$0.
     */
    private static Object site$18(final MMTelFeature$1 stub) {
        Linkage$ cached = Linkage$.cells.get(37);
        if (cached == null) {
            try {
                // Only three bootstrap arguments are passed, with no target handle, because
                // bootstrapInit takes just lookup, name and type. args[2] is still the MethodType
                // that Linkage$.site checks.
                cached = Linkage$.keep(37, Linkage$.site(handle$19(), MethodHandles.lookup(), "initializing", MethodType.methodType(Object.class, MMTelFeature$1.class)), null);
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(37, null, error);
            }
        }
        try {
            return (Object) ((CallSite) cached.get()).getTarget().invokeExact(stub);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    /**
     * Cell 38, the last of the 39 cells, holds the bootstrapInit handle of type (Lookup, String,
     * MethodType)CallSite. Unlike handle$0, no argument is bound.
     */
    private static MethodHandle handle$19() {
        Linkage$ cached = Linkage$.cells.get(38);
        if (cached == null) {
            try {
                cached = Linkage$.keep(38, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class })), null);
            }
            catch (ReflectiveOperationException error) {
                cached = Linkage$.keep(38, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                cached = Linkage$.keep(38, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    // Caches each resolved call site or method handle, or the linkage error it raised.
    private static final class Linkage$
    {
        /**
         * Static, so it is shared by every instance. Index i holds at most one entry, and once
         * that entry is set it is never replaced.
         */
        static final AtomicReferenceArray<Linkage$> cells;
        /**
         * A CallSite or MethodHandle on success, and null when resolution failed.
         */
        final Object value;
        /**
         * When set, get throws it instead of returning value.
         */
        final LinkageError error;
        
        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet only stores into an empty cell. If two threads link the same cell at once,
         * both read back the first stored entry, so every caller uses one shared result. For
         * example, if threads A and B both resolve cell 3 and A stores first, B's entry is dropped
         * and B returns A's.
         */
        static Linkage$ keep(final int cell, final Object value, final LinkageError error) {
            Linkage$.cells.compareAndSet(cell, null, new Linkage$(value, error));
            return Linkage$.cells.get(cell);
        }
        
        /**
         * A failed cell keeps failing: each call rethrows the same stored error, and resolution is
         * not retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Runs a bootstrap handle with args ordered as lookup, name, type, then any extra handle,
         * and checks that the result is a CallSite whose target type equals args[2].
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                // invokeWithArguments spreads the array, so site$1's four values become
                // bootstrap's four remaining parameters after the bound 0.
                final Object result = bootstrap.invokeWithArguments(args);
                // ClassCastException and WrongMethodTypeException raised here are not Errors, so
                // the second catch wraps them in BootstrapMethodError.
                if (!CallSite.class.isInstance(result)) {
                    throw new ClassCastException();
                }
                // A bootstrap that returns a site typed differently from the requested MethodType
                // is rejected here. Otherwise the later invokeExact on that site would fail on
                // every call.
                if (!CallSite.class.cast(result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                // BootstrapMethodError is a LinkageError, so any failure wrapped here gets cached
                // in the calling site$N's cell.
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Class<?> type = Class.class.cast(args[2]);
                return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /**
         * Converts a reflective lookup failure into a LinkageError for caching. If the exception's
         * cause is already a LinkageError, that cause is returned as is.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            // IncompatibleClassChangeError is the fallback. The three checks below replace it for
            // access, method and field failures, so a NoSuchMethodException becomes a
            // NoSuchMethodError.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself, so the stack trace still shows where the lookup failed.
            error.initCause((e.getCause() == null) ? e : e.getCause());
            return error;
        }
        
        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
        
        static {
            // 39 cells cover indices 0 to 38. Cell 0 is the constructor site, cells 1 and 2 are
            // the shared bootstrap handle and the constructor target, cells 3 to 36 pair each site
            // with its target, and cells 37 and 38 serve initialization. Adding a site needs a
            // bigger array.
            cells = new AtomicReferenceArray<Linkage$>(39);
        }
    }
}
