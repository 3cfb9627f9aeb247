/*
 * Builds a full-screen overlay that shows either the port's settings or the cheats, chosen by the
 * trucos flag. Each option row registers a refresh Runnable in refrescos that redraws it from
 * Ajustes. A tap writes to Ajustes and then calls cambio, which reruns every refresh and forwards
 * control and cheat keys to the activity through Acciones. It also shows or hides the restart
 * notice by comparing firmaJuego against the snapshot taken in the constructor. The activity owns
 * opening, closing and restarting; the panel only asks for them through Acciones.
 */
package com.dorrarel.mua;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel superpuesto con los ajustes del port o con los trucos. Los cambios
 * de gráficos se aplican al reiniciar el juego; los trucos y los controles,
 * al instante.
 */
final class PanelAjustes extends FrameLayout {

    /** Lo que el panel le pide a la actividad. */
    interface Acciones {
        void cerrarPanel();

        /**
         * The flag selects the cheats panel (true) or the settings panel (false); the bottom
         * buttons use it to swap between the two.
         */
        void abrirPanel(boolean trucos);

        void editarControles();

        void reiniciarJuego();

        void aplicarControles();

        void aplicarTrucos();

        /**
         * Called once, while the settings panel is built; the panel installs a listener on the
         * returned object that reruns every row refresh.
         */
        Actualizador actualizador();

        void exportarPartidas();

        void importarPartidas();
    }

    /**
     * Shared ARGB colours: cyan for borders and selected chip outlines, gold for section titles,
     * the notice and primary buttons, TEXTO for normal text and TENUE for help text and unselected
     * chips.
     */
    private static final int CYAN = 0xFF3FE0FF;
    private static final int GOLD = 0xFFF2C14E;
    private static final int TEXTO = 0xFFE6F7FF;
    private static final int TENUE = 0xFF8AA7B4;

    private final Ajustes ajustes;
    private final Acciones acciones;
    private final TextView aviso;
    /**
     * Game signature captured before any chip can change Ajustes; actualizarAviso compares against
     * it to decide whether a restart is pending.
     */
    private final String firmaInicial;
    /**
     * Screen density multiplier read by px; it must be assigned before the first px call in the
     * constructor.
     */
    private final float dp;
    /** Refrescos de todos los chips del panel (se recorren al cambiar algo). */
    private final List<Runnable> refrescos = new ArrayList<>();

