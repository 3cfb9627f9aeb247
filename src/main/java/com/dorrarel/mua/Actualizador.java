/*
 * Checks the repository's latest release against the installed versionName and, when the release
 * is newer, streams its APK into a PackageInstaller session and commits it. buscar runs on a
 * background thread, reads the release tag from the redirect of /releases/latest, and stores
 * disponible and apkUrl on the UI thread. actualizar then downloads from apkUrl and commits with a
 * PendingIntent whose broadcast reaches the receiver that escucharResultado registers. All state
 * the interface reads is written on the UI thread, and the Oyente is called after each change.
 * actualizar depends on a prior successful buscar, because hayNueva needs apkUrl; buscarEInstalar
 * chains the two.
 */
package com.dorrarel.mua;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Actualización desde el último release del repo: el APK se instala con
 * PackageInstaller, que reemplaza la app conservando sus datos. La firma
 * nueva tiene que coincidir con la instalada. La primera vez Android pide
 * "permitir de esta fuente".
 */
final class Actualizador {

    /**
     * Callback set through setOyente; avisar calls it on the UI thread after mensaje and
     * trabajando change.
     */
    interface Oyente { void cambio(); }

    // Repo de GitHub de donde salen las actualizaciones, "usuario/repo".
    static final String REPO = "usuario-ejemplo/mua-android";
    /**
     * Action of the private broadcast that carries the install result back; the same string builds
     * the PendingIntent's Intent and the receiver's IntentFilter, so the two always match.
     */
    private static final String ACCION =
            "com.dorrarel.mua.ACTUALIZACION_INSTALADA";
    private static final String TAG = "MUA";

    // Una respuesta HTTP inesperada, con el código para el mensaje de error.
    private static final class CodigoHttp extends IOException {
        /**
         * Kept so buscar and actualizar can pick a message by status code instead of parsing the
         * exception text.
         */
        final int codigo;
        CodigoHttp(int codigo) {
            super("HTTP " + codigo);
            this.codigo = codigo;
        }
    }

    /**
     * Used to read package info, post to the UI thread, open the settings and confirmation screens
     * and register the receiver.
     */
    private final Activity activity;
    private final Ajustes ajustes;
    private Oyente oyente;

    // Estado que se muestra en la interfaz.
    final String instalada;
    String disponible;              // null hasta comprobar
    String notas = "";
    String mensaje = "";            // lo último que pasó
    /**
     * True while a search or download is running; buscar and actualizar return early while it is
     * set.
     */
    boolean trabajando;
    /**
     * Built from the tag by naming convention rather than read from the release's asset list, so
     * the asset must be named mua-android-<version>.apk.
     */
    private String apkUrl;          // de dónde bajarlo
    /**
     * Keeps escucharResultado from registering a second receiver when several installs run on the
     * same Actualizador.
     */
    private boolean escuchando;
    private BroadcastReceiver receptor;

    /**
     * If versionName cannot be read, instalada stays "?", which has no digits, so esMayor treats
     * it as all zeros and any numbered release counts as newer.
     */
    Actualizador(Activity activity, Ajustes ajustes) {
        this.activity = activity;
        this.ajustes = ajustes;
        String v = "?";
        try {
            v = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception ignorada) {
        }
        instalada = v;
    }

    void setOyente(Oyente oyente) {
        this.oyente = oyente;
    }

    // Hay una versión más nueva y sabemos bajarla.
    boolean hayNueva() {
        // Example: disponible "1.3" and instalada "1.2.9" differ at the second part, 3 > 2, so
        // this returns true.
        return disponible != null && apkUrl != null
                && esMayor(disponible, instalada);
    }

    /**
     * Posts both fields to the UI thread in one step, so background threads never write them
     * directly and the listener always sees message and busy flag together.
     */
    private void avisar(String texto, boolean trabajo) {
        activity.runOnUiThread(() -> {
            mensaje = texto;
            trabajando = trabajo;
            if (oyente != null) {
                oyente.cambio();
            }
        });
    }

