/*
 * Creates SmsCbMessage objects from a Parcel and allocates SmsCbMessage arrays, the two operations
 * of a Parcelable.Creator, but sends every call, construction included, through Robolectric's
 * InvokeDynamicSupport rather than running the bodies directly. Each public entry point calls a
 * static invoke helper. On first use, that helper gets a CallSite for the matching private
 * $$robo$$ method from a bootstrap handle, then invokes the site's target with invokeExact. Linked
 * sites and handles are cached in the shared Linkage.cells array, one fixed index per item.
 * Linking therefore succeeds at most once per index, and later calls reuse the stored result or
 * rethrow the stored error.
 */
package android.telephony;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SmsCbMessage$1 implements Parcelable.Creator<SmsCbMessage>, ShadowedObject{
/**
 * Holds the object returned by the initializing call site; it stays null until $$robo$init runs.
 */
public Object __robo_data__;
private void __constructor__(){$$robo$$android_telephony_SmsCbMessage_1$__constructor__();}
/**
 * __robo_data__ is filled before the constructor call site is dispatched, so the data exists by
 * the time the empty __constructor__ body is reached.
 */
SmsCbMessage$1(){$$robo$init();invokeConstructor(this);}
@java.lang.Override
public SmsCbMessage createFromParcel(Parcel parcel){return invokeCreateFromParcel(this,parcel);}
@java.lang.Override
public SmsCbMessage[] newArray(int n){return invokeNewArray(this,n);}
/**
 * The null check keeps the first value, so a repeated call does not run the initializing site
 * again or replace data that is already set.
 */
protected void $$robo$init(){if(__robo_data__==null){__robo_data__=invokeInitializing(this);}}
public Object $$robo$getData(){return __robo_data__;}
private void $$robo$$android_telephony_SmsCbMessage_1$__constructor__(){}
/**
 * The actual creator logic, reached only through the handle built in createFromParcelImplHandle;
 * it hands the parcel to the SmsCbMessage(Parcel) constructor.
 */
private final SmsCbMessage $$robo$$android_telephony_SmsCbMessage_1$createFromParcel(Parcel parcel){return new SmsCbMessage(parcel);}
/**
 * A negative n throws NegativeArraySizeException here, and invokeNewArray rethrows it unchanged
 * through Linkage.pass.
 */
private final SmsCbMessage[] $$robo$$android_telephony_SmsCbMessage_1$newArray(int n){return new SmsCbMessage[n];}
/**
 * Cell 0 caches the constructor site. A LinkageError raised while linking, including the
 * BootstrapMethodError from Linkage.site, is stored in the cell, so every later construction fails
 * with that same error instead of relinking. Other Errors propagate without being cached.
 */
private static void invokeConstructor(SmsCbMessage$1 _this){Linkage linked=Linkage.cells.get(0);
    if(linked==null){try{linked=Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorImplHandle()),null);}catch(LinkageError e){linked=Linkage.keep(0,null,e);}}
    // invokeExact demands the exact type (SmsCbMessage$1)void, which Linkage.site already checked
    // against constructorType.
    try{((CallSite)linked.get()).getTarget().invokeExact(_this);}catch(Throwable t){throw Linkage.pass(t);}}
private static MethodHandle bootstrapHandle(){Linkage linked=Linkage.cells.get(1);
    // bootstrap is looked up with a trailing int parameter, and insertArguments fixes position 4
    // to 0. The cached handle therefore takes exactly the four arguments that Linkage.site passes:
    // lookup, name, type and implementation handle.
    if(linked==null){try{linked=Linkage.keep(1,MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType().appendParameterTypes(int.class)), 4, 0),null);}catch(ReflectiveOperationException e){linked=Linkage.keep(1,null,Linkage.failure(e));}catch(LinkageError e){linked=Linkage.keep(1,null,e);}}
    return(MethodHandle)linked.get();}
