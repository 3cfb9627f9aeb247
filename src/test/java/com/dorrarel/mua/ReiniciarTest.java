/*
 * Tests the whole restart chain. The game is installed and a setting that needs a restart is
 * changed before "Reiniciar y aplicar" is tapped. Each started intent is then launched by hand:
 * from the game to ReinicioActivity, then InstalarActivity, and back to MuaActivity. The test
 * checks that each step kills the process or finishes, and that the new game gets the saved
 * setting as an argument.
 */
package com.dorrarel.mua;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** Trabajo 7: «Reiniciar y aplicar» cierra el juego y lo abre de nuevo con los ajustes nuevos. */
@RunWith(RobolectricTestRunner.class)
public class ReiniciarTest {
    @Test
    public void reiniciaConLosAjustesNuevos() throws Exception {
        Prueba.instalarJuego();
        // A fixed pid makes wasKilled checkable.
        ShadowProcess.setPid(4242);
        MuaActivity juego = Prueba.abrirJuego();
        Prueba.atras(juego);
        // "60 adaptable" is a change that only applies after a restart.
        Prueba.tocar(juego, "60 adaptable");
        Prueba.tocar(juego, "Reiniciar y aplicar");

        Intent reinicio = shadowOf(juego).getNextStartedActivity();
        assertEquals(ReinicioActivity.class.getName(), reinicio.getComponent().getClassName());
        assertTrue((reinicio.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(juego.isFinishing());
        assertTrue(ShadowProcess.wasKilled(4242));

        // El proceso de la prueba sigue vivo: ReinicioActivity corre en él como en un proceso nuevo.
        ShadowProcess.clearKilledProcesses();
        Activity r = Robolectric.buildActivity(ReinicioActivity.class, reinicio).setup().get();
        assertTrue(r.isFinishing());
        assertTrue(ShadowProcess.wasKilled(4242));
        Intent lanzador = shadowOf(r).getNextStartedActivity();
        // The launcher intent from ReinicioActivity opens InstalarActivity, which with the game
        // installed starts MuaActivity.
        Activity i = Robolectric.buildActivity(InstalarActivity.class, lanzador).setup().get();
        Intent otraVez = shadowOf(i).getNextStartedActivity();
        assertEquals(MuaActivity.class.getName(), otraVez.getComponent().getClassName());
        MuaActivity nuevo = Robolectric.buildActivity(MuaActivity.class, otraVez).setup().get();
        // The saved "60a" setting must turn into this argument for the new game.
        assertTrue(Arrays.asList(nuevo.getArguments()).contains("--mua_adaptive_fps=true"));
    }
}