    // Consulta el último release y lo compara con la versión instalada.
    void buscar(Runnable alTerminar) {
        // A new search is ignored while any job runs, and alTerminar is not called in that case.
        if (trabajando) {
            return;
        }
        avisar("Buscando…", true);
        new Thread(() -> {
            try {
                // /releases/latest redirige al tag más nuevo: leemos el
                // tag de la URL de la redirección.
                HttpURLConnection con = abrir(
                        ajustes.get("servidor") + REPO + "/releases/latest",
                        false);
                // Redirects are not followed here (seguir is false), so the 3xx status and its
                // Location header are read directly.
                int codigo = con.getResponseCode();
                String destino = con.getHeaderField("Location");
                con.disconnect();
                // Anything other than a 3xx with a Location is raised as an HTTP error, including
                // a 200 or a 404, and reported below by its code.
                if (codigo < 300 || codigo >= 400 || destino == null) {
                    throw new CodigoHttp(codigo);
                }
                // A redirect that does not point to a tag means there is no release yet;
                // alTerminar is called here because the return skips the call at the end.
                int i = destino.indexOf("/releases/tag/");
                if (i < 0) {
                    avisar("Todavía no hay versiones publicadas.", false);
                    if (alTerminar != null) {
                        activity.runOnUiThread(alTerminar);
                    }
                    return;
                }
                // 14 is the length of "/releases/tag/", so this takes the tag itself, URL-decoded;
                // ".../releases/tag/v1.4.0" gives tag "v1.4.0" and version "1.4.0".
                String tag = Uri.decode(destino.substring(i + 14));
                String version = tag.startsWith("v") ? tag.substring(1) : tag;
                // For tag v1.4.0 this gives .../releases/download/v1.4.0/mua-android-1.4.0.apk:
                // the path keeps the tag and the file name uses the version.
                String url = ajustes.get("servidor") + REPO
                        + "/releases/download/" + tag
                        + "/mua-android-" + version + ".apk";
                // Queued before the avisar post and before alTerminar, so by the time alTerminar
                // runs, hayNueva sees the new values.
                activity.runOnUiThread(() -> {
                    this.disponible = version;
                    this.apkUrl = url;
                });
                // Equal or older releases report "up to date", but disponible and apkUrl are still
                // stored; hayNueva keeps them from being installed.
                avisar(esMayor(version, instalada)
                        ? "Hay una versión nueva: " + version + "."
                        : "Tienes la última versión.", false);
            } catch (CodigoHttp e) {
                // Mensajes con nombre para los códigos más comunes de GitHub.
                avisar(e.codigo == 404
                        ? "No encontré el repositorio de actualizaciones."
                        : e.codigo == 403 || e.codigo == 429
                        ? "GitHub limita las consultas: prueba en un rato."
                        : "GitHub respondió " + e.codigo + ".", false);
            } catch (Exception e) {
                // Timeouts, DNS failures and other I/O errors land here; they are logged and shown
                // as no connection.
                Log.w(TAG, "Buscar actualización", e);
                avisar("Sin conexión con GitHub.", false);
            }
            // Runs after both success and error, so the caller always gets its callback, except on
            // the early return above, which makes the call itself.
            if (alTerminar != null) {
                activity.runOnUiThread(alTerminar);
            }
        }, "buscar-actualizacion").start();
    }

    // Busca y, si hay versión nueva, la instala.
    void buscarEInstalar() {
        // Runs on the UI thread after buscar's field updates; does nothing when the search failed
        // or found no newer version.
        buscar(() -> {
            if (hayNueva()) {
                actualizar();
            }
        });
    }

