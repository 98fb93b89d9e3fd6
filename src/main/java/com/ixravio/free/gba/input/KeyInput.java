package com.ixravio.free.gba.input;

import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;

import com.ixravio.free.gba.compat.DeviceCompat;
import com.ixravio.free.gba.settings.KeyMappingSettings;
import com.ixravio.free.gba.settings.KeyProfilesActivity;

public final class KeyInput
  extends InputSource
  implements View.OnKeyListener
{
  private SparseIntArray keyMasks = new SparseIntArray(32);
  private final View view;
  
  public KeyInput(View paramView)
  {
    this.view = paramView;
    this.view.setOnKeyListener(this);
    // The flag is static, so this forces the next loadPreferences() to rebuild the map.
    KeyMappingSettings.keyMapChanged = true;
  }
  
  private void loadKeyMap(SharedPreferences paramSharedPreferences)
  {
    Log.w("KeyInput", "profile = " + KeyProfilesActivity.getCurrentProfile(paramSharedPreferences));
    int[] arrayOfInt1;
    // Falls back to the default map when the current profile has no file.
    if (KeyMappingSettings.getProfileFile(KeyProfilesActivity.getCurrentProfile(paramSharedPreferences)).exists()) {
      arrayOfInt1 = KeyMappingSettings.readKeyMap(KeyProfilesActivity.getCurrentProfile(paramSharedPreferences));
    } else {
      arrayOfInt1 = KeyMappingSettings.getDefaultKeyMap();
    }
    int[] arrayOfInt2 = KeyMappingSettings.buttonMasks;
    this.keyMasks.clear();
    // several buttons may share one key code
    for (int i = 0; i < arrayOfInt2.length; i++)
    {
      // Key code 0 means the button is unmapped; the key map must be at least as long as
      // buttonMasks.
      if (arrayOfInt1[i] != 0) {
        this.keyMasks.put(arrayOfInt1[i], arrayOfInt2[i] | this.keyMasks.get(arrayOfInt1[i]));
      }
    }
  }
  
  /**
   * Scans from the highest key code and stops at the first key carrying the menu action; key 82
   * (KEYCODE_MENU) counts only on devices with a permanent menu key.
   */
  public boolean handlesMenuKey()
  {
    // 0x100000 marks the menu action
    for (int i = this.keyMasks.size() - 1; i >= 0; i--)
    {
      if ((this.keyMasks.valueAt(i) & 0x100000) != 0)
      {
        if ((this.keyMasks.keyAt(i) == 82) && (!DeviceCompat.hasPermanentMenuKey(this.view.getContext()))) {
          return false;
        }
        return true;
      }
    }
    return false;
  }
  
  @Override
  public void loadPreferences(SharedPreferences paramSharedPreferences)
  {
    if (KeyMappingSettings.keyMapChanged)
    {
      // Reloads only when the shared flag is set, then clears it for every instance.
      loadKeyMap(paramSharedPreferences);
      KeyMappingSettings.keyMapChanged = false;
    }
  }
  
  @Override
  public boolean onKey(View paramView, int paramInt, KeyEvent paramKeyEvent)
  {
    int i = this.keyMasks.get(paramInt);
    if (i == 0) {
      // an unmapped menu key is still consumed
      return paramInt == 82;
    }
    boolean consumed = true;
    // On the menu key the menu action is dropped and the event is not consumed, so the system
    // still handles it; other buttons on that key still press.
    if (((i & 0x100000) != 0) && (paramInt == 82))
    {
      i &= ~0x100000;
      if (i == 0) {
        return false;
      }
      consumed = false;
    }
    // Auto-repeats change nothing but are still reported as consumed.
    if (paramKeyEvent.getRepeatCount() == 0)
    {
      switch (paramKeyEvent.getAction())
      {
      // 0 is ACTION_DOWN and 1 is ACTION_UP.
      case 0:
        this.state |= i;
        this.listener.onStateChanged();
        if ((i & 0x100000) != 0)
        {
          // the menu action is a single press, released at once
          this.state &= ~0x100000;
          this.listener.onStateChanged();
        }
        break;
      case 1:
        this.state &= ~i;
        this.listener.onStateChanged();
        break;
      default:
        break;
      }
    }
    return consumed;
  }
  
  @Override
  public void clearListener()
  {
    super.clearListener();
    // Also stops the view from delivering keys to this object.
    this.view.setOnKeyListener(null);
  }
}
