/*
 * STAND-IN for SDL's Java activity (org.libsdl.app.SDLActivity), not SDL itself. SDL and the
 * game's native libraries (c++_shared, SDL3, rexruntime, main) can't run here, so this keeps only
 * what MuaActivity uses and overrides: onCreate makes mLayout and shows it, takes getLibraries()
 * and getArguments() as SDL would to load and start the game, and logs them instead of running
 * native code; the window asks for the orientation through setOrientationBis; the keys that reach
 * it go to the game, as SDL's surface takes them.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Arrays;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** Raíz de la ventana: la superficie del juego y lo que la actividad ponga encima. */
    protected ViewGroup mLayout;

    @Override
    protected void onCreate(Bundle inicial) {
        super.onCreate(inicial);
        // SDL cargaría aquí cada biblioteca, en este orden.
        Log.i(TAG, "Bibliotecas: " + Arrays.toString(getLibraries()));
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
        // La ventana de SDL pide la orientación con el tamaño del juego.
        setOrientationBis(1280, 720, false, "");
        // SDL arrancaría main con estos argumentos.
        Log.i(TAG, "main " + Arrays.toString(getArguments()));
    }

    /** SDL le pasa al juego las teclas que le llegan; aquí solo se anotan. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent evento) {
        Log.v(TAG, "Tecla para el juego: " + evento);
        return true;
    }

    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }
}
