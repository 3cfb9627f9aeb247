/*
 * Tests that the game follows the activity. It must be told to pause and resume with the
 * lifecycle, and the thermal reports every 2 s must stop while it is paused. A Back key from the
 * touch screen toggles the settings panel, while one from a gamepad goes to the game and leaves
 * the activity open. The state is read from what Sombras.Juego recorded.
 */
package com.dorrarel.mua;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Trabajo 13: el juego sigue a la app (pausa, sensor térmico) y Atrás según de dónde venga. */
@RunWith(RobolectricTestRunner.class)
public class PausaTest {
    /**
     * Counts the "termico" entries that Sombras records for each nativeSetThermal call.
     */
    private static long termicas() {
        return Sombras.juego.stream().filter(s -> s.startsWith("termico")).count();
    }

    /**
     * Moves the main looper clock ahead and runs whatever falls due in that time.
     */
    private static void pasar(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void pausaMientrasNoSeVeYMideElCalorCada2s() {
        ActivityController<MuaActivity> juego = Prueba.juego();
        assertEquals("pausa false", Sombras.ultimo("pausa"));
        long antes = termicas();
        // 2000 ms must add exactly one thermal report.
        pasar(2000);
        assertEquals(antes + 1, termicas());

        juego.pause();
        assertEquals("pausa true", Sombras.ultimo("pausa"));
        antes = termicas();
        // Three periods' worth of time while paused must add none.
        pasar(6000);
        assertEquals(antes, termicas());
        juego.resume();
        assertEquals("pausa false", Sombras.ultimo("pausa"));
        pasar(2000);
        // After resuming, the test only asks for more reports, not for an exact count.
        assertTrue(termicas() > antes);
    }

    @Test
    public void atrasTactilAbreYCierraElPanelYElDelMandoVaAlJuego() {
        MuaActivity a = Prueba.abrirJuego();
        // Touch Back opens the panel and pauses the game; a second press closes it and resumes.
        Prueba.atras(a);
        assertNotNull(Prueba.texto(a, "AJUSTES DEL PORT"));
        assertEquals("pausa true", Sombras.ultimo("pausa"));
        Prueba.atras(a);
        assertNull(Prueba.texto(a, "AJUSTES DEL PORT"));
        assertEquals("pausa false", Sombras.ultimo("pausa"));

        // The KeyEvent below carries device id 7, and setDevice makes it report this gamepad, so
        // both the down and up events count as coming from the gamepad.
        InputDevice mando = new InputDevice.Builder().setId(7).setSources(InputDevice.SOURCE_GAMEPAD).build();
        for (int accion : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent atras = new KeyEvent(0, 0, accion, KeyEvent.KEYCODE_BACK, 0, 0, 7, 0);
            shadowOf(atras).setDevice(mando);
            assertTrue(a.dispatchKeyEvent(atras));
        }
        assertNull(Prueba.texto(a, "AJUSTES DEL PORT"));
        // Gamepad Back is handled, opens no panel and does not finish the activity.
        assertFalse(a.isFinishing());
    }
}
