/*
 * AspectJ around-closure whose run ignores its arguments and passes the five stored state entries,
 * in order, to RetosTodosFragment.createView as fragment, inflater, container, bundle and join
 * point.
 */
package com.mibelia.tvimc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class CreateViewClosure extends AroundClosure{

	public CreateViewClosure(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
	    return RetosTodosFragment.createView((RetosTodosFragment)state[0],(LayoutInflater)state[1],(ViewGroup)state[2],(Bundle)state[3],(JoinPoint)state[4]);
	}
}
