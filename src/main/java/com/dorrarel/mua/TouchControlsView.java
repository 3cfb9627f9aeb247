/*
 * Draws an on-screen gamepad and turns multi-touch input into controller state for native code.
 * onTouchEvent sends every touch either to editTouch, while the layout is being edited, or to
 * pointerDown, pointerMove and pointerUp. These bind each pointer id to a control through
 * byPointer, to the floating stick, or to the right-side camera drag. After each event, sendState
 * packs buttons, axes and triggers and calls the native method only when a value changed.
 * layoutControls turns each control's anchor, base offset, saved offset and scale into pixel
 * geometry; until it runs with a non-zero width, hit tests and drawing see zero-sized controls.
 * cargar reads scale, opacity and per-control offsets from SharedPreferences, and guardar and
 * setOpacity write them back.
 */
package com.dorrarel.mua;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Controles táctiles dibujados en un Canvas: botones tipo mando con halo de color,
 * iconos vectoriales propios y letra del mando como insignia, un stick, una cruceta
 * y una zona de cámara por arrastre en la parte derecha.
 *
 * El estado se envía al core por JNI cada vez que cambia. Las preferencias (tamaño,
 * opacidad y posición de cada control) se guardan en SharedPreferences.
 */
public final class TouchControlsView extends View {

    /**
     * Callbacks to the owner: a menu request posted when the menu control is tapped, a vibration
     * check made before each haptic pulse, and notice when editing starts or ends.
     */
    interface Host {
        void onMenuRequested();
        boolean vibrationEnabled();
        void onEditingChanged(boolean editing);
    }

    /**
     * Single-bit flags OR-ed into the buttons word sent by sendState, so any combination can be
     * held at once.
     */
    static final int DPAD_UP = 0x1, DPAD_DOWN = 0x2, DPAD_LEFT = 0x4, DPAD_RIGHT = 0x8;
    static final int START = 0x10, BACK = 0x20, B = 0x2000, X = 0x4000, Y = 0x8000;
    static final int LB = 0x100, RB = 0x200, R3 = 0x80, A = 0x1000;
    /** Botones de cara: A, B, X, Y. */
    static final int FACE = 0xF000;

    /**
     * Opaque ARGB accent colours; withAlpha swaps in another alpha byte when a translucent variant
     * is needed.
     */
    static final int GREEN = 0xFF5BD94A, RED = 0xFFF0453A, BLUE = 0xFF3D8DFF,
            YELLOW = 0xFFF7C531, PURPLE = 0xFFB46BFF, ORANGE = 0xFFFF9A3C, GOLD = 0xFFF2C14E,
            CYAN = 0xFF3FE0FF, STEEL = 0xFF8FD8FF;

    /**
     * The kind decides how a press counts in sendState. K_BUTTON adds its mask, K_DPAD adds its
     * current dpadMask, K_ALLIES sets the left trigger, K_POWER sets the right trigger, K_MENU
     * only notifies the host and K_STICK drives the left axes.
     */
    private static final int K_BUTTON = 0, K_POWER = 1, K_ALLIES = 2, K_DPAD = 3,
            K_STICK = 4, K_MENU = 5;
    /**
     * layoutControls maps these to an x anchor of 0, the width or half the width, and a y anchor
     * of 0 or the height; dx and dy are then added in dp.
     */
    private static final int AX_LEFT = 0, AX_RIGHT = 1, AX_CENTER = 2;
    private static final int AY_TOP = 0, AY_BOTTOM = 1;

    /**
     * One on-screen control. It pairs a fixed layout description (anchor, base offset and radius
     * in dp) with mutable state: the saved offset, the resolved pixel centre and radius, the
     * owning pointer id and the current dpad direction.
     */
    static final class Control {
        final String id;
        final int kind, mask, icon, accent;
        final String label, letter;
        final int ax, ay;
        final float dx, dy, rdp;          // posición base desde el anclaje + tamaño base
        float offX, offY;                 // corrección de posición guardada (dp)
        float r, cx, cy;                  // geometría resuelta
        /**
         * pointer is -1 while the control is free, and pressed() relies on that; dpadMask is used
         * only by the dpad and holds at most one direction bit.
         */
        int pointer = -1, dpadMask;
        /**
         * Rebuilt by layoutControls on every layout because the gradient is positioned in absolute
         * pixels at the control's centre.
         */
        RadialGradient fill;

        Control(String id, int kind, int mask, int icon, int accent, String label,
                String letter, int ax, float dx, int ay, float dy, float rdp) {
            this.id = id; this.kind = kind; this.mask = mask; this.icon = icon;
            this.accent = accent; this.label = label; this.letter = letter;
            this.ax = ax; this.dx = dx; this.ay = ay; this.dy = dy; this.rdp = rdp;
        }
        boolean pressed() { return pointer != -1; }
    }

    /**
     * Insertion order is also the drawing order and the iteration order used by hitTest, editTouch
     * and sendState.
     */
    private final List<Control> controls = new ArrayList<>();
    private final Control stick, dpad, power;

    /** pointerId -> control */
    private final Map<Integer, Control> byPointer = new HashMap<>();
    /**
     * Id of the single pointer dragging the camera, or -1; while one finger holds the camera,
     * further touches in that zone are ignored.
     */
    private int cameraPointer = -1;

    private Host host;
    private final SharedPreferences prefs;
    private boolean padVisible = true;
    /**
     * scale multiplies every radius but not the positions; the toolbar keeps it between 0.7 and
     * 1.5. setOpacity keeps opacity between 0.2 and 1.
     */
    private float scale = 1f, opacity = 0.85f;
    /**
     * camOrigin is where the camera drag began. stickX and stickY are the floating stick base
     * placed where the finger landed. knobX and knobY are the finger position, limited by
     * clampKnob.
     */
    private float camOriginX, camOriginY, camX, camY, stickX, stickY, knobX, knobY;
    private boolean editing;
    private Control selected;
    private float editLastX, editLastY;
    /**
     * Five toolbar rectangles indexed like TOOLBAR; they stay null until the first layout.
     */
    private final RectF[] toolbar = new RectF[5];
    /**
     * Set when a face button is pressed while power is held or latched; a short tap of power
     * latches only if this stayed false.
     */
    private boolean faceUsedDuringPower;
    private boolean powerLatched;
    private long powerDownAt;
    /**
     * lastButtons starts at -1, a value an OR of the positive masks can never produce, so the
     * first sendState always reaches native code.
     */
    private int lastButtons = -1, lastLx, lastLy, lastRx, lastRy, lastLt, lastRt;

