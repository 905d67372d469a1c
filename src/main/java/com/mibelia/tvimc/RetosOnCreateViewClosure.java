/*
 * Wraps RetosFragment.createView as an AroundClosure for the ViewCreation aspect; run ignores args
 * and unpacks the state array built in onCreateView, fragment first and join point last.
 */
package com.mibelia.tvimc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RetosOnCreateViewClosure extends AroundClosure {

    public RetosOnCreateViewClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        RetosFragment fragment = (RetosFragment) state[0];
        LayoutInflater inflater = (LayoutInflater) state[1];
        ViewGroup container = (ViewGroup) state[2];
        Bundle savedInstanceState = (Bundle) state[3];
        JoinPoint joinPoint = (JoinPoint) state[4];
        return RetosFragment.createView(fragment, inflater, container, savedInstanceState, joinPoint);
    }

}
