package com.dorrarel.mua;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Lo común a las pruebas: el juego instalado, la app abierta y las esperas. */
final class Prueba {
    private Prueba() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lo que deja la copia por USB: game/mua1/default.xex. */
    static File instalarJuego() throws Exception {
        File juego = InstalarActivity.carpetaJuego(app());
        juego.mkdirs();
        Files.write(new File(juego, "default.xex").toPath(), new byte[] {1, 2, 3});
        return juego;
    }

    /** Abre el juego con el servidor de releases apuntando a un puerto cerrado de esta máquina. */
    static MuaActivity abrirJuego() {
        return juego().get();
    }

    static ActivityController<MuaActivity> juego() {
        Ajustes ajustes = new Ajustes(app());
        if (ajustes.get("servidor").startsWith("https:")) ajustes.set("servidor", "http://127.0.0.1:1/");
        return Robolectric.buildActivity(MuaActivity.class).setup();
    }

    /** Deja correr el hilo principal hasta que se cumpla, o falla a los 10 s. */
    static void esperar(BooleanSupplier hecho) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (hecho.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("no ocurrió a tiempo");
    }

    /** La vista visible que muestra ese texto, o null. */
    static TextView texto(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = texto(g.getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    static TextView texto(Activity a, String s) {
        return texto(a.getWindow().getDecorView(), s);
    }

    /** Atrás desde la pantalla táctil. */
    static void atras(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Toca el texto en pantalla y deja correr lo que eso encola. */
    static void tocar(Activity a, String s) {
        TextView t = texto(a, s);
        if (t == null) fail("no está en pantalla: " + s);
        t.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
