/*
 * Lets buttons set the emulated solar sensor. As the key-state listener, a new press of left or
 * right while L is held moves solarIndex down or up by one, clamped to 0..10. The matching
 * LightSensor.SOLAR_LEVELS entry is then sent to the Console.
 */
package com.ixravio.free.gba.peripherals;

import com.ixravio.free.gba.EmulatorThread;
import com.ixravio.libs.gba.Console;

public final class SolarButtons
  implements Peripheral, EmulatorThread.KeyStateListener
{
  private final Console console;
  private final EmulatorThread emulator;
  /**
   * Starts at 0, the first SOLAR_LEVELS entry, and is not sent to the Console at start.
   */
  private int solarIndex;
  
  public SolarButtons(EmulatorThread emulatorThread)
  {
    this.emulator = emulatorThread;
    this.emulator.setKeyStateListener(this);
    this.console = this.emulator.getConsole();
  }
  
  @Override
  public void onKeyStateChanged(int keys, int previousKeys)
  {
    // newly pressed left/right keys
    int pressed = (previousKeys ^ keys) & keys & 0x30;
    // while L is held, left/right step the solar level
    if ((pressed != 0) && ((keys & 0x200) != 0))
    {
      int index = this.solarIndex;
      // If left and right are pressed together, left wins.
      if ((pressed & 0x20) != 0) {
        index--;
      } else {
        index++;
      }
      setSolarIndex(index);
    }
  }
  
  @Override
  public void detach()
  {
    this.emulator.setKeyStateListener(null);
  }
  
  public void setSolarIndex(int index)
  {
    // Example: a right press at index 10 gives 11, which is clamped to 10; that equals solarIndex,
    // so nothing is sent.
    int clamped = index;
    if (index < 0) {
      clamped = 0;
    }
    index = clamped;
    if (clamped > 10) {
      index = 10;
    }
    // The Console is updated only when the index actually changes.
    if (this.solarIndex != index)
    {
      this.solarIndex = index;
      this.console.setSolarValue(LightSensor.SOLAR_LEVELS[index]);
    }
  }
}
