/*
 * Sets up and runs the game's native runtime inside an SDL activity. onCreate prepares folders
 * under the app's external (or internal) files directory, sets environment variables and settings
 * files, and then lets SDLActivity load the libraries and start the game with the arguments built
 * by getArguments. The activity layers a touch pad and a settings panel over the game. Whether the
 * native side is paused depends on three shared flags: foreground state, whether the panel is
 * open, and whether controls are being edited. Gamepad events and system Back decide whether the
 * panel opens or the pad shows.
 */
package com.dorrarel.mua;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.system.Os;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

/**
 * {@link SDLActivity} configurada para Marvel: Ultimate Alliance. Prepara las carpetas, el
 * entorno y los argumentos de rex, y se apoya en:
 *
 *  - {@link TouchControlsView}: pad virtual, en la raíz para quedar por encima del juego.
 */
public class MuaActivity extends SDLActivity
        implements TouchControlsView.Host, PanelAjustes.Acciones, InputManager.InputDeviceListener {
    private static final String TAG = "MuaPort";

    /**
     * Settings store read through get/on/set by key; created first in onCreate because folder
     * setup and getArguments use it.
     */
    private Ajustes ajustes;
    /**
     * Stays null when SDL gives no layout, so every use checks it.
     */
    private TouchControlsView controles;
    private InputManager inputManager;
    /**
     * Root for every path passed to the native side; fixed in onCreate before anything reads it.
     */
    private File base;
    /**
     * Non-null exactly while the settings panel is attached; actualizarPausa treats that as a
     * reason to pause.
     */
    private PanelAjustes panel;
    private Actualizador actualizador;
    private boolean enPrimerPlano = true;
    private boolean editando;

    /**
     * Request codes that onActivityResult uses to tell a backup export from an import.
     */
    private static final int EXPORTAR = 41, IMPORTAR = 42;

    /**
     * Runs on the main looper, so the thermal probe runs on the UI thread.
     */
    private final Handler termico = new Handler(Looper.getMainLooper());
    private final Runnable medirTermico = new Runnable() {
        @Override
        public void run() {
            // Returning here without reposting ends the loop while in background; onResume starts
            // it again.
            if (!enPrimerPlano) return; // no medir ni reportar si no se ve el juego
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                int estado = pm.getCurrentThermalStatus();
                // Headroom is a forecast 10 seconds ahead and exists only from API 30; older
                // devices report -1.
                float margen = Build.VERSION.SDK_INT >= 30 ? pm.getThermalHeadroom(10) : -1f;
                try {
                    // A NaN headroom is sent as -1 so the native side sees a single "unknown"
                    // value.
                    nativeSetThermal(estado, Float.isNaN(margen) ? -1f : margen);
                } catch (UnsatisfiedLinkError ignorar) {}
            }
            // Reschedules itself every 2000 ms while in the foreground.
            termico.postDelayed(this, 2000);
        }
    };

    @Override
    protected void onCreate(Bundle inicial) {
        ajustes = new Ajustes(this);

        // Falls back to internal storage when external storage is unavailable.
        base = getExternalFilesDir(null);
        if (base == null) base = getFilesDir();
        // "home" virtual que se pasa a rex como HOME/XDG_DATA_HOME.
        File home = mkdirs(new File(base, "home"));
        File configJuego = new File(home, "marvel_ultimate_alliance.toml");
        // Copies the default game config only on first run, so later edits to the local file are
        // kept.
        copyAssetIfMissing("marvel_ultimate_alliance.toml", configJuego);
        mkdirs(new File(base, "game"));
        // Lets the settings write the ini into the game data folder before the game starts.
        ajustes.prepararAlchemyIni(new File(base, "game/mua1"));
        mkdirs(new File(base, "user_data"));
        mkdirs(new File(base, "cache"));

        // Variables de entorno para rex.
        try {
            // Variables are set before super.onCreate so they are already in the process
            // environment when SDL starts the native code; a failure is only logged and startup
            // continues.
            Os.setenv("HOME", home.getAbsolutePath(), true);
            Os.setenv("XDG_DATA_HOME", home.getAbsolutePath(), true);
            Os.setenv("TMPDIR", getCacheDir().getAbsolutePath(), true);
            Os.setenv("REX_APP_FOLDER", home.getAbsolutePath(), true);
        } catch (Exception e) {
            Log.e(TAG, "No se pudo preparar el entorno", e);
        }

        Log.i(TAG, "Datos en " + base.getAbsolutePath());
        // SDLActivity builds mLayout here, so the touch pad can only be added after this call.
        super.onCreate(inicial);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        aplicarRendimiento();
        pedirFrecuencia();
        buscarActualizacionAlAbrir();

        // The pad is added after the SDL surface, so it draws on top of it and receives touches
        // first.
        if (mLayout != null) {
            controles = new TouchControlsView(this);
            controles.setHost(this);
            // Por encima del resto del layout.
            mLayout.addView(controles, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        // A null handler delivers device callbacks on the main thread, where the pad visibility is
        // updated.
        inputManager.registerInputDeviceListener(this, null);
        actualizarVisibilidadControles();

        // Atrás del sistema abre el panel, salvo mientras se editan los controles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                        // From Android 13 Back goes through this callback; while the layout is
                        // being edited it does nothing.
                        if (controles == null || !controles.isEditing()) onMenuRequested();
                    });
        }
    }

    @Override
    protected void onDestroy() {
        // Listener and updater are released here because both were set up in onCreate.
        if (inputManager != null) inputManager.unregisterInputDeviceListener(this);
        if (actualizador != null) actualizador.cerrar();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        enPrimerPlano = false;
        actualizarPausa();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        enPrimerPlano = true;
        actualizarPausa();
        // Removing the callback before posting keeps a single probe loop when onResume runs
        // several times.
        termico.removeCallbacks(medirTermico);
        termico.post(medirTermico);
        // Cheats are sent again on each resume so changes saved in the panel reach the game.
        aplicarTrucos();
    }

    @Override
    public void aplicarTrucos() {
        int creditos = 0;
        // A missing or non-numeric value such as "abc" leaves the credit count at 0.
        try { creditos = Integer.parseInt(ajustes.get("truco_creditos")); } catch (NumberFormatException ignorar) {}
        try {
            nativeSetCheats(ajustes.on("truco_vida"), ajustes.on("truco_energia"), creditos, ajustes.on("truco_turbo"));
        } catch (UnsatisfiedLinkError ignorar) {}
    }

    private void actualizarPausa() {
        // The game runs only when all three hold: visible, no panel, not editing.
        boolean pausar = !enPrimerPlano || panel != null || editando;
        try { nativeSetPaused(pausar); } catch (UnsatisfiedLinkError ignorar) {}
    }

    @Override
    public void onEditingChanged(boolean editando) {
        this.editando = editando;
        actualizarPausa();
    }

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these in array order, with main last.
        return new String[] { "c++_shared", "SDL3", "rexruntime", "main" };
    }

    @Override
    protected String[] getArguments() {
        List<String> argumentos = new ArrayList<>();
        argumentos.add("--mua_games_root=" + new File(base, "game").getAbsolutePath());
        argumentos.add("--game_data_root=" + new File(base, "game/mua1").getAbsolutePath());
        argumentos.add("--user_data_root=" + new File(base, "user_data").getAbsolutePath());
        argumentos.add("--cache_root=" + new File(base, "cache").getAbsolutePath());
        argumentos.add("--gpu_plugin=xenos");
        argumentos.add("--fullscreen=true");
        argumentos.add("--no-vulkan_require_geometry_shader");
        argumentos.add("--no-vulkan_require_fill_mode_non_solid");
        argumentos.add("--log_flush_interval=1");
        // Settings add their own flags last, given the languages folder and the cache folder.
        ajustes.agregarArgumentos(argumentos, new File(base, "home/idiomas"), new File(base, "cache"));
        Log.i(TAG, "Argumentos: " + argumentos);
        return argumentos.toArray(new String[0]);
    }

    @Override
    public void setOrientationBis(int ancho, int alto, boolean redimensionable, String sugerencia) {
        // Any requested size or hint is ignored; the screen always stays in landscape, following
        // the sensor.
        runOnUiThread(() -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE));
    }

    @Override
    public void onMenuRequested() {
        // Acts as a toggle: a second request closes the open panel.
        if (panel != null) { cerrarPanel(); return; }
        abrirPanel(false);
    }

    @Override
    public void abrirPanel(boolean trucos) {
        // Any earlier panel is removed first so only one stays attached; the trucos flag is passed
        // through to the new panel.
        if (panel != null) mLayout.removeView(panel);
        panel = new PanelAjustes(this, ajustes, controles, this, trucos);
        mLayout.addView(panel, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        actualizarPausa();
    }

    @Override
    public boolean vibrationEnabled() {
        return ajustes.on("vibracion");
    }

    @Override
    public void editarControles() {
        // The panel is closed before editing starts, and the pad is forced visible even when a
        // gamepad would hide it.
        cerrarPanel();
        if (controles != null) {
            controles.setPadVisible(true);
            controles.startEditing();
        }
    }

    @Override
    public void aplicarControles() {
        actualizarVisibilidadControles();
        // Settings saved in the panel may change the pad mode or the sustained performance
        // setting, so both are applied again.
        aplicarRendimiento();
    }

    @Override
    public void cerrarPanel() {
        if (panel != null) {
            mLayout.removeView(panel);
            panel = null;
        }
        // The pause state is recomputed after panel is cleared so the game can resume.
        actualizarVisibilidadControles(); // por si hubo cambios que determinan la visibilidad
        actualizarPausa();
    }

    @Override
    public void reiniciarJuego() {
        Log.i(TAG, "Reiniciando para aplicar ajustes");
        // Lanza ReinicioActivity en una tarea nueva, cierra esta y termina el proceso.
        startActivity(new Intent(this, ReinicioActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finishAndRemoveTask();
        // Ending the process means the next start reloads the native libraries and reads the new
        // arguments from getArguments.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public Actualizador actualizador() {
        // Created on first use and shared by opening checks and the panel; onDestroy closes it.
        if (actualizador == null) actualizador = new Actualizador(this, ajustes);
        return actualizador;
    }

    /** Al abrir: si la versión instalada cambió desde la última apertura ({@code version_abierta}),
     *  un toast indica a qué versión se actualizó; si no, se busca una versión nueva y, si la
     *  hay, se avisa con un toast. */
    private void buscarActualizacionAlAbrir() {
        Actualizador act = actualizador();
        String vista = ajustes.get("version_abierta");
        // The current version is stored before comparing. Stored "1.2" and installed "1.3" show
        // the update toast and skip the search; an empty stored value (first run) falls through to
        // the search.
        ajustes.set("version_abierta", act.instalada);
        if (!vista.isEmpty() && !vista.equals(act.instalada)) {
            Toast.makeText(this, "MUA Android actualizado a " + act.instalada + ".", Toast.LENGTH_LONG).show();
            return;
        }
        act.buscar(() -> {
            if (act.hayNueva()) Toast.makeText(this, "Hay una actualización de MUA Android ("
                    + act.disponible + "). Menú (Atrás) › Ajustes › Buscar actualización.",
                    Toast.LENGTH_LONG).show();
        });
    }

    // --- Respaldo de partidas (user_data) a un .zip en el destino que elija el usuario. ---

    @Override
    public void exportarPartidas() {
        // Locale.ROOT keeps the file-name timestamp in ASCII digits whatever the device language.
        String fecha = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(new Date());
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, "MUA-partidas-" + fecha + ".zip"), EXPORTAR);
    }

    @Override
    public void importarPartidas() {
        new AlertDialog.Builder(this)
                .setTitle("Importar partidas")
                .setMessage("Se reemplazarán las partidas y logros actuales por los del respaldo "
                        + "(los de ahora quedan en user_data/mua1.antes) y el juego se reiniciará. "
                        + "Lo no guardado se pierde.")
                .setPositiveButton("Elegir respaldo", (d, w) -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                                "application/zip", "application/x-zip-compressed", "application/octet-stream" }),
                        IMPORTAR))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    @Override
    protected void onActivityResult(int pedido, int resultado, Intent datos) {
        super.onActivityResult(pedido, resultado, datos);
        // Results from other requests, cancellations and empty picks are ignored.
        if ((pedido != EXPORTAR && pedido != IMPORTAR) || resultado != RESULT_OK
                || datos == null || datos.getData() == null) return;
        Uri uri = datos.getData();
        File userData = new File(base, "user_data");
        // Fuera del hilo de UI.
        new Thread(() -> {
            String mensaje;
            boolean reiniciar = false;
            try {
                if (pedido == EXPORTAR) {
                    mensaje = "Partidas exportadas (" + Partidas.exportar(this, userData, uri) + " archivos).";
                } else {
                    mensaje = "Partidas importadas (" + Partidas.importar(this, userData, uri) + " archivos). Reiniciando el juego…";
                    reiniciar = true;
                }
            } catch (Exception error) {
                Log.e(TAG, "Respaldo de partidas", error);
                // Any failure becomes a toast with the exception message and cancels the restart.
                mensaje = (pedido == EXPORTAR ? "No se pudo exportar: " : "No se pudo importar: ") + error.getMessage();
            }
            // Copied into effectively final locals so the UI lambda can capture them.
            String aviso = mensaje;
            boolean reiniciarDespues = reiniciar;
            runOnUiThread(() -> {
                Toast.makeText(this, aviso, Toast.LENGTH_LONG).show();
                // The 1500 ms delay lets the toast show before the process is ended.
                if (reiniciarDespues) mLayout.postDelayed(this::reiniciarJuego, 1500);
            });
        }, "partidas").start();
    }

    // --- Tecla Atrás y mando (para levantar el panel de ajustes) ---

    @Override
    public boolean dispatchKeyEvent(KeyEvent evento) {
        // Atrás que no viene de un mando abre o cierra el panel (salvo al editar los controles).
        if (evento.getKeyCode() == KeyEvent.KEYCODE_BACK && !esMando(evento.getDevice())) {
            // Both press and release are consumed; acting only on release gives one toggle per
            // press.
            if (evento.getAction() == KeyEvent.ACTION_UP
                    && (controles == null || !controles.isEditing())) {
                onMenuRequested();
            }
            return true; // no llega al juego
        }
        // Other keys, and Back from a gamepad, go on to SDL and the game.
        return super.dispatchKeyEvent(evento);
    }

    // --- Visibilidad del pad según el modo de controles y un mando físico ---

    @Override
    public void onInputDeviceAdded(int deviceId) { actualizarVisibilidadControles(); }

    @Override
    public void onInputDeviceRemoved(int deviceId) { actualizarVisibilidadControles(); }

    @Override
    public void onInputDeviceChanged(int deviceId) { actualizarVisibilidadControles(); }

    private void actualizarVisibilidadControles() {
        if (controles == null) return;
        String modo = ajustes.get("controles");
        // "siempre" always shows the pad and "nunca" always hides it; any other value shows it
        // only when no physical gamepad is found. For example, automatic mode with a connected
        // controller hides it.
        boolean visible = "siempre".equals(modo) || (!"nunca".equals(modo) && !hayMandoFisico());
        controles.setPadVisible(visible);
    }

    private static boolean hayMandoFisico() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            // Virtual devices and devices that vanished since listing are skipped.
            if (d == null || d.isVirtual()) continue;
            if (esMando(d)) return true;
        }
        return false;
    }

    /** Gamepad o joystick. */
    private static boolean esMando(InputDevice d) {
        if (d == null) return false;
        int fuentes = d.getSources();
        // The whole mask is compared because the gamepad and joystick constants include a shared
        // class bit that keyboards also carry; checking that bit alone would match them too.
        return (fuentes & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (fuentes & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    private static native void nativeSetThermal(int estado, float margen);
    private static native void nativeSetCheats(boolean vida, boolean energia, int creditos, boolean turbo);
    private static native void nativeSetPaused(boolean pausar);

    /** Pide 120 Hz si el ajuste fps es "40" (si no, 60 Hz), o en su defecto 60 Hz, con la misma
     *  resolución física que el modo actual. */
    private void pedirFrecuencia() {
        // An fps setting of "40" asks for 120 Hz, a multiple of 40; every other value asks for 60
        // Hz.
        float objetivo = "40".equals(ajustes.get("fps")) ? 120f : 60f;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode actual = display.getMode();
        boolean encontrado = false;
        // The target rate is tried first, then 60 Hz; the loop stops at the first mode found.
        for (float frecuencia : new float[] {objetivo, 60f}) {
            for (Display.Mode modo : display.getSupportedModes()) {
                // A 1 Hz tolerance accepts rates such as 119.88 for 120. Matching the physical
                // size keeps the mode switch from changing resolution.
                if (Math.abs(modo.getRefreshRate() - frecuencia) < 1f
                        && modo.getPhysicalWidth() == actual.getPhysicalWidth()
                        && modo.getPhysicalHeight() == actual.getPhysicalHeight()) {
                    lp.preferredDisplayModeId = modo.getModeId();
                    lp.preferredRefreshRate = frecuencia;
                    encontrado = true;
                    break;
                }
            }
            if (encontrado) break;
        }
        // With no matching mode only the preferred rate is set, and the system picks the mode.
        if (!encontrado) lp.preferredRefreshRate = 60f;
        getWindow().setAttributes(lp);
    }

    /** Modo de rendimiento sostenido según el ajuste "sostenido", si el dispositivo lo admite. */
    private void aplicarRendimiento() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Called at startup and again after the panel applies controls, so toggling the setting
        // takes effect without a restart.
        if (pm != null && pm.isSustainedPerformanceModeSupported()) {
            getWindow().setSustainedPerformanceMode(ajustes.on("sostenido"));
        }
    }

    private void copyAssetIfMissing(String asset, File destino) {
        // An existing file is never overwritten.
        if (destino.isFile()) return; // ya existe: se usa la copia local
        // The asset is opened before the output file, so a missing asset fails without creating an
        // empty file.
        try (InputStream entrada = getAssets().open(asset);
             FileOutputStream salida = new FileOutputStream(destino)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = entrada.read(buf)) > 0) salida.write(buf, 0, n);
            Log.i(TAG, "Copiado " + asset + " a " + destino);
        } catch (Exception e) {
            Log.e(TAG, "No se pudo copiar " + asset, e);
        }
    }

    /** Como copyAssetIfMissing, pero compara contenido y actualiza la copia local cuando cambia. */
    private void copyAssetIfChanged(String asset, File destino) {
        byte[] contenido;
        try (InputStream entrada = getAssets().open(asset)) {
            ByteArrayOutputStream acumulado = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = entrada.read(buf)) > 0) acumulado.write(buf, 0, n);
            // The whole asset is read into memory so it can be compared byte by byte.
            contenido = acumulado.toByteArray();
        } catch (Exception e) { return; /* esta build no lo trae */ }
        try {
            // Comparing lengths first avoids reading the local file when sizes already differ;
            // identical content is not rewritten.
            if (destino.isFile() && destino.length() == contenido.length
                    && Arrays.equals(Files.readAllBytes(destino.toPath()), contenido)) return;
            try (FileOutputStream salida = new FileOutputStream(destino)) {
                salida.write(contenido);
            }
            Log.i(TAG, "Actualizado " + asset);
        } catch (Exception e) {
            Log.e(TAG, "No se pudo copiar " + asset, e);
        }
    }

    private static File mkdirs(File directorio) {
        // A failure is only logged and the directory is still returned, so callers continue and
        // later file access fails on its own.
        if (!directorio.isDirectory() && !directorio.mkdirs()) {
            Log.w(TAG, "No se pudo crear " + directorio);
        }
        return directorio;
    }
}
