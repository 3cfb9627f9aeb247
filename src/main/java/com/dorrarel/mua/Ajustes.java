/*
 * Stores the player's game settings in the private SharedPreferences file "ajustes" with a default
 * per key, and turns them into launch arguments and an edited alchemy.ini. Each option table pairs
 * the stored key with the label the player sees. get and on fall back to defecto and defectoBool
 * for keys that were never saved. agregarArgumentos, prepararAlchemyIni and firmaJuego read the
 * values at call time. firmaJuego joins the engine-related values into one string, so a caller can
 * detect a change by comparing two signatures.
 */
package com.dorrarel.mua;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;

/**
 * Preferencias del juego y su traducción a argumentos de arranque.
 */
final class Ajustes {

    // {clave interna, texto que ve el jugador}
    static final String[][] FPS = {
            {"30", "30 (normal)"},
            {"40", "40 (fresco)"},
            {"60a", "60 adaptable"},
            {"60e", "60 estable"},
            {"60", "60 (máximo)"}};
    static final String[][] ASPECTO = {{"16:9", "16:9 (original)"},
                                       {"21:9", "Pantalla completa"}};
    static final String[][] ESCALADO = {{"nativa", "Nativa 720p"},
                                        {"calidad", "Calidad"},
                                        {"equilibrado", "Equilibrado"},
                                        {"rendimiento", "Rendimiento"}};
    static final String[][] ANTIALIAS = {{"2x", "2x (original)"},
                                         {"no", "No"}};
    static final String[][] SOMBRAS = {{"todas", "Todas (original)"},
                                       {"una", "Solo la principal"},
                                       {"no", "No"}};
    /**
     * These keys go unchanged into --anisotropic_override; the default "2" is the row labelled 4x.
     */
    static final String[][] ANISO = {{"0", "No"}, {"1", "2x"}, {"2", "4x"},
                                     {"3", "8x"}, {"4", "16x"}};
    static final String[][] CONTROLES = {{"auto", "Auto (ocultar con mando)"},
                                         {"siempre", "Siempre"},
                                         {"nunca", "Nunca"}};
    /**
     * The default "0" under truco_creditos is the row labelled Normal.
     */
    static final String[][] CREDITOS = {{"0", "Normal"}, {"2", "x2"},
                                        {"5", "x5"}, {"10", "x10"}};
    // Idiomas incluidos; otros necesitan su tabla .tsv.
    static final String[][] IDIOMA = {{"eng", "English"},
                                      {"ita", "Italiano"}};

    private final SharedPreferences prefs;
    /**
     * Fixed at construction: "ita" when the device language is Italian, otherwise "eng"; used only
     * as the default for idioma.
     */
    private final String idiomaSistema;

    Ajustes(Context context) {
        prefs = context.getSharedPreferences("ajustes", Context.MODE_PRIVATE);
        idiomaSistema = "it".equals(Locale.getDefault().getLanguage())
                ? "ita" : "eng";
    }

    /**
     * Stored values are returned as they are, without checking them against the tables; a key with
     * no default gives "".
     */
    String get(String clave) {
        return prefs.getString(clave, defecto(clave));
    }

    boolean on(String clave) {
        return prefs.getBoolean(clave, defectoBool(clave));
    }

    /**
     * apply writes to disk in the background, but the in-memory value changes at once, so the next
     * get already sees it.
     */
    void set(String clave, String valor) {
        prefs.edit().putString(clave, valor).apply();
    }

    void set(String clave, boolean valor) {
        prefs.edit().putBoolean(clave, valor).apply();
    }

    /**
     * Each default is a key from the matching table, so a fresh install shows a valid choice.
     */
    private String defecto(String clave) {
        switch (clave) {
            case "fps": return "30";
            case "aspecto": return "16:9";
            case "escalado": return "nativa";
            case "aniso": return "2";
            case "antialias": return "2x";
            case "sombras": return "todas";
            case "controles": return "auto";
            case "truco_creditos": return "0";
            case "idioma": return idiomaSistema;
            // Servidor de releases que consulta Actualizador.
            case "servidor": return "https://github.com/";
            default: return "";
        }
    }

    /**
     * Only these five default to true; every other flag, log_detallado included, defaults to
     * false.
     */
    private static boolean defectoBool(String clave) {
        switch (clave) {
            case "texto_hd":
            case "contador":
            case "vibracion":
            case "vsync":
            case "shaders_async": return true;
            default: return false;
        }
    }

    /** Cambia cuando cambia algún ajuste que afecta al motor del juego. */
    String firmaJuego() {
        // Joined without separators; with every default and the English locale the result is
        // "eng3016:9nativa22xtodastruetruetruetruefalse". It covers antialias, which only changes
        // alchemy.ini, and leaves out controles, vibracion and truco_creditos.
        return get("idioma") + get("fps") + get("aspecto") + get("escalado")
                + get("aniso") + get("antialias") + get("sombras")
                + on("contador") + on("vsync") + on("shaders_async")
                + on("texto_hd") + on("log_detallado");
    }

