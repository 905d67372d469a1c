package com.mibelia.tvimc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * The state array must hold fragment, inflater, container, savedInstanceState and join point, in
 * the order onCreateView builds it.
 */
public class OnCreateViewClosure extends AroundClosure {
    public OnCreateViewClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        // The args parameter is ignored, and everything comes from the captured state.
        Object[] state1 = this.state;
        JuegoSemanalActivity fragment = (JuegoSemanalActivity) state1[0];
        LayoutInflater inflater = (LayoutInflater) state1[1];
        ViewGroup container = (ViewGroup) state1[2];
        Bundle savedInstanceState = (Bundle) state1[3];
        JoinPoint thisJoinPoint = (JoinPoint) state1[4];
        return JuegoSemanalActivity.onCreateViewAround(fragment, inflater, container, savedInstanceState, thisJoinPoint);
    }

}
