/*
 * The README's start: plays Android's part under Robolectric. It resolves the manifest's
 * MAIN/LAUNCHER intent, starts that activity and each one it opens, and prints what the screen
 * shows; MuaActivity's launch arguments are printed as SDL receives them. Not a test (surefire
 * runs it only when asked: mvn -q test -Dtest=Arranque).
 *   -Djuego=DIR       the player's extracted game, copied into game/mua1 as a USB copy would
 *   -Dservidor=URL    the releases server the updater asks (setting "servidor")
 *   -Dtocar=A,B       texts the player taps in order once the game is open ("Atrás": Back key)
 */
package com.dorrarel.mua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Arranque {
    @Test
    public void arrancar() throws Exception {
        String juego = System.getProperty("juego"), servidor = System.getProperty("servidor");
        if (juego != null) copiar(new File(juego).toPath(), InstalarActivity.carpetaJuego(Prueba.app()).toPath());
        if (servidor != null) new Ajustes(Prueba.app()).set("servidor", servidor);
        // El jugador ya dio «Permitir de esta fuente».
        shadowOf(Prueba.app().getPackageManager()).setCanRequestPackageInstalls(true);

        Intent intent = Prueba.app().getPackageManager().getLaunchIntentForPackage(Prueba.app().getPackageName());
        Activity a = null;
        while (intent != null) {
            System.out.println("== " + intent.getComponent().getShortClassName());
            a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            if (a instanceof MuaActivity) System.out.println("SDL: " + Arrays.toString(((MuaActivity) a).getArguments()));
            intent = shadowOf(a).getNextStartedActivity();
        }
        mostrar(a);
        String tocar = System.getProperty("tocar", "");
        for (String t : tocar.isEmpty() ? new String[0] : tocar.split(",")) {
            System.out.println("== toca «" + t + "»");
            if (t.equals("Atrás")) {
                Prueba.atras(a);
            } else {
                Prueba.tocar(a, t);
            }
            mostrar(a);
        }
        for (PackageInstaller.SessionInfo s : a.getPackageManager().getPackageInstaller().getAllSessions()) {
            System.out.println("Sesión de instalación " + s.getSessionId() + ": "
                    + (Sombras.confirmada != null ? "confirmada, " : "abierta, ")
                    + (Sombras.apk == null ? 0 : Sombras.apk.size()) + " bytes");
        }
    }

    /** Deja correr la app unos segundos (hilos de fondo incluidos) e imprime la pantalla. */
    private static void mostrar(Activity a) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        imprimir(a.getWindow().getDecorView());
        if (ShadowToast.shownToastCount() > 0) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    private static void imprimir(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimir(((ViewGroup) v).getChildAt(i));
        }
    }

    private static void copiar(Path desde, Path hasta) throws Exception {
        try (Stream<Path> todo = Files.walk(desde)) {
            for (Path p : (Iterable<Path>) todo::iterator) {
                Path destino = hasta.resolve(desde.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(destino);
                else Files.copy(p, destino, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