    /**
     * Convierte los ajustes guardados en argumentos de arranque del juego.
     */
    void agregarArgumentos(List<String> argumentos,
                           File carpetaTablas, File carpetaRecursos) {
        // Un idioma no incluido necesita su tabla .tsv; si falta, inglés.
        String idioma = get("idioma");
        // The table is looked up as <idioma>.tsv inside carpetaTablas.
        File tabla = new File(carpetaTablas, idioma + ".tsv");
        boolean builtin = "eng".equals(idioma) || "ita".equals(idioma);
        // A language that is not built in and has no table falls back to English, so the game
        // never starts with a language it cannot load.
        if (!builtin && !tabla.isFile()) {
            idioma = "eng";
            builtin = true;
        }
        argumentos.add("--mua_language=" + idioma);
        // After the fallback, builtin is true, so the table and carpetaRecursos/idioma/<idioma>
        // are passed only for a language that is not built in and whose table exists.
        if (!builtin && tabla.isFile()) {
            argumentos.add("--mua_language_table="
                    + tabla.getAbsolutePath());
            argumentos.add("--mua_language_dir=" + new File(
                    carpetaRecursos, "idioma/" + idioma).getAbsolutePath());
        }

        // "60a" y "60e" piden 60 fps; "60a" además en modo adaptable.
        String fps = get("fps");
        // "60a" gives frame_rate 60 and adaptive true; "60e" gives 60 and false; "40" gives 40 and
        // false.
        boolean adaptable = "60a".equals(fps);
        boolean estable = "60e".equals(fps);
        argumentos.add("--mua_frame_rate=" + ((adaptable || estable) ? "60" : fps));
        argumentos.add("--mua_adaptive_fps=" + adaptable);
        argumentos.add("--mua_show_frame_counter=" + on("contador"));
        argumentos.add("--mua_aspect_ratio=" + get("aspecto"));

        // escaladoEfectivo is used instead of the stored value, so "60e" also forces the upscaler.
        String escalado = escaladoEfectivo();
        if ("nativa".equals(escalado)) {
            argumentos.add("--mua_upscaler=off");
        } else {
            argumentos.add("--mua_upscaler=fsr");
            // Any value other than calidad or equilibrado, including rendimiento or an unknown
            // one, maps to performance.
            argumentos.add("--mua_upscale_quality=" + ("calidad".equals(escalado)
                    ? "quality" : "equilibrado".equals(escalado)
                    ? "balanced" : "performance"));
        }

        argumentos.add("--anisotropic_override=" + get("aniso"));

        String sombras = get("sombras");
        // "no" gives 0 shadow lights, "una" gives 1, and anything else, including the default
        // "todas", gives -1.
        argumentos.add("--mua_shadow_lights=".concat(
                "no".equals(sombras) ? "0" : "una".equals(sombras)
                        ? "1" : "-1"));

        boolean vsync = on("vsync");
        argumentos.add("--vsync=" + vsync);
        // Con vsync no se permite el modo de presentación inmediato de Vulkan.
        if (vsync) {
            argumentos.add("--vulkan_allow_present_mode_immediate=false");
        }
        argumentos.add("--async_shader_compilation="
                + on("shaders_async"));

        argumentos.add("--mua_hd_text=" + on("texto_hd"));
        argumentos.add("--log_level=" + (on("log_detallado")
                ? "debug" : "info"));
    }

    /**
     * Ajusta el anti-aliasing (multiSampleType) de alchemy.ini partiendo
     * siempre de una copia del original.
     */
    void prepararAlchemyIni(File carpeta) {
        // alchemy.ini.original is made from alchemy.ini the first time; if neither file exists,
        // nothing happens.
        File ini = new File(carpeta, "alchemy.ini");
        File respaldo = new File(carpeta, "alchemy.ini.original");
        try {
            if (!respaldo.isFile()) {
                if (!ini.isFile()) {
                    return;
                }
                // Copied only once, so later edits to alchemy.ini never reach the backup and every
                // run starts from the same text.
                Files.copy(ini.toPath(), respaldo.toPath());
            }
            // Lee desde el respaldo (fuente de verdad)
            String texto = new String(Files.readAllBytes(respaldo.toPath()),
                    StandardCharsets.ISO_8859_1);
            String salida;
            if ("no".equals(get("antialias"))) {
                // Changes only the first line of the form "multiSampleType = <digits>", keeping
                // its indentation and spacing; "$10" is group 1 followed by a literal 0, so "
                // multiSampleType = 4" becomes "  multiSampleType = 0". Without such a line the
                // text is written back unchanged.
                salida = texto.replaceFirst(
                        "(?m)^([ \\t]*multiSampleType[ \\t]*=[ \\t]*)[0-9]+", "$10");
            } else {
                // Sin cambios: restaura el original.
                Files.copy(respaldo.toPath(), ini.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                return;
            }
            Files.write(ini.toPath(), salida.getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            // On an I/O error it only logs, and alchemy.ini stays as it was on disk.
            Log.w("MUA", "alchemy.ini", e);
        }
    }

    /**
     * Con "60 estable" el escalado es siempre "rendimiento".
     */
    String escaladoEfectivo() {
        // Forces rendimiento but leaves the stored escalado alone, so the player's choice returns
        // once fps changes.
        if ("60e".equals(get("fps"))) {
            return "rendimiento";
        }
        return get("escalado");
    }
}
