/*
 * Base for the touch regions: it keeps pixel bounds, a texture clip rect, a distance multiplier
 * and an optional sprite layer. distanceTo drives hit testing. getMask scales a point to about
 * -1..1 within the bounds, with up positive, and hands it to the subclass's getRegion for bits.
 * setBounds must be called before any other method, since they all read bounds.
 */
package com.ixravio.free.gba.input.touch;

import android.graphics.Rect;
import android.graphics.RectF;

import com.ixravio.free.gba.graphics.Renderer;
import com.ixravio.free.gba.graphics.Renderer.Layer;
import com.ixravio.free.gba.graphics.Renderer.Texture;

abstract class TouchArea {

    // ----
    // Private state
    // ----

    private static float normalize(float value, float min, float max)
    {
        // Maps min to -1, max to 1 and the midpoint to 0, and points outside go beyond that range.
        // Example: bounds 100..300 with x=250 gives 150/200*2-1 = 0.5.
        return (value - min) / (max - min) * 2f - 1f;
    }

    private RectF bounds;

    private Rect clipRect;

    /**
     * Multiplier applied to the raw distance, so a larger value makes the area harder to reach
     * from outside.
     */
    private int distanceScale;

    private Layer sprite;

    // ----
    // Public interface
    // ----

    public final void setBounds(Rect bounds, Rect clipRect, int distanceMultiplier)
    {
        this.bounds = new RectF(bounds);
        this.clipRect = clipRect;
        this.distanceScale = distanceMultiplier;
    }

    public final void detach(Renderer renderer)
    {
        if (sprite != null) {
            renderer.releaseLayer(sprite);
            sprite = null;
        }
    }

    public final void attach(Renderer renderer, Texture texture)
    {
        // The layer returned by the renderer replaces sprite; detach releases it.
        sprite = renderer.drawLayer(sprite, bounds, clipRect, texture);
    }

    /**
     * Hook called when a pointer bound to this area lifts or its gesture ends; it does nothing by
     * default.
     */
    public void release()
    {
    }

    public final int getMask(float x, float y)
    {
        // Y is negated because screen y grows downward, so the top edge maps to +1.
        return getRegion(
            normalize(x, bounds.left, bounds.right),
            -normalize(y, bounds.top, bounds.bottom));
    }

    public final void render(Renderer renderer)
    {
        renderer.drawSprite(sprite);
    }

    public final int distanceTo(float x, float y)
    {
        float dx = 0f;
        float dy = 0f;

        if (x < bounds.left)
            dx = bounds.left - x;
        else if (x > bounds.right)
            dx = x - bounds.right;

        if (y < bounds.top)
            dy = bounds.top - y;
        else if (y > bounds.bottom)
            dy = y - bounds.bottom;

        // Manhattan distance to the bounds, truncated to int before scaling. For example, dx=3.6
        // and dy=2 give 5*10 = 50 with a multiplier of 10, and a point inside gives 0.
        return (int)(dx + dy) * distanceScale;
    }

    // ----
    // Protected interface
    // ----

    protected abstract int getRegion(float x, float y);
}
