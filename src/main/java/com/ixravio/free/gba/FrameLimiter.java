/*
 * Paces a loop to a target frame rate by comparing frames counted since reset() with the frames
 * that wall-clock time allows. Callers call reset() first, then shouldSkipFrame() once per frame:
 * it reports when to skip a frame to catch up, or sleeps when the loop is ahead.
 */
package com.ixravio.free.gba;

public final class FrameLimiter {

    private int frameRate = 60;

    private int maxFrameSkip = 2;
    private int skipCount;

    private long startTime;
    private long frameCounter;

    public void reset() {
        skipCount = 0;
        frameCounter = 0;
        startTime = System.currentTimeMillis();
    }

    public void setMaxFrameSkip(int frames) {
        maxFrameSkip = frames;
    }

    public void setFrameRate(int fps) {
        frameRate = fps;
    }

    public boolean shouldSkipFrame() {
        boolean shouldSkip = false;
        long nowTime = System.currentTimeMillis();
        // At 60 fps, 1000 ms elapsed gives actual 60; at frame 58 that is behind, so up to
        // maxFrameSkip frames in a row are skipped.
        long actual = (nowTime - startTime) * frameRate / 1000;
        long ideal = ++frameCounter;
        if (actual >= ideal) {
            if (actual > ideal && skipCount < maxFrameSkip) {
                skipCount++;
            } else {
                // Either caught up or out of skips, so the counter jumps to the real position and
                // the backlog is dropped.
                frameCounter = actual;
                skipCount = 0;
            }
        } else {
            // Ahead of schedule: no frame is skipped; sleep off the difference if it is long enough
            skipCount = 0;
            ideal = (ideal - actual) * 1000 / frameRate;
            if (ideal >= 20) {
                try {
                    Thread.sleep(ideal);
                } catch (InterruptedException ignore) { }
            }
        }
        if (skipCount > 0) {
            shouldSkip = true;
        }
        return shouldSkip;
    }

}
