/*
 * Holds the five-element state array built in a fragment's onCreateView, and when run, passes its
 * entries to the matching static view-building method.
 */
package com.mibelia.tvimc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Closure the aspect runs to reach the real onCreateView body.
 * One closure serves CapturasTVEinflatePageView, JuegoSemanalActivity and Noticias: run() picks
 * the body by the type of the fragment in state[0].
 */
@SuppressWarnings("unused")
public class OnCreateViewClosure extends AroundClosure {

	/**
	 * The state must be [fragment, inflater, container, savedInstanceState, joinPoint].
	 */
	public OnCreateViewClosure(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
		if (this.state[0] instanceof JuegoSemanalActivity) {
			return runJuegoSemanal(args);
		}
		if (this.state[0] instanceof Noticias) {
			return runNoticias(args);
		}
		// Any state[0] that is neither JuegoSemanalActivity nor Noticias is cast to
		// CapturasTVEinflatePageView, so any other type throws ClassCastException.
		return CapturasTVEinflatePageView.onCreateViewBody(
				(CapturasTVEinflatePageView) state[0],
				(LayoutInflater) state[1], (ViewGroup) state[2],
				(Bundle) state[3], (JoinPoint) state[4]);
	}

    private Object runJuegoSemanal(Object[] args) {
        JuegoSemanalActivity fragment = (JuegoSemanalActivity) state[0];
        LayoutInflater inflater = (LayoutInflater) state[1];
        ViewGroup container = (ViewGroup) state[2];
        Bundle savedInstanceState = (Bundle) state[3];
        JoinPoint thisJoinPoint = (JoinPoint) state[4];
        // For this type the entry point is onCreateViewAround rather than onCreateViewBody.
        return JuegoSemanalActivity.onCreateViewAround(fragment, inflater, container, savedInstanceState, thisJoinPoint);
    }

	private Object runNoticias(Object[] args) {
		return Noticias.onCreateViewBody((Noticias) state[0], (LayoutInflater) state[1], (ViewGroup) state[2], (Bundle) state[3], (JoinPoint) state[4]);
	}
}
