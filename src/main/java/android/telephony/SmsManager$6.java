/*
 * Acts as an IIntegerConsumer binder stub that takes one integer result and forwards it to
 * SmsManager.sendResolverResult, together with the SubscriptionResolverResult captured at
 * construction and a final argument of true. The two-argument constructor stores manager and
 * resolverResult in fields first, then fills __robo_data__ and dispatches the empty constructor
 * body through a call site. Construction and accept each go through a static invoke helper, which
 * links a Robolectric InvokeDynamicSupport call site on first use and caches it, or its linkage
 * error, in Linkage.cells at a fixed index.
 */
package android.telephony;

import com.android.internal.telephony.IIntegerConsumer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SmsManager$6 extends IIntegerConsumer.Stub implements ShadowedObject{
public Object __robo_data__;
private void __constructor__(SmsManager manager,SmsManager.SubscriptionResolverResult resolverResult){$$robo$$android_telephony_SmsManager_6$__constructor__(manager,resolverResult);}
/**
 * Set only by the two-argument constructor and read by accept; the no-argument constructor leaves
 * both fields null.
 */
SmsManager manager;
SmsManager.SubscriptionResolverResult resolverResult;
/**
 * The fields are assigned before the constructor call site is dispatched, so they are already in
 * place when the empty __constructor__ body is reached.
 */
SmsManager$6(SmsManager manager,SmsManager.SubscriptionResolverResult resolverResult){super();this.manager=manager;this.resolverResult=resolverResult;$$robo$init();invokeConstructor(this,manager,resolverResult);}
/**
 * Every result delivered to this stub goes through cell 3's call site to the private accept body.
 */
@java.lang.Override
public void accept(int n){invokeAccept(this,n);}
/**
 * The null check keeps the first value, so a second call after __robo_data__ is already set leaves
 * it unchanged.
 */
@java.lang.Override
protected void $$robo$init(){if(__robo_data__==null){__robo_data__=invokeInitializing(this);}}
@java.lang.Override
public Object $$robo$getData(){return __robo_data__;}
private void $$robo$$android_telephony_SmsManager_6$__constructor__(SmsManager manager,SmsManager.SubscriptionResolverResult resolverResult){}
/**
 * Passes the received integer on with the stored manager and resolverResult, always with true as
 * the last argument.
 */
private final void $$robo$$android_telephony_SmsManager_6$accept(int n){manager.sendResolverResult(resolverResult,n,true);}
/**
 * Runs only $$robo$init; it neither sets the fields nor dispatches the constructor call site.
 */
public SmsManager$6(){$$robo$init();}
private static void invokeConstructor(SmsManager$6 _this,SmsManager manager,SmsManager.SubscriptionResolverResult resolverResult){Linkage linked=Linkage.cells.get(0);
    if(linked==null){try{linked=Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorImplHandle()),null);}catch(LinkageError e){linked=Linkage.keep(0,null,e);}}
    // Cell 0 holds the constructor site once it is linked. A LinkageError from linking is cached
    // there, so every later construction rethrows it. The three arguments must keep the exact
    // static types of constructorType for invokeExact.
    try{((CallSite)linked.get()).getTarget().invokeExact(_this,manager,resolverResult);}catch(Throwable t){throw Linkage.pass(t);}}
private static MethodHandle bootstrapHandle(){Linkage linked=Linkage.cells.get(1);
    // The bootstrap lookup takes an extra int parameter, which insertArguments fixes to 0 at
    // position 4, leaving a four-argument handle for Linkage.site.
    if(linked==null){try{linked=Linkage.keep(1,MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType().appendParameterTypes(int.class)), 4, 0),null);}catch(ReflectiveOperationException e){linked=Linkage.keep(1,null,Linkage.failure(e));}catch(LinkageError e){linked=Linkage.keep(1,null,e);}}
    return(MethodHandle)linked.get();}
private static MethodType bootstrapType(){return MethodType.methodType(CallSite.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class});}
private static MethodType constructorType(){return MethodType.methodType(void.class,new Class<?>[]{SmsManager$6.class,SmsManager.class,SmsManager.SubscriptionResolverResult.class});}
private static MethodHandle constructorImplHandle(){Linkage linked=Linkage.cells.get(2);
    // findSpecial prepends the receiver type. (SmsManager,SubscriptionResolverResult)void becomes
    // (SmsManager$6,SmsManager,SubscriptionResolverResult)void, equal to constructorType, so the
    // type check in Linkage.site succeeds.
    if(linked==null){try{linked=Linkage.keep(2,MethodHandles.lookup().findSpecial(SmsManager$6.class,"$$robo$$android_telephony_SmsManager_6$__constructor__",constructorImplType(),SmsManager$6.class),null);}catch(ReflectiveOperationException e){linked=Linkage.keep(2,null,Linkage.failure(e));}catch(LinkageError e){linked=Linkage.keep(2,null,e);}}
    return(MethodHandle)linked.get();}
