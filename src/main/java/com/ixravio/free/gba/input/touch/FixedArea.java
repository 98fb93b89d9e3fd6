/*
 * Reports its single code wherever a bound pointer lies, ignoring position entirely.
 */
package com.ixravio.free.gba.input.touch;

class FixedArea extends TouchArea {

    private int code;

    public FixedArea(int code)
    {
        this.code = code;
    }

    // Base class

    @Override
    protected int getRegion(float x, float y)
    {
        return code;
    }

}
