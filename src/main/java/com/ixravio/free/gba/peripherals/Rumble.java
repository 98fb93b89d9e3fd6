/*
 * Plays the emulated rumble on the device vibrator. Construction enables rumble on the Console and
 * registers this object as the peripheral listener. Each update fills the pattern buffer and
 * vibrates once, but only when getRumblePattern returns true. detach undoes both steps.
 */
package com.ixravio.free.gba.peripherals;

import android.os.Vibrator;

import com.ixravio.free.gba.EmulatorThread;
import com.ixravio.libs.gba.Console;

public final class Rumble implements Peripheral, EmulatorThread.PeripheralListener
{
  private final Console console;
  private final EmulatorThread emulator;
  /**
   * A buffer that getRumblePattern fills again on every update.
   */
  private final long[] pattern = new long[32];
  private final Vibrator vibrator;
  
  public Rumble(Vibrator vibratorService, EmulatorThread emulatorThread)
  {
    this.vibrator = vibratorService;
    this.emulator = emulatorThread;
    this.emulator.setPeripheralListener(this);
    this.console = this.emulator.getConsole();
    this.console.enableRumble(true);
  }
  
  @Override
  public void detach()
  {
    this.emulator.setPeripheralListener(null);
    // Turns rumble off on the Console, undoing the constructor.
    this.console.enableRumble(false);
  }
  
  @Override
  public void update()
  {
    if (this.console.getRumblePattern(this.pattern)) {
      // A repeat index of -1 plays the pattern once without repeating.
      this.vibrator.vibrate(this.pattern, -1);
    }
  }
}
