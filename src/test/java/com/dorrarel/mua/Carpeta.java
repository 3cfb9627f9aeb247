/*
 * Test-side stand-in for Android's document provider: serves a document tree over a folder of
 * this machine, with each document's path as its id, so the picked-folder install reads real
 * files.
 */
package com.dorrarel.mua;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import static android.provider.DocumentsContract.buildTreeDocumentUri;
import static android.provider.DocumentsContract.getDocumentId;

/**
 * Serves the folder tree that the picker hands back. InstalarTest registers this provider under
 * AUTORIDAD before each test, and every document id is an absolute path on this machine.
 */
public class Carpeta extends ContentProvider {
    /**
     * This must match the authority the provider is registered with, or Uris built by arbol
     * resolve to nothing.
     */
    static final String AUTORIDAD = "com.dorrarel.mua.prueba.documentos";

    /** El Uri que devuelve el selector al elegir esa carpeta. */
    static Uri arbol(File carpeta) {
        // The tree's root document id is the folder's absolute path, so any later lookup can
        // rebuild a File from the id.
        return buildTreeDocumentUri(AUTORIDAD, carpeta.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] columnas, String seleccion, String[] args, String orden) {
        // Only the requested columns end up in the cursor, because MatrixCursor drops values added
        // under other column names.
        MatrixCursor hijos = new MatrixCursor(columnas);
        // Lists the children of the folder named by the Uri's document id, and ignores the
        // selection, its arguments and the sort order.
        File[] archivos = new File(getDocumentId(uri)).listFiles();
        // listFiles returns null for a plain file or an unreadable path, which yields an empty
        // cursor instead of an error.
        if (archivos == null) return hijos;
        // Sorting keeps the child order the same from run to run.
        Arrays.sort(archivos);
        for (File f : archivos) {
            hijos.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getAbsolutePath())
                    .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_SIZE, f.length());
        }
        return hijos;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        // Opens the file read-only, whatever mode is asked for.
        return ParcelFileDescriptor.open(new File(getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues valores) {
        return null;
    }

    @Override
    public int delete(Uri uri, String seleccion, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues valores, String seleccion, String[] args) {
        return 0;
    }
}
