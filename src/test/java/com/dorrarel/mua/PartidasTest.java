/*
 * Tests export and import of the saves under user_data in the external files folder. The first
 * test exports two files through a create-document picker whose stream is captured in memory. It
 * then changes one file and imports the same bytes through an open-document picker. It expects the
 * originals back, the replaced content kept in mua1.antes, and a restart through ReinicioActivity.
 * The second test calls Partidas.importar directly with hand-built zips that must be rejected
 * without touching any files.
 */
package com.dorrarel.mua;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Trabajos 10 y 11: exportar las partidas a un .zip e importarlo. */
@RunWith(RobolectricTestRunner.class)
public class PartidasTest {
    private final File userData = new File(Prueba.app().getExternalFilesDir(null), "user_data");
    private final File mua1 = new File(userData, "mua1");

    /**
     * Creates the parent folders first; writing and reading both use the platform default charset,
     * so the round trip matches.
     */
    private static void escribir(File f, String texto) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), texto.getBytes());
    }

    private static String leer(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void exportarEImportarReemplazaLasPartidasYReinicia() throws Exception {
        escribir(new File(mua1, "save.dat"), "uno");
        escribir(new File(mua1, "logros/a.bin"), "dos");
        MuaActivity a = Prueba.abrirJuego();
        Prueba.atras(a);
        Prueba.tocar(a, "Exportar partidas");
        // This pops the picker intent, and that same intent is given to receiveResult so the
        // result matches the request.
        Intent crear = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, crear.getAction());
        assertTrue(crear.getStringExtra(Intent.EXTRA_TITLE).startsWith("MUA-partidas-"));
        Uri doc = Uri.parse("content://com.dorrarel.mua.prueba/respaldo.zip");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The output stream must be registered before the result is delivered, or the export would
        // have nowhere to write.
        shadowOf(a.getContentResolver()).registerOutputStream(doc, zip);
        shadowOf(a).receiveResult(crear, Activity.RESULT_OK, new Intent().setData(doc));
        // esperar idles the main looper and sleeps for up to 10 s, so the export can finish on
        // another thread; the count of 2 is save.dat plus logros/a.bin.
        Prueba.esperar(() -> "Partidas exportadas (2 archivos).".equals(ShadowToast.getTextOfLatestToast()));

        // Changed after the export, so finding "uno" again later proves the import replaced it.
        escribir(new File(mua1, "save.dat"), "cambiado");
        Prueba.tocar(a, "Importar partidas");
        // Import first asks for confirmation; the picker intent only appears after the positive
        // button is clicked and the looper is idled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent abrir = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, abrir.getAction());
        shadowOf(a.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(zip.toByteArray()));
        // Clears the earlier started intents, so the wait below ends only when the import starts
        // the restart activity.
        shadowOf(a).clearNextStartedActivities();
        shadowOf(a).receiveResult(abrir, Activity.RESULT_OK, new Intent().setData(doc));
        Prueba.esperar(() -> shadowOf(a).peekNextStartedActivity() != null);

        assertEquals("Partidas importadas (2 archivos). Reiniciando el juego…", ShadowToast.getTextOfLatestToast());
        assertEquals(ReinicioActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("uno", leer(new File(mua1, "save.dat")));
        assertEquals("dos", leer(new File(mua1, "logros/a.bin")));
        // The content that the import replaced is kept under mua1.antes.
        assertEquals("cambiado", leer(new File(userData, "mua1.antes/save.dat")));
    }

    @Test
    public void seRechazaUnZipSinPartidasOQueSaleDeLaCarpeta() throws Exception {
        escribir(new File(mua1, "save.dat"), "uno");
        for (String entrada : new String[] {"otra/save.dat", "mua1/../../fuera.dat"}) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(zip)) {
                z.putNextEntry(new ZipEntry(entrada));
                z.write("malo".getBytes());
            }
            // The entry's length gives each case its own URI: 13 for "otra/save.dat" and 20 for
            // the other.
            Uri doc = Uri.parse("content://com.dorrarel.mua.prueba/" + entrada.length());
            shadowOf(Prueba.app().getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(zip.toByteArray()));
            try {
                Partidas.importar(Prueba.app(), userData, doc);
                fail(entrada);
            } catch (IOException esperado) {
                assertEquals("no es un respaldo de partidas de MUA Android", esperado.getMessage());
            }
            // After a rejection the saves must be unchanged, with no backup folder and no file
            // written outside.
            assertEquals("uno", leer(new File(mua1, "save.dat")));
            assertFalse(new File(userData, "mua1.antes").exists());
            assertFalse(new File(userData.getParentFile(), "fuera.dat").exists());
        }
    }
}
