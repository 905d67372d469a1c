/*
 * Holds the arguments of one onCreateView call and replays them into
 * ConcursantesYjurado.createView when the ViewCreation aspect proceeds. run ignores its own args
 * and reads the array given to the constructor, whose order onCreateView fixes.
 */
package com.mibelia.tvimc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ConcursantesYjuradoOnCreateViewClosure extends AroundClosure {
    public ConcursantesYjuradoOnCreateViewClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object fragment = state[0];
        Object inflater = state[1];
        Object container = state[2];
        Object savedInstanceState = state[3];
        return ConcursantesYjurado.createView((ConcursantesYjurado) fragment, (LayoutInflater) inflater, (ViewGroup) container, (Bundle) savedInstanceState, (JoinPoint) state[4]);
    }
}
