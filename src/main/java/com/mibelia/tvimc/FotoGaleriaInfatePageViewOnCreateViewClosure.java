package com.mibelia.tvimc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Closure that the ViewCreation aspect runs to perform FotoGaleriaInfatePageView's actual view
 * creation.
 */
public class FotoGaleriaInfatePageViewOnCreateViewClosure extends AroundClosure
{
    public FotoGaleriaInfatePageViewOnCreateViewClosure(Object[] state)
    {
        super(state);
    }

    @Override
    public Object run(Object[] args)
    {
        // Unpack the arguments captured when the join point was created
        // Indices must match the state array built in FotoGaleriaInfatePageView.onCreateView. The
        // run arguments are ignored.
        com.mibelia.tvimc.FotoGaleriaInfatePageView fragment = (com.mibelia.tvimc.FotoGaleriaInfatePageView) state[0];
        LayoutInflater inflater = (LayoutInflater) state[1];
        ViewGroup container = (ViewGroup) state[2];
        Bundle savedInstanceState = (Bundle) state[3];
        JoinPoint joinPoint = (JoinPoint) state[4];

        // Call the actual method
        return com.mibelia.tvimc.FotoGaleriaInfatePageView.onCreateViewBody(fragment, inflater, container, savedInstanceState, joinPoint);
    }
}
