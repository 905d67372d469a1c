/*
 * Keeps one shared aspect instance, created when the class initializes. aspectOf returns that
 * instance or throws NoAspectBoundException with the stored cause of any setup failure. hasAspect
 * reports whether the instance exists.
 */
package com.renvetia.aspects.Aspects;

import com.renvetia.aspects.Advices.AdMob;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Wraps views returned by returnView() and onCreateView() with ad containers.
 */
@Aspect
public class ViewCreation {

    public static ViewCreation aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com.renvetia.aspects.Aspects.ViewCreation", ajc$initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        if (ajc$perSingletonInstance == null) {
            return false;
        } else {
            return true;
        }
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new ViewCreation();
    }

    /**
     * Proceeds first so that the original view is built, then passes it to AdMob.getView together
     * with the intercepted this object, which decides by class name whether to wrap the view.
     */
    @Around(
            "execution(* returnView(..)) && this(object)" +
                    " || execution(* onCreateView(..)) && this(object)"
    )

    public Object handleViews(ProceedingJoinPoint pjp, Object object) throws Throwable {
        Object returnValue = pjp.proceed();
        return AdMob.getView(returnValue,object);
    }

    public static ViewCreation ajc$perSingletonInstance = null;
    private static Throwable ajc$initFailureCause;

    static {
        // A failure while constructing the instance is stored rather than rethrown, so a later
        // aspectOf call reports it as the cause.
        try {
            ajc$postClinit();
        } catch (Throwable e) {
            ajc$initFailureCause = e;
        }
    }

}
