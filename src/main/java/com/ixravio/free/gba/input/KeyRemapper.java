/*
 * Translates key events from Bluetooth controllers that are detected by their paired device name.
 * Only the letter keys A to Z are looked up in REMAP_TABLE. The press of a remapped letter is
 * dropped by returning null, and its release becomes a new KeyEvent built from the table entry.
 * remap checks for a device on each call, while createIfEnabled checks once and hands back an
 * instance whose translate skips the check.
 */
package com.ixravio.free.gba.input;

import android.annotation.SuppressLint;
import android.view.KeyEvent;

import com.ixravio.free.gba.compat.DeviceCompat;

import java.util.Iterator;

public final class KeyRemapper
{
  // indexed by key code - 29; each entry holds the action in the high byte and the key code below it
  @SuppressLint({"InlinedApi"})
  private static final int[] REMAP_TABLE = { 21, 0, 16777238, 22, 16777235, 16777324, 16777312, 102, 99, 103, 100, 97, 16777315, 16777319, 96, 16777316, 16777237, 16777318, 0, 16777325, 108, 16777313, 19, 20, 109, 16777236 };
  
  public static KeyEvent remap(KeyEvent event)
  {
    // The paired device names are scanned on every call, not cached.
    if (hasCompatibleDevice()) {
      return remapKey(event);
    }
    return event;
  }
  
  /**
   * Returns null when no matching device is paired, so callers must check the result before
   * calling translate.
   */
  public static KeyRemapper createIfEnabled()
  {
    if (hasCompatibleDevice()) {
      return new KeyRemapper();
    }
    return null;
  }
  
  private static boolean hasCompatibleDevice()
  {
    Iterator it = DeviceCompat.getBluetoothDeviceNames().iterator();
    while (it.hasNext()) {
      if (isCompatibleName((String)it.next())) {
        return true;
      }
    }
    return false;
  }
  
  private static boolean isCompatibleName(String name)
  {
    // The spaces around each word mean it must sit inside the name, not at its start or end.
    return (name.contains(" 8-bitty ")) || (name.contains(" iCade "));
  }
  
  private static KeyEvent remapKey(KeyEvent event)
  {
    int code = event.getKeyCode();
    // Keys outside A..Z pass through unchanged, and so do letters whose table entry is 0.
    if ((code < KeyEvent.KEYCODE_A) || (code > KeyEvent.KEYCODE_Z)) {
      return event;
    }
    code = REMAP_TABLE[(code - KeyEvent.KEYCODE_A)];
    if (code == 0) {
      return event;
    }
    // A press of a remapped letter returns null, meaning the caller should drop it; any other
    // action produces the translated event.
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      return null;
    }
    // The high byte of the entry becomes the new event's action, and its low 24 bits become the
    // key code.
    return new KeyEvent(code >> 24, 0xFFFFFF & code);
  }
  
  public KeyEvent translate(KeyEvent event)
  {
    // Unlike remap, this does not check for a device, because createIfEnabled has already done so.
    return remapKey(event);
  }
}
