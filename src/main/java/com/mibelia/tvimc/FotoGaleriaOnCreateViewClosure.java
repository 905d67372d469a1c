package com.mibelia.tvimc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Closure that the ViewCreation aspect runs to perform FotoGaleria's actual view creation.
 */
public class FotoGaleriaOnCreateViewClosure extends AroundClosure
{
    public FotoGaleriaOnCreateViewClosure(Object[] state)
    {
        super(state);
    }

    @Override
    public Object run(Object[] args)
    {
        // Unpack the arguments captured when the join point was created
        // Indices must match the state array built in FotoGaleria.onCreateView. The run arguments
        // are ignored.
        com.mibelia.tvimc.FotoGaleria fragment = (com.mibelia.tvimc.FotoGaleria) state[0];
        LayoutInflater inflater = (LayoutInflater) state[1];
        ViewGroup container = (ViewGroup) state[2];
        Bundle savedInstanceState = (Bundle) state[3];
        JoinPoint joinPoint = (JoinPoint) state[4];

        // Call the actual method
        return com.mibelia.tvimc.FotoGaleria.onCreateViewBody(fragment, inflater, container, savedInstanceState, joinPoint);
    }
}
