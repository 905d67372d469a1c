/*
 * AspectJ around closure that carries onCreateView's arguments in its state array and, when the
 * aspect proceeds, calls MasterChef.createView with them. The array order is fixed by
 * MasterChef.onCreateView.
 */
package com.mibelia.tvimc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class MasterChefCreateViewClosure extends AroundClosure
{
    public MasterChefCreateViewClosure(Object[] state)
    {
        super(state);
    }

    @Override
    public Object run(Object[] args)
    {
        return MasterChef.createView((MasterChef)this.state[0], (LayoutInflater)this.state[1], (ViewGroup)this.state[2], (Bundle)this.state[3], (JoinPoint)this.state[4]);
    }
}