    private final Paint fillP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokeP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint detailP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dashP = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One slot per icon index 0..12, matching Control.icon; drawIcon skips any index whose fill
     * path is null.
     */
    private final Path[] icons = new Path[13];
    private final Path[] iconDetails = new Path[13];
    private final RectF tmpRect = new RectF();
    /**
     * Display density, used to turn every dp value into pixels.
     */
    private final float dp;

    public TouchControlsView(Context c) {
        super(c);
        dp = c.getResources().getDisplayMetrics().density;
        // Private preferences file that holds scale, opacity and the per-control offsets.
        prefs = c.getSharedPreferences("controles", Context.MODE_PRIVATE);
        setHapticFeedbackEnabled(true);

        // Acentos como en el mando: A verde, B rojo, X azul, Y amarillo.
        controls.add(new Control("a", K_BUTTON, A, 0, GREEN, "ATACAR", "A", AX_RIGHT, -142, AY_BOTTOM, -60, 37));
        // Example of the geometry: B sits 78 dp left of the right edge and 122 dp above the
        // bottom, with a base radius of 31 dp before scale.
        controls.add(new Control("b", K_BUTTON, B, 1, RED, "GOLPE", "B", AX_RIGHT, -78, AY_BOTTOM, -122, 31));
        controls.add(new Control("x", K_BUTTON, X, 2, BLUE, "USAR", "X", AX_RIGHT, -206, AY_BOTTOM, -122, 31));
        controls.add(new Control("y", K_BUTTON, Y, 3, YELLOW, "SALTAR", "Y", AX_RIGHT, -142, AY_BOTTOM, -184, 31));
        // Power has mask 0 because it never sets a button bit; sendState maps it, or its latch, to
        // the right trigger.
        power = new Control("rt", K_POWER, 0, 4, PURPLE, "PODERES", "RT", AX_RIGHT, -272, AY_BOTTOM, -66, 30);
        controls.add(power);
        controls.add(new Control("lb", K_BUTTON, LB, 5, STEEL, "BLOQUEAR", "LB", AX_RIGHT, -280, AY_BOTTOM, -168, 27));
        // Allies also has mask 0 and only drives the left trigger while pressed.
        controls.add(new Control("lt", K_ALLIES, 0, 6, ORANGE, "ALIADOS", "LT", AX_RIGHT, -58, AY_BOTTOM, -236, 25));
        controls.add(new Control("r3", K_BUTTON, R3, 7, CYAN, "MAPA", "R3", AX_RIGHT, -44, AY_TOP, 84, 22));
        controls.add(new Control("rb", K_BUTTON, RB, 8, CYAN, "MOVER MAPA", "RB", AX_RIGHT, -108, AY_TOP, 84, 22));
        // back and start have no letter, so drawButton draws no badge for them.
        controls.add(new Control("back", K_BUTTON, BACK, 10, CYAN, "HÉROE", null, AX_CENTER, -44, AY_TOP, 30, 20));
        controls.add(new Control("start", K_BUTTON, START, 9, CYAN, "PAUSA", null, AX_CENTER, 44, AY_TOP, 30, 20));
        // The menu control stays hittable and drawn even when the pad is hidden.
        controls.add(new Control("menu", K_MENU, 0, 11, CYAN, null, null, AX_LEFT, 30, AY_TOP, 30, 18));
        dpad = new Control("dpad", K_DPAD, 0, 12, CYAN, "EQUIPO", null, AX_LEFT, 74, AY_TOP, 128, 50);
        controls.add(dpad);
        // Icon 0 is set here, but the stick is drawn by drawStick, which does not use it.
        stick = new Control("stick", K_STICK, 0, 0, CYAN, null, null, AX_LEFT, 215, AY_BOTTOM, -108, 62);
        controls.add(stick);

        strokeP.setStyle(Paint.Style.STROKE);
        iconP.setStyle(Paint.Style.FILL);
        iconP.setColor(0xFFF4FBFF);
        detailP.setStyle(Paint.Style.STROKE);
        detailP.setStrokeCap(Paint.Cap.ROUND);
        detailP.setStrokeJoin(Paint.Join.ROUND);
        textP.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        textP.setTextAlign(Paint.Align.CENTER);
        dashP.setStyle(Paint.Style.STROKE);
        dashP.setColor(CYAN);
        dashP.setStrokeWidth(1.5f * dp);
        dashP.setPathEffect(new DashPathEffect(new float[]{6 * dp, 5 * dp}, 0));

        // Icons are built before the first draw. cargar must run after every control is added,
        // because it reads an offset for each one by its id.
        buildIcons();
        cargar();
    }

    // ---------- API pública ----------

    void setHost(Host h) { this.host = h; }

    /**
     * Releasing everything when visibility changes keeps a control from staying pressed while
     * hidden; releaseAll also sends a neutral state.
     */
    void setPadVisible(boolean visible) {
        if (padVisible == visible) return;
        padVisible = visible;
        releaseAll();
        invalidate();
    }

    /**
     * Values outside 0.2..1 are clamped (1.3 becomes 1, 0.1 becomes 0.2) and the result is saved
     * at once.
     */
    void setOpacity(float v) {
        opacity = Math.max(0.2f, Math.min(1f, v));
        prefs.edit().putFloat("opacidad", opacity).apply();
        invalidate();
    }

    float opacity() { return opacity; }

    /**
     * releaseAll zeroes held input before touches start going to editTouch, so nothing stays
     * pressed while editing.
     */
    void startEditing() {
        editing = true;
        if (host != null) host.onEditingChanged(true);
        selected = null;
        releaseAll();
        invalidate();
    }

    boolean isEditing() { return editing; }

    /**
     * Clears every offset and the scale, saves, and lays out again; opacity is left unchanged.
     */
    void resetLayout() {
        for (Control c : controls) { c.offX = 0; c.offY = 0; }
        scale = 1f;
        guardar();
        layoutControls();
        invalidate();
    }

    /**
     * Keys are the control id plus "_x" or "_y", for example "a_x"; the default of 0 leaves a
     * control at its base spot. This only loads values; the geometry waits for layoutControls.
     */
    private void cargar() {
        scale = prefs.getFloat("escala", 1f);
        opacity = prefs.getFloat("opacidad", 0.85f);
        for (Control c : controls) {
            c.offX = prefs.getFloat(c.id + "_x", 0f);
            c.offY = prefs.getFloat(c.id + "_y", 0f);
        }
    }

    /**
     * Writes scale and every offset in a single editor commit through apply.
     */
    private void guardar() {
        SharedPreferences.Editor e = prefs.edit();
        e.putFloat("escala", scale);
        for (Control c : controls) {
            e.putFloat(c.id + "_x", c.offX);
            e.putFloat(c.id + "_y", c.offY);
        }
        e.apply();
    }

