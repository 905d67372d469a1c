/*
 * Carries the arguments of one VVProgressFragmentDialog.onCreateView call and, when run, passes
 * them to onCreateViewBody. run ignores its args parameter and reads the state array given to the
 * constructor, so the index order there must match the packing in onCreateView, or a cast fails
 * with ClassCastException.
 */
package com.mibelia.tvimc.VVS.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

@SuppressWarnings("all")
public class VVProgressFragmentDialogOnCreateViewClosure extends AroundClosure {
    public VVProgressFragmentDialogOnCreateViewClosure(Object[] args) { super(args); }
    public Object run(Object[] args) {
        VVProgressFragmentDialog that = (VVProgressFragmentDialog) state[0];
        LayoutInflater inflater = (LayoutInflater) state[1];
        ViewGroup container = (ViewGroup) state[2];
        Bundle savedInstanceState = (Bundle) state[3];
        JoinPoint thisJoinPoint = (JoinPoint) state[4];
        return com.mibelia.tvimc.VVS.Fragments.VVProgressFragmentDialog.onCreateViewBody(that, inflater, container, savedInstanceState, thisJoinPoint);
    }

}
