package com.mibelia.tvimc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs A1-A10, B4, B5: the start, signing in and the account. */
public class AccountTest extends JobTestBase {

    @Test
    public void signInWithEmailAndPasswordOpensPrincipal() throws Exception {
        final IniciarSesion screen = launch(IniciarSesion.class, null);
        ((EditText) screen.findViewById(R.id.eMail)).setText("ana@example.com");
        ((EditText) screen.findViewById(R.id.ePass)).setText("ana123");
        click(screen, R.id.boton);
        waitFor("login", () -> prefs().getBoolean("login", false) && screen.isFinishing());
        assertEquals("1", prefs().getString("userID", null));
        assertEquals("Ana", prefs().getString("userName", null));
        Intent next = started(screen);
        assertEquals(Principal.class.getName(), next.getComponent().getClassName());
    }
}
