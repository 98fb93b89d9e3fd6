/*
 * Splits its area into a left code and a right code. In simultaneous mode a middle band where -0.2
 * < x < 0.2 reports both codes, so x=0.1 gives first|second and x=0.5 gives only second. Otherwise
 * x < 0 gives first and x >= 0 gives second.
 */
package com.ixravio.free.gba.input.touch;

class PairArea extends TouchArea {

    private final int firstCode;
    private final int secondCode;
    private boolean simultaneous;

    public PairArea(int firstCode, int secondCode)
    {
        this.firstCode = firstCode;
        this.secondCode = secondCode;
    }

    // Pair specific

    public void setSimultaneous(boolean value)
    {
        this.simultaneous = value;
    }

    // Base class

    @Override
    protected int getRegion(float x, float y)
    {
        float triggerSlop = 0.2f;
        int mask = 0;

        if (simultaneous) {
            if (x < triggerSlop) mask =  firstCode;
            if (x > -triggerSlop) mask |= secondCode;
        } else {
            mask = x < 0f ? firstCode : secondCode;
        }

        return mask;
    }
}
