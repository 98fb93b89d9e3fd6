package com.ixravio.free.gba.peripherals;

import com.ixravio.free.gba.EmulatorThread;
import com.ixravio.libs.gba.Console;

public final class GyroButtons
  implements Peripheral, EmulatorThread.KeyStateListener
{
  private final Console console;
  private final EmulatorThread emulator;
  
  public GyroButtons(EmulatorThread paramEmulatorThread)
  {
    this.emulator = paramEmulatorThread;
    this.emulator.setKeyStateListener(this);
    this.console = this.emulator.getConsole();
  }
  
  @Override
  public void onKeyStateChanged(int paramInt1, int paramInt2)
  {
    // react only when left, right or B changed
    if (((paramInt2 ^ paramInt1) & 0x32) != 0)
    {
      // holding B turns faster
      boolean bool = (paramInt1 & 0x2) != 0;
      int i;
      // Left wins when both are held; left gives -50, right 50, and B raises either to 200.
      if ((paramInt1 & 0x20) != 0) {
        i = bool ? -200 : -50;
      } else if ((paramInt1 & 0x10) != 0) {
        i = bool ? 200 : 50;
      } else {
        // With neither direction held the rotation stops, even while B stays down.
        i = 0;
      }
      this.console.setGyroValue(i);
    }
  }
  
  @Override
  public void detach()
  {
    this.emulator.setKeyStateListener(null);
  }
}
