/*
 * Drives the launcher's install screen while Carpeta serves a temporary folder as the one the
 * player picks, then checks what lands in the game folder. elegir taps the pick button, answers
 * the folder picker with that tree, and waits for either the confirmation dialog or a red status
 * line. The tests then answer the dialog and check the copied files, the activity started next, or
 * the red message. The last test covers the check of a game copied over USB, with no folder
 * picked.
 */
package com.dorrarel.mua;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Trabajos 2 y 3: instalar desde una carpeta elegida, o revisar la copia por USB. */
@RunWith(RobolectricTestRunner.class)
public class InstalarTest {
    /**
     * Status text in this colour marks an error, so the waits use it to notice a failed step.
     */
    private static final int ROJO = 0xFFFF6B6B;
    private File raiz;
    private final File juego = InstalarActivity.carpetaJuego(Prueba.app());

    @Before
    public void preparar() throws Exception {
        // Registered again for each test so that the picked-folder Uris resolve through it.
        Robolectric.setupContentProvider(Carpeta.class, Carpeta.AUTORIDAD);
        raiz = Files.createTempDirectory("elegida").toFile();
        juego.getParentFile().mkdirs();
        // Reports about a million free blocks for the game's parent folder so the copies fit;
        // erroresEnRojo lowers this to force the no-space error.
        ShadowStatFs.registerStats(juego.getParentFile(), 1 << 20, 1 << 20, 1 << 20);
    }

    private void archivo(String ruta, String contenido) throws Exception {
        File f = new File(raiz, ruta);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), contenido.getBytes());
    }

    /** Abre el lanzador, elige la carpeta raiz en el selector y espera el diálogo o el error. */
    private Activity elegir() throws Exception {
        Activity a = Robolectric.buildActivity(InstalarActivity.class).setup().get();
        Prueba.tocar(a, "Elegir carpeta del juego");
        // The pick must go through the system folder picker, and its intent is captured to feed
        // the result back.
        Intent selector = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, selector.getAction());
        // Clears the started activities so a later check for MuaActivity sees only what the copy
        // starts.
        shadowOf(a).clearNextStartedActivities();
        shadowOf(a).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(Carpeta.arbol(raiz)));
        // Either outcome ends the wait: a dialog for an accepted folder, or red text for a
        // rejected one.
        Prueba.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null || estado(a).getCurrentTextColor() == ROJO);
        return a;
    }

    private static TextView estado(Activity a) {
        // El texto de estado es la última vista de la pantalla de instalación.
        ViewGroup pantalla = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup columna = (ViewGroup) pantalla.getChildAt(0);
        return (TextView) columna.getChildAt(columna.getChildCount() - 1);
    }

    private static void responder(int boton) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
    }

    @Test
    public void copiaLaCarpetaMasCercanaYAbreElJuego() throws Exception {
        archivo("Game/default.xex", "xex nuevo");
        archivo("Game/z/data.bin", "datos");
        // There are two default.xex files at different depths: the shallower one under Game wins,
        // and the deeper one still comes along inside its subfolder.
        archivo("Game/viejo/default.xex", "xex viejo");
        Activity a = elegir();
        // The dialog this pick brings up is titled "Versión distinta", and the positive button
        // confirms the copy.
        assertEquals("Versión distinta", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        responder(AlertDialog.BUTTON_POSITIVE);
        Prueba.esperar(() -> shadowOf(a).peekNextStartedActivity() != null);

        assertEquals(MuaActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("xex nuevo", new String(Files.readAllBytes(new File(juego, "default.xex").toPath())));
        assertEquals("datos", new String(Files.readAllBytes(new File(juego, "z/data.bin").toPath())));
        assertTrue(new File(juego, "viejo/default.xex").isFile());
        // No partial folder may be left beside the game once the copy ends.
        assertFalse(new File(juego.getParentFile(), "mua1.parcial").exists());
    }

    @Test
    public void elEjecutableEnMayusculasQuedaComoDefaultXex() throws Exception {
        archivo("Game/DEFAULT.XEX", "xex");
        Activity a = elegir();
        responder(AlertDialog.BUTTON_POSITIVE);
        // Also waiting on red lets a failed copy end the wait, so the assertions below report the
        // failure.
        Prueba.esperar(() -> shadowOf(a).peekNextStartedActivity() != null || estado(a).getCurrentTextColor() == ROJO);
        assertEquals("xex", new String(Files.readAllBytes(new File(juego, "default.xex").toPath())));
        // The upper-case name is saved as default.xex, which is enough for the installed check to
        // pass.
        assertTrue(InstalarActivity.instalado(a));
    }

    @Test
    public void cancelarNoCopia() throws Exception {
        archivo("default.xex", "xex");
        Activity a = elegir();
        responder(DialogInterface.BUTTON_NEGATIVE);
        Prueba.esperar(() -> estado(a).getCurrentTextColor() == ROJO);
        assertEquals("Instalación cancelada.", estado(a).getText().toString());
        // Cancelling must leave no game folder at all.
        assertFalse(juego.exists());
    }

    @Test
    public void erroresEnRojo() throws Exception {
        // Files pile up in raiz across the three picks of this test, so each case adds to the one
        // before it.
        archivo("z/data.bin", "datos");
        assertTrue(estado(elegir()).getText().toString().startsWith("No encontré default.xex"));

        // With still no default.xex anywhere, a Content folder of this shape is reported as Games
        // on Demand.
        archivo("Content/0000000000000000/00007000/ABCD", "god");
        assertTrue(estado(elegir()).getText().toString().startsWith("Esa carpeta es del formato Games on Demand"));

        archivo("default.xex", "xex");
        // A thousand free blocks is too little space, while the folder now holds a default.xex
        // that passes the earlier checks.
        ShadowStatFs.registerStats(juego.getParentFile(), 1000, 1000, 1000);
        // Cleared so that the latest dialog can only be the one this pick opens.
        ShadowAlertDialog.reset();
        Activity a = elegir();
        responder(AlertDialog.BUTTON_POSITIVE);
        Prueba.esperar(() -> estado(a).getCurrentTextColor() == ROJO);
        assertTrue(estado(a).getText().toString().startsWith("No hay espacio: hacen falta 0.2 GB"));
        // After the failure the pick button is enabled again so the player can retry.
        assertTrue(Prueba.texto(a, "Elegir carpeta del juego").isEnabled());
        assertFalse(juego.exists());
    }

    @Test
    public void revisarLaCopiaPorUsb() throws Exception {
        Activity a = Robolectric.buildActivity(InstalarActivity.class).setup().get();
        Prueba.tocar(a, "Ya la copié por USB: revisar");
        // Without the game, the check names the expected folder in red and starts nothing.
        assertEquals("Todavía no está default.xex en " + juego.getAbsolutePath(), estado(a).getText().toString());
        assertEquals(ROJO, estado(a).getCurrentTextColor());
        assertNull(shadowOf(a).getNextStartedActivity());

        Prueba.instalarJuego();
        Prueba.tocar(a, "Ya la copié por USB: revisar");
        assertEquals(MuaActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
