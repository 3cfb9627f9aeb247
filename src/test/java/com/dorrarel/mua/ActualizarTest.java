/*
 * Runs the updater against a local releases server that is started once per class as a separate
 * Java process. Each test refills the server's folder through publicar before opening the game.
 * The tests cover the toast shown at launch, and the search, download and install path with each
 * installer status mapped to its message. They also cover the permission request when installs
 * from this source are not allowed, the search error messages and the numeric version comparison.
 * Before each test the "servidor" setting is pointed at the server's URL.
 */
package com.dorrarel.mua;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Trabajo 12: aviso al abrir y «Buscar actualización» contra stubs/releases en esta máquina. */
@RunWith(RobolectricTestRunner.class)
public class ActualizarTest {
    private static File releases;
    private static Process servidor;
    private static String url;
    private final Ajustes ajustes = new Ajustes(Prueba.app());

    @BeforeClass
    public static void arrancarServidor() throws Exception {
        // One temporary folder is shared by every test, and the server serves whatever tag folders
        // it holds when a request arrives.
        releases = Files.createTempDirectory("releases").toFile();
        // Launches the server source file with this JVM's own java binary, passing it the folder
        // and the repository name the updater asks for.
        servidor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/releases/ServidorReleases.java", releases.getPath(), Actualizador.REPO).start();
        // The server's first line of output is taken as its base URL, and this call blocks until
        // that line is printed.
        url = new BufferedReader(new InputStreamReader(servidor.getInputStream())).readLine();
    }

    @AfterClass
    public static void pararServidor() {
        servidor.destroy();
    }

    /** Deja en el servidor solo ese release (o ninguno, con null). */
    private static byte[] publicar(String version) throws Exception {
        // Each call replaces the whole set, so no test sees releases left by an earlier one;
        // mkdirs recreates the folder in case the call before it removed it.
        Partidas.borrar(releases);
        releases.mkdirs();
        if (version == null) return null;
        // For example, publicar("1.2.0") yields v1.2.0/mua-android-1.2.0.apk holding the bytes of
        // "APK 1.2.0", which the caller compares with what was downloaded.
        File tag = new File(releases, "v" + version);
        tag.mkdirs();
        byte[] apk = ("APK " + version).getBytes();
        Files.write(new File(tag, "mua-android-" + version + ".apk").toPath(), apk);
        return apk;
    }

    @Before
    public void apuntarAlServidor() {
        // This runs before every test because erroresAlBuscar changes the setting partway through.
        ajustes.set("servidor", url);
    }

    @Test
    public void avisaAlAbrirSiHayUnaVersionNueva() throws Exception {
        publicar("1.0.2");
        Prueba.abrirJuego();
        // The check at launch finishes asynchronously, so the test polls for the toast instead of
        // asserting right away.
        Prueba.esperar(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Hay una actualización de MUA Android (1.0.2). Menú (Atrás) › Ajustes › Buscar actualización.",
                ShadowToast.getTextOfLatestToast());

        // Tras actualizar, el aviso lo dice y no se busca.
        ShadowToast.reset();
        // With the last-opened version set to 0.9, the next launch reports the update and, as the
        // empty message shows, does not search; the expected text implies the running version
        // reads 1.0.0.
        ajustes.set("version_abierta", "0.9");
        MuaActivity a = Prueba.abrirJuego();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MUA Android actualizado a 1.0.0.", ShadowToast.getTextOfLatestToast());
        assertEquals("", a.actualizador().mensaje);
    }

