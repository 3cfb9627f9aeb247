/*
 * Runs the first-launch install: if default.xex already sits in the game folder it goes straight
 * to MuaActivity, otherwise it builds its screen in code and lets the user pick a document tree.
 * On a background thread the picked tree is walked into a flat list of Items, which is then
 * trimmed to the folder holding the shallowest default.xex. That file is hashed, and everything is
 * copied into a staging folder that is renamed into place only once the copy completes. The
 * volatile flag ocupado blocks new picks and back navigation while work runs, and every view
 * update goes through runOnUiThread.
 */
package com.dorrarel.mua;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Primera puesta en marcha: copia el juego ya extraido desde una carpeta que
 * el usuario elija con el selector de Android (DocumentTree) a la carpeta
 * game/mua1 de la memoria de la app. Verifica el SHA-256 del default.xex
 * contra la version que el port requiere.
 *
 * El formato Games on Demand de 360 (00007000) no se acepta: hay que
 * extraerlo antes y copiar la carpeta del juego con su default.xex.
 */
public class InstalarActivity extends Activity {
    private static final String TAG = "MuaInstalar";
    /**
     * Request code checked in onActivityResult; results for any other request are ignored.
     */
    private static final int ELEGIR = 1;
    private static final int CYAN = 0xFF3FE0FF, GOLD = 0xFFF2C14E,
                             ROJO = 0xFFFF6B6B, TEXTO = 0xFFE6F7FF,
                             TENUE = 0xFF8AA7B4;
    /**
     * Compared case-insensitively with the uppercase hex digest from sha256. A mismatch only asks
     * the user to confirm; it does not block the copy.
     */
    static final String XEX_SHA256 = "44E5EEC135073224F2ABE09DEAEF765A6D130C81AA575D5C376338F470BEF92A";

    private TextView estado;
    private ProgressBar barra;
    private Button elegir, revisar;
    /**
     * Set when a tree is accepted and cleared only in terminarConError. While it is true,
     * abrirSelector, the back key and the predictive-back callback do nothing. After a successful
     * install it stays true until the activity finishes.
     */
    private volatile boolean ocupado;

    /**
     * Uses app-specific external storage when available and the internal files dir otherwise. The
     * same path serves instalado, copiar and the USB hint, and the staging folder mua1.parcial is
     * created next to it.
     */
    static File carpetaJuego(Context c) {
        File ext = c.getExternalFilesDir(null);
        return new File(ext != null ? ext : c.getFilesDir(), "game/mua1");
    }

    /**
     * Install state is judged only by default.xex being a regular file; no other game file is
     * checked.
     */
    static boolean instalado(Context c) {
        return new File(carpetaJuego(c), "default.xex").isFile();
    }