private static MethodType bootstrapType(){return MethodType.methodType(CallSite.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class});}
private static MethodType constructorType(){return MethodType.methodType(void.class,new Class<?>[]{SmsCbMessage$1.class});}
private static MethodHandle constructorImplHandle(){Linkage linked=Linkage.cells.get(2);
    // findSpecial binds the private method non-virtually and adds the receiver as a leading
    // parameter. For example, ()void becomes (SmsCbMessage$1)void, which equals constructorType,
    // so the target type check in Linkage.site passes.
    if(linked==null){try{linked=Linkage.keep(2,MethodHandles.lookup().findSpecial(SmsCbMessage$1.class,"$$robo$$android_telephony_SmsCbMessage_1$__constructor__",constructorImplType(),SmsCbMessage$1.class),null);}catch(ReflectiveOperationException e){linked=Linkage.keep(2,null,Linkage.failure(e));}catch(LinkageError e){linked=Linkage.keep(2,null,e);}}
    return(MethodHandle)linked.get();}
private static MethodType constructorImplType(){return MethodType.methodType(void.class,new Class<?>[]{});}
private static SmsCbMessage invokeCreateFromParcel(SmsCbMessage$1 _this,Parcel parcel){Linkage linked=Linkage.cells.get(3);
    if(linked==null){try{linked=Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"createFromParcel",createFromParcelType(),createFromParcelImplHandle()),null);}catch(LinkageError e){linked=Linkage.keep(3,null,e);}}
    // The cast to SmsCbMessage is part of the symbolic type invokeExact checks. Without it, the
    // call type would end in Object, not match (SmsCbMessage$1,Parcel)SmsCbMessage, and throw
    // WrongMethodTypeException.
    try{return(SmsCbMessage)((CallSite)linked.get()).getTarget().invokeExact(_this,parcel);}catch(Throwable t){throw Linkage.pass(t);}}
private static MethodType createFromParcelType(){return MethodType.methodType(SmsCbMessage.class,new Class<?>[]{SmsCbMessage$1.class,Parcel.class});}
private static MethodHandle createFromParcelImplHandle(){Linkage linked=Linkage.cells.get(4);
    // (Parcel)SmsCbMessage gains the receiver and becomes (SmsCbMessage$1,Parcel)SmsCbMessage,
    // matching createFromParcelType.
    if(linked==null){try{linked=Linkage.keep(4,MethodHandles.lookup().findSpecial(SmsCbMessage$1.class,"$$robo$$android_telephony_SmsCbMessage_1$createFromParcel",createFromParcelImplType(),SmsCbMessage$1.class),null);}catch(ReflectiveOperationException e){linked=Linkage.keep(4,null,Linkage.failure(e));}catch(LinkageError e){linked=Linkage.keep(4,null,e);}}
    return(MethodHandle)linked.get();}
private static MethodType createFromParcelImplType(){return MethodType.methodType(SmsCbMessage.class,new Class<?>[]{Parcel.class});}
private static SmsCbMessage[] invokeNewArray(SmsCbMessage$1 _this,int n){Linkage linked=Linkage.cells.get(5);
    if(linked==null){try{linked=Linkage.keep(5,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"newArray",newArrayType(),newArrayImplHandle()),null);}catch(LinkageError e){linked=Linkage.keep(5,null,e);}}
    // The int argument and the SmsCbMessage[] cast must match newArrayType exactly; passing an
    // Integer would fail the exact check.
    try{return(SmsCbMessage[])((CallSite)linked.get()).getTarget().invokeExact(_this,n);}catch(Throwable t){throw Linkage.pass(t);}}
private static MethodType newArrayType(){return MethodType.methodType(SmsCbMessage[].class,new Class<?>[]{SmsCbMessage$1.class,int.class});}
private static MethodHandle newArrayImplHandle(){Linkage linked=Linkage.cells.get(6);
    if(linked==null){try{linked=Linkage.keep(6,MethodHandles.lookup().findSpecial(SmsCbMessage$1.class,"$$robo$$android_telephony_SmsCbMessage_1$newArray",newArrayImplType(),SmsCbMessage$1.class),null);}catch(ReflectiveOperationException e){linked=Linkage.keep(6,null,Linkage.failure(e));}catch(LinkageError e){linked=Linkage.keep(6,null,e);}}
    return(MethodHandle)linked.get();}
