/*
 * Converts a touch position, already scaled by TouchArea to about -1..1 on each axis with up
 * positive, into direction codes. A central dead zone of one third on each axis yields no
 * direction. In the default eight-way mode the two axes are tested separately, so a diagonal ORs
 * two codes together. In four-way mode only the axis with the larger magnitude is used.
 */
package com.ixravio.free.gba.input.touch;

class DpadArea extends TouchArea {

    private final int leftCode;
    private final int rightCode;
    private final int upCode;
    private final int downCode;
    /**
     * Defaults to false, so diagonals are allowed until setFourWay(true) is called.
     */
    private boolean fourWay;

    public DpadArea(int leftCode, int rightCode, int upCode, int downCode)
    {
        this.leftCode = leftCode;
        this.rightCode = rightCode;
        this.upCode = upCode;
        this.downCode = downCode;
    }

    // Dpad specific

    public final void setFourWay(boolean value)
    {
        this.fourWay = value;
    }

    // TouchArea implementation

    @Override
    protected int getRegion(float x, float y)
    {
        // Example: x=0.5, y=0.4 gives rightCode|upCode in eight-way mode but only rightCode in
        // four-way mode, and x=0.2, y=-0.3 gives 0 in both modes.
        float moveSlop = 1f / 3f;
        int mask = 0;

        // When |x| equals |y|, the horizontal branch is taken.
        if (fourWay) {
            // Intercardinal directions not allowed, use the strongest one
            if (Math.abs(x) < Math.abs(y))
                mask = y < -moveSlop ? downCode : y > moveSlop ? upCode : 0;
            else
                mask = x < -moveSlop ? leftCode : x > moveSlop ? rightCode : 0;
        } else {
            // Check both axis independently
            if (x < -moveSlop)
                mask |= leftCode;
            else if (x > moveSlop)
                mask |= rightCode;

            if (y < -moveSlop)
                mask |= downCode;
            else if (y > moveSlop)
                mask |= upCode;
        }

        return mask;
    }
}
