/*
 * Feeds a MOGA controller's buttons and analog stick into the InputSource bitmask. The constructor
 * gets the Controller, binds it through MogaConnector and registers itself as the listener. Key
 * events set or clear bits taken from MOGA_KEY_MAP. Motion events rewrite only the four d-pad bits
 * from the stick. A state event with state 1 either clears everything (action 0) or re-reads every
 * button from the controller (action 1). onPause and onResume pass straight through to the
 * controller.
 */
package com.ixravio.free.gba.input;

import android.content.Context;
import android.os.Handler;
import android.util.SparseIntArray;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

public class MogaInput
  extends InputSource
  implements ControllerListener
{
  // pairs of controller key code and button mask
  private static final int[] MOGA_KEY_MAP = { 21, 32, 22, 16, 19, 64, 20, 128, 109, 4, 108, 8, 96, 2, 97, 1, 99, 8192, 100, 4096, 102, 512, 103, 256, 104, 512, 105, 256 };
  private final Controller controller;
  private SparseIntArray keyMasks;
  
  public MogaInput(Context context)
  {
    this.controller = Controller.getInstance(context);
    MogaConnector.bindController(this.controller, context);
    // A Handler made with no arguments uses the current thread's looper, so callbacks arrive on
    // the thread that built this object.
    this.controller.setListener(this, new Handler());
  }
  
  /**
   * Built once, on first use, from MOGA_KEY_MAP. Keys 102 and 104 share mask 512, and keys 103 and
   * 105 share mask 256.
   */
  private SparseIntArray getKeyMasks() {
    if (this.keyMasks == null) {
      this.keyMasks = new SparseIntArray(32);
      for (int i = 0; i < MOGA_KEY_MAP.length; i = i + 2 ) {
        this.keyMasks.put(MOGA_KEY_MAP[i], MOGA_KEY_MAP[i + 1]);
      }
    }
    return this.keyMasks;
  }
  
  private void syncKeyState()
  {
    int mask = 0;
    for (int j = 0; j < MOGA_KEY_MAP.length; j += 2)
    {
      // getKeyCode reports a key's current state; it is compared with ACTION_DOWN, so each pressed
      // key adds its mask.
      if (this.controller.getKeyCode(MOGA_KEY_MAP[j]) == KeyEvent.ACTION_DOWN) {
        mask |= MOGA_KEY_MAP[(j + 1)];
      }
    }
    // Replaces the whole state, including d-pad bits set by the stick, with the buttons that are
    // pressed now.
    setState(mask);
  }
  
  @Override
  public void clearListener()
  {
    // Shuts down the controller instead of clearing the listener field.
    this.controller.exit();
  }
  
  @Override
  public void onKeyEvent(KeyEvent event)
  {
    int mask = getKeyMasks().get(event.getKeyCode());
    // Keys that are not in the map are ignored.
    if (mask != 0) {
      switch (event.getAction())
      {
      case KeyEvent.ACTION_DOWN: 
        this.state |= mask;
        this.listener.onStateChanged();
        break;
      case KeyEvent.ACTION_UP: 
        // XOR with all ones equals ~mask, so only this key's bits are cleared.
        this.state &= (mask ^ 0xFFFFFFFF);
        this.listener.onStateChanged();
        break;
      default: 
        break;
      }
    }
  }
  
  @Override
  public void onMotionEvent(MotionEvent event)
  {
    float x = event.getAxisValue(0);
    float y = event.getAxisValue(1);
    // Clearing bits 0x10 to 0x80 drops the old d-pad direction and keeps every other button.
    int i = this.state & 0xFFFFFF0F;
    // the stick drives the d-pad with a one-third dead zone
    if (x < -0.33333334F) {
      // Example: x = -0.5 sets 0x20 and y = 0.2 adds nothing, giving 0x20 plus the kept buttons.
      i |= 0x20;
    } else if (x > 0.33333334F) {
      i |= 0x10;
    }
    if (y < -0.33333334F) {
      i |= 0x40;
    } else if (y > 0.33333334F) {
      i |= 0x80;
    }
    // setState notifies the listener only when the bits actually change.
    setState(i);
  }
  
  @Override
  public void onPause()
  {
    this.controller.onPause();
  }
  
  @Override
  public void onResume()
  {
    this.controller.onResume();
  }
  
  @Override
  public void onStateEvent(StateEvent event)
  {
    // Only events with state 1 are handled; action 0 clears all buttons, and action 1 re-reads
    // them from the controller.
    if (event.getState() != 1) {
      return;
    }
    switch (event.getAction())
    {
    case 0: 
      setState(0);
      return;
    case 1: 
      syncKeyState();
      return;
    default: 
      return;
    }
  }
}
