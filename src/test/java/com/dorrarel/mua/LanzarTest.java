/*
 * Checks what the manifest's launcher entry does: with no game installed it stays on the install
 * screen, and once the game is in place it starts MuaActivity and finishes itself.
 */
package com.dorrarel.mua;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Trabajo 1: el lanzador muestra la instalación o va directo al juego. */
@RunWith(RobolectricTestRunner.class)
public class LanzarTest {
    private Activity lanzar() {
        // Resolving through the package manager checks the manifest's launcher entry, not just the
        // class.
        Intent i = Prueba.app().getPackageManager().getLaunchIntentForPackage("com.dorrarel.mua");
        assertEquals(InstalarActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(InstalarActivity.class, i).setup().get();
    }

    @Test
    public void sinJuegoMuestraLaInstalacion() {
        Activity a = lanzar();
        assertNotNull(Prueba.texto(a, "Elegir carpeta del juego"));
        // The launcher must stay open so the player can install the game.
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void conElJuegoVaDirectoAMuaActivity() throws Exception {
        Prueba.instalarJuego();
        Activity a = lanzar();
        assertEquals(MuaActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Once it has handed over to the game, the launcher must be finishing.
        assertTrue(a.isFinishing());
    }
}