private static MethodType newArrayImplType(){return MethodType.methodType(SmsCbMessage[].class,new Class<?>[]{int.class});}
private static Object invokeInitializing(SmsCbMessage$1 _this){Linkage linked=Linkage.cells.get(7);
    // Unlike the other sites, this one is bootstrapped with only lookup, name and type, and no
    // implementation handle. Linkage.site still requires its target to be (SmsCbMessage$1)Object.
    if(linked==null){try{linked=Linkage.keep(7,Linkage.site(bootstrapInitHandle(),MethodHandles.lookup(),"initializing",initializingType()),null);}catch(LinkageError e){linked=Linkage.keep(7,null,e);}}
    try{return(Object)((CallSite)linked.get()).getTarget().invokeExact(_this);}catch(Throwable t){throw Linkage.pass(t);}}
private static MethodHandle bootstrapInitHandle(){Linkage linked=Linkage.cells.get(8);
    if(linked==null){try{linked=Linkage.keep(8,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",bootstrapInitType()),null);}catch(ReflectiveOperationException e){linked=Linkage.keep(8,null,Linkage.failure(e));}catch(LinkageError e){linked=Linkage.keep(8,null,e);}}
    return(MethodHandle)linked.get();}
private static MethodType bootstrapInitType(){return MethodType.methodType(CallSite.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class});}
private static MethodType initializingType(){return MethodType.methodType(Object.class,new Class<?>[]{SmsCbMessage$1.class});}
// Lazily links and caches the call sites and handles used in place of invokedynamic.
private static final class Linkage{
/**
 * Nine cells, indices 0 through 8, each owned by exactly one helper method above; the size must
 * cover the highest index used.
 */
static final AtomicReferenceArray<Linkage>cells=new AtomicReferenceArray<>(9);
final Object value;
final LinkageError error;
Linkage(Object obj,LinkageError e){value=obj;error=e;}
/**
 * compareAndSet lets only the first Linkage stored in a cell win. A thread that loses a race
 * discards its own result and returns the winner's, so every caller sees the same site or error.
 */
static Linkage keep(int n,Object obj,LinkageError e){cells.compareAndSet(n,null,new Linkage(obj,e));return cells.get(n);}
/**
 * A cached failure is rethrown on every call, not just the first.
 */
Object get(){if(error!=null){throw error;}return value;}
/**
 * Runs the bootstrap with args in the order lookup, name, type, optional handle; args[2] must
 * therefore be the expected MethodType. A non-CallSite result or a target of another type is
 * rejected, and any non-Error throwable is wrapped in BootstrapMethodError.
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
 * Converts a reflective lookup failure into the matching LinkageError. For example, a
 * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message, whose
 * cause is the exception itself. A cause that is already a LinkageError is returned as is.
 */
static LinkageError failure(final ReflectiveOperationException e){
if(e.getCause()instanceof LinkageError){return(LinkageError)e.getCause();}
LinkageError err=new IncompatibleClassChangeError(e.getMessage());
if(e instanceof IllegalAccessException){err=new IllegalAccessError(e.getMessage());}
if(e instanceof NoSuchMethodException){err=new NoSuchMethodError(e.getMessage());}
if(e instanceof NoSuchFieldException){err=new NoSuchFieldError(e.getMessage());}
err.initCause(e.getCause()==null?e:e.getCause());return err;}
/**
 * Rethrows throwable unchanged. The cast to T is erased, so checked exceptions pass through
 * without wrapping. The method never returns; its RuntimeException return type lets callers write
 * throw Linkage.pass(t).
 */
@SuppressWarnings("unchecked")
static<T extends Throwable> RuntimeException pass(final Throwable throwable)throws T{throw(T)throwable;}
}
}
