/*
 * Turns key events from one view into InputSource button bits. The constructor registers itself as
 * the view's key listener and raises KeyMappingSettings.keyMapChanged, so the next loadPreferences
 * builds keyMasks from the current profile file or from the defaults. onKey looks up each key's
 * mask and sets or clears those bits, with special handling for the menu action bit 0x100000.
 * handlesMenuKey reports whether that action is bound to a key this class handles. clearListener
 * also detaches from the view.
 */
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
  /**
   * Maps an Android key code to the OR of every button mask bound to it; a key that is not present
   * reads as 0, meaning unmapped.
   */
  private SparseIntArray keyMasks = new SparseIntArray(32);
  private final View view;
  
  public KeyInput(View view)
  {
    this.view = view;
    this.view.setOnKeyListener(this);
    // Forces the next loadPreferences call to build keyMasks, which stays empty until then.
    KeyMappingSettings.keyMapChanged = true;
  }
  
  private void loadKeyMap(SharedPreferences prefs)
  {
    Log.w("KeyInput", "profile = " + KeyProfilesActivity.getCurrentProfile(prefs));
    int[] keyMap;
    // A saved file for the current profile wins; otherwise the default map is used.
    if (KeyMappingSettings.getProfileFile(KeyProfilesActivity.getCurrentProfile(prefs)).exists()) {
      keyMap = KeyMappingSettings.readKeyMap(KeyProfilesActivity.getCurrentProfile(prefs));
    } else {
      keyMap = KeyMappingSettings.getDefaultKeyMap();
    }
    int[] buttonMasks = KeyMappingSettings.buttonMasks;
    this.keyMasks.clear();
    // several buttons may share one key code
    for (int i = 0; i < buttonMasks.length; i++)
    {
      // Zero marks an unassigned button. Example: if key code 99 is bound to buttons with masks 1
      // and 2, the second pass ORs them and the entry becomes 3.
      if (keyMap[i] != 0) {
        this.keyMasks.put(keyMap[i], buttonMasks[i] | this.keyMasks.get(keyMap[i]));
      }
    }
  }
  
  public boolean handlesMenuKey()
  {
    // 0x100000 marks the menu action
    for (int i = this.keyMasks.size() - 1; i >= 0; i--)
    {
      if ((this.keyMasks.valueAt(i) & 0x100000) != 0)
      {
        // The scan stops at the first entry carrying the menu bit. If that key is the menu key
        // itself, it counts only on devices that report a permanent menu key.
        if ((this.keyMasks.keyAt(i) == KeyEvent.KEYCODE_MENU) && (!DeviceCompat.hasPermanentMenuKey(this.view.getContext()))) {
          return false;
        }
        return true;
      }
    }
    return false;
  }
  
  @Override
  public void loadPreferences(SharedPreferences prefs)
  {
    // The map is rebuilt only when the shared flag says the settings changed. The flag is then
    // cleared, so later calls skip the file read.
    if (KeyMappingSettings.keyMapChanged)
    {
      loadKeyMap(prefs);
      KeyMappingSettings.keyMapChanged = false;
    }
  }
  
  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event)
  {
    int mask = this.keyMasks.get(keyCode);
    if (mask == 0) {
      // an unmapped menu key is still consumed
      return keyCode == KeyEvent.KEYCODE_MENU;
    }
    boolean consumed = true;
    // When the menu action sits on the menu key, its bit is dropped and the event is left
    // unconsumed, so the system still sees the menu key. Any other buttons on that key still
    // update state.
    if (((mask & 0x100000) != 0) && (keyCode == KeyEvent.KEYCODE_MENU))
    {
      mask &= ~0x100000;
      if (mask == 0) {
        // Only the menu action was bound to this key, so no state changes.
        return false;
      }
      consumed = false;
    }
    // Auto-repeat events are ignored, so holding a key gives one press and one release.
    if (event.getRepeatCount() == 0)
    {
      switch (event.getAction())
      {
      case KeyEvent.ACTION_DOWN:
        this.state |= mask;
        this.listener.onStateChanged();
        if ((mask & 0x100000) != 0)
        {
          // the menu action is a single press, released at once
          this.state &= ~0x100000;
          this.listener.onStateChanged();
        }
        break;
      case KeyEvent.ACTION_UP:
        // A release clears every bit of this key's mask.
        this.state &= ~mask;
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
    // Also stops the view from sending key events here.
    this.view.setOnKeyListener(null);
  }
}