private static MethodType constructorImplType(){return MethodType.methodType(void.class,new Class<?>[]{SmsManager.class,SmsManager.SubscriptionResolverResult.class});}
private static void invokeAccept(SmsManager$6 _this,int n){Linkage linked=Linkage.cells.get(3);
    if(linked==null){try{linked=Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"accept",acceptType(),acceptImplHandle()),null);}catch(LinkageError e){linked=Linkage.keep(3,null,e);}}
    // The exact type is (SmsManager$6,int)void, so n must stay a primitive int. Any exception from
    // sendResolverResult reaches the binder caller unchanged through Linkage.pass.
    try{((CallSite)linked.get()).getTarget().invokeExact(_this,n);}catch(Throwable t){throw Linkage.pass(t);}}
private static MethodType acceptType(){return MethodType.methodType(void.class,new Class<?>[]{SmsManager$6.class,int.class});}
private static MethodHandle acceptImplHandle(){Linkage linked=Linkage.cells.get(4);
    if(linked==null){try{linked=Linkage.keep(4,MethodHandles.lookup().findSpecial(SmsManager$6.class,"$$robo$$android_telephony_SmsManager_6$accept",acceptImplType(),SmsManager$6.class),null);}catch(ReflectiveOperationException e){linked=Linkage.keep(4,null,Linkage.failure(e));}catch(LinkageError e){linked=Linkage.keep(4,null,e);}}
    return(MethodHandle)linked.get();}
private static MethodType acceptImplType(){return MethodType.methodType(void.class,new Class<?>[]{int.class});}
private static Object invokeInitializing(SmsManager$6 _this){Linkage linked=Linkage.cells.get(5);
    // The init site has no implementation handle. Its target must be (SmsManager$6)Object, and
    // that object becomes __robo_data__.
    if(linked==null){try{linked=Linkage.keep(5,Linkage.site(bootstrapInitHandle(),MethodHandles.lookup(),"initializing",initializingType()),null);}catch(LinkageError e){linked=Linkage.keep(5,null,e);}}
    try{return(Object)((CallSite)linked.get()).getTarget().invokeExact(_this);}catch(Throwable t){throw Linkage.pass(t);}}
private static MethodHandle bootstrapInitHandle(){Linkage linked=Linkage.cells.get(6);
    if(linked==null){try{linked=Linkage.keep(6,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",bootstrapInitType()),null);}catch(ReflectiveOperationException e){linked=Linkage.keep(6,null,Linkage.failure(e));}catch(LinkageError e){linked=Linkage.keep(6,null,e);}}
    return(MethodHandle)linked.get();}
private static MethodType bootstrapInitType(){return MethodType.methodType(CallSite.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class});}
private static MethodType initializingType(){return MethodType.methodType(Object.class,new Class<?>[]{SmsManager$6.class});}
// Lazily links and caches the call sites and handles used in place of invokedynamic.
private static final class Linkage{
/**
 * Seven cells, indices 0 through 6, one per cached site or handle in this class.
 */
static final AtomicReferenceArray<Linkage>cells=new AtomicReferenceArray<>(7);
final Object value;
final LinkageError error;
Linkage(Object obj,LinkageError e){value=obj;error=e;}
/**
 * The first Linkage stored in a cell wins. A racing thread drops its own result and returns
 * whatever is already there.
 */
static Linkage keep(int n,Object obj,LinkageError e){cells.compareAndSet(n,null,new Linkage(obj,e));return cells.get(n);}
/**
 * A cached error is thrown again each time the cell is read.
 */
Object get(){if(error!=null){throw error;}return value;}
/**
 * args[2] is the expected MethodType. A bootstrap result that is not a CallSite, or whose target
 * type differs, fails linking; an Error passes through unwrapped.
 */
static Object site(final MethodHandle bootstrap,final Object... args){
try{
Object obj=bootstrap.invokeWithArguments(args);if(!(obj instanceof CallSite)){throw new ClassCastException();}
CallSite cx=(CallSite)obj;
if(!cx.getTarget().type().equals(args[2])){throw new WrongMethodTypeException();}
return obj;}catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}}
static Object constant(final MethodHandle bootstrap,final Object... args){
try{if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class){throw new BootstrapMethodError();}
return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));}catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}}
/**
 * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the Error of the
 * same name, and any other reflective failure to IncompatibleClassChangeError. The cause is set to
 * the original's cause, or to the exception itself when it has none.
 */
static LinkageError failure(final ReflectiveOperationException e){
if(e.getCause()instanceof LinkageError){return(LinkageError)e.getCause();}
LinkageError err=new IncompatibleClassChangeError(e.getMessage());
if(e instanceof IllegalAccessException){err=new IllegalAccessError(e.getMessage());}
if(e instanceof NoSuchMethodException){err=new NoSuchMethodError(e.getMessage());}
if(e instanceof NoSuchFieldException){err=new NoSuchFieldError(e.getMessage());}
err.initCause(e.getCause()==null?e:e.getCause());return err;}
/**
 * Rethrows any throwable without wrapping or declaring it, and never returns normally.
 */
@SuppressWarnings("unchecked")
static<T extends Throwable> RuntimeException pass(final Throwable throwable)throws T{throw(T)throwable;}
}
}
