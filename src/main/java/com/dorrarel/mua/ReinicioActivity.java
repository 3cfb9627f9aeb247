/*
 * Second half of MuaActivity.reiniciarJuego: runs in a process of its own (see the manifest),
 * since the game's process is killed right after starting it. It opens the launcher, which goes
 * straight to MuaActivity when the game is installed, then finishes and ends its own process, so
 * the game starts again in a fresh one.
 */
package com.dorrarel.mua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Vuelve a abrir el juego en un proceso nuevo, con los ajustes ya guardados.
 */
public class ReinicioActivity extends Activity {
    @Override
    protected void onCreate(Bundle inicial) {
        super.onCreate(inicial);
        startActivity(new Intent(this, InstalarActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
