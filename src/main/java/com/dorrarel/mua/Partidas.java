/*
 * Copies the mua1 save folder in internal storage to and from a ZIP at a URI chosen by the user.
 * Export walks the folder recursively and stores each file under a mua1/ path. Import extracts
 * into a temporary folder and accepts only mua1/ entries that resolve inside it. It then swaps the
 * result in, moving the current folder to mua1.antes first. Every failure path deletes the
 * temporary folder before rethrowing.
 */
package com.dorrarel.mua;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Exportación e importación de las partidas (carpeta mua1) a un ZIP en el
 * destino que elija el usuario, para que una reinstalación no se las lleve.
 */
final class Partidas {

    /** Carpeta de las partidas dentro del almacenamiento interno. */
    static final String CARPETA = "mua1";

    /**
     * Only static helpers; the class is not meant to be instantiated.
     */
    private Partidas() {
    }

    /** Comprime mua1/ en el destino elegido. Devuelve cuántos archivos guardó. */
    static int exportar(Context ctx, File internal, Uri destino) throws IOException {
        // A one-element array serves as a mutable counter shared across the recursive zip calls.
        int[] n = new int[1];
        File fuente = new File(internal, CARPETA);
        try (OutputStream os = ctx.getContentResolver().openOutputStream(destino)) {
            if (os == null) throw new IOException("no se pudo abrir el destino");
            try (ZipOutputStream zos = new ZipOutputStream(os)) {
                // Entry names start with mua1/, which is exactly the prefix importar requires.
                zip(zos, fuente, CARPETA, n);
            }
        }
        return n[0];
    }

    private static void zip(ZipOutputStream zos, File f, String nombre, int[] n) throws IOException {
        if (f.isDirectory()) {
            // listFiles returns null on an I/O error, and that folder is then skipped. Empty
            // folders produce no entries.
            File[] hijos = f.listFiles();
            if (hijos != null) {
                for (File h : hijos) zip(zos, h, nombre + "/" + h.getName(), n);
            }
        } else if (f.isFile()) {
            zos.putNextEntry(new ZipEntry(nombre));
            try (InputStream is = new FileInputStream(f)) {
                copiar(is, zos);
            }
            zos.closeEntry();
            n[0]++;
        }
    }

    /**
     * Importa un ZIP hecho por {@link #exportar}. Extrae a una carpeta
     * temporal, aceptando solo entradas bajo mua1/ que queden dentro de ella,
     * y solo si el ZIP trae partidas pone su carpeta mua1 en su sitio,
     * apartando antes la actual a mua1.antes. Devuelve cuántos archivos
     * trajo. Lanza {@link IOException} si el ZIP no es de partidas o la
     * operación falla.
     */
    static int importar(Context ctx, File internal, Uri uri) throws IOException {
        File tmp = new File(internal, "importando");
        // Removes leftovers from an earlier interrupted import so they are not counted or moved
        // in.
        borrar(tmp);
        int n = 0;
        try (InputStream is = ctx.getContentResolver().openInputStream(uri)) {
            if (is == null) throw new IOException("no se pudo abrir el archivo");
            // The trailing separator keeps a sibling folder whose name merely begins with
            // importando from passing the prefix check.
            String base = tmp.getCanonicalPath() + File.separator;
            try (ZipInputStream zis = new ZipInputStream(is)) {
                ZipEntry e;
                while ((e = zis.getNextEntry()) != null) {
                    // Normalises backslash separators so entries written that way still match the
                    // mua1/ prefix.
                    String nombre = e.getName().replace('\\', '/');
                    if (!nombre.startsWith(CARPETA + "/")) continue; // solo partidas
                    File dest = new File(tmp, nombre);
                    // Canonical paths resolve ".." segments; for example mua1/../../x lands in the
                    // internal folder, outside base, and is skipped.
                    if (!dest.getCanonicalPath().startsWith(base)) continue; // ".." etc.
                    if (e.isDirectory()) {
                        dest.mkdirs();
                        continue;
                    }
                    // Parent folders are created here because a ZIP may hold file entries without
                    // matching folder entries.
                    dest.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(dest)) {
                        copiar(zis, os);
                    }
                    n++;
                }
            }
        } catch (IOException ex) {
            borrar(tmp);
            throw ex;
        }
        File nueva = new File(tmp, CARPETA);
        // Requires at least one extracted file; folder entries alone do not count toward n.
        if (n == 0 || !nueva.isDirectory()) {
            borrar(tmp);
            throw new IOException("no es un respaldo de partidas de MUA Android");
        }
        // Partidas en su sitio; la actual queda apartada, no destruida
        File actual = new File(internal, CARPETA);
        File viejo = new File(internal, CARPETA + ".antes");
        // Only one backup is kept; any earlier mua1.antes is deleted first.
        borrar(viejo);
        if (actual.exists() && !actual.renameTo(viejo)) {
            borrar(tmp);
            throw new IOException("no se pudo apartar las partidas actuales");
        }
        if (!nueva.renameTo(actual)) {
            viejo.renameTo(actual); // deshace: la actual vuelve sana
            borrar(tmp);
            throw new IOException("no se pudo colocar las partidas importadas");
        }
        borrar(tmp);
        return n;
    }

    /**
     * Neither stream is closed here. Callers close entries and files themselves, and during import
     * the ZIP stream must stay open to read the next entry.
     */
    private static void copiar(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[65536];
        int r;
        while ((r = is.read(buf)) > 0) os.write(buf, 0, r);
    }

    /**
     * Deletes depth-first, since a folder must be empty before it can be deleted. For a plain file
     * listFiles returns null, so only the file itself is deleted. The result of delete is not
     * checked.
     */
    static void borrar(File f) {
        File[] hijos = f.listFiles();
        if (hijos != null) for (File h : hijos) borrar(h);
        f.delete();
    }
}
