/*
 * Asks the account service whether a credentials update is suggested for an account and status
 * token, and turns the reply bundle into a Boolean, as a Future2Task. The constructor stores
 * manager, account and token, runs the Future2Task constructor, sets per-instance data through
 * $$robo$init, then calls constructorSite. doWork and bundleToResult each go through a site method
 * that links a call site once via the InvokeDynamicSupport bootstrap, passing the matching private
 * $$robo$$ body, and then invokes its target. Call sites, handles and link errors live in the
 * static Linkage.cells array, slots 0 to 8, shared by every instance.
 */
package android.accounts;

import static java.lang.invoke.MethodHandles.lookup;
import static java.lang.invoke.MethodType.methodType;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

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
 * The Boolean type argument fixes what bundleToResult returns; ShadowedObject is served by
 * $$robo$getData.
 */
public class AccountManager$24 extends AccountManager.Future2Task<Boolean>
    implements ShadowedObject
{
 
    /**
     * Empty body, used only as the handle in cell 2. Its five parameters must equal
     * constructorBodyType, or linking fails with a NoSuchMethodError that stays cached.
     */
    private void $$robo$$android_accounts_AccountManager_24$__constructor__(AccountManager manager, Handler handler, AccountManagerCallback callback, Account targetAccount, String token)
    {
    }
 
    /**
     * Private body reached through doWorkBodyHandle. It sends the inherited mResponse with the
     * stored account and status token, and any RemoteException passes out unchanged through
     * Linkage.pass.
     */
    private final void $$robo$$android_accounts_AccountManager_24$doWork()
      throws RemoteException
    {accountManager.mService.isCredentialsUpdateSuggested(mResponse, account, statusToken);
    }
 
    /**
     * Turns the service reply into the task result. Example: a bundle holding booleanResult=true
     * yields Boolean.TRUE; one without that key throws AuthenticatorException.
     */
    private final Boolean $$robo$$android_accounts_AccountManager_24$bundleToResult(Bundle bundle)
      throws AuthenticatorException
    {
      // Presence is tested first because getBoolean returns false for a missing key, which would
      // look like a real false answer.
      if (!bundle.containsKey("booleanResult")) {
        throw new AuthenticatorException("no result in response");
      }
      // Boolean.valueOf hands back the shared TRUE or FALSE instance. A key holding a non-boolean
      // value reads as false here.
      return Boolean.valueOf(bundle.getBoolean("booleanResult"));
    }
 
 
    /**
     * Forwards its five arguments unchanged to the empty $$robo$$ constructor body.
     */
    private void __constructor__(AccountManager manager, Handler handler, AccountManagerCallback callback, Account targetAccount, String token)
    {
        $$robo$$android_accounts_AccountManager_24$__constructor__(manager,  handler,  callback,  targetAccount, token);
    }
 
 
 
 
 
    /**
     * Steps run in this order: the three fields are set, the Future2Task constructor gets handler
     * and callback, and $$robo$init fills __robo_data__. After that, constructorSite receives all
     * five arguments again.
     */
    AccountManager$24(AccountManager manager, Handler handler, AccountManagerCallback callback, Account targetAccount, String token) {
accountManager = manager;
account = targetAccount;
statusToken = token;
// Qualified superclass call: Future2Task is an inner class of AccountManager, so manager becomes
// the enclosing instance of that part.
manager.super(handler, callback);
$$robo$init();
constructorSite(this,  manager,  handler,  callback, targetAccount, token);
}
 
    /**
     * Forwards to doWorkSite, so whatever target the call site in cell 3 holds is what runs.
     */
    @Override
    public void doWork()
      throws RemoteException
    {doWorkSite(this);
    }

 
    /**
     * Forwards to bundleToResultSite, whose cell 5 target produces the Boolean. A checked
     * AuthenticatorException from the body reaches the caller unwrapped via Linkage.pass.
     */
    @Override
    public Boolean bundleToResult(Bundle bundle)
      throws AuthenticatorException
    {return bundleToResultSite(this, bundle);
    }

 

/**
 * Null until $$robo$init stores the initSite result; $$robo$getData returns it as it stands.
 */
public Object __robo_data__; @Override public Object $$robo$getData() { return __robo_data__; } 
/**
 * Constructor arguments read by the doWork body: the manager whose mService is called, the account
 * and the status token.
 */
AccountManager accountManager;
Account account;
String statusToken;
public AccountManager$24() { ((AccountManager) null).super(null, null); $$robo$init(); }
/**
 * $$robo$init sets __robo_data__ only once per instance. Every site method links lazily and calls
 * invokeExact, so the static types passed must equal the declared MethodType; bundleToResultSite
 * casts its result to Boolean for that reason. Cells hold: 0 constructor site, 1 bootstrap handle,
 * 2 constructor body, 3 doWork site, 4 doWork body, 5 bundleToResult site, 6 bundleToResult body,
 * 7 init site, 8 bootstrapInit handle. makeCallSite rejects a call site whose target type differs
 * from the given type.
 */
@Override protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = initSite(this); } } private static void constructorSite(AccountManager$24 self, AccountManager manager, Handler handler, AccountManagerCallback callback, Account targetAccount, String token) { Linkage linked = Linkage.cells.get(0); if (linked == null) { try { linked = Linkage.keep(0, Linkage.makeCallSite(bootstrapHandle(), lookup(), "__constructor__", constructorType(), constructorBodyHandle()), null); } catch (LinkageError error) { linked = Linkage.keep(0, null, error); } } try { ((CallSite) linked.get()).getTarget().invokeExact(self, manager, handler, callback, targetAccount, token); } catch (Throwable thrown) { throw Linkage.pass(thrown); } } private static MethodHandle bootstrapHandle() { Linkage linked = Linkage.cells.get(1); if (linked == null) { try { linked = Linkage.keep(1, MethodHandles.insertArguments(lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(1, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(1, null, error); } } return (MethodHandle) linked.get(); } private static MethodType bootstrapType() { Class<?>[] parameters = { Lookup.class, String.class, MethodType.class, MethodHandle.class }; return methodType(CallSite.class, parameters); } private static MethodType constructorType() { Class<?>[] parameters = { AccountManager$24.class, AccountManager.class, Handler.class, AccountManagerCallback.class, Account.class, String.class }; return methodType(void.class, parameters); } private static MethodHandle constructorBodyHandle() { Linkage linked = Linkage.cells.get(2); if (linked == null) { try { linked = Linkage.keep(2, lookup().findSpecial(AccountManager$24.class, "$$robo$$android_accounts_AccountManager_24$__constructor__", constructorBodyType(), AccountManager$24.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(2, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(2, null, error); } } return (MethodHandle) linked.get(); } private static MethodType constructorBodyType() { Class<?>[] parameters = { AccountManager.class, Handler.class, AccountManagerCallback.class, Account.class, String.class }; return methodType(void.class, parameters); } private static void doWorkSite(AccountManager$24 self) { Linkage linked = Linkage.cells.get(3); if (linked == null) { try { linked = Linkage.keep(3, Linkage.makeCallSite(bootstrapHandle(), lookup(), "doWork", doWorkSiteType(), doWorkBodyHandle()), null); } catch (LinkageError error) { linked = Linkage.keep(3, null, error); } } try { ((CallSite) linked.get()).getTarget().invokeExact(self); } catch (Throwable thrown) { throw Linkage.pass(thrown); } } private static MethodType doWorkSiteType() { Class<?>[] parameters = { AccountManager$24.class }; return methodType(void.class, parameters); } private static MethodHandle doWorkBodyHandle() { Linkage linked = Linkage.cells.get(4); if (linked == null) { try { linked = Linkage.keep(4, lookup().findSpecial(AccountManager$24.class, "$$robo$$android_accounts_AccountManager_24$doWork", doWorkBodyType(), AccountManager$24.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(4, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(4, null, error); } } return (MethodHandle) linked.get(); } private static MethodType doWorkBodyType() { Class<?>[] parameters = {}; return methodType(void.class, parameters); } private static Boolean bundleToResultSite(AccountManager$24 self, Bundle bundle) { Linkage linked = Linkage.cells.get(5); if (linked == null) { try { linked = Linkage.keep(5, Linkage.makeCallSite(bootstrapHandle(), lookup(), "bundleToResult", bundleToResultSiteType(), bundleToResultBodyHandle()), null); } catch (LinkageError error) { linked = Linkage.keep(5, null, error); } } try { return (Boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, bundle); } catch (Throwable thrown) { throw Linkage.pass(thrown); } } private static MethodType bundleToResultSiteType() { Class<?>[] parameters = { AccountManager$24.class, Bundle.class }; return methodType(Boolean.class, parameters); } private static MethodHandle bundleToResultBodyHandle() { Linkage linked = Linkage.cells.get(6); if (linked == null) { try { linked = Linkage.keep(6, lookup().findSpecial(AccountManager$24.class, "$$robo$$android_accounts_AccountManager_24$bundleToResult", bundleToResultBodyType(), AccountManager$24.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(6, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(6, null, error); } } return (MethodHandle) linked.get(); } private static MethodType bundleToResultBodyType() { Class<?>[] parameters = { Bundle.class }; return methodType(Boolean.class, parameters); } private static Object initSite(AccountManager$24 self) { Linkage linked = Linkage.cells.get(7); if (linked == null) { try { linked = Linkage.keep(7, Linkage.makeCallSite(bootstrapInitHandle(), lookup(), "initializing", initSiteType()), null); } catch (LinkageError error) { linked = Linkage.keep(7, null, error); } } try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self); } catch (Throwable thrown) { throw Linkage.pass(thrown); } } private static MethodHandle bootstrapInitHandle() { Linkage linked = Linkage.cells.get(8); if (linked == null) { try { linked = Linkage.keep(8, lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(8, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(8, null, error); } } return (MethodHandle) linked.get(); } private static MethodType bootstrapInitType() { Class<?>[] parameters = { Lookup.class, String.class, MethodType.class }; return methodType(CallSite.class, parameters); } private static MethodType initSiteType() { Class<?>[] parameters = { AccountManager$24.class }; return methodType(Object.class, parameters); } private static final class Linkage {   final Object value;

         /**
          * A non-null error makes get throw it on every call, so a link failure in any cell
          * repeats rather than relinking.
          */
         final LinkageError error;

         /**
          * Nine slots, matching indexes 0 to 8; each is written at most once, through keep.
          */
         static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

         /**
          * Holds exactly one outcome: a value with a null error, or a null value with the error.
          */
         Linkage(Object value, LinkageError error) {      this.value = value;      this.error = error;   }

         /**
          * Only the first compareAndSet into an empty slot succeeds, and the slot is read back
          * afterwards. Example: if two threads link cell 5 together, both get the first stored
          * bundleToResult call site, and the second one built is discarded.
          */
         static Linkage keep(int index, Object value, LinkageError error) {      cells.compareAndSet(index, null, new Linkage(value, error));      return cells.get(index);   }

         /**
          * Returns the cached handle or call site, or throws the cached LinkageError.
          */
         Object get() {      if (error != null)throw error;      return value;   }

         // Does a few upfront checks to enforce invokedynamic requirements.
         static Object makeCallSite(MethodHandle bootstrap, Object... arguments) {      try {         Object result = bootstrap.invokeWithArguments(arguments);         if (!(result instanceof CallSite)) throw new ClassCastException();         if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();         return result;      } catch (Error error) {         throw error;      } catch (Throwable t) {         throw new BootstrapMethodError(t);      }   }

         static Object constant(MethodHandle bootstrap, Object... arguments) {      try {         if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class)             throw new BootstrapMethodError();         MethodHandle identity = MethodHandles.identity((Class<?>) arguments[2]);         Object result = bootstrap.invokeWithArguments(arguments);         return identity.invoke(result);      } catch (Error error) {         throw error;      } catch (Throwable t) {         throw new BootstrapMethodError(t);      }   }

         /**
          * Converts a reflective lookup failure into the matching LinkageError subtype, or returns
          * its LinkageError cause directly. The new error keeps the message, and its cause is the
          * original cause when there is one, else the exception itself.
          */
         static LinkageError failure(ReflectiveOperationException exception) {      if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());      if (exception instanceof IllegalAccessException)         error = new IllegalAccessError(exception.getMessage());      if (exception instanceof NoSuchMethodException)          error = new NoSuchMethodError(exception.getMessage());      if (exception instanceof NoSuchFieldException)          error = new NoSuchFieldError(exception.getMessage());      error.initCause(exception.getCause() == null ? exception : exception.getCause());      return error;   }

         /**
          * Sneaky rethrow: the unchecked cast lets checked exceptions such as RemoteException or
          * AuthenticatorException pass out of site methods that declare none. The call always
          * throws, so its RuntimeException return is never produced.
          */
         static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {      throw (T) throwable;   } }
}
