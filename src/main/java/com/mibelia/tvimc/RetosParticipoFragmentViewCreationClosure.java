/*
 * Around closure that carries RetosParticipoFragment.onCreateView's arguments to the aspect and,
 * when run, calls _onCreateView with them.
 */
package com.mibelia.tvimc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

@SuppressWarnings("all")
public class RetosParticipoFragmentViewCreationClosure extends AroundClosure {

    public RetosParticipoFragmentViewCreationClosure(java.lang.Object[] args) { super(args); }

    public java.lang.Object run(java.lang.Object[] args) {
        // Reads the state array captured at construction rather than run's args. The indices must
        // match the order fragment, inflater, container, bundle, join point used in onCreateView.
        RetosParticipoFragment fragment = (RetosParticipoFragment) state[0];
        LayoutInflater inflater = (LayoutInflater) state[1];
        ViewGroup container = (ViewGroup) state[2];
        Bundle savedInstanceState = (Bundle) state[3];
        JoinPoint joinPoint = (JoinPoint) state[4];
        return RetosParticipoFragment._onCreateView(fragment,inflater, container, savedInstanceState, joinPoint);
    }
}
