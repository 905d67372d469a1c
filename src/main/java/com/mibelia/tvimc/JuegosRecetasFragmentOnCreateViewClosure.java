package com.mibelia.tvimc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Closure that the ViewCreation aspect runs to perform JuegosRecetasFragment's actual view creation.
 */
public class JuegosRecetasFragmentOnCreateViewClosure extends AroundClosure
{
    public JuegosRecetasFragmentOnCreateViewClosure(Object[] state)
    {
        super(state);
    }

    @Override
    public Object run(Object[] args)
    {
        // Indices must match the state array built in JuegosRecetasFragment.onCreateView.
        return JuegosRecetasFragment.onCreateViewBody((JuegosRecetasFragment) state[0], (LayoutInflater) state[1],
                (ViewGroup) state[2], (Bundle) state[3], (JoinPoint) state[4]);
    }
}
