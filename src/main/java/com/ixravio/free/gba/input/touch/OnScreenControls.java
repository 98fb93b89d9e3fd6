/*
 * Turns touches on a view into the button bit mask of an InputSource. rebuildButtons creates one
 * TouchArea per named layout rect and, when controls are shown, attaches sprites that drawButtons
 * later renders. onTouch binds each pointer to the area it first lands on, or the nearest one
 * within touchSlop. On every event it rebuilds the mask from each bound pointer's current position
 * and passes it to setState. setState adds haptic feedback only when new bits appear.
 * loadPreferences sets the slop and the vibrator, and until it runs the slop is 0 and there is no
 * vibration.
 */
package com.ixravio.free.gba.input.touch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.support.v4.view.MotionEventCompat;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.ixravio.free.gba.R;
import com.ixravio.free.gba.compat.DeviceCompat;
import com.ixravio.free.gba.compat.HapticFeedback;
import com.ixravio.free.gba.graphics.Renderer;
import com.ixravio.free.gba.graphics.Renderer.Texture;
import com.ixravio.free.gba.input.InputSource;
import com.ixravio.free.gba.layout.LayoutProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class OnScreenControls extends InputSource implements View.OnTouchListener {

    // ----
    // Private state
    // ----

    private HapticFeedback vibrator;
    private Context context;
    /**
     * Areas from the last rebuildButtons, in creation order; findButtonAt uses this order to break
     * overlaps and ties.
     */
    private final ArrayList buttons = new ArrayList(10);
    /**
     * Pointer id to the area captured at its down event. The binding lasts until that pointer
     * lifts or the gesture ends, so a finger sliding off an area keeps driving it.
     */
    private final SparseArray activePointers = new SparseArray(4);
    private final SharedPreferences prefs;
    private Texture keypadTexture;
    private View view;
    private boolean menuVisible;
    /**
     * Largest scaled distance at which a touch outside every area still hits the nearest one.
     */
    private int touchSlop;

    /**
     * Returns the first area in list order that contains the point (distance 0). Otherwise it
     * picks the area with the smallest scaled distance, and on a tie the earlier area wins because
     * the comparison is strict.
     */
    private TouchArea findButtonAt(float x, float y)
    {
        TouchArea closest = null;
        int distance, minDistance = Integer.MAX_VALUE;
        Iterator it = buttons.iterator();
        while (it.hasNext()) {
            TouchArea button = (TouchArea)it.next();
            distance = button.distanceTo(x, y);

            // Distances are scaled by each area's multiplier, so a point 5 px outside scores 50
            // for a main button but 5000 for a multiplier-1000 area. The far areas therefore need
            // a much larger slop to be picked from outside.
            if (distance <= 0) {
                return button;
            } else if (minDistance > distance) {
                minDistance = distance;
                closest = button;
            }
        }

        // Beyond the slop the nearest area is rejected. With a slop of Integer.MAX_VALUE any
        // nearest area is accepted, and with a slop of 0 only direct hits are.
        if (minDistance > touchSlop)
            closest = null;

        return closest;
    }

    // Codes passed to the areas are button bit masks
    private static TouchArea createButton(String name, Rect bounds, SharedPreferences prefs)
    {
        TouchArea area = null;

        if ("dpad".equals(name)) {
            // Codes are, in order, left 32, right 16, up 64, down 128.
            DpadArea dpad = new DpadArea(32, 16, 64, 128);
            dpad.setFourWay(prefs.getBoolean("dpad4Way", false));
            dpad.setBounds(bounds, LayoutProvider.dpad, 10);
            area = dpad;
        }
        else if ("ab".equals(name)) {
            PairArea pair = new PairArea(2, 1);
            pair.setSimultaneous(prefs.getBoolean("abButtonPress", false));
            pair.setBounds(bounds, LayoutProvider.abButton, 10);
            area = pair;
        }
        else if ("a".equals(name)) {
            FixedArea fixed = new FixedArea(1);
            fixed.setBounds(bounds, LayoutProvider.bButton, 10);
            area = fixed;
        }
        else if ("b".equals(name)) {
            FixedArea fixed = new FixedArea(2);
            fixed.setBounds(bounds, LayoutProvider.selectButton, 10);
            area = fixed;
        }
        else if ("turbo_ab".equals(name)) {
            PairArea pair = new PairArea(8192, 4096);
            pair.setSimultaneous(prefs.getBoolean("abButtonPress", false));
            pair.setBounds(bounds, LayoutProvider.rightShoulderArea, 10);
            area = pair;
        }
        else if ("a+b".equals(name)) {
            FixedArea fixed = new FixedArea(3);
            fixed.setBounds(bounds, LayoutProvider.keyRow2Col0, 10);
            area = fixed;
        }
        else if ("tl".equals(name)) {
            FixedArea fixed = new FixedArea(512);
            fixed.setBounds(bounds, LayoutProvider.leftShoulder, 15);
            area = fixed;
        }
        else if ("tr".equals(name)) {
            FixedArea fixed = new FixedArea(256);
            fixed.setBounds(bounds, LayoutProvider.rightShoulder, 15);
            area = fixed;
        }
        else if ("tl+tr".equals(name)) {
            FixedArea fixed = new FixedArea(768);
            fixed.setBounds(bounds, LayoutProvider.keyRow2Col1, 15);
            area = fixed;
        }
        else if ("tl+a".equals(name)) {
            FixedArea fixed = new FixedArea(513);
            fixed.setBounds(bounds, LayoutProvider.keyRow2Col2, 15);
            area = fixed;
        }
        else if ("tl+b".equals(name)) {
            FixedArea fixed = new FixedArea(514);
            fixed.setBounds(bounds, LayoutProvider.keyRow2Col3, 15);
            area = fixed;
        }
        else if ("tr+a".equals(name)) {
            FixedArea fixed = new FixedArea(257);
            fixed.setBounds(bounds, LayoutProvider.keyRow2Col4, 15);
            area = fixed;
        }
        else if ("tr+b".equals(name)) {
            FixedArea fixed = new FixedArea(258);
            fixed.setBounds(bounds, LayoutProvider.keyRow1Col4, 15);
            area = fixed;
        }
        else if ("start".equals(name)) {
            // setSimultaneous is not called, so the left half gives 4 and the right half gives 8,
            // never both.
            PairArea pair = new PairArea(4, 8);
            pair.setBounds(bounds, LayoutProvider.startButton, 100);
            area = pair;
        }
        else if ("load".equals(name)) {
            FixedArea fixed = new FixedArea(65536);
            fixed.setBounds(bounds, LayoutProvider.keyRow3Col1, 1000);
            area = fixed;
        }
        else if ("save".equals(name)) {
            FixedArea fixed = new FixedArea(131072);
            fixed.setBounds(bounds, LayoutProvider.keyRow3Col2, 1000);
            area = fixed;
        }
        else if ("ff".equals(name)) {
            FixedArea fixed = new FixedArea(262144);
            fixed.setBounds(bounds, LayoutProvider.keyRow3Col0, 1000);
            area = fixed;
        }
        else if ("ss".equals(name)) {
            FixedArea fixed = new FixedArea(524288);
            fixed.setBounds(bounds, LayoutProvider.keyRow3Col4, 1000);
            area = fixed;
        }
        else if ("menu".equals(name)) {
            FixedArea fixed = new FixedArea(1048576);
            fixed.setBounds(bounds, LayoutProvider.menuButton, 1000);
            area = fixed;
        }

        return area;
    }

    /**
     * XOR keeps the changed bits and AND keeps those set in the new state. Example: old 0b011, new
     * 0b110 gives 0b101 & 0b110 = 0b100, so true. Releasing only (old 3, new 1) gives 2 & 1 = 0,
     * so false.
     */
    private static boolean hasNewBits(int oldState, int newState)
    {
        int difference = oldState ^ newState;
        return (difference & newState) != 0;
    }

    /**
     * Decodes the keypad image unscaled as ARGB_8888 so texture coordinates match the clip rects.
     */
    private Texture loadKeypadTexture(Renderer renderer)
    {
        Resources res = context.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.vkeypad, options);
        int texTransparency = prefs.getInt("controlsTransparency", 0);

        // A setting from 1 to 10 redraws the bitmap with alpha 55+20*(10-t): t=1 gives 235 and
        // t=10 gives 55. A setting of 0, or any out-of-range value, uses the image as decoded.
        if (texTransparency > 0 && texTransparency <= 10) {
            Bitmap original = bitmap;
            bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAlpha(55 + 20 * (10 - texTransparency));
            canvas.drawBitmap(original, 0f, 0f, paint);
        }

        return renderer.createTexture(bitmap, true);
    }

    // ----
    // Input source implementation
    // ----

    @Override
    protected void setState(int newState)
    {
        // This must run before super.setState, while the inherited state still holds the old mask.
        // Feedback therefore fires on presses that add bits, not on releases.
        if (vibrator != null && hasNewBits(state, newState))
            vibrator.performFeedback();

        super.setState(newState);
    }

    // ----
    // On screen renderer implementation
    // ----

    @Override
    public void loadPreferences(SharedPreferences prefs)
    {
        // An existing vibrator is kept across reloads, and turning the option off drops it.
        if (prefs.getBoolean("enableVibrator", false)) {
            if (vibrator == null)
                vibrator = DeviceCompat.createHapticFeedback(view);
        } else {
            vibrator = null;
        }

        // Default 7. Otherwise touchSlop = densityDpi*10/(10-s) in integer math, for example 320
        // dpi with s=7 gives 3200/3 = 1066. A value of 0 or less allows only direct hits, and 10
        // or more always takes the nearest area.
        int sensitivity = prefs.getInt("controlsSensitivity", 7);
        if( sensitivity <= 0 ) {
            touchSlop = 0;
        } else if ( sensitivity >= 10 ) {
            touchSlop = Integer.MAX_VALUE;
        } else {
            DisplayMetrics m = context.getResources().getDisplayMetrics();
            touchSlop = m.densityDpi * 10 / (10 - sensitivity);
        }
    }

    public void onRenderReady(Renderer renderer)
    {
    }

    /**
     * Old sprites are detached before the list is cleared. The new list then follows the map's key
     * iteration order.
     */
    public void rebuildButtons(Renderer renderer, Map<String, Rect> rects)
    {
        // Release
        Iterator it = buttons.iterator();
        while (it.hasNext())
            ((TouchArea)it.next()).detach(renderer);

        buttons.clear();

        // Rebuild
        it = rects.keySet().iterator();
        while (it.hasNext()) {
            String name = (String)it.next();
            TouchArea area = createButton(name, rects.get(name), prefs);
            if (area != null)
                buttons.add(area);
        }

        // Set from the presence of the rect, even when controls end up hidden.
        menuVisible = rects.get("menu") != null;

        // Attach to parent
        if (buttons.isEmpty() || prefs.getBoolean("hideControls", false))
            return;

        // The texture is loaded once and reused across rebuilds until onRendererReleased drops it.
        if (keypadTexture == null)
            keypadTexture = loadKeypadTexture(renderer);

        it = buttons.iterator();
        while (it.hasNext())
            ((TouchArea)it.next()).attach(renderer, keypadTexture);
    }

    @Override
    public void clearListener()
    {
        super.clearListener();
        // After this the view delivers no more touches here until a new listener is set.
        view.setOnTouchListener(null);
    }

    /**
     * Clears references without calling detach. The next rebuild then starts from an empty list
     * and loads a fresh texture.
     */
    public void onRendererReleased(Renderer renderer)
    {
        buttons.clear();
        keypadTexture = null;
    }

    public void drawButtons(Renderer renderer)
    {
        if (this.keypadTexture != null) {
            renderer.bindTexture(keypadTexture);
            Iterator it = buttons.iterator();
            TouchArea button;

            while (it.hasNext()) {
                button = (TouchArea)it.next();
                button.render(renderer);
            }
        }
    }

    public boolean isMenuVisible()
    {
        return menuVisible;
    }

    // ----
    // OnTouchListener implementation
    // ----

    @SuppressLint("InlinedApi")
    @Override
    public boolean onTouch(View v, MotionEvent ev)
    {
        final int action = ev.getAction();
        final int maskedAction = action & MotionEvent.ACTION_MASK;
        int pointerIndex, pointerId;
        TouchArea button;

         // Unhandled actions return false without touching the state.
         switch (maskedAction) {
            default:
                return false;

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The pointer index is taken from the action bits; for ACTION_DOWN it is 0.
                pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

                // Only down events bind a pointer. A down that hits no area leaves the pointer
                // unbound, so sliding it onto an area later does nothing.
                if (maskedAction != MotionEvent.ACTION_POINTER_UP) {
                    button = findButtonAt(MotionEventCompat.getX(ev, pointerIndex), MotionEventCompat.getY(ev, pointerIndex));
                    if (button != null)
                        activePointers.put(pointerId, button);
                    break;
                }

                // Unbinding before the mask loop drops the lifting pointer from the mask, even
                // though this event still reports it.
                button = (TouchArea)activePointers.get(pointerId);
                if (button != null) {
                    button.release();
                    activePointers.delete(pointerId);
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The whole gesture ends: every bound area is released and all bindings are
                // cleared. Control then falls through to the shared break, and the state
                // recomputed below becomes 0.
                int size = activePointers.size();
                for (int i = 0; i < size; i++)
                    ((TouchArea)activePointers.valueAt(i)).release();
                activePointers.clear();

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_OUTSIDE:
                break;
        }

        // The mask is rebuilt from scratch on each event, so a held d-pad finger can change
        // direction as it moves.
        int buttonState = 0;
        int pointerCount = MotionEventCompat.getPointerCount(ev);
        for (pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++) {
            button = (TouchArea)activePointers.get(MotionEventCompat.getPointerId(ev, pointerIndex));
            if (button != null)
                buttonState |= button.getMask(MotionEventCompat.getX(ev, pointerIndex), MotionEventCompat.getY(ev, pointerIndex));
        }

        setState(buttonState);
        return true;
    }

    // ----
    // Constructor
    // ----

    public OnScreenControls(View view)
    {
        // The view's touch listener is registered immediately, while loadPreferences is not called
        // here.
        this.view = view;
        view.setOnTouchListener(this);
        this.context = view.getContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
}
