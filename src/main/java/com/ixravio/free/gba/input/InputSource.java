package com.ixravio.free.gba.input;

import android.content.SharedPreferences;

public class InputSource
{
  protected StateListener listener;
  /**
   * Bit mask of pressed buttons; subclasses may also write it directly and then notify.
   */
  protected int state;
  
  public final int getState()
  {
    return this.state;
  }
  
  /**
   * Notifies only on a real change; a listener must be set by then.
   */
  protected void setState(int paramInt)
  {
    if (this.state != paramInt)
    {
      this.state = paramInt;
      this.listener.onStateChanged();
    }
  }
  
  public void loadPreferences(SharedPreferences paramSharedPreferences) {}
  
  public void onPause() {}
  
  public void onResume() {}
  
  public void setListener(StateListener paramStateListener)
  {
    this.listener = paramStateListener;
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
