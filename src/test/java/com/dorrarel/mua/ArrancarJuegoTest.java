/*
 * Opens MuaActivity on an installed game and checks what it prepares before handing control to
 * SDL. It checks that the config asset is copied to home and that the game, user_data and cache
 * folders exist. It also checks that alchemy.ini is rewritten to match the antialias setting, with
 * the first copy kept as alchemy.ini.original. The screen orientation, the refresh rate and the
 * launch arguments are checked too. argumentosSegunLosAjustes calls Ajustes.agregarArgumentos
 * directly, to check how each setting maps to an argument without opening the game.
 */
package com.dorrarel.mua;

import static org.junit.Assert.*;

import android.content.pm.ActivityInfo;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

/** Trabajo 4: MuaActivity prepara carpetas, alchemy.ini y argumentos y se los da a SDL. */
@RunWith(RobolectricTestRunner.class)
public class ArrancarJuegoTest {
    private final Ajustes ajustes = new Ajustes(Prueba.app());

    private static String leer(File f) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the comparisons below are byte for byte
        // whatever the file holds.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void preparaCarpetasAlchemyIniYArgumentos() throws Exception {
        File juego = Prueba.instalarJuego();
        // Two levels up from the game folder is the base where the test expects home, game,
        // user_data and cache.
        File base = juego.getParentFile().getParentFile();
        // The indented key and the neighbouring line check that only the value changes and the
        // rest of the file stays as written.
        Files.write(new File(juego, "alchemy.ini").toPath(),
                "[video]\n  multiSampleType = 4\nwidth = 1280\n".getBytes(StandardCharsets.ISO_8859_1));
        ajustes.set("antialias", "no");
        // "60e" must give 60 fps with adaptive off, as asserted below, while "60a" in
        // argumentosSegunLosAjustes turns adaptive on.
        ajustes.set("fps", "60e");

        MuaActivity a = Prueba.abrirJuego();

        byte[] asset;
        try (InputStream in = a.getAssets().open("marvel_ultimate_alliance.toml")) { asset = in.readAllBytes(); }
        assertArrayEquals(asset, Files.readAllBytes(new File(base, "home/marvel_ultimate_alliance.toml").toPath()));
        for (String d : new String[] {"game", "user_data", "cache"}) assertTrue(d, new File(base, d).isDirectory());
        // Antialias "no" rewrites multiSampleType 4 to 0 in place, and the untouched text is saved
        // beside the file.
        assertEquals("[video]\n  multiSampleType = 0\nwidth = 1280\n", leer(new File(juego, "alchemy.ini")));
        assertEquals("[video]\n  multiSampleType = 4\nwidth = 1280\n", leer(new File(juego, "alchemy.ini.original")));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(60f, a.getWindow().getAttributes().preferredRefreshRate, 0f);

        List<String> args = Arrays.asList(a.getArguments());
        // The data root is expected at index 1, so the position of the first arguments matters,
        // not only their presence.
        assertEquals("--game_data_root=" + juego.getAbsolutePath(), args.get(1));
        assertTrue(args.toString(), args.containsAll(Arrays.asList("--mua_frame_rate=60",
                "--mua_adaptive_fps=false", "--mua_upscaler=fsr", "--mua_upscale_quality=performance")));

        // Con antialias de vuelta en 2x, el siguiente arranque restaura el original.
        ajustes.set("antialias", "2x");
        // A second launch with 2x copies the saved original back over alchemy.ini.
        Prueba.abrirJuego();
        assertEquals(leer(new File(juego, "alchemy.ini.original")), leer(new File(juego, "alchemy.ini")));
    }

    @Test
    public void pide120HzA40Fps() {
        // The two modes share a size and differ only in rate; of 60 and 120 Hz, only 120 is a
        // whole multiple of 40, and the test expects that mode's id, 2.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 800, 400, 60f), new Display.Mode(2, 800, 400, 120f));
        ajustes.set("fps", "40");
        WindowManager.LayoutParams lp = Prueba.abrirJuego().getWindow().getAttributes();
        assertEquals(120f, lp.preferredRefreshRate, 0f);
        assertEquals(2, lp.preferredDisplayModeId);
    }

    private List<String> argumentos(File tablas) {
        List<String> args = new ArrayList<>();
        // "/recursos" is the resource base, so a language folder resolves to /recursos/idioma/
        // followed by the code.
        ajustes.agregarArgumentos(args, tablas, new File("/recursos"));
        return args;
    }

    @Test
    public void argumentosSegunLosAjustes() throws Exception {
        // "/nada" holds no table files, which is what makes French fall back further down.
        List<String> porDefecto = argumentos(new File("/nada"));
        assertTrue(porDefecto.containsAll(Arrays.asList("--mua_frame_rate=30", "--mua_adaptive_fps=false",
                "--mua_upscaler=off", "--mua_shadow_lights=-1", "--vsync=true",
                "--vulkan_allow_present_mode_immediate=false", "--log_level=info")));

        ajustes.set("fps", "60a");
        ajustes.set("escalado", "calidad");
        ajustes.set("sombras", "una");
        ajustes.set("vsync", false);
        ajustes.set("log_detallado", true);
        ajustes.set("idioma", "fra");
        List<String> args = argumentos(new File("/nada"));
        // With no fra.tsv among the tables, "fra" falls back to eng and gets no table or folder
        // arguments.
        assertTrue(args.containsAll(Arrays.asList("--mua_language=eng", "--mua_frame_rate=60",
                "--mua_adaptive_fps=true", "--mua_upscaler=fsr", "--mua_upscale_quality=quality",
                "--mua_shadow_lights=1", "--vsync=false", "--log_level=debug")));
        // Turning vsync off drops this flag altogether instead of passing it with another value.
        assertFalse(args.contains("--vulkan_allow_present_mode_immediate=false"));

        ajustes.set("fps", "40");
        ajustes.set("escalado", "equilibrado");
        ajustes.set("sombras", "no");
        File tablas = Files.createTempDirectory("tablas").toFile();
        // An empty fra.tsv is enough for French to be used, with the file's absolute path and the
        // resource folder passed along.
        Files.write(new File(tablas, "fra.tsv").toPath(), new byte[0]);
        args = argumentos(tablas);
        assertTrue(args.containsAll(Arrays.asList("--mua_language=fra",
                "--mua_language_table=" + new File(tablas, "fra.tsv").getAbsolutePath(),
                "--mua_language_dir=/recursos/idioma/fra", "--mua_frame_rate=40",
                "--mua_adaptive_fps=false", "--mua_upscale_quality=balanced", "--mua_shadow_lights=0")));
    }
}