    PanelAjustes(Context ctx, Ajustes ajustes, TouchControlsView controles, Acciones acciones, boolean trucos) {
        super(ctx);
        this.ajustes = ajustes;
        this.acciones = acciones;
        this.firmaInicial = ajustes.firmaJuego();

        dp = getResources().getDisplayMetrics().density;
        setBackgroundColor(0xB0000000);
        // A clickable overlay consumes touches, so taps on the dimmed area close the panel and do
        // not reach the game view underneath.
        setClickable(true);
        setOnClickListener(v -> acciones.cerrarPanel());

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClickable(true); // los taps dentro de la tarjeta no cierran el panel
        card.setPadding(px(20), px(14), px(20), px(14));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xF2102230, 0xF2060E14});
        bg.setCornerRadius(px(14));
        bg.setStroke(px(2), CYAN);
        card.setBackground(bg);

        // Fixed 620 dp wide and full height minus the 14 dp top and bottom margins, centred on
        // screen.
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(px(620), LinearLayout.LayoutParams.MATCH_PARENT);
        clp.gravity = Gravity.CENTER;
        clp.setMargins(0, px(14), 0, px(14));
        addView(card, clp);

        TextView titulo = texto(trucos ? "TRUCOS" : "AJUSTES DEL PORT", 20,
                trucos ? GOLD : CYAN, true);
        titulo.setLetterSpacing(0.12f);
        card.addView(titulo);

        ScrollView scroll = new ScrollView(ctx);
        LinearLayout cuerpo = new LinearLayout(ctx);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(cuerpo);
        // Zero height with weight 1 makes the scroll area take only the space left between the
        // title and the notice plus buttons, so the bottom buttons stay visible however long the
        // list is.
        card.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        if (trucos) {
            construirTrucos(cuerpo);
        } else {
            seccion(cuerpo, "IDIOMA");
            opciones(cuerpo, "Textos del juego",
                    "Menús, misiones, diálogos y subtítulos. Las voces siguen en inglés.",
                    "idioma", Ajustes.IDIOMA);

            seccion(cuerpo, "GRÁFICOS");
            opciones(cuerpo, "Límite de FPS",
                    "30 es el ritmo original del juego. 40 es más fluido que 30 y calienta mucho menos que 60 (necesita pantalla de 120 Hz para verse parejo). 60 es lo más fluido y lo que más calienta: 60 adaptable baja a 30 mientras el teléfono está caliente; 60 estable se queda en 60 y, para aguantarlo, dibuja en Rendimiento (con Equilibrado también va casi siempre a 60).",
                    "fps", Ajustes.FPS);
            interruptor(cuerpo, "Contador de FPS", "Muestra los FPS y el tiempo por cuadro en una esquina.",
                    "contador");
            opciones(cuerpo, "Relación de aspecto",
                    "Pantalla completa dibuja en 21:9 para llenar el teléfono sin barras.",
                    "aspecto", Ajustes.ASPECTO);
            opciones(cuerpo, "Resolución (AMD FSR)",
                    "Dibuja por debajo de 720p y reescala con nitidez: más FPS y menos calor. Con 60 estable se usa siempre Rendimiento.",
                    "escalado", Ajustes.ESCALADO);
            opciones(cuerpo, "Filtro de texturas",
                    "Nitidez de las texturas en ángulo (anisotrópico).",
                    "aniso", Ajustes.ANISO);
            opciones(cuerpo, "Antialiasing del juego",
                    "Suaviza los bordes. Quitarlo ahorra bastante trabajo a la GPU y calienta menos.",
                    "antialias", Ajustes.ANTIALIAS);
            opciones(cuerpo, "Sombras",
                    "Cada luz con sombra dibuja la escena otra vez. «Solo la principal» o «No» calientan menos el teléfono.",
                    "sombras", Ajustes.SOMBRAS);
            interruptor(cuerpo, "Sincronización vertical", "Evita cortes en la imagen.",
                    "vsync");
            interruptor(cuerpo, "Texto y botones en HD",
                    "Reconstruye textos e iconos del juego en alta resolución.",
                    "texto_hd");

            seccion(cuerpo, "RENDIMIENTO");
            interruptor(cuerpo, "Compilar shaders en segundo plano",
                    "Evita tirones la primera vez que aparece un efecto (puede faltar algo un instante).",
                    "shaders_async");
            interruptor(cuerpo, "Rendimiento sostenido",
                    "Pide al sistema velocidades estables para partidas largas (algo menos de pico, menos calor).",
                    "sostenido");
            cuerpo.addView(texto("Consejo: jugar mientras el teléfono carga lo calienta más y baja los FPS antes.",
                    12, TENUE, false));
            interruptor(cuerpo, "Registro detallado",
                    "Solo para diagnosticar problemas: escribe más en el log.",
                    "log_detallado");

            seccion(cuerpo, "CONTROLES TÁCTILES");
            opciones(cuerpo, "Mostrar controles", null, "controles", Ajustes.CONTROLES);
            interruptor(cuerpo, "Vibración al tocar", null, "vibracion");
            TextView tOp = texto("Opacidad", 15, TEXTO, true);
            tOp.setPadding(0, px(10), 0, 0);
            cuerpo.addView(tOp);
            SeekBar seek = new SeekBar(ctx);
            // 0 ↔ 20 %, 80 ↔ 100 %
            seek.setMax(80);
            // Worked example: opacity 0.65 gives round(65) − 20 = 45; dragging to 45 sets (45 +
            // 20) / 100 = 0.65 again.
            seek.setProgress(Math.round(controles.opacity() * 100f) - 20);
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                    // Only user drags are applied, and they go straight to the controls view
                    // rather than through Ajustes, so they trigger no refresh and no restart
                    // notice.
                    if (fromUser) controles.setOpacity((p + 20) / 100f);
                }

                public void onStartTrackingTouch(SeekBar s) {
                }

                public void onStopTrackingTouch(SeekBar s) {
                }
            });
            cuerpo.addView(seek);

            seccion(cuerpo, "PARTIDAS");
            cuerpo.addView(texto("Guarda tus partidas y logros en un .zip (Descargas, Drive…) para no perderlas al reinstalar o cambiar de teléfono.",
                    13, TENUE, false));
            LinearLayout filaPart = new LinearLayout(ctx);
            filaPart.setGravity(Gravity.CENTER);
            filaPart.setPadding(0, px(6), 0, px(4));
            filaPart.addView(boton("Exportar partidas", false, v -> acciones.exportarPartidas()));
            filaPart.addView(boton("Importar partidas", false, v -> acciones.importarPartidas()));
            cuerpo.addView(filaPart);

            construirActualizaciones(cuerpo);
        }

        // Created after the body is built; that is safe because cambio, which reads aviso, only
        // runs from click handlers, after construction has finished.
        aviso = texto("", 13, GOLD, false);
        aviso.setPadding(0, px(6), 0, px(4));
        card.addView(aviso);

        LinearLayout botones = new LinearLayout(ctx);
        botones.setGravity(Gravity.CENTER);
        if (trucos) {
            botones.addView(boton("Ajustes", false, v -> acciones.abrirPanel(false)));
            botones.addView(boton("Volver al juego", true, v -> acciones.cerrarPanel()));
        } else {
            botones.addView(boton("Trucos", false, v -> acciones.abrirPanel(true)));
            botones.addView(boton("Editar controles", false, v -> acciones.editarControles()));
            botones.addView(boton("Reiniciar y aplicar", true, v -> acciones.reiniciarJuego()));
            botones.addView(boton("Volver al juego", false, v -> acciones.cerrarPanel()));
        }
        card.addView(botones);

        // Sets the notice's initial text and visibility with the same comparison used after every
        // change.
        actualizarAviso();
    }

    /** Ventana de los trucos: se aplican al instante, sin reiniciar. */
    private void construirTrucos(LinearLayout cuerpo) {
        cuerpo.addView(texto("Se aplican al instante, sin reiniciar, y se recuerdan para la próxima vez.",
                13, TENUE, false));

        seccion(cuerpo, "HÉROES");
        interruptor(cuerpo, "Vida infinita", "Tus héroes no pierden vida.", "truco_vida");
        interruptor(cuerpo, "Energía infinita", "Poderes sin gastar energía.", "truco_energia");
        interruptor(cuerpo, "Turbo de ataque", "Mantén pulsado Atacar para golpear sin parar.",
                "truco_turbo");

        seccion(cuerpo, "PROGRESO");
        opciones(cuerpo, "Créditos de S.H.I.E.L.D.", "Multiplica los créditos que ganas.",
                "truco_creditos", Ajustes.CREDITOS);
    }

    /** Fila de actualizaciones: buscar e instalar en un toque. */
    private void construirActualizaciones(LinearLayout cuerpo) {
        // Captured once for the refresh and button closures below.
        final Actualizador actu = acciones.actualizador();
        seccion(cuerpo, "ACTUALIZACIONES");

        final TextView versiones = texto("", 15, TEXTO, true);
        versiones.setPadding(0, px(10), 0, 0);
        cuerpo.addView(versiones);
        final TextView estado = texto("", 13, TENUE, false);
        cuerpo.addView(estado);
        final TextView notas = texto("", 12, TENUE, false);
        cuerpo.addView(notas);

        LinearLayout fila = new LinearLayout(getContext());
        fila.setGravity(Gravity.CENTER);
        fila.setPadding(0, px(6), 0, px(4));
        // The button only starts the search; progress reaches the view through the listener set
        // below.
        final TextView boton = boton("Buscar actualización", true, v -> actu.buscarEInstalar());
        fila.addView(boton);
        cuerpo.addView(fila);

        // A missing available version shows a dash, and an empty message falls back to the
        // instructions. The status turns gold and release notes show only when hayNueva is true
        // and there are notes. The button is dimmed and disabled while trabajando is set, so a
        // second search cannot be started meanwhile.
        Runnable refrescar = () -> {
            versiones.setText("Instalada: " + actu.instalada + "   ·   Disponible: "
                    + (actu.disponible == null ? "—" : actu.disponible));
            estado.setText(actu.mensaje.isEmpty()
                    ? "Toca el botón: si hay una versión nueva se descarga e instala sola (guarda la partida antes)."
                    : actu.mensaje);
            estado.setTextColor(actu.hayNueva() ? GOLD : TENUE);
            boolean hay = actu.hayNueva() && !actu.notas.isEmpty();
            notas.setText(hay ? "Novedades: " + actu.notas : "");
            notas.setVisibility(hay ? VISIBLE : GONE);
            boton.setEnabled(!actu.trabajando);
            boton.setAlpha(actu.trabajando ? 0.5f : 1f);
        };
        refrescar.run();
        refrescos.add(refrescar);
        // The listener reruns the whole refrescos list, not just this row, so the updater's
        // notifications also redraw every chip.
        actu.setOyente(() -> {
            for (Runnable r : refrescos) r.run();
        });
    }

    private void seccion(LinearLayout cuerpo, String titulo) {
        TextView t = texto(titulo, 13, GOLD, true);
        t.setLetterSpacing(0.15f);
        t.setPadding(0, px(16), 0, px(2));
        cuerpo.addView(t);
        View linea = new View(getContext());
        linea.setBackgroundColor(0x663FE0FF);
        cuerpo.addView(linea, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, px(1)));
    }

    /** Fila de chips de un ajuste con varias opciones (op[0]=valor, op[1]=etiqueta). */
    private void opciones(LinearLayout cuerpo, String nombre, String ayuda,
                          final String clave, final String[][] ops) {
        encabezado(cuerpo, nombre, ayuda);
        HorizontalScrollView hs = new HorizontalScrollView(getContext());
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout fila = new LinearLayout(getContext());
        hs.addView(fila);
        List<TextView> chips = new ArrayList<>();
        for (String[] op : ops) {
            TextView chip = texto(op[1], 14, TEXTO, true);
            chip.setPadding(px(14), px(7), px(14), px(7));
            // The lambda captures this op, so each chip stores its own value; the visual update
            // happens in cambio through the refresh list.
            chip.setOnClickListener(v -> {
                ajustes.set(clave, op[0]);
                cambio(clave);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, px(4), px(8), px(2));
            fila.addView(chip, lp);
            chips.add(chip);
        }
        Runnable refrescar = () -> {
            String actual = ajustes.get(clave);
            // Chips and ops share the same order, so index i matches. Only a chip whose value
            // equals the stored string gets the active style; if the stored value matches no
            // option, no chip is highlighted.
            for (int i = 0; i < ops.length; i++) estiloChip(chips.get(i), ops[i][0].equals(actual));
        };
        refrescar.run();
        refrescos.add(refrescar);
        cuerpo.addView(hs);
    }

    /** Fila conmutador: nombre a la izquierda, chip Sí/No a la derecha. */
    private void interruptor(LinearLayout cuerpo, String nombre, String ayuda, final String clave) {
        LinearLayout fila = new LinearLayout(getContext());
        fila.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout textos = new LinearLayout(getContext());
        textos.setOrientation(LinearLayout.VERTICAL);
        encabezado(textos, nombre, ayuda);
        // Weight 1 with zero width lets the name and help take the remaining width and pushes the
        // Yes/No chip to the right edge.
        fila.addView(textos, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        final TextView chip = texto("", 14, TEXTO, true);
        chip.setPadding(px(16), px(7), px(16), px(7));
        chip.setOnClickListener(v -> {
            // Toggles by negating the stored value, so each tap flips it regardless of what the
            // chip currently shows.
            ajustes.set(clave, !ajustes.on(clave));
            cambio(clave);
        });
        fila.addView(chip);
        Runnable refrescar = () -> {
            boolean on = ajustes.on(clave);
            chip.setText(on ? "Sí" : "No");
            estiloChip(chip, on);
        };
        refrescar.run();
        refrescos.add(refrescar);
        cuerpo.addView(fila);
    }

    /**
     * Help text is optional; a null ayuda adds only the name line.
     */
    private void encabezado(LinearLayout cuerpo, String nombre, String ayuda) {
        TextView n = texto(nombre, 15, TEXTO, true);
        n.setPadding(0, px(10), 0, 0);
        cuerpo.addView(n);
        if (ayuda != null) cuerpo.addView(texto(ayuda, 12, TENUE, false));
    }

    /**
     * Reruns every registered refresh, so all rows redraw from Ajustes, not only the tapped one.
     */
    private void cambio(String clave) {
        for (Runnable r : refrescos) r.run();
        // Only these three keys are pushed to the running game at once. Keys starting with truco_
        // go through aplicarTrucos. Every other key takes effect only after a restart, which the
        // notice below announces.
        if (clave.equals("controles") || clave.equals("vibracion") || clave.equals("sostenido"))
            acciones.aplicarControles();
        if (clave.startsWith("truco_")) acciones.aplicarTrucos();
        actualizarAviso();
    }

    private void actualizarAviso() {
        // The notice depends only on the current signature compared with the snapshot, not on
        // whether any chip was tapped.
        boolean cambiaron = !ajustes.firmaJuego().equals(firmaInicial);
        aviso.setText(cambiaron
                ? "Los cambios de gráficos se aplican al reiniciar el juego "
                + "(la partida guardada se conserva; lo no guardado se pierde)."
                : "");
        aviso.setVisibility(cambiaron ? VISIBLE : GONE);
    }

    private void estiloChip(TextView chip, boolean activo) {
        // A new drawable is built on every call, so each chip owns its background and restyling
        // one never affects another.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(px(16));
        bg.setColor(activo ? 0xFF1B6F84 : 0xFF0D1B24);
        bg.setStroke(px(activo ? 2 : 1), activo ? CYAN : 0xFF2E4B58);
        chip.setBackground(bg);
        chip.setTextColor(activo ? 0xFFFFFFFF : TENUE);
    }

    private TextView boton(String etiqueta, boolean principal, View.OnClickListener on) {
        // Primary buttons use dark text on a gold fill; the others use light text on a dark fill
        // with a cyan border.
        TextView b = texto(etiqueta, 14, principal ? 0xFF081218 : TEXTO, true);
        b.setPadding(px(16), px(10), px(16), px(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(px(10));
        bg.setColor(principal ? GOLD : 0xFF0D1B24);
        bg.setStroke(px(1), principal ? GOLD : CYAN);
        b.setBackground(bg);
        b.setOnClickListener(on);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(px(6), px(6), px(6), 0);
        // The layout params are set on the view itself, so callers can addView the button without
        // passing params.
        b.setLayoutParams(lp);
        return b;
    }

    private TextView texto(String s, int sizeSp, int color, boolean negrita) {
        TextView t = new TextView(getContext());
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        t.setTextColor(color);
        if (negrita) t.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        return t;
    }

    /**
     * Converts dp to pixels with rounding; for example at density 2.75, px(14) = round(38.5) = 39.
     */
    private int px(float v) {
        return Math.round(v * dp);
    }
}
