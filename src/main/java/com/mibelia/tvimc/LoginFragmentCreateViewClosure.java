/*
 * Holds the onCreateView arguments of a LoginFragment in its state array for the ViewCreation
 * advice. run unpacks the five slots in packing order and passes them to LoginFragment.createView.
 */
package com.mibelia.tvimc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class LoginFragmentCreateViewClosure extends AroundClosure {
  public LoginFragmentCreateViewClosure(Object[] state) {
    super(state);
  }

  public Object run(Object[] args) {
    Object fragment = this.state[0];
    LayoutInflater inflater = (LayoutInflater) this.state[1];
    ViewGroup container = (ViewGroup) this.state[2];
    Bundle savedInstanceState = (Bundle) this.state[3];
    JoinPoint thisJoinPoint = (JoinPoint) this.state[4];
    return LoginFragment.createView((LoginFragment) fragment, inflater, container, savedInstanceState, thisJoinPoint);
  }
}
