/*
 * Holds the onCreateView arguments of a JuegosTitlesFragment in its state array so the
 * ViewCreation advice can proceed. run unpacks the five slots in the order onCreateView packed
 * them and passes them to createView.
 */
package com.mibelia.tvimc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class JuegosTitlesCreateViewClosure extends AroundClosure {
  public JuegosTitlesCreateViewClosure(Object[] state) {
    super(state);
  }

  public Object run(Object[] args) {
    Object fragment = this.state[0];
    LayoutInflater inflater = (LayoutInflater) this.state[1];
    ViewGroup container = (ViewGroup) this.state[2];
    Bundle savedInstanceState = (Bundle) this.state[3];
    JoinPoint thisJoinPoint = (JoinPoint) this.state[4];
    return JuegosTitlesFragment.createView((JuegosTitlesFragment) fragment, inflater, container, savedInstanceState, thisJoinPoint);
  }
}
