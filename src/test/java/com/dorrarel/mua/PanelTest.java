/*
 * Robolectric tests that open the game, press Back to reach the settings panel and the cheats
 * panel, and work their widgets found by visible text through Prueba. Each change is then checked
 * in three places: the values read back through Ajustes, the native calls recorded by the shadows
 * in Sombras, and live state such as the pad, vibration and window flags. The helpers find widgets
 * by their place in the layout, so they must change whenever the row or root layout is nested
 * differently.
 */
package com.dorrarel.mua;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Trabajos 5 y 6: el panel de ajustes y el de trucos. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    /**
     * Prueba.texto matches with contentEquals, so this must equal the panel text exactly; whether
     * it is on screen tells if a pending choice needs a restart.
     */
    private static final String AVISO = "Los cambios de gráficos se aplican al reiniciar el juego "
            + "(la partida guardada se conserva; lo no guardado se pierde).";
    /**
     * Built over the application context, so the assertions read what the panel saved without
     * going through the activity.
     */
    private final Ajustes ajustes = new Ajustes(Prueba.app());

    /** El chip Sí/No de la fila de un interruptor. */
    static TextView interruptor(MuaActivity a, String nombre) {
        // Two getParent steps lead from the label to its row, and child 1 of that row is taken as
        // the chip; a different nesting gives a wrong view or a ClassCastException.
        return (TextView) ((ViewGroup) Prueba.texto(a, nombre).getParent().getParent()).getChildAt(1);
    }

    /**
     * Scans only the direct children of the root layout under android.R.id.content and returns
     * null when there is no TouchControlsView, so callers would then fail with a
     * NullPointerException.
     */
    static TouchControlsView pad(MuaActivity a) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof TouchControlsView) return (TouchControlsView) layout.getChildAt(i);
        }
        return null;
    }

    /**
     * Sombras.Energia reports sustained performance as supported, so the toggle can set this
     * private window flag.
     */
    private static boolean sostenido(MuaActivity a) {
        return (a.getWindow().getAttributes().privateFlags
                & WindowManager.LayoutParams.PRIVATE_FLAG_SUSTAINED_PERFORMANCE_MODE) != 0;
    }

    @Test
    public void ajustesSeGuardanYAvisanDelReinicio() throws Exception {
        MuaActivity a = Prueba.abrirJuego();
        Prueba.atras(a);
        assertNotNull(Prueba.texto(a, "AJUSTES DEL PORT"));
        assertNull(Prueba.texto(a, AVISO));

        // Choosing "60 adaptable" saves "60a" and shows the warning; choosing "30 (normal)" again
        // hides it, so the warning follows the current choice and not the number of changes.
        Prueba.tocar(a, "60 adaptable");
        assertEquals("60a", ajustes.get("fps"));
        assertNotNull(Prueba.texto(a, AVISO));
        Prueba.tocar(a, "30 (normal)");
        assertNull(Prueba.texto(a, AVISO));

        // Controles, vibración y rendimiento sostenido se aplican sin reiniciar.
        Prueba.tocar(a, "Nunca");
        assertEquals("nunca", ajustes.get("controles"));
        // With controls set to "Nunca", touching where A sits must not press A.
        assertFalse(PadTest.toca(pad(a), PadTest.A_X, PadTest.A_Y, TouchControlsView.A));
        // Vibration starts enabled, so a single click on its chip turns it off.
        interruptor(a, "Vibración al tocar").performClick();
        assertFalse(a.vibrationEnabled());
        assertFalse(sostenido(a));
        interruptor(a, "Rendimiento sostenido").performClick();
        assertTrue(sostenido(a));
        assertNull(Prueba.texto(a, AVISO));

        View v = Prueba.texto(a, "Opacidad");
        ViewGroup cuerpo = (ViewGroup) v.getParent();
        SeekBar opacidad = (SeekBar) cuerpo.getChildAt(cuerpo.indexOfChild(v) + 1);
        // The listener is called directly with progress 45 and fromUser true; the pad opacity must
        // then be 0.65, within 0.001.
        shadowOf(opacidad).getOnSeekBarChangeListener().onProgressChanged(opacidad, 45, true);
        assertEquals(0.65f, pad(a).opacity(), 0.001f);

        Prueba.atras(a);
        assertNull(Prueba.texto(a, "AJUSTES DEL PORT"));
    }

    @Test
    public void trucosSeGuardanYLlegananAlJuego() throws Exception {
        MuaActivity a = Prueba.abrirJuego();
        Prueba.atras(a);
        Prueba.tocar(a, "Trucos");
        assertNotNull(Prueba.texto(a, "TRUCOS"));
        // The change reaches the game at once: Sombras records the life, energy, credits and turbo
        // arguments, here with credits still 0.
        interruptor(a, "Vida infinita").performClick();
        assertEquals("trucos true false 0 false", Sombras.ultimo("trucos"));
        // x5 saves credits as the string "5" and sends all four values again, with life still
        // true.
        Prueba.tocar(a, "x5");
        assertTrue(ajustes.on("truco_vida"));
        assertEquals("5", ajustes.get("truco_creditos"));
        assertEquals("trucos true false 5 false", Sombras.ultimo("trucos"));
        Prueba.tocar(a, "Volver al juego");
        assertNull(Prueba.texto(a, "TRUCOS"));
    }
}
