/*
 * Lets the left and right buttons drive the emulated gyro. As the emulator's key-state listener,
 * it sets a rotation rate on the Console whenever left, right or B changes.
 */
package com.ixravio.free.gba.peripherals;

import com.ixravio.free.gba.EmulatorThread;
import com.ixravio.libs.gba.Console;

public final class GyroButtons
  implements Peripheral, EmulatorThread.KeyStateListener
{
  private final Console console;
  private final EmulatorThread emulator;
  
  public GyroButtons(EmulatorThread emulatorThread)
  {
    this.emulator = emulatorThread;
    this.emulator.setKeyStateListener(this);
    this.console = this.emulator.getConsole();
  }
  
  @Override
  public void onKeyStateChanged(int keys, int previousKeys)
  {
    // react only when left, right or B changed
    if (((previousKeys ^ keys) & 0x32) != 0)
    {
      // holding B turns faster
      boolean fast = (keys & 0x2) != 0;
      int rate;
      // Left is checked first, so holding both turns left. The rate is 50 in size, or 200 while B
      // is held, negative for left and positive for right.
      if ((keys & 0x20) != 0) {
        rate = fast ? -200 : -50;
      } else if ((keys & 0x10) != 0) {
        rate = fast ? 200 : 50;
      } else {
        // With neither direction held, the gyro rate goes back to 0.
        rate = 0;
      }
      this.console.setGyroValue(rate);
    }
  }
  
  @Override
  public void detach()
  {
    this.emulator.setKeyStateListener(null);
  }
}
