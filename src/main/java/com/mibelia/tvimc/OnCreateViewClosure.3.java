package com.mibelia.tvimc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Holds onCreateView's arguments for the aspect; run() passes them back to the body by index,
 * matching the packing order in Noticias.onCreateView.
 */
public class OnCreateViewClosure extends AroundClosure {
    public OnCreateViewClosure(Object[] _ajc_args) {
		super(_ajc_args);
	}

    @Override
	public Object run(Object[] _ajc_args) {
		Object[] state = this.state;
		return Noticias.onCreateView_aroundBody0((Noticias) state[0], (LayoutInflater) state[1], (ViewGroup) state[2], (Bundle) state[3], (JoinPoint) state[4]);
	}
}
