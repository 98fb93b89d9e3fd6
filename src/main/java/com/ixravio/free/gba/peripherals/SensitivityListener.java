/*
 * Takes a sensitivity step, which GyroSensor and TiltSensor each turn into their own scale factor.
 */
package com.ixravio.free.gba.peripherals;

public interface SensitivityListener {
  void setSensitivity(int step);
}
