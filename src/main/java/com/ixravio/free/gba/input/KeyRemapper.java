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
  
  public static KeyEvent remap(KeyEvent paramKeyEvent)
  {
    // Paired device names are read again on every call.
    if (hasCompatibleDevice()) {
      return remapKey(paramKeyEvent);
    }
    return paramKeyEvent;
  }
  
  /**
   * Returns null when no matching device is paired; callers must check.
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
    Iterator localIterator = DeviceCompat.getBluetoothDeviceNames().iterator();
    while (localIterator.hasNext()) {
      if (isCompatibleName((String)localIterator.next())) {
        return true;
      }
    }
    return false;
  }
  
  private static boolean isCompatibleName(String paramString)
  {
    // The word needs a space on each side, so a name that starts or ends with it does not match.
    return (paramString.contains(" 8-bitty ")) || (paramString.contains(" iCade "));
  }
  
  private static KeyEvent remapKey(KeyEvent paramKeyEvent)
  {
    int i = paramKeyEvent.getKeyCode();
    // The table covers key codes 29 to 54 (A to Z), one entry each.
    if ((i < 29) || (i > 54)) {
      return paramKeyEvent;
    }
    i = REMAP_TABLE[(i - 29)];
    // An entry of 0 leaves that key unchanged.
    if (i == 0) {
      return paramKeyEvent;
    }
    // Presses of remapped keys return null and must be dropped by the caller; only the release
    // yields an event.
    if (paramKeyEvent.getAction() == 0) {
      return null;
    }
    // The action comes from bits 24 and up, the key code from the low 24 bits.
    return new KeyEvent(i >> 24, 0xFFFFFF & i);
  }
  
  public KeyEvent translate(KeyEvent paramKeyEvent)
  {
    // Skips the paired-device check that remap() does.
    return remapKey(paramKeyEvent);
  }
}