    // Descarga el APK a una sesión de PackageInstaller y la confirma.
    void actualizar() {
        // Requires a prior buscar that found a newer release, and no job in progress.
        if (!hayNueva() || trabajando) {
            return;
        }
        // Without permission to install packages, nothing is downloaded; the per-app
        // install-sources setting opens and the user has to start the update again.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            avisar("Activa «Permitir de esta fuente» y vuelve a tocar "
                    + "«Buscar actualización».", false);
            activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        avisar("Descargando…", true);
        new Thread(() -> {
            PackageInstaller instalador =
                    activity.getPackageManager().getPackageInstaller();
            // -1 means no session was created yet, so the catch knows whether there is a session
            // to abandon.
            int id = -1;
            try {
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(
                                PackageInstaller.SessionParams
                                        .MODE_FULL_INSTALL);
                // Ties the session to this app's package, so the downloaded APK has to be an
                // update of this same package.
                params.setAppPackageName(activity.getPackageName());
                // On API 31+ asks for an update without confirmation; if the system still wants
                // one, the receiver handles STATUS_PENDING_USER_ACTION.
                if (Build.VERSION.SDK_INT >= 31) {
                    params.setRequireUserAction(
                            PackageInstaller.SessionParams
                                    .USER_ACTION_NOT_REQUIRED);
                }
                // The session id is also the PendingIntent request code, so each install gets its
                // own PendingIntent.
                id = instalador.createSession(params);
                PackageInstaller.Session sesion = instalador.openSession(id);
                try {
                    HttpURLConnection con = abrir(apkUrl, true);
                    int codigo = con.getResponseCode();
                    // This connection follows redirects, so only the final response counts and it
                    // must be exactly 200.
                    if (codigo != 200) {
                        throw new CodigoHttp(codigo);
                    }
                    // -1 when the server sends no length; openWrite then gets -1 (unknown size)
                    // and progress stays at 0 %.
                    long tam = con.getContentLengthLong();
                    try (InputStream in = con.getInputStream();
                         OutputStream out = sesion.openWrite(
                                 "mua.apk", 0, tam > 0 ? tam : -1)) {
                        byte[] buf = new byte[65536];
                        long hecho = 0;
                        int n, pct, ultimo = -1;
                        // read returns -1 at end of stream, which ends the loop.
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            hecho += n;
                            // Avisa del progreso cada 5 %.
                            pct = tam > 0
                                    ? (int) (hecho * 100 / tam) : 0;
                            // Posts only when the 5 % bucket changes: with tam 10,000,000 and
                            // hecho 1,048,576, pct is 10 and the bucket is 2; the next message
                            // waits until pct reaches 15.
                            if (pct / 5 != ultimo) {
                                ultimo = pct / 5;
                                avisar("Descargando " + pct + " %…", true);
                            }
                        }
                        // Asegura que lo escrito esté en disco antes de confirmar.
                        sesion.fsync(out);
                    }

                    // Android devuelve el resultado por broadcast (éxito,
                    // error o petición de confirmación).
                    escucharResultado();
                    // The receiver is registered before commit so the result cannot arrive
                    // unheard, and the Intent is limited to this package.
                    Intent intent = new Intent(ACCION)
                            .setPackage(activity.getPackageName());
                    // On API 31+ the PendingIntent must be mutable so the installer can add the
                    // status extras the receiver reads.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    if (Build.VERSION.SDK_INT >= 31) {
                        flags |= PendingIntent.FLAG_MUTABLE;
                    }
                    PendingIntent pend = PendingIntent.getBroadcast(
                            activity, id, intent, flags);
                    avisar("Instalando… el juego se cerrará y quedará "
                            + "actualizado.", true);
                    // commit returns at once and the result arrives later by broadcast; trabajando
                    // stays true until the receiver posts an outcome.
                    sesion.commit(pend.getIntentSender());
                } finally {
                    // Closing releases this handle after commit or failure; a committed session
                    // keeps going in the system.
                    sesion.close();
                }
            } catch (Exception e) {
                Log.w(TAG, "Actualizar", e);
                // Abandons the partly written session so none is left behind; errors here are
                // ignored because the original failure is reported below.
                if (id >= 0) {
                    try {
                        instalador.abandonSession(id);
                    } catch (Exception ignorada) {
                    }
                }
                avisar(e instanceof CodigoHttp
                        ? "GitHub respondió "
                        + ((CodigoHttp) e).codigo + " al descargar."
                        : "No se pudo descargar: " + e.getMessage(), false);
            }
        }, "actualizar").start();
    }

    /**
     * Registers one receiver that turns PackageInstaller status codes into messages for the
     * interface.
     */
    private void escucharResultado() {
        if (escuchando) {
            return;
        }
        escuchando = true;
        receptor = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                // A missing status defaults to STATUS_FAILURE and ends in the generic "not
                // installed" message.
                int status = intent.getIntExtra(
                        PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                // The system's confirmation screen is started from EXTRA_INTENT; no message is
                // posted, so trabajando stays true until the final status arrives.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // Android pide confirmación al usuario.
                    Intent accion = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (accion != null) {
                        accion.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(accion);
                    }
                } else if (status == PackageInstaller.STATUS_SUCCESS) {
                    avisar("Actualizado.", false);
                } else {
                    // Un conflicto o incompatibilidad indica una firma distinta.
                    String msg = intent.getStringExtra(
                            PackageInstaller.EXTRA_STATUS_MESSAGE);
                    String aviso;
                    // The install was cancelled, for example when the user declines the
                    // confirmation screen.
                    if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                        aviso = "Actualización cancelada.";
                    } else if (status == PackageInstaller.STATUS_FAILURE_CONFLICT
                            || status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) {
                        aviso = "El APK nuevo está firmado con otra clave: "
                                + "no puede reemplazar al instalado.";
                    } else {
                        aviso = "No se instaló"
                                + (msg != null ? ": " + msg : ".");
                    }
                    avisar(aviso, false);
                }
            }
        };
        IntentFilter filtro = new IntentFilter(ACCION);
        // From API 33 a runtime receiver must say whether it is exported; RECEIVER_NOT_EXPORTED
        // means only broadcasts from inside the app reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(receptor, filtro,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receptor, filtro);
        }
    }

    /** Suelta el receptor de escucharResultado; la actividad lo llama al destruirse. */
    void cerrar() {
        if (escuchando) {
            activity.unregisterReceiver(receptor);
            escuchando = false;
        }
    }

    /**
     * Only configures the connection; the request is sent on the first getResponseCode or
     * getInputStream call. seguir chooses whether redirects are followed.
     */
    private static HttpURLConnection abrir(String url, boolean seguir)
            throws IOException {
        HttpURLConnection con =
                (HttpURLConnection) new URL(url).openConnection();
        con.setInstanceFollowRedirects(seguir);
        // Connect waits up to 15 s and each read up to 30 s; going past either throws an
        // IOException, which the callers' catch blocks report.
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000);
        con.setRequestProperty("User-Agent", "MUA-Android-Actualizador");
        return con;
    }

    // Compara versiones número a número: true si a es mayor que b.
    static boolean esMayor(String a, String b) {
        String[] pa = a.split("[^0-9]+");
        String[] pb = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A string that starts with a non-digit yields an empty first part, which the isEmpty
            // check turns into 0 instead of letting parseInt fail.
            int x = i < pa.length && !pa[i].isEmpty()
                    ? Integer.parseInt(pa[i]) : 0;
            int y = i < pb.length && !pb[i].isEmpty()
                    ? Integer.parseInt(pb[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        // Every part is equal, so the versions are the same and a is not greater.
        return false;
    }
}
