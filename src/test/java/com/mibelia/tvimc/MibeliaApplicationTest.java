/*
 * Checks that MibeliaApplication keeps the current RetoPremio so that a separate instance can read
 * it back through the given Context, and that setting null clears it, after which getReto returns
 * null.
 */
package com.mibelia.tvimc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.mibelia.tvimc.Objects.RetoPremio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The current challenge is kept across screens and survives a new application instance. */
@RunWith(RobolectricTestRunner.class)
public class MibeliaApplicationTest {

    @Test
    public void currentChallengeSurvivesANewInstanceAndIsDropped() {
        Context c = RuntimeEnvironment.getApplication();
        RetoPremio reto = new RetoPremio("7");
        // Each step uses a new MibeliaApplication, so what getReto returns cannot come from a
        // field of the instance that set it, only from state the instances share.
        new MibeliaApplication().setReto(reto, c);

        assertEquals("7", new MibeliaApplication().getReto(c).getId());

        new MibeliaApplication().setReto(null, c);
        assertNull(new MibeliaApplication().getReto(c));
    }
}
