package com.mibelia.tvimc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Closure the aspect runs to reach the real onCreateView body.
 */
@SuppressWarnings("unused")
public class OnCreateViewClosure extends AroundClosure {

	public OnCreateViewClosure(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] arg0) {
		// Order must match the array built in onCreateView: fragment, inflater, container, bundle,
		// join point.
		Object[] state = ((Object[]) this.state);
		Object ret = CapturasTVEinflatePageView.onCreateViewBody(
				(CapturasTVEinflatePageView) state[0],
				(LayoutInflater) state[1], (ViewGroup) state[2],
				(Bundle) state[3], (JoinPoint) state[4]);
		return ret;
	}
}
