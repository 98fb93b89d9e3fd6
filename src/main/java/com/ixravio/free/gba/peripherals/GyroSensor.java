/*
 * Feeds the device gyroscope's z-axis rate into the emulated gyro. While it is the emulator's
 * peripheral listener, update registers it for gyroscope readings. Each reading is scaled by
 * sensitivity, negated, clamped to -2048..2047 and sent to the Console only when it differs from
 * the last value sent. stop unregisters from the sensor, and detach removes the link to the
 * emulator.
 */
package com.ixravio.free.gba.peripherals;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ixravio.free.gba.EmulatorThread;
import com.ixravio.libs.gba.Console;

public final class GyroSensor
  implements SensorEventListener, Peripheral, SensitivityListener, EmulatorThread.PeripheralListener
{
  private final Console console;
  private final EmulatorThread emulator;
  private final Sensor gyroSensor;
  /**
   * The last value sent. It starts at 0, so a first reading of 0 sends nothing.
   */
  private int lastValue;
  private final SensorManager sensorManager;
  /**
   * The default equals setSensitivity step 5.
   */
  private float sensitivity = 80.0F;
  
  public GyroSensor(SensorManager manager, EmulatorThread emulatorThread)
  {
    this.sensorManager = manager;
    this.gyroSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    this.emulator = emulatorThread;
    this.emulator.setPeripheralListener(this);
    this.console = this.emulator.getConsole();
  }
  
  @Override
  public void update()
  {
    this.sensorManager.registerListener(this, this.gyroSensor, SensorManager.SENSOR_DELAY_GAME);
  }
  
  @Override
  public void setSensitivity(int step)
  {
    // Step 0 gives 30, and each further step adds 10.
    this.sensitivity = (30 + step * 10);
  }
  
  public void stop()
  {
    this.sensorManager.unregisterListener(this);
  }
  
  @Override
  public void detach()
  {
    this.emulator.setPeripheralListener(null);
  }
  
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  
  @Override
  public void onSensorChanged(SensorEvent event)
  {
    // Example: a z rate of 0.5 with sensitivity 80 gives -40; a rate of 30 gives -2400, which is
    // clamped to -2048.
    int value = -(int)(event.values[2] * this.sensitivity);
    int capped = value;
    // clamp to the 12-bit signed range
    if (value > 2047) {
      capped = 2047;
    }
    int clamped = capped;
    if (capped < -2048) {
      clamped = -2048;
    }
    // A value that has not changed is not sent again.
    if (this.lastValue != clamped)
    {
      this.console.setGyroValue(clamped);
      this.lastValue = clamped;
    }
  }
}