    @Test
    public void buscaDescargaEInstala() throws Exception {
        byte[] apk = publicar("1.2.0");
        // Grants install-from-this-source, so the tap downloads the APK instead of sending the
        // player to settings as in sinPermisoLoPideYNoDescarga.
        shadowOf(Prueba.app().getPackageManager()).setCanRequestPackageInstalls(true);
        MuaActivity a = Prueba.abrirJuego();
        // Waits for the launch-time check to end so that the tap below starts a search of its own.
        Prueba.esperar(() -> !a.actualizador().trabajando);
        Prueba.atras(a);
        Prueba.tocar(a, "Buscar actualización");
        Prueba.esperar(() -> Sombras.confirmada != null);
        assertArrayEquals(apk, Sombras.apk.toByteArray());
        Prueba.esperar(() -> Prueba.texto(a, "Instalando… el juego se cerrará y quedará actualizado.") != null);

        int[] estados = {PackageInstaller.STATUS_FAILURE_ABORTED, PackageInstaller.STATUS_FAILURE_CONFLICT,
                PackageInstaller.STATUS_SUCCESS};
        String[] mensajes = {"Actualización cancelada.",
                "El APK nuevo está firmado con otra clave: no puede reemplazar al instalado.", "Actualizado."};
        for (int i = 0; i < estados.length; i++) {
            // Replays an installer result through the captured sender for each status in turn, and
            // the final success is checked after the two failures.
            Sombras.confirmada.sendIntent(a, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, estados[i]), null, null);
            // Copied into a local so that the lambda captures an effectively final value.
            String m = mensajes[i];
            Prueba.esperar(() -> Prueba.texto(a, m) != null);
        }
    }

    @Test
    public void sinPermisoLoPideYNoDescarga() throws Exception {
        publicar("1.2.0");
        MuaActivity a = Prueba.abrirJuego();
        Prueba.esperar(() -> !a.actualizador().trabajando);
        // Drops the activities started during launch, so the next one read is the one the tap
        // opens.
        shadowOf(a).clearNextStartedActivities();
        Prueba.atras(a);
        Prueba.tocar(a, "Buscar actualización");
        Prueba.esperar(() -> a.actualizador().mensaje.startsWith("Activa «Permitir de esta fuente»"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
        // With the permission missing, no download and no installer session may exist.
        assertNull(Sombras.apk);
        assertTrue(a.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    private String buscar(MuaActivity a) throws Exception {
        // A fresh updater on each call reads the server setting as it stands at that moment.
        Actualizador act = new Actualizador(a, ajustes);
        boolean[] fin = new boolean[1];
        act.buscar(() -> fin[0] = true);
        // The wait needs both the callback to have run and the work flag to be down, so mensaje is
        // final when it is read.
        Prueba.esperar(() -> fin[0] && !act.trabajando);
        // None of the cases in erroresAlBuscar may leave an update flagged.
        assertFalse(act.hayNueva());
        return act.mensaje;
    }

    @Test
    public void erroresAlBuscar() throws Exception {
        MuaActivity a = Prueba.abrirJuego();
        publicar("1.0.0");
        // 1.0.0 equals the running version, so nothing newer is found.
        assertEquals("Tienes la última versión.", buscar(a));
        publicar(null);
        assertEquals("Todavía no hay versiones publicadas.", buscar(a));
        // The same server, but under a path it does not serve as a repository.
        ajustes.set("servidor", url + "otro/");
        assertEquals("No encontré el repositorio de actualizaciones.", buscar(a));
        // Port 1 on localhost normally refuses connections, which gives the no-connection message.
        ajustes.set("servidor", "http://127.0.0.1:1/");
        assertEquals("Sin conexión con GitHub.", buscar(a));
    }

    @Test
    public void comparaVersionesNumeroANumero() {
        // Parts compare as numbers: 10 beats 9, even though "1.10" sorts before "1.9.9" as text.
        assertTrue(Actualizador.esMayor("1.10", "1.9.9"));
        assertTrue(Actualizador.esMayor("1.2.1", "1.2"));
        // Missing parts count as 0, so 1.2 and 1.2.0 are equal and neither is greater.
        assertFalse(Actualizador.esMayor("1.2", "1.2.0"));
        assertTrue(Actualizador.esMayor("1.0-rc2", "1.0.1"));
        // Un primer carácter no numérico deja una primera parte vacía, que cuenta como 0.
        assertFalse(Actualizador.esMayor("v2", "1.9"));
        assertTrue(Actualizador.esMayor("0.1", "?"));
        assertFalse(Actualizador.esMayor("1.0", "1.0.1"));
    }
}
