/*
 * Holds a bitmask of pressed buttons in state and tells one StateListener when it changes.
 * Subclasses update state directly or through setState, and override loadPreferences, onPause and
 * onResume where their device needs them.
 */
package com.ixravio.free.gba.input;

import android.content.SharedPreferences;

public class InputSource
{
  protected StateListener listener;
  protected int state;
  
  public final int getState()
  {
    return this.state;
  }
  
  protected void setState(int newState)
  {
    // A callback fires only on a real change, so setting the same bitmask twice gives at most one
    // callback. A listener must be set before any change arrives, because it is called without a
    // null check.
    if (this.state != newState)
    {
      this.state = newState;
      this.listener.onStateChanged();
    }
  }
  
  public void loadPreferences(SharedPreferences prefs) {}
  
  public void onPause() {}
  
  public void onResume() {}
  
  public void setListener(StateListener listener)
  {
    this.listener = listener;
  }
  
  public void clearListener()
  {
    this.listener = null;
  }
  
  public static abstract interface StateListener
  {
    public abstract void onStateChanged();
  }
}
