package com.ixravio.free.gba.peripherals;

import com.ixravio.free.gba.EmulatorThread;
import com.ixravio.libs.gba.Console;

public final class SolarButtons
  implements Peripheral, EmulatorThread.KeyStateListener
{
  private final Console console;
  private final EmulatorThread emulator;
  /**
   * Starts at 0 without telling the console; the first value is sent only once the index changes.
   */
  private int solarIndex;
  
  public SolarButtons(EmulatorThread paramEmulatorThread)
  {
    this.emulator = paramEmulatorThread;
    this.emulator.setKeyStateListener(this);
    this.console = this.emulator.getConsole();
  }
  
  @Override
  public void onKeyStateChanged(int paramInt1, int paramInt2)
  {
    // newly pressed left/right keys
    int i = (paramInt2 ^ paramInt1) & paramInt1 & 0x30;
    // while L is held, left/right step the solar level
    if ((i != 0) && ((paramInt1 & 0x200) != 0))
    {
      int j = this.solarIndex;
      // Left moves toward index 0 and right toward 10; if both are newly pressed, left wins.
      if ((i & 0x20) != 0) {
        j--;
      } else {
        j++;
      }
      setSolarIndex(j);
    }
  }
  
  @Override
  public void detach()
  {
    this.emulator.setKeyStateListener(null);
  }
  
  /**
   * Clamps to 0..10, the range of SOLAR_LEVELS, so -3 becomes 0; an unchanged index sends nothing.
   */
  public void setSolarIndex(int paramInt)
  {
    int i = paramInt;
    if (paramInt < 0) {
      i = 0;
    }
    paramInt = i;
    if (i > 10) {
      paramInt = 10;
    }
    if (this.solarIndex != paramInt)
    {
      this.solarIndex = paramInt;
      this.console.setSolarValue(LightSensor.SOLAR_LEVELS[paramInt]);
    }
  }
}
