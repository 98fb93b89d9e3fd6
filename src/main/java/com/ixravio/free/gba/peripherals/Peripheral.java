/*
 * A common contract for emulator peripherals: detach unhooks one from the emulator thread.
 */
package com.ixravio.free.gba.peripherals;

public interface Peripheral {
  void detach();
}
