/*
 * Runs an account-service request that finishes a session for a given user, as an AmsTask. The
 * constructor stores its arguments in fields, runs the AmsTask constructor, fills per-instance
 * data through $$robo$init and then calls constructorSite. The public doWork goes through
 * doWorkSite, whose call site is built by the InvokeDynamicSupport bootstrap with the private
 * $$robo$$ doWork body as its last argument. Call sites, method handles and link errors are cached
 * in the static Linkage.cells array, slots 0 to 6, which every instance shares.
 */
package android.accounts;

import static java.lang.invoke.MethodHandles.lookup;
import static java.lang.invoke.MethodType.methodType;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.UserHandle;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Serves ShadowedObject through $$robo$getData, which returns the object initSite produced for
 * this instance.
 */
public class AccountManager$23 extends AccountManager.AmsTask
    implements ShadowedObject
{
 
    /**
     * Empty body reached only as the handle in cell 2. Its parameter list must equal
     * constructorBodyType, or findSpecial fails and failure turns that into a NoSuchMethodError
     * cached for every later construction.
     */
    private void $$robo$$android_accounts_AccountManager_23$__constructor__(AccountManager manager, Activity parentActivity, Handler handler, AccountManagerCallback callback, Bundle bundle, Activity callerActivity, Bundle infoBundle, UserHandle handle)
    {
    }
 
    /**
     * Private body behind doWork, found by findSpecial in doWorkBodyHandle. A null caller activity
     * is sent as the flag false, the user as the int from userHandle.getIdentifier(), and
     * mResponse is inherited from AmsTask. A RemoteException leaves unchanged through the call
     * site and Linkage.pass.
     */
    private final void $$robo$$android_accounts_AccountManager_23$doWork()
      throws RemoteException
    {accountManager.mService.finishSessionAsUser(mResponse, sessionBundle, activity != null, appInfo, userHandle.getIdentifier());
    }
 
 
 
    private void __constructor__(AccountManager manager, Activity parentActivity, Handler handler, AccountManagerCallback callback, Bundle bundle, Activity callerActivity, Bundle infoBundle, UserHandle handle)
    {
        $$robo$$android_accounts_AccountManager_23$__constructor__(manager,  parentActivity,  handler,  callback,  bundle,  callerActivity,  infoBundle, handle);
    }
 
 
 
 
 
    /**
     * Steps run in this order: the five fields are set, the AmsTask constructor gets
     * parentActivity, handler and callback, and $$robo$init fills __robo_data__. Only then does
     * constructorSite receive all eight arguments again.
     */
    AccountManager$23(AccountManager manager, Activity parentActivity, Handler handler, AccountManagerCallback callback, Bundle bundle, Activity callerActivity, Bundle infoBundle, UserHandle handle) {
accountManager = manager;
sessionBundle = bundle;
activity = callerActivity;
appInfo = infoBundle;
userHandle = handle;
// Qualified superclass call: AmsTask is an inner class of AccountManager, so manager becomes the
// enclosing instance of the AmsTask part.
manager.super(parentActivity, handler, callback);
$$robo$init();
constructorSite(this,  manager,  parentActivity,  handler, callback, bundle, callerActivity, infoBundle,  handle);
}
 
    /**
     * Only forwards to doWorkSite, so what runs is whatever target the call site in cell 3 holds
     * after the bootstrap linked it.
     */
    @Override
    public void doWork()
      throws RemoteException
    {doWorkSite(this);
    }
 

/**
 * Stays null until $$robo$init stores what initSite returns; $$robo$getData reads it without
 * initializing anything.
 */
public Object __robo_data__; @Override public Object $$robo$getData() { return __robo_data__; } 
/**
 * Constructor arguments kept for the doWork body: the manager whose mService is called, the
 * session bundle, the activity tested for null, the app-info bundle and the user handle.
 */
AccountManager accountManager;
Bundle sessionBundle;
Activity activity;
Bundle appInfo;
UserHandle userHandle;
public AccountManager$23() { ((AccountManager) null).super(null, null, null); $$robo$init(); }
/**
 * $$robo$init calls initSite only while __robo_data__ is null, so repeat calls keep the first
 * value. Each site method reads its cell, links on first use and calls getTarget().invokeExact, so
 * types must match the MethodType exactly. Cells hold: 0 constructor site, 1 bootstrap handle, 2
 * constructor body, 3 doWork site, 4 doWork body, 5 init site, 6 bootstrapInit handle.
 * bootstrapHandle appends an int parameter to the bootstrap type and binds 0 at position 4. That
 * leaves the four arguments makeCallSite passes: lookup, name, type and body handle.
 */
@Override protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = initSite(this); } } private static void constructorSite(AccountManager$23 self, AccountManager manager, Activity parentActivity, Handler handler, AccountManagerCallback callback, Bundle bundle, Activity callerActivity, Bundle infoBundle, UserHandle handle) { Linkage linked = Linkage.cells.get(0); if (linked == null) { try { linked = Linkage.keep(0, Linkage.makeCallSite(bootstrapHandle(), lookup(), "__constructor__", constructorType(), constructorBodyHandle()), null); } catch (LinkageError error) { linked = Linkage.keep(0, null, error); } } try { ((CallSite) linked.get()).getTarget().invokeExact(self, manager, parentActivity, handler, callback, bundle, callerActivity, infoBundle, handle); } catch (Throwable thrown) { throw Linkage.pass(thrown); } } private static MethodHandle bootstrapHandle() { Linkage linked = Linkage.cells.get(1); if (linked == null) { try { linked = Linkage.keep(1, MethodHandles.insertArguments(lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(1, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(1, null, error); } } return (MethodHandle) linked.get(); } private static MethodType bootstrapType() { Class<?>[] parameters = { Lookup.class, String.class, MethodType.class, MethodHandle.class }; return methodType(CallSite.class, parameters); } private static MethodType constructorType() { Class<?>[] parameters = { AccountManager$23.class, AccountManager.class, Activity.class, Handler.class, AccountManagerCallback.class, Bundle.class, Activity.class, Bundle.class, UserHandle.class }; return methodType(void.class, parameters); } private static MethodHandle constructorBodyHandle() { Linkage linked = Linkage.cells.get(2); if (linked == null) { try { linked = Linkage.keep(2, lookup().findSpecial(AccountManager$23.class, "$$robo$$android_accounts_AccountManager_23$__constructor__", constructorBodyType(), AccountManager$23.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(2, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(2, null, error); } } return (MethodHandle) linked.get(); } private static MethodType constructorBodyType() { Class<?>[] parameters = { AccountManager.class, Activity.class, Handler.class, AccountManagerCallback.class, Bundle.class, Activity.class, Bundle.class, UserHandle.class }; return methodType(void.class, parameters); } private static void doWorkSite(AccountManager$23 self) { Linkage linked = Linkage.cells.get(3); if (linked == null) { try { linked = Linkage.keep(3, Linkage.makeCallSite(bootstrapHandle(), lookup(), "doWork", doWorkSiteType(), doWorkBodyHandle()), null); } catch (LinkageError error) { linked = Linkage.keep(3, null, error); } } try { ((CallSite) linked.get()).getTarget().invokeExact(self); } catch (Throwable thrown) { throw Linkage.pass(thrown); } } private static MethodType doWorkSiteType() { Class<?>[] parameters = { AccountManager$23.class }; return methodType(void.class, parameters); } private static MethodHandle doWorkBodyHandle() { Linkage linked = Linkage.cells.get(4); if (linked == null) { try { linked = Linkage.keep(4, lookup().findSpecial(AccountManager$23.class, "$$robo$$android_accounts_AccountManager_23$doWork", doWorkBodyType(), AccountManager$23.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(4, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(4, null, error); } } return (MethodHandle) linked.get(); } private static MethodType doWorkBodyType() { Class<?>[] parameters = {}; return methodType(void.class, parameters); } private static Object initSite(AccountManager$23 self) { Linkage linked = Linkage.cells.get(5); if (linked == null) { try { linked = Linkage.keep(5, Linkage.makeCallSite(bootstrapInitHandle(), lookup(), "initializing", initSiteType()), null); } catch (LinkageError error) { linked = Linkage.keep(5, null, error); } } try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self); } catch (Throwable thrown) { throw Linkage.pass(thrown); } } private static MethodHandle bootstrapInitHandle() { Linkage linked = Linkage.cells.get(6); if (linked == null) { try { linked = Linkage.keep(6, lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(6, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(6, null, error); } } return (MethodHandle) linked.get(); } private static MethodType bootstrapInitType() { Class<?>[] parameters = { Lookup.class, String.class, MethodType.class }; return methodType(CallSite.class, parameters); } private static MethodType initSiteType() { Class<?>[] parameters = { AccountManager$23.class }; return methodType(Object.class, parameters); } private static final class Linkage {   final Object value;

         /**
          * When set, get rethrows this same error on every call, so a failed link stays cached and
          * is never retried.
          */
         final LinkageError error;

         /**
          * One slot per cell index 0 to 6. Each slot goes from null to a Linkage once and then
          * never changes.
          */
         static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

         Linkage(Object value, LinkageError error) {      this.value = value;      this.error = error;   }

         /**
          * compareAndSet stores only into an empty slot, and the slot is read back afterwards.
          * Callers racing on one index therefore all get the first stored Linkage. Example: two
          * threads both call keep(3, ...); one store wins, and both return that call site.
          */
         static Linkage keep(int index, Object value, LinkageError error) {      cells.compareAndSet(index, null, new Linkage(value, error));      return cells.get(index);   }

         Object get() {      if (error != null)throw error;      return value;   }

         // Does a few upfront checks to enforce invokedynamic requirements.
         static Object makeCallSite(MethodHandle bootstrap, Object... arguments) {      try {         Object result = bootstrap.invokeWithArguments(arguments);         if (!(result instanceof CallSite)) throw new ClassCastException();         if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();         return result;      } catch (Error error) {         throw error;      } catch (Throwable t) {         throw new BootstrapMethodError(t);      }   }

         static Object constant(MethodHandle bootstrap, Object... arguments) {      try {         if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class)             throw new BootstrapMethodError();         MethodHandle identity = MethodHandles.identity((Class<?>) arguments[2]);         Object result = bootstrap.invokeWithArguments(arguments);         return identity.invoke(result);      } catch (Error error) {         throw error;      } catch (Throwable t) {         throw new BootstrapMethodError(t);      }   }

         /**
          * Maps a lookup failure to a LinkageError. A LinkageError cause is returned as is.
          * Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
          * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
          * else becomes IncompatibleClassChangeError, keeping the message. Example: findSpecial on
          * an absent body name throws NoSuchMethodException, which is stored as a
          * NoSuchMethodError with that exception as cause.
          */
         static LinkageError failure(ReflectiveOperationException exception) {      if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());      if (exception instanceof IllegalAccessException)         error = new IllegalAccessError(exception.getMessage());      if (exception instanceof NoSuchMethodException)          error = new NoSuchMethodError(exception.getMessage());      if (exception instanceof NoSuchFieldException)          error = new NoSuchFieldError(exception.getMessage());      error.initCause(exception.getCause() == null ? exception : exception.getCause());      return error;   }

         /**
          * The cast to the type variable lets any Throwable, checked ones included, leave the site
          * methods unwrapped although they declare nothing. It never returns; the RuntimeException
          * return type only lets callers write throw Linkage.pass(...).
          */
         static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {      throw (T) throwable;   } }
}
