/*
 * Runs the intercepted call, then logs the simple class name of fragmentName under tag ASPECT, and
 * returns the call's result unchanged.
 */
package com.renvetia.aspects.Aspects;

import android.util.Log;

import org.aspectj.lang.ProceedingJoinPoint;

public class GameInitialization {

    public Object handleGameInitialization(ProceedingJoinPoint pjp, Object fragmentName) throws Throwable {
        Object result = pjp.proceed();
        Log.e("ASPECT", fragmentName.getClass().getSimpleName());
        return result;
    }

}