    // ---------- Geometría ----------

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) { layoutControls(); }

    /**
     * Example with a 1000x500 px view, dp 2 and scale 1 for A: anchor (1000, 500), r = 37*2 = 74,
     * cx = 1000 - 142*2 = 716, cy = 500 - 60*2 = 380. Both lie inside [74, 926] and [74, 426], so
     * the clamp leaves them as they are.
     */
    private void layoutControls() {
        float w = getWidth(), h = getHeight();
        // Before the view is measured there is no width; geometry stays at zero until
        // onSizeChanged calls again.
        if (w == 0) return;
        for (Control c : controls) {
            float ax = c.ax == AX_LEFT ? 0 : c.ax == AX_RIGHT ? w : w / 2f;
            float ay = c.ay == AY_TOP ? 0 : h;
            c.r = c.rdp * dp * scale;
            // The clamp keeps the whole circle on screen; if the view is narrower than the
            // diameter, clamp returns the midpoint.
            c.cx = clamp(ax + (c.dx + c.offX) * dp, c.r, w - c.r);
            c.cy = clamp(ay + (c.dy + c.offY) * dp, c.r, h - c.r);
            c.fill = new RadialGradient(c.cx, c.cy - c.r * 0.35f, c.r * 1.25f,
                    new int[]{0xE0263A48, 0xE00B161E, 0xF0050B10},
                    new float[]{0f, 0.7f, 1f}, Shader.TileMode.CLAMP);
        }
        // The stick base and knob go back to the resolved rest centre; this also recentres a stick
        // being dragged when the layout changes.
        stickX = stick.cx; stickY = stick.cy; knobX = stick.cx; knobY = stick.cy;
        // Five 112 dp buttons with 8 dp gaps span 5*112 + 4*8 = 592 dp, centred horizontally and
        // vertically.
        float tw = 112 * dp, th = 34 * dp, gap = 8 * dp;
        float total = toolbar.length * tw + (toolbar.length - 1) * gap;
        float x = (w - total) / 2f, y = h / 2f - th / 2f;
        for (int i = 0; i < toolbar.length; i++) {
            toolbar[i] = new RectF(x, y, x + tw, y + th);
            x += tw + gap;
        }
    }

    // ---------- Entrada ----------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In edit mode every touch goes to the layout editor and no game state is sent.
        if (editing) return editTouch(event);
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The action index identifies the pointer that just went down; the others are
                // already tracked.
                int i = event.getActionIndex();
                pointerDown(event.getPointerId(i), event.getX(i), event.getY(i));
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // A move event carries every active pointer, so each one is updated.
                for (int i = 0; i < event.getPointerCount(); i++)
                    pointerMove(event.getPointerId(i), event.getX(i), event.getY(i));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                pointerUp(event.getPointerId(event.getActionIndex()));
                break;
            case MotionEvent.ACTION_CANCEL:
                releaseAll();
                break;
        }
        // Sent after every event, handled or not; sendState itself skips the native call when
        // nothing changed.
        sendState();
        invalidate();
        return true;
    }

    /**
     * Priority order: the menu (even with the pad hidden), then the hidden-pad cutoff, then a free
     * non-stick control, then the stick zone, then the camera zone. A touch on a control already
     * held by another finger falls through to the stick or camera checks.
     */
    private void pointerDown(int pid, float x, float y) {
        Control hit = hitTest(x, y);
        if (hit != null && hit.kind == K_MENU) {
            // Posting runs the host callback after this touch event has been handled.
            if (host != null) post(host::onMenuRequested);
            return;
        }
        if (!padVisible) return;

        if (hit != null && hit.kind != K_STICK && hit.pointer == -1) {
            hit.pointer = pid;
            byPointer.put(pid, hit);
            haptic();
            // Records when power went down so that pointerUp can tell a tap from a hold, and
            // clears the face-use flag for this new press.
            if (hit.kind == K_POWER) {
                powerDownAt = SystemClock.uptimeMillis();
                faceUsedDuringPower = false;
            } else if ((hit.mask & FACE) != 0 && (power.pressed() || powerLatched)) {
                faceUsedDuringPower = true;
            }
            // The dpad takes its direction from the landing point, not only from later moves.
            if (hit.kind == K_DPAD) updateDpad(hit, x, y);
            return;
        }

        int w = getWidth(), h = getHeight();
        // Zona izquierda-inferior: stick.
        if (stick.pointer == -1 && (hit == stick || x < w * 0.45f && y > h * 0.28f)) {
            stick.pointer = pid;
            byPointer.put(pid, stick);
            // The floating base is clamped to stay on screen. The knob starts at the raw finger
            // position and clampKnob pulls it within 0.8 r of the base, so near an edge the knob
            // can already be deflected.
            stickX = clamp(x, stick.r, w - stick.r);
            stickY = clamp(y, stick.r, h - stick.r);
            knobX = x; knobY = y;
            clampKnob();
            return;
        }
        // Resto de la zona derecha: cámara.
        if (cameraPointer == -1 && x >= w * 0.45f) {
            cameraPointer = pid;
            camOriginX = camX = x;
            camOriginY = camY = y;
        }
    }

    /**
     * A pointer with no owner that is not the camera pointer, such as a second finger in the
     * camera zone, is ignored.
     */
    private void pointerMove(int pid, float x, float y) {
        Control owner = byPointer.get(pid);
        if (owner == stick) { knobX = x; knobY = y; clampKnob(); }
        else if (owner != null && owner.kind == K_DPAD) updateDpad(owner, x, y);
        else if (pid == cameraPointer) { camX = x; camY = y; }
    }

    private void pointerUp(int pid) {
        Control owner = byPointer.remove(pid);
        // Releasing the stick returns both base and knob to the rest centre, and sendState then
        // reports zero axes.
        if (owner == stick) { stick.pointer = -1; stickX = knobX = stick.cx; stickY = knobY = stick.cy; }
        else if (owner != null) {
            owner.pointer = -1; owner.dpadMask = 0;
            if (owner.kind == K_POWER) {
                // Un toque corto (< 260 ms) sin usar botones de cara fija el poder; cualquier otra suelta lo libera.
                powerLatched = SystemClock.uptimeMillis() - powerDownAt < 260 && !faceUsedDuringPower
                        && !powerLatched;
            } else if ((owner.mask & FACE) != 0 && powerLatched && faceUsedDuringPower) {
                // faceUsedDuringPower is not reset here; only the next power press clears it.
                powerLatched = false;   // el poder fijado se consume al usarlo
            }
        } else if (pid == cameraPointer) {
            cameraPointer = -1;
        }
    }

    /**
     * Clears every press, the camera, the dpad directions and the power latch, then sends the
     * neutral state at once.
     */
    private void releaseAll() {
        for (Control c : controls) { c.pointer = -1; c.dpadMask = 0; }
        byPointer.clear();
        cameraPointer = -1;
        powerLatched = false;
        stickX = knobX = stick.cx; stickY = knobY = stick.cy;
        sendState();
    }

    /**
     * Projects the knob onto a circle of 0.8 r around the base. With r = 124 px the limit is 99.2
     * px, so a finger 200 px to the right puts the knob 99.2 px to the right.
     */
    private void clampKnob() {
        float dx = knobX - stickX, dy = knobY - stickY;
        float dist = (float) Math.hypot(dx, dy);
        float max = stick.r * 0.8f;
        if (dist > max) { knobX = stickX + dx / dist * max; knobY = stickY + dy / dist * max; }
    }

    /**
     * A dead circle of 22% of the radius clears the direction. Outside it, the larger of |dx| and
     * |dy| picks a single direction, and a tie goes to the vertical axis.
     */
    private void updateDpad(Control c, float x, float y) {
        float dx = x - c.cx, dy = y - c.cy;
        if (Math.hypot(dx, dy) < c.r * 0.22f) {
            c.dpadMask = 0;
            return;
        }
        int mask;
        if (Math.abs(dx) > Math.abs(dy)) mask = dx > 0 ? DPAD_RIGHT : DPAD_LEFT;
        else mask = dy > 0 ? DPAD_DOWN : DPAD_UP;
        // Haptic fires only when switching from one direction to another, not when leaving the
        // centre.
        if (mask != c.dpadMask && c.dpadMask != 0) haptic();
        c.dpadMask = mask;
    }

    /**
     * Reach is exactly r for the stick and r*1.18 + 4 dp for the others. Among hits, the lowest
     * distance-to-radius ratio wins. Example: 30 px from a 60 px control scores 0.5 and beats 20
     * px from a 30 px control, which scores 0.67. On equal scores the first control in list order
     * is kept.
     */
    private Control hitTest(float x, float y) {
        Control best = null;
        float bestScore = Float.MAX_VALUE;
        for (Control c : controls) {
            if (!padVisible && c.kind != K_MENU) continue;
            float d = (float) Math.hypot(x - c.cx, y - c.cy);
            float reach = c.kind == K_STICK ? c.r : c.r * 1.18f + 4 * dp;
            if (d <= reach) {
                float score = d / c.r;
                if (score < bestScore) { bestScore = score; best = c; }
            }
        }
        return best;
    }

    private void haptic() {
        // With no host set, feedback is always attempted.
        if (host != null && !host.vibrationEnabled()) return;
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    private boolean powerActive() {
        return power.pressed() || powerLatched;
    }

    // ---------- Estado al core ----------

    private void sendState() {
        // Buttons come from pressed K_BUTTON masks and the dpad direction. Each trigger is either
        // 0 or 255, with no partial values.
        int buttons = 0, lt = 0, rt = 0;
        for (Control c : controls) {
            if (!c.pressed()) continue;
            if (c.kind == K_BUTTON) buttons |= c.mask;
            else if (c.kind == K_DPAD) buttons |= c.dpadMask;
            else if (c.kind == K_ALLIES) lt = 255;
        }
        if (powerActive()) rt = 255;
        int lx = 0, ly = 0, rx = 0, ry = 0;
        if (stick.pressed()) {
            // Dividing by 0.8 r makes the knob's limit equal ±1; y is negated so up is positive.
            // Example: knob up by half the limit gives uy = -0.5 and ly = round(0.5*32767) =
            // 16384.
            float ux = (knobX - stickX) / (stick.r * 0.8f), uy = (knobY - stickY) / (stick.r * 0.8f);
            lx = axis(ux); ly = axis(-uy);
        }
        if (cameraPointer != -1) {
            // A 70 dp drag from the origin is full deflection, and farther drags clamp. The origin
            // never moves, so holding the finger still off-centre keeps a constant value.
            float range = 70 * dp;
            rx = axis((camX - camOriginX) / range); ry = axis(-(camY - camOriginY) / range);
        }
        // Values are cached so native code is called only on a change.
        if (buttons != lastButtons || lx != lastLx || ly != lastLy || rx != lastRx
                || ry != lastRy || lt != lastLt || rt != lastRt) {
            lastButtons = buttons; lastLx = lx; lastLy = ly; lastRx = rx; lastRy = ry;
            lastLt = lt; lastRt = rt;
            // UnsatisfiedLinkError is swallowed, so the view keeps drawing and handling touches
            // when the native method is not linked.
            try { nativeSetTouchState(buttons, lx, ly, rx, ry, lt, rt); }
            catch (UnsatisfiedLinkError ignored) { }
        }
    }

    /**
     * Clamps to [-1, 1], zeroes anything under 0.08 in magnitude, and scales to ±32767. Example:
     * 0.05 gives 0, -1.4 gives -32767, and 0.5 gives 16384.
     */
    private static int axis(float v) {
        if (v > 1) v = 1; else if (v < -1) v = -1;
        if (Math.abs(v) < 0.08f) v = 0;   // zona muerta
        return Math.round(v * 32767f);
    }

    // ---------- Modo edición ----------

    private boolean editTouch(MotionEvent event) {
        // Only the primary pointer's coordinates are read; edit mode is single-touch.
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A toolbar button takes priority over picking a control underneath it.
                for (int i = 0; i < toolbar.length; i++) {
                    if (toolbar[i] != null && toolbar[i].contains(x, y)) {
                        toolbarAction(i);
                        return true;
                    }
                }
                selected = null;
                float best = Float.MAX_VALUE;
                // Picks the nearest control within 1.3 r of its centre, whether or not the pad is
                // visible; a miss leaves nothing selected.
                for (Control c : controls) {
                    float d = (float) Math.hypot(x - c.cx, y - c.cy);
                    if (d <= c.r * 1.3f && d < best) { best = d; selected = c; }
                }
                editLastX = x; editLastY = y;
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (selected != null) {
                    // The pixel delta is converted to dp so it adds directly to the offset, and
                    // the layout is rerun on every move so the control follows the finger.
                    selected.offX += (x - editLastX) / dp;
                    selected.offY += (y - editLastY) / dp;
                    editLastX = x; editLastY = y;
                    layoutControls();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Offsets are saved when the finger lifts.
                guardar();
                break;
        }
        invalidate();
        return true;
    }

    private static final String[] TOOLBAR = {"Tamaño −", "Tamaño +", "Restablecer", "Ocultar/mostrar", "Listo"};

    /**
     * Scale steps by 0.1 within 0.7..1.5. Reset returns early because resetLayout already saves
     * and lays out. The visibility button toggles opacity between 0.25 and 0.85 through
     * setOpacity, and the last button leaves edit mode.
     */
    private void toolbarAction(int i) {
        switch (i) {
            case 0: scale = Math.max(0.7f, scale - 0.1f); break;
            case 1: scale = Math.min(1.5f, scale + 0.1f); break;
            case 2: resetLayout(); return;
            case 3: setOpacity(opacity > 0.3f ? 0.25f : 0.85f); break;
            case 4: editing = false; selected = null;
                if (host != null) host.onEditingChanged(false); break;
        }
        guardar();
        layoutControls();
        invalidate();
    }

    // ---------- Dibujo ----------

    @Override
    protected void onDraw(Canvas canvas) {
        // Edit mode dims the background and draws the controls at full opacity.
        if (editing) canvas.drawColor(0x66000000);
        int alpha = Math.round((editing ? 1f : opacity) * 255);
        // A single layer alpha fades all controls together, so overlapping strokes are not blended
        // twice; it is restored after the loop.
        canvas.saveLayerAlpha(null, alpha);

        for (Control c : controls) {
            // With the pad hidden, only the menu is drawn, unless editing shows everything.
            if (!padVisible && c.kind != K_MENU && !editing) continue;
            switch (c.kind) {
                case K_STICK: drawStick(canvas, c); break;
                case K_DPAD: drawDpad(canvas, c); break;
                default: drawButton(canvas, c); break;
            }
            if (editing) {
                canvas.drawCircle(c.cx, c.cy, c.r * 1.15f, dashP);
                if (c == selected) {
                    strokeP.setColor(GOLD);
                    strokeP.setStrokeWidth(3 * dp);
                    canvas.drawCircle(c.cx, c.cy, c.r * 1.2f, strokeP);
                }
            }
        }

        canvas.restore();
        if (editing) drawToolbar(canvas);
        // While power is latched, the view redraws every animation frame to animate the ring
        // pulse.
        if (powerLatched) postInvalidateOnAnimation();   // pulso del anillo del poder
    }

    private void drawButton(Canvas canvas, Control c) {
        boolean pressed = c.pressed() || (c.kind == K_POWER && powerLatched);
        // While power is active, face buttons switch to purple, icon 4 and the "PODER" label.
        boolean powerMode = (c.mask & FACE) != 0 && powerActive();
        int accent = powerMode ? PURPLE : c.accent;
        // A pressed button shrinks to 93% of its radius.
        float r = c.r * (pressed ? 0.93f : 1f);

        // Pulso mientras el poder está fijado.
        float pulse = 0f;
        if (c.kind == K_POWER && powerLatched) {
            // pulse runs from 0 to 1, repeating every 2π*120 ≈ 754 ms; the outer halo alpha then
            // runs from 40 to 100.
            pulse = (float) (0.5 + 0.5 * Math.sin(SystemClock.uptimeMillis() / 120.0));
        }

        // Halo de luz.
        strokeP.setColor(withAlpha(accent, (int) (40 + 60 * pulse)));
        // Wide, faint outer halo; its alpha follows the pulse for a latched power button.
        strokeP.setStrokeWidth(6 * dp);
        canvas.drawCircle(c.cx, c.cy, r + 4 * dp, strokeP);
        strokeP.setColor(withAlpha(accent, 90));
        strokeP.setStrokeWidth(2 * dp);
        canvas.drawCircle(c.cx, c.cy, r + 1.5f * dp, strokeP);

        // Cuerpo medallón (volumen con gradiente).
        fillP.setShader(c.fill);
        // The gradient body comes first, then the shader is cleared so later fills use plain
        // colours.
        canvas.drawCircle(c.cx, c.cy, r, fillP);
        fillP.setShader(null);
        // A tint over the body, stronger when pressed (0xB0) than when only in power mode (0x45).
        if (pressed || powerMode) {
            fillP.setColor(withAlpha(accent, pressed ? 0xB0 : 0x45));
            canvas.drawCircle(c.cx, c.cy, r, fillP);
        }

        // Anillo cromado y estría de brillo.
        strokeP.setColor(accent);
        strokeP.setStrokeWidth(2.5f * dp);
        canvas.drawCircle(c.cx, c.cy, r, strokeP);
        strokeP.setColor(withAlpha(accent, 150));
        strokeP.setStrokeWidth(1.5f * dp);
        // Inset by 4 dp so the gloss arcs sit inside the chrome ring.
        tmpRect.set(c.cx - r + 4 * dp, c.cy - r + 4 * dp, c.cx + r - 4 * dp, c.cy + r - 4 * dp);
        canvas.drawArc(tmpRect, 200, 50, false, strokeP);
        canvas.drawArc(tmpRect, 20, 50, false, strokeP);
        strokeP.setColor(0x40FFFFFF);
        canvas.drawArc(tmpRect, 255, 30, false, strokeP);

        // Icono vectorial.
        drawIcon(canvas, powerMode ? 4 : c.icon, c.cx, c.cy, r * 0.56f, accent);

        // Insignia con la letra del mando.
        if (c.letter != null) {
            // The badge sits up and to the right, 0.72 r along each axis, with a radius of at
            // least 8 dp.
            float br = Math.max(8 * dp, r * 0.30f);
            float bx = c.cx + r * 0.72f, by = c.cy - r * 0.72f;
            fillP.setColor(0xF0081218);
            canvas.drawCircle(bx, by, br, fillP);
            strokeP.setColor(c.accent);
            strokeP.setStrokeWidth(1.5f * dp);
            canvas.drawCircle(bx, by, br, strokeP);
            textP.setColor(c.accent);
            // Two-letter badges such as "RB" use smaller text than single letters.
            textP.setTextSize(br * (c.letter.length() > 1 ? 0.95f : 1.25f));
            textP.setShadowLayer(0, 0, 0, 0);
            // Subtracting half of ascent plus descent centres the text vertically on the badge.
            canvas.drawText(c.letter, bx, by - (textP.ascent() + textP.descent()) / 2f, textP);
        }

        // Etiqueta; con el poder activo los botones de cara muestran "PODER".
        String label = powerMode ? "PODER" : c.label;
        if (label != null) {
            // Label size follows scale but never drops below 8.5 dp.
            textP.setTextSize(Math.max(8.5f * dp, 10f * dp * scale));
            textP.setColor(0xE6FFFFFF);
            textP.setShadowLayer(3 * dp, 0, 1 * dp, 0xFF000000);
            textP.setLetterSpacing(0.06f);
            // The label goes below the button; if that would fall within 2 dp of the bottom edge,
            // it moves above the button instead.
            float ly = c.ay == AY_TOP && c.cy < c.r * 2.2f ? c.cy + r + 12 * dp : c.cy + r + 13 * dp;
            if (ly > getHeight() - 2 * dp) ly = c.cy - r - 6 * dp;
            canvas.drawText(label, c.cx, ly, textP);
            textP.setShadowLayer(0, 0, 0, 0);
            textP.setLetterSpacing(0);
        }
    }

    private void drawStick(Canvas canvas, Control c) {
        boolean active = c.pressed();
        // While held, the stick is drawn at its floating base instead of its rest position.
        float cx = active ? stickX : c.cx, cy = active ? stickY : c.cy;
        float r = c.r;

        // An idle stick is drawn at alpha 0x6E inside a local layer; the layer is restored at the
        // end.
        canvas.saveLayerAlpha(cx - r * 1.3f, cy - r * 1.3f, cx + r * 1.3f, cy + r * 1.3f,
                active ? 0xFF : 0x6E);

        // Base: cuenco con gradiente.
        fillP.setShader(new RadialGradient(cx, cy, r,
                new int[]{0x90102028, 0xC0050B10}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, fillP);
        fillP.setShader(null);
        strokeP.setColor(withAlpha(CYAN, 60));
        strokeP.setStrokeWidth(7 * dp);
        canvas.drawCircle(cx, cy, r + 3 * dp, strokeP);
        strokeP.setColor(CYAN);
        strokeP.setStrokeWidth(2.5f * dp);
        canvas.drawCircle(cx, cy, r, strokeP);

        // Graduación: ticks y flechas de los puntos cardinales.
        strokeP.setStrokeWidth(1.5f * dp);
        // 32 ticks every 11.25°; every fourth one, 8 in all every 45°, starts closer to the centre
        // and is brighter.
        for (int i = 0; i < 32; i++) {
            double a = i * Math.PI * 2 / 32;
            boolean major = i % 4 == 0;
            float r1 = r * (major ? 0.80f : 0.87f);
            strokeP.setColor(withAlpha(CYAN, major ? 200 : 90));
            canvas.drawLine(cx + (float) Math.cos(a) * r1, cy + (float) Math.sin(a) * r1,
                    cx + (float) Math.cos(a) * r * 0.94f, cy + (float) Math.sin(a) * r * 0.94f, strokeP);
        }
        fillP.setColor(withAlpha(CYAN, 170));
        // One arrow pointing up, rotated by 0, 90, 180 and 270 degrees about the base centre.
        for (int i = 0; i < 4; i++) {
            canvas.save();
            canvas.rotate(i * 90, cx, cy);
            Path arrow = new Path();
            arrow.moveTo(cx, cy - r * 0.70f);
            arrow.lineTo(cx - r * 0.09f, cy - r * 0.58f);
            arrow.lineTo(cx + r * 0.09f, cy - r * 0.58f);
            arrow.close();
            canvas.drawPath(arrow, fillP);
            canvas.restore();
        }

        // Tapa: disco con hexágono.
        float kx = active ? knobX : cx, ky = active ? knobY : cy;
        // The knob is 44% of the base radius.
        float kr = r * 0.44f;
        fillP.setShader(new RadialGradient(kx, ky - kr * 0.4f, kr * 1.3f,
                new int[]{0xFF3A5262, 0xFF14222C, 0xFF0A1218},
                new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(kx, ky, kr, fillP);
        fillP.setShader(null);
        strokeP.setColor(GOLD);
        strokeP.setStrokeWidth(3 * dp);
        canvas.drawCircle(kx, ky, kr, strokeP);
        Path hexa = new Path();
        for (int i = 0; i < 6; i++) {
            // Six vertices 60° apart, starting at 30°, on a radius of 0.48 of the knob.
            double a = Math.PI * i / 3 + Math.PI / 6;
            float px = kx + (float) Math.cos(a) * kr * 0.48f;
            float py = ky + (float) Math.sin(a) * kr * 0.48f;
            if (i == 0) hexa.moveTo(px, py); else hexa.lineTo(px, py);
        }
        hexa.close();
        strokeP.setColor(CYAN);
        strokeP.setStrokeWidth(2 * dp);
        canvas.drawPath(hexa, strokeP);

        canvas.restore();
    }

    private void drawDpad(Canvas canvas, Control c) {
        float r = c.r;
        fillP.setShader(c.fill);
        canvas.drawCircle(c.cx, c.cy, r, fillP);
        fillP.setShader(null);
        strokeP.setColor(withAlpha(CYAN, 60));
        strokeP.setStrokeWidth(6 * dp);
        canvas.drawCircle(c.cx, c.cy, r + 3 * dp, strokeP);
        strokeP.setColor(CYAN);
        strokeP.setStrokeWidth(2 * dp);
        canvas.drawCircle(c.cx, c.cy, r, strokeP);

        // Cuatro cápsulas orientadas ↑ → ↓ ←.
        int[] masks = {DPAD_UP, DPAD_RIGHT, DPAD_DOWN, DPAD_LEFT};
        // Capsules sit at 0.6 r. Angles start at -90° and, with screen y pointing down, go up,
        // right, down, left, matching the masks array.
        for (int i = 0; i < 4; i++) {
            float cx = c.cx + (float) Math.cos(-Math.PI / 2 + i * Math.PI / 2) * r * 0.6f;
            float cy = c.cy + (float) Math.sin(-Math.PI / 2 + i * Math.PI / 2) * r * 0.6f;
            // A capsule lights only on an exact match; updateDpad never sets more than one
            // direction.
            boolean on = c.dpadMask == masks[i];
            fillP.setColor(on ? withAlpha(CYAN, 0xC0) : 0xC0101C24);
            canvas.drawCircle(cx, cy, r * 0.30f, fillP);
            strokeP.setColor(withAlpha(CYAN, on ? 0xFF : 0x8C));
            strokeP.setStrokeWidth(1.5f * dp);
            canvas.drawCircle(cx, cy, r * 0.30f, strokeP);
            drawIcon(canvas, 12, cx, cy, r * 0.20f, CYAN);
            textP.setColor(on ? 0xFF081218 : withAlpha(CYAN, 0xDC));
            textP.setTextSize(r * 0.20f);
            canvas.drawText(String.valueOf(i + 1), cx + r * 0.20f, cy + r * 0.27f, textP);
        }

        // Hub central y nombre.
        strokeP.setColor(withAlpha(CYAN, 160));
        strokeP.setStrokeWidth(1.5f * dp);
        tmpRect.set(c.cx - r * 0.18f, c.cy - r * 0.18f, c.cx + r * 0.18f, c.cy + r * 0.18f);
        canvas.drawArc(tmpRect, 20, 140, false, strokeP);
        canvas.drawArc(tmpRect, 200, 140, false, strokeP);

        textP.setTextSize(Math.max(8.5f * dp, 10f * dp * scale));
        textP.setColor(0xE6FFFFFF);
        textP.setShadowLayer(3 * dp, 0, 1 * dp, 0xFF000000);
        canvas.drawText(c.label, c.cx, c.cy + r + 13 * dp, textP);
        textP.setShadowLayer(0, 0, 0, 0);
    }

    /**
     * The last toolbar button, which ends editing, gets a distinct fill and a gold outline.
     */
    private void drawToolbar(Canvas canvas) {
        textP.setTextSize(13 * dp);
        for (int i = 0; i < toolbar.length; i++) {
            RectF b = toolbar[i];
            if (b == null) continue;
            fillP.setColor(i == toolbar.length - 1 ? 0xF0157A90 : 0xF00B161E);
            canvas.drawRoundRect(b, 8 * dp, 8 * dp, fillP);
            strokeP.setColor(i == toolbar.length - 1 ? GOLD : CYAN);
            strokeP.setStrokeWidth(1.5f * dp);
            canvas.drawRoundRect(b, 8 * dp, 8 * dp, strokeP);
            textP.setColor(0xFFFFFFFF);
            canvas.drawText(TOOLBAR[i], b.centerX(), b.centerY() - (textP.ascent() + textP.descent()) / 2f, textP);
        }
        textP.setTextSize(12 * dp);
        textP.setColor(0xFFE0F8FF);
        // The hint line sits 12 dp above the toolbar and shows scale as a percentage, for example
        // 1.1 shows 110%.
        canvas.drawText("Arrastra cada control a donde quieras · "
                        + "Tamaño " + Math.round(scale * 100) + "%",
                getWidth() / 2f, toolbar[0].top - 12 * dp, textP);
    }

    // ---------- Iconos vectoriales ----------
    // Dibujados en coordenadas unitarias centradas en el origen y escalados por drawIcon.
    // Relleno (icons[i]) + detalles opcionales (iconDetails[i]): trazo de grosor 0.09,
    // salvo los iconos 1 y 7, cuyos detalles van rellenos.

    private void drawIcon(Canvas canvas, int icon, float cx, float cy, float size, int glow) {
        // Translating and scaling map the unit-space path to a radius of size pixels; the shadow
        // radius is also in unit space.
        Path p = icons[icon];
        if (p == null) return;
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(size, size);
        iconP.setShadowLayer(0.25f, 0, 0, glow);   // en espacio unitario → px = 0.25·size
        canvas.drawPath(p, iconP);
        iconP.setShadowLayer(0, 0, 0, 0);

        Path d = iconDetails[icon];
        if (d != null) {
            // Icons 1 and 7 fill their details with the glow colour; all others stroke them in
            // dark.
            boolean linea = icon != 1 && icon != 7;   // estrella y chincheta del mapa van rellenas
            detailP.setColor(linea ? 0xFF0B161E : glow);
            detailP.setStrokeWidth(0.09f);
            if (linea) {
                canvas.drawPath(d, detailP);
            } else {
                detailP.setStyle(Paint.Style.FILL);
                canvas.drawPath(d, detailP);
                detailP.setStyle(Paint.Style.STROKE);
            }
        }
        canvas.restore();
    }

    /**
     * Fills every icon slot from 0 to 12. Details are added only for some icons, and drawIcon
     * skips null details.
     */
    private void buildIcons() {
        // 0 · Puño (ATACAR)
        Path fist = new Path(), fistD = new Path();
        for (int i = 0; i < 4; i++) {        // dorso: cuatro nudillos
            float bx = -0.64f + i * 0.32f;
            fist.addRoundRect(new RectF(bx, -0.66f, bx + 0.30f, 0.0f), 0.14f, 0.14f, Path.Direction.CW);
        }
        fist.addRoundRect(new RectF(-0.64f, -0.25f, 0.64f, 0.66f), 0.22f, 0.22f, Path.Direction.CW);
        fist.addRoundRect(new RectF(-0.76f, -0.06f, 0.16f, 0.24f), 0.15f, 0.15f, Path.Direction.CW); // pulgar
        for (int i = 1; i < 4; i++) {        // junturas de los dedos
            float jx = -0.64f + i * 0.32f - 0.01f;
            fistD.moveTo(jx, -0.56f); fistD.lineTo(jx, -0.10f);
        }
        fistD.moveTo(-0.62f, -0.06f); fistD.lineTo(0.12f, -0.06f);
        icons[0] = fist; iconDetails[0] = fistD;

        // 1 · Estrella (GOLPE)
        icons[1] = star(12, 1.0f, 0.50f, 0.82f);
        iconDetails[1] = star(8, 0.45f, 0.22f, 0.45f);

        // 2 · Mano abierta (USAR)
        Path hand = new Path(), thumb = new Path();
        float[][] dedos = {{-0.52f, -0.78f}, {-0.22f, -0.95f}, {0.08f, -0.90f}, {0.38f, -0.70f}};
        for (float[] d : dedos)
            hand.addRoundRect(new RectF(d[0], d[1], d[0] + 0.25f, 0.05f), 0.13f, 0.13f, Path.Direction.CW);
        hand.addRoundRect(new RectF(-0.54f, -0.20f, 0.64f, 0.72f), 0.30f, 0.30f, Path.Direction.CW);
        thumb.addRoundRect(new RectF(-0.98f, 0.0f, -0.30f, 0.26f), 0.13f, 0.13f, Path.Direction.CW);
        Matrix gira = new Matrix(); gira.setRotate(-40, -0.45f, 0.2f);
        thumb.transform(gira);
        hand.addPath(thumb);
        icons[2] = hand;

        // 3 · Chevrón doble (SALTAR)
        Path chevron = new Path();
        for (float yBase : new float[]{-0.62f, -0.02f}) {
            chevron.moveTo(-0.70f, yBase + 0.62f); chevron.lineTo(0.0f, yBase);
            chevron.lineTo(0.70f, yBase + 0.62f); chevron.lineTo(0.70f, yBase + 0.92f);
            chevron.lineTo(0.0f, yBase + 0.30f); chevron.lineTo(-0.70f, yBase + 0.92f);
            chevron.close();
        }
        icons[3] = chevron;

        // 4 · Rayo (PODER)
        icons[4] = poly(0.10f, -0.98f, -0.50f, 0.12f, 0.0f, 0.12f, -0.26f, 0.98f,
                0.55f, -0.18f, 0.08f, -0.18f, 0.48f, -0.98f);

        // 5 · Escudo (BLOQUEAR)
        Path shield = new Path(), ribs = new Path();
        shield.moveTo(0, -0.92f); shield.lineTo(0.72f, -0.66f); shield.lineTo(0.64f, 0.10f);
        shield.quadTo(0.46f, 0.66f, 0, 0.96f);
        shield.quadTo(-0.46f, 0.66f, -0.64f, 0.10f); shield.lineTo(-0.72f, -0.66f);
        shield.close();
        ribs.moveTo(0, -0.70f); ribs.lineTo(0, 0.72f);
        ribs.moveTo(-0.46f, -0.30f); ribs.lineTo(0.46f, -0.30f);
        icons[5] = shield; iconDetails[5] = ribs;

        // 6 · Héroes reunidos (ALIADOS)
        Path group = new Path(), groupD = new Path();
        for (int s = -1; s <= 1; s += 2) {
            float cx = s * 0.62f;
            group.addCircle(cx, -0.20f, 0.20f, Path.Direction.CW);
            group.addRoundRect(new RectF(cx - 0.30f, 0.06f, cx + 0.30f, 0.66f), 0.26f, 0.26f, Path.Direction.CW);
        }
        group.addCircle(0, -0.40f, 0.27f, Path.Direction.CW);             // líder centrado y más alto
        group.addRoundRect(new RectF(-0.42f, -0.06f, 0.42f, 0.78f), 0.34f, 0.34f, Path.Direction.CW);
        groupD.addCircle(0, -0.40f, 0.31f, Path.Direction.CW);
        groupD.moveTo(-0.46f, 0.70f); groupD.lineTo(-0.46f, 0.25f);
        groupD.moveTo(0.46f, 0.70f); groupD.lineTo(0.46f, 0.25f);
        icons[6] = group; iconDetails[6] = groupD;

        // 7 · Mapa doblado (MAPA)
        icons[7] = poly(-0.88f, -0.60f, -0.30f, -0.82f, 0.30f, -0.60f, 0.88f, -0.82f,
                0.88f, 0.62f, 0.30f, 0.84f, -0.30f, 0.62f, -0.88f, 0.84f);
        Path pin = new Path();
        pin.addCircle(0.02f, -0.12f, 0.20f, Path.Direction.CW);
        pin.moveTo(-0.14f, -0.02f); pin.lineTo(0.02f, 0.36f); pin.lineTo(0.18f, -0.02f); pin.close();
        iconDetails[7] = pin;

        // 8 · Mover mapa (RB): cruceta con flechas
        Path cross = new Path();
        cross.addRect(-0.10f, -0.55f, 0.10f, 0.55f, Path.Direction.CW);
        cross.addRect(-0.55f, -0.10f, 0.55f, 0.10f, Path.Direction.CW);
        for (int k = 0; k < 4; k++) {
            Path head = poly(0, -0.98f, -0.30f, -0.55f, 0.30f, -0.55f);
            Matrix m = new Matrix(); m.setRotate(k * 90);
            head.transform(m);
            cross.addPath(head);
        }
        icons[8] = cross;

        // 9 · Pausa
        Path pause = new Path();
        pause.addRoundRect(new RectF(-0.50f, -0.62f, -0.14f, 0.62f), 0.08f, 0.08f, Path.Direction.CW);
        pause.addRoundRect(new RectF(0.14f, -0.62f, 0.50f, 0.62f), 0.08f, 0.08f, Path.Direction.CW);
        icons[9] = pause;

        // 10 · Ficha de héroe (BACK)
        Path tab = new Path(), tabD = new Path();
        tab.addRoundRect(new RectF(-0.90f, -0.66f, 0.90f, 0.66f), 0.16f, 0.16f, Path.Direction.CW);
        tabD.addCircle(-0.40f, -0.14f, 0.20f, Path.Direction.CW);
        tabD.addRoundRect(new RectF(-0.68f, 0.14f, -0.12f, 0.48f), 0.16f, 0.16f, Path.Direction.CW);
        tabD.moveTo(0.08f, -0.26f); tabD.lineTo(0.64f, -0.26f);
        tabD.moveTo(0.08f, 0.04f); tabD.lineTo(0.64f, 0.04f);
        tabD.moveTo(0.08f, 0.34f); tabD.lineTo(0.48f, 0.34f);
        icons[10] = tab; iconDetails[10] = tabD;

        // 11 · Engranaje (menú)
        Path gear = new Path(), hole = new Path();
        gear.addCircle(0, 0, 0.62f, Path.Direction.CW);
        for (int i = 0; i < 8; i++) {
            Path diente = new Path();
            diente.addRoundRect(new RectF(-0.17f, -0.95f, 0.17f, -0.50f), 0.05f, 0.05f, Path.Direction.CW);
            Matrix m = new Matrix(); m.setRotate(i * 45);
            diente.transform(m);
            gear.addPath(diente);
        }
        hole.addCircle(0, 0, 0.20f, Path.Direction.CW);
        icons[11] = gear; iconDetails[11] = hole;

        // 12 · Figura de héroe (dpad)
        Path figura = new Path();
        figura.addCircle(0, -0.38f, 0.36f, Path.Direction.CW);
        figura.addRoundRect(new RectF(-0.66f, 0.06f, 0.66f, 0.92f), 0.46f, 0.46f, Path.Direction.CW);
        icons[12] = figura;
    }

    /**
     * Builds 2*puntas vertices, starting at the top and spaced π/puntas apart. Odd vertices use
     * rInner, and even ones alternate between rOuter and rTip. Example: 12 points give 24 vertices
     * 15° apart, with tips at 1.0 and 0.82.
     */
    private static Path star(int puntas, float rOuter, float rInner, float rTip) {
        Path p = new Path();
        int total = puntas * 2;
        for (int k = 0; k < total; k++) {
            double ang = -Math.PI / 2 + Math.PI * k / puntas;
            float rad = k % 2 == 1 ? rInner : (k % 4 == 0 ? rOuter : rTip);
            float px = (float) Math.cos(ang) * rad, py = (float) Math.sin(ang) * rad;
            if (k == 0) p.moveTo(px, py); else p.lineTo(px, py);
        }
        p.close();
        return p;
    }

    /**
     * Takes flat x,y pairs, so it needs an even count of at least 2, and closes the polygon.
     */
    private static Path poly(float... xy) {
        Path p = new Path();
        p.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) p.lineTo(xy[i], xy[i + 1]);
        p.close();
        return p;
    }

    // ---------- Utilidades ----------

    private static int withAlpha(int rgb, int alpha) {
        // Alpha is clamped to 0..255 and replaces the top byte. Example: withAlpha(CYAN, 60) gives
        // 0x3C3FE0FF.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF);
    }

    private static float clamp(float v, float lo, float hi) {
        // When the range is inverted, as for a control wider than the view, the midpoint is
        // returned, which centres it.
        if (hi < lo) return (lo + hi) / 2f;
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Receives the button bit word, stick and camera axes in ±32767 with up positive, and triggers
     * of 0 or 255.
     */
    static native void nativeSetTouchState(int buttons,
                                           int leftX, int leftY,
                                           int rightX, int rightY,
                                           int leftTrigger, int rightTrigger);
}
