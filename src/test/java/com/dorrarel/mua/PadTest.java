package com.dorrarel.mua;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Trabajos 8 y 9: el pad táctil en juego y su edición. */
@RunWith(RobolectricTestRunner.class)
public class PadTest {
    /** El botón A, desde la esquina inferior derecha (en dp, y la prueba corre a 1 px por dp). */
    static final float A_X = -142, A_Y = -60;

    static void tocar(TouchControlsView p, int accion, float x, float y) {
        long t = SystemClock.uptimeMillis();
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, accion, x, y, 0));
    }

    /** Un toque en (ancho + dx, alto + dy): ¿le llegó ese botón al juego? */
    static boolean toca(TouchControlsView p, float dx, float dy, int boton) {
        Sombras.pad.clear();
        tocar(p, MotionEvent.ACTION_DOWN, p.getWidth() + dx, p.getHeight() + dy);
        tocar(p, MotionEvent.ACTION_UP, p.getWidth() + dx, p.getHeight() + dy);
        for (int[] estado : Sombras.pad) if ((estado[0] & boton) != 0) return true;
        return false;
    }

    private static int[] ultimo() {
        return Sombras.pad.get(Sombras.pad.size() - 1);
    }

    @Test
    public void toquesLleganAlJuego() throws Exception {
        TouchControlsView p = PanelTest.pad(Prueba.abrirJuego());
        int w = p.getWidth(), h = p.getHeight();

        tocar(p, MotionEvent.ACTION_DOWN, w + A_X, h + A_Y);
        assertArrayEquals(new int[] {TouchControlsView.A, 0, 0, 0, 0, 0, 0}, ultimo());
        tocar(p, MotionEvent.ACTION_UP, w + A_X, h + A_Y);
        assertArrayEquals(new int[7], ultimo());

        // Stick: la base se pone bajo el dedo; 40 px a la derecha inclinan el eje X.
        tocar(p, MotionEvent.ACTION_DOWN, 100, h - 100);
        tocar(p, MotionEvent.ACTION_MOVE, 140, h - 100);
        assertArrayEquals(new int[] {0, Math.round(40 / (62 * 0.8f) * 32767f), 0, 0, 0, 0, 0}, ultimo());
        tocar(p, MotionEvent.ACTION_UP, 140, h - 100);

        // Cámara: 35 dp de arrastre a la derecha son medio eje; hacia arriba es positivo.
        tocar(p, MotionEvent.ACTION_DOWN, w * 6 / 10, 100);
        tocar(p, MotionEvent.ACTION_MOVE, w * 6 / 10 + 35, 65);
        assertArrayEquals(new int[] {0, 0, 0, 16384, 16384, 0, 0}, ultimo());
        tocar(p, MotionEvent.ACTION_UP, w * 6 / 10 + 35, 65);
        assertArrayEquals(new int[7], ultimo());

        // Un toque corto en RT fija el poder y otro lo suelta; usarlo con A también lo suelta.
        toca(p, -272, -66, 0);
        assertEquals(255, ultimo()[6]);
        toca(p, -272, -66, 0);
        assertEquals(0, ultimo()[6]);
        toca(p, -272, -66, 0);
        assertTrue(toca(p, A_X, A_Y, TouchControlsView.A));
        assertEquals(255, Sombras.pad.get(0)[6]);
        assertEquals(0, ultimo()[6]);

        // Cruceta: el centro es neutro, arriba es DPAD_UP.
        Sombras.pad.clear();
        tocar(p, MotionEvent.ACTION_DOWN, 74, 128);
        assertTrue(Sombras.pad.isEmpty());
        tocar(p, MotionEvent.ACTION_MOVE, 74, 98);
        assertEquals(TouchControlsView.DPAD_UP, ultimo()[0]);
        tocar(p, MotionEvent.ACTION_UP, 74, 98);
    }

    @Test
    public void enAutoUnMandoOcultaElPad() throws Exception {
        MuaActivity a = Prueba.abrirJuego();
        TouchControlsView p = PanelTest.pad(a);
        InputManager im = (InputManager) a.getSystemService(Context.INPUT_SERVICE);
        shadowOf(im).addInputDevice(new InputDevice.Builder().setId(7).setName("Mando")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        a.onInputDeviceAdded(7);
        assertFalse(toca(p, A_X, A_Y, TouchControlsView.A));
        shadowOf(im).removeInputDevice(7);
        a.onInputDeviceRemoved(7);
        assertTrue(toca(p, A_X, A_Y, TouchControlsView.A));
    }

    /** Toca el botón i de la barra de edición (Tamaño −, Tamaño +, Restablecer, Ocultar/mostrar, Listo). */
    private static void barra(TouchControlsView p, int i) {
        float x = (p.getWidth() - 592) / 2f + i * 120 + 56, y = p.getHeight() / 2f;
        tocar(p, MotionEvent.ACTION_DOWN, x, y);
        tocar(p, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void editarControlesSeGuardaYSeRestablece() throws Exception {
        MuaActivity a = Prueba.abrirJuego();
        Prueba.atras(a);
        Prueba.tocar(a, "Editar controles");
        TouchControlsView p = PanelTest.pad(a);
        int w = p.getWidth(), h = p.getHeight();
        assertTrue(p.isEditing());
        assertEquals("pausa true", Sombras.ultimo("pausa"));

        tocar(p, MotionEvent.ACTION_DOWN, w + A_X, h + A_Y);
        tocar(p, MotionEvent.ACTION_MOVE, w + A_X + 50, h + A_Y - 20);
        tocar(p, MotionEvent.ACTION_UP, w + A_X + 50, h + A_Y - 20);
        barra(p, 1);
        barra(p, 4);
        assertFalse(p.isEditing());
        assertEquals("pausa false", Sombras.ultimo("pausa"));

        TouchControlsView nuevo = new TouchControlsView(a);
        nuevo.layout(0, 0, w, h);
        assertTrue(toca(nuevo, A_X + 50, A_Y - 20, TouchControlsView.A));
        assertFalse(toca(nuevo, A_X, A_Y, TouchControlsView.A));

        nuevo.startEditing();
        barra(nuevo, 2);
        barra(nuevo, 4);
        TouchControlsView otro = new TouchControlsView(a);
        otro.layout(0, 0, w, h);
        assertTrue(toca(otro, A_X, A_Y, TouchControlsView.A));
    }
}
