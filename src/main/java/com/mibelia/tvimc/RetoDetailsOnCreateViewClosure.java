/*
 * Adapts RetoDetailsFragment's view creation to the AroundClosure form that the ViewCreation
 * aspect receives.
 */
package com.mibelia.tvimc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RetoDetailsOnCreateViewClosure extends AroundClosure {

    public RetoDetailsOnCreateViewClosure(Object[] args) {
        super(args);
    }

    /**
     * Ignores args and reads state as fragment, inflater, container, bundle, join point, matching
     * onCreateView's array.
     */
    @Override
    public Object run(Object[] args) {
        RetoDetailsFragment fragment = (RetoDetailsFragment) state[0];
        LayoutInflater inflater = (LayoutInflater) state[1];
        ViewGroup container = (ViewGroup) state[2];
        Bundle savedInstanceState = (Bundle) state[3];
        JoinPoint joinPoint = (JoinPoint) state[4];
        return RetoDetailsFragment.createView(fragment, inflater, container, savedInstanceState, joinPoint);
    }

}