    @Override protected void onCreate(Bundle save) {
        super.onCreate(save);
        // Returns before building any views, so the fields estado, barra and the buttons stay null
        // on this path.
        if (instalado(this)) { abrirJuego(); return; }
        construirPantalla();
        // API 33+ route for the same guard that onBackPressed applies on older versions.
        if (Build.VERSION.SDK_INT >= 33)  // predictive back: no abortar a media copia
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> { if (!ocupado) finish(); });
    }

    private void abrirJuego() {
        startActivity(new Intent(this, MuaActivity.class));
        finish();
        // Zero animations, so the hand-off to the game screen is instant.
        overridePendingTransition(0, 0);
    }

    private void construirPantalla() {
        LinearLayout columna = new LinearLayout(this);
        columna.setOrientation(LinearLayout.VERTICAL);
        columna.setGravity(Gravity.CENTER_HORIZONTAL);
        columna.setPadding(px(40), px(24), px(40), px(24));
        columna.addView(texto("MUA Android", 26, GOLD, true));
        columna.addView(texto("Instalación del juego", 15, CYAN, true));
        columna.addView(espacio(14));
        columna.addView(texto("Para jugar necesitas tu propia copia de Marvel: Ultimate Alliance "
            + "para Xbox 360, ya extraída: la carpeta que contiene default.xex "
            + "(junto a las carpetas z, movies, sounds…). El port no trae archivos del juego.",
            14, TEXTO, false));
        columna.addView(espacio(8));
        columna.addView(texto("Copia esa carpeta al teléfono (por ejemplo, a Descargas) y elígela "
            + "aquí. Se copiará a la memoria de la app: hacen falta unos 6 GB libres y tarda "
            + "unos minutos.", 14, TENUE, false));
        columna.addView(espacio(18));
        elegir = boton("Elegir carpeta del juego", true);
        elegir.setOnClickListener(v -> abrirSelector());
        columna.addView(elegir, anchoBoton());
        columna.addView(espacio(10));
        revisar = boton("Ya la copié por USB: revisar", false);
        revisar.setOnClickListener(v -> {
            if (instalado(this)) abrirJuego();
            else mostrar("Todavía no está default.xex en "
                + carpetaJuego(this).getAbsolutePath(), ROJO);
        });
        columna.addView(revisar, anchoBoton());
        columna.addView(espacio(18));
        barra = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is in thousandths, matching the value mil computed in copiar.
        barra.setMax(1000);
        barra.setVisibility(View.GONE);
        // The bar spans the padded width at 10 dp high.
        columna.addView(barra, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(10)));
        columna.addView(espacio(8));
        estado = texto("", 14, TEXTO, false);
        columna.addView(estado);

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.setBackgroundColor(0xFF050B10);
        sv.addView(columna);
        setContentView(sv);
    }

    private void abrirSelector() {
        if (ocupado) return;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // If no activity handles the tree intent, the thrown exception is shown as a hint to copy
        // over USB into the game folder.
        try { startActivityForResult(i, ELEGIR); }
        catch (Exception e) {
            mostrar("Este teléfono no tiene selector de carpetas: copia el juego por USB a "
                + carpetaJuego(this).getAbsolutePath(), ROJO);
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled pick or a missing Uri leaves the screen unchanged, with ocupado still false.
        if (req != ELEGIR || res != RESULT_OK || data == null || data.getData() == null) return;
        Uri tree = data.getData();
        // Set on the UI thread before the worker starts, so a second tap cannot launch a parallel
        // install.
        ocupado = true;
        habilitar(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Provider queries and stream reads block, so they run off the main thread.
        new Thread(() -> revisarCarpeta(tree), "instalar").start();
    }

    /** Localiza default.xex bajo la carpeta elegida (tolera carpeta elegida a un
     *  nivel superior) y valida. */
    private void revisarCarpeta(Uri tree) {
        try {
            mostrar("Revisando la carpeta…", TEXTO);
            List<Item> todos = new ArrayList<>();
            // Root document id of the picked tree. Item paths are built relative to it from
            // display names.
            String raiz = DocumentsContract.getTreeDocumentId(tree);
            listar(tree, raiz, "", todos, 0);

            // Shallowest match wins: with Game/default.xex (depth 1) and Game/old/default.xex
            // (depth 2) the first is chosen. On a tie, the first one listed is kept.
            Item defaultXex = null;  // el mas cercano a la raiz
            for (Item it : todos) {
                if (it.carpeta) continue;
                String p = it.ruta.toLowerCase(Locale.ROOT);
                // Case-insensitive. The slash in the suffix test keeps a file such as
                // mydefault.xex from matching.
                if (p.equals("default.xex") || p.endsWith("/default.xex"))
                    if (defaultXex == null
                            || profundidad(it.ruta) < profundidad(defaultXex.ruta))
                        defaultXex = it;
            }
            if (defaultXex == null) {
                boolean gameOnDemand = false;
                // Any listed path containing this string only changes the error wording.
                for (Item it : todos) gameOnDemand |= it.ruta.contains("00007000");
                terminarConError(gameOnDemand
                    ? "Esa carpeta es del formato Games on Demand (00007000). Primero hay que "
                      + "extraerla en la PC: la carpeta del juego debe tener default.xex."
                    : "No encontré default.xex en esa carpeta. Elige la carpeta del juego "
                      + "extraído.");
                return;
            }
            // Recortar a la carpeta del juego: dejar el prefijo del default.xex hallado.
            String pre = defaultXex.ruta.length() > "default.xex".length()
                ? defaultXex.ruta.substring(0, defaultXex.ruta.length() - "default.xex".length())
                : "";
            List<Item> aCopiar = new ArrayList<>();
            long total = 0;
            for (Item it : todos)
                if (it.ruta.startsWith(pre) && it.ruta.length() != pre.length()) {
                    // The executable found in any letter case is copied as default.xex, the name
                    // that copiar and instalado check.
                    String rel = it == defaultXex ? "default.xex" : it.ruta.substring(pre.length());
                    aCopiar.add(new Item(it.id, rel, it.tam, it.carpeta));
                    total += it.tam;
                }

            mostrar("Verificando default.xex…", TEXTO);
            String hash = sha256(tree, defaultXex.id);
            if (!XEX_SHA256.equalsIgnoreCase(hash)) {
                Log.w(TAG, "default.xex con SHA-256 " + hash);
                // Effectively final copy of total so the dialog lambdas can capture it.
                long totalFinal = total;
                // The worker ends here. The dialog is shown on the UI thread, and accepting starts
                // a fresh thread for the copy. It is not cancelable, so only its two buttons leave
                // it.
                runOnUiThread(() -> new AlertDialog.Builder(this)
                    .setTitle("Versión distinta")
                    .setMessage("Este default.xex no es el de la versión que soporta el port "
                        + "(Marvel: Ultimate Alliance de Xbox 360, EE. UU.). Puede no arrancar o "
                        + "fallar en algún punto. ¿Copiarlo igual?")
                    .setPositiveButton("Copiar igual",
                        (d, w) -> new Thread(
                            () -> copiar(tree, aCopiar, totalFinal), "instalar").start())
                    .setNegativeButton("Cancelar",
                        (d, w) -> terminarConError("Instalación cancelada."))
                    .setCancelable(false)
                    .show());
                return;
            }
            // A matching hash copies straight away on the same worker thread.
            copiar(tree, aCopiar, total);
        } catch (Exception e) {
            Log.e(TAG, "Error al revisar", e);
            terminarConError("No se pudo leer la carpeta: " + e.getMessage());
        }
    }

    /** Copia a un .parcial y renombra al final: el juego solo nace si la copia
     *  termino entera. */
    private void copiar(Uri tree, List<Item> items, long total) {
        File juego = carpetaJuego(this);
        File destino = new File(juego.getParentFile(), "mua1.parcial");
        try {
            // Clears leftovers from an earlier attempt that was interrupted.
            borrar(destino);
            destino.getParentFile().mkdirs();
            long libre = new StatFs(destino.getParentFile().getAbsolutePath())
                .getAvailableBytes();
            // Requires the data size plus 200 MiB: a 6 GB game needs about 6.2 GB free on the
            // volume holding the staging folder.
            long falta = total + 200L * 1024 * 1024;
            if (libre < falta) {
                terminarConError(String.format(Locale.ROOT,
                    "No hay espacio: hacen falta %s y quedan %s libres.",
                    gb(falta), gb(libre)));
                return;
            }
            runOnUiThread(() -> barra.setVisibility(View.VISIBLE));
            // One 1 MiB buffer reused for every file.
            byte[] buffer = new byte[1 << 20];
            long copiado = 0, ultimoAviso = 0, inicio = System.nanoTime();
            // Display names come from the provider: a path that leaves staging is skipped.
            String base = destino.getCanonicalPath() + File.separator;
            for (Item it : items) {
                File f = new File(destino, it.ruta);
                if (!f.getCanonicalPath().startsWith(base)) continue;
                // Folders are created explicitly so empty ones survive. The listing puts each
                // folder before its contents.
                if (it.carpeta) { f.mkdirs(); continue; }
                f.getParentFile().mkdirs();
                Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, it.id);
                // Both streams close after each file, including when a read or write throws.
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(f)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        copiado += n;
                        long ahora = System.nanoTime();
                        // The UI is updated at most every 250 ms, so the main thread is not
                        // flooded with posts.
                        if (ahora - ultimoAviso > 250_000_000L) {
                            double s = (ahora - inicio) / 1e9;
                            double mbps = s > 0 ? copiado / s / (1 << 20) : 0;
                            // Example: 3 GB copied of 6 GB gives 500. When total is 0, progress
                            // stays at 0.
                            int mil = total > 0 ? (int) (1000L * copiado / total) : 0;
                            // Built on the worker so the posted lambda only captures finished
                            // values.
                            String details = String.format(Locale.ROOT,
                                "Copiando %s de %s · %.0f MB/s",
                                gb(copiado), gb(total), mbps);
                            runOnUiThread(() -> {
                                barra.setProgress(mil);
                                estado.setTextColor(TEXTO);
                                estado.setText(details);
                            });
                            ultimoAviso = ahora;
                        }
                    }
                }
            }
            // Checks that the main executable actually landed in staging before replacing
            // anything.
            if (!new File(destino, "default.xex").isFile()) {
                terminarConError("La copia terminó sin default.xex: vuelve a intentarlo.");
                return;
            }
            // Reemplazo: solo AHORA nace la carpeta del juego.
            borrar(juego);
            if (!destino.renameTo(juego)) {
                terminarConError("No se pudo terminar la instalación (renombrar la carpeta).");
                return;
            }
            Log.i(TAG, "Juego instalado: " + gb(copiado));
            runOnUiThread(() -> {
                barra.setProgress(1000);
                mostrar("¡Listo! Abriendo el juego…", GOLD);
                // The 800 ms delay keeps the final message visible. ocupado stays true, so the
                // buttons stay disabled until the game opens.
                estado.postDelayed(this::abrirJuego, 800);
            });
        } catch (Exception e) {
            Log.e(TAG, "Error al copiar", e);
            // The partial copy is discarded. A failure before the replace step leaves any existing
            // game folder as it was.
            borrar(destino);
            terminarConError("La copia falló: " + e.getMessage());
        }
    }

    /**
     * Pre-order walk that adds each folder before its children. Trees deeper than 12 levels below
     * the root are silently cut off.
     */
    private void listar(Uri tree, String idDir, String rutaDir, List<Item> out, int prof) {
        if (prof > 12) return;
        Uri hijos = DocumentsContract.buildChildDocumentsUriUsingTree(tree, idDir);
        final String DIR = DocumentsContract.Document.MIME_TYPE_DIR;
        try (Cursor c = getContentResolver().query(hijos, new String[] {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE }, null, null, null)) {
            // A null cursor is treated as an empty folder.
            if (c == null) return;
            while (c.moveToNext()) {
                String id = c.getString(0), nombre = c.getString(1),
                    mime = c.getString(2);
                // A missing size counts as 0 bytes for the free-space check and the progress.
                long tam = c.isNull(3) ? 0 : c.getLong(3);
                // Paths join display names with '/', for example z/data/a.bin.
                String ruta = rutaDir.isEmpty() ? nombre : rutaDir + "/" + nombre;
                if (DIR.equals(mime)) {
                    out.add(new Item(id, ruta, 0, true));
                    listar(tree, id, ruta, out, prof + 1);
                } else out.add(new Item(id, ruta, tam, false));
            }
        }
    }

    private String sha256(Uri tree, String id) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = getContentResolver().openInputStream(
                DocumentsContract.buildDocumentUriUsingTree(tree, id))) {
            byte[] b = new byte[1 << 16];
            int n;
            while ((n = in.read(b)) > 0) md.update(b, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        // Two uppercase hex digits per byte, giving 64 characters for SHA-256.
        for (byte x : md.digest()) sb.append(String.format(Locale.ROOT, "%02X", x));
        return sb.toString();
    }

    /**
     * Counts slashes: a/b/default.xex has depth 2 and a root-level file has depth 0.
     */
    private static int profundidad(String ruta) {
        int n = 0;
        for (int i = 0; i < ruta.length(); i++) if (ruta.charAt(i) == '/') n++;
        return n;
    }

    /**
     * Depth-first delete. listFiles returns null for a plain file or a missing path, which ends
     * the recursion. Failed deletes are ignored.
     */
    private static void borrar(File f) {
        File[] hijos = f.listFiles();
        if (hijos != null) for (File h : hijos) borrar(h);
        f.delete();
    }

    private static String gb(long bytes) {
        // Binary gigabytes with one decimal: 1073741824 bytes gives 1.0 GB.
        return String.format(Locale.ROOT, "%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Restores the idle state: buttons enabled, bar hidden, screen allowed to sleep. This is the
     * only place that clears ocupado.
     */
    private void terminarConError(String msg) {
        runOnUiThread(() -> {
            ocupado = false;
            habilitar(true);
            barra.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mostrar(msg, ROJO);
        });
    }

    /**
     * Safe to call from the worker thread; on the UI thread runOnUiThread runs the update
     * immediately.
     */
    private void mostrar(String msg, int color) {
        runOnUiThread(() -> {
            estado.setTextColor(color);
            estado.setText(msg);
        });
    }

    /**
     * Touches views, so it must run on the UI thread, as both of its callers do.
     */
    private void habilitar(boolean on) {
        elegir.setEnabled(on);
        revisar.setEnabled(on);
        elegir.setAlpha(on ? 1f : 0.4f);
        revisar.setAlpha(on ? 1f : 0.4f);
    }

    // Durante la copia no se sale a medias.
    @Override public void onBackPressed() { if (!ocupado) super.onBackPressed(); }

    private TextView texto(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private Button boton(String s, boolean primario) {
        Button b = new Button(this);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // The primary button gets dark text on a gold fill; the secondary gets light text on a
        // dark fill with a muted outline.
        b.setTextColor(primario ? 0xFF081218 : TEXTO);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(px(10));
        bg.setColor(primario ? GOLD : 0xFF0D1B24);
        bg.setStroke(px(1), primario ? GOLD : 0xFF2E4B58);
        b.setBackground(bg);
        return b;
    }

    private LinearLayout.LayoutParams anchoBoton() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(340), px(48));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        return lp;
    }

    private View espacio(int dp) {
        View v = new View(this);
        // Spacer 1 px wide and dp tall.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, px(dp)));
        return v;
    }

    private int px(int dp) {
        // Converts dp to pixels: 10 dp at density 2.75 is 27.5, which rounds to 28.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * One listed entry: id is the provider document id used to build read Uris, ruta is the
     * '/'-joined relative path, tam is the size in bytes (0 for folders).
     */
    private static final class Item {
        final String id, ruta;
        final long tam;
        final boolean carpeta;
        Item(String id, String ruta, long tam, boolean carpeta) {
            this.id = id;
            this.ruta = ruta;
            this.tam = tam;
            this.carpeta = carpeta;
        }
    }
}
