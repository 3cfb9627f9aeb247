/*
 * Test-side stand-ins for the game's native library and for the system installer: Robolectric
 * shadows (com.dorrarel.mua is instrumented, see robolectric.properties) that record what the
 * app hands to them.
 */
package com.dorrarel.mua;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowView;

public final class Sombras {
    /** Lo que recibió el juego, en orden: "pausa true", "trucos true false 5 false"… */
    static final List<String> juego = new ArrayList<>();
    /** Cada estado del pad: botones, lx, ly, rx, ry, lt, rt. */
    static final List<int[]> pad = new ArrayList<>();
    /** Lo último escrito en una sesión del instalador y con qué se confirmó. */
    static ByteArrayOutputStream apk;
    static IntentSender confirmada;

    static String ultimo(String prefijo) {
        String visto = null;
        for (String s : juego) if (s.startsWith(prefijo)) visto = s;
        return visto;
    }

    @Implements(MuaActivity.class)
    public static class Juego extends ShadowActivity {
        @Implementation
        protected static void nativeSetPaused(boolean pausar) { juego.add("pausa " + pausar); }

        @Implementation
        protected static void nativeSetCheats(boolean vida, boolean energia, int creditos, boolean turbo) {
            juego.add("trucos " + vida + " " + energia + " " + creditos + " " + turbo);
        }

        @Implementation
        protected static void nativeSetThermal(int estado, float margen) { juego.add("termico " + estado); }

        @Resetter
        public static void reset() {
            juego.clear();
            pad.clear();
            apk = null;
            confirmada = null;
        }
    }

    @Implements(TouchControlsView.class)
    public static class Pad extends ShadowView {
        @Implementation
        protected static void nativeSetTouchState(int botones, int lx, int ly, int rx, int ry, int lt, int rt) {
            pad.add(new int[] {botones, lx, ly, rx, ry, lt, rt});
        }
    }

    /** Un teléfono con modo de rendimiento sostenido. */
    @Implements(PowerManager.class)
    public static class Energia extends ShadowPowerManager {
        @Implementation
        protected boolean isSustainedPerformanceModeSupported() { return true; }
    }

    /** El instalador del sistema: guarda el APK y espera; el test manda el resultado. */
    @Implements(PackageInstaller.Session.class)
    public static class Sesion extends ShadowPackageInstaller.ShadowSession {
        @Implementation
        @Override
        protected OutputStream openWrite(String nombre, long desde, long tam) {
            apk = new ByteArrayOutputStream();
            return apk;
        }

        @Implementation
        @Override
        protected void commit(IntentSender resultado) { confirmada = resultado; }
    }
}
