/*
 * Maps ambient light readings to the emulated solar sensor value. start and stop register and
 * unregister for TYPE_LIGHT readings. Each lux value is placed among ten thresholds by binary
 * search, and the resulting bucket index, 0 to 10, selects the SOLAR_LEVELS entry sent to the
 * Console.
 */
package com.ixravio.free.gba.peripherals;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ixravio.free.gba.EmulatorThread;
import com.ixravio.libs.gba.Console;

public final class LightSensor
  implements SensorEventListener, Peripheral, EmulatorThread.SensorListener
{
  /**
   * Eleven levels, one for each bucket around the ten thresholds, falling as the light rises. The
   * array is public, so SolarButtons uses the same scale.
   */
  public static final int[] SOLAR_LEVELS = { 232, 224, 219, 210, 200, 186, 170, 152, 130, 104, 80 };
  private static final float[] LUX_THRESHOLDS = { 300.0F, 1000.0F, 2000.0F, 5000.0F, 8000.0F, 12000.0F, 16000.0F, 20000.0F, 30000.0F, 50000.0F };
  private final Console console;
  private final EmulatorThread emulator;
  private final Sensor lightSensor;
  private final SensorManager sensorManager;
  
  public LightSensor(SensorManager manager, EmulatorThread emulatorThread)
  {
    this.sensorManager = manager;
    this.lightSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    this.emulator = emulatorThread;
    this.emulator.setSensorListener(this);
    this.console = this.emulator.getConsole();
  }
  
  @Override
  public void start()
  {
    this.sensorManager.registerListener(this, this.lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
  }
  
  @Override
  public void stop()
  {
    this.sensorManager.unregisterListener(this);
  }
  
  @Override
  public void detach()
  {
    this.emulator.setSensorListener(null);
  }
  
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  
  @Override
  public void onSensorChanged(SensorEvent event)
  {
    int i = 0;
    float lux = event.values[0];
    int j = LUX_THRESHOLDS.length - 1;
    // binary search for the brightness bucket of the measured lux value
    while (i <= j)
    {
      // Example: lux 1500 probes 8000, then 1000, then 2000 and ends with i = 2. Anything below
      // 300 gives 0, and anything above 50000 gives 10.
      int k = (i + j) / 2;
      if (lux < LUX_THRESHOLDS[k])
      {
        j = k - 1;
      }
      else
      {
        // An exact match stays in the lower bucket; for example, lux 1000 gives index 1.
        if (lux <= LUX_THRESHOLDS[k]) {
          i = k;
          break;
        }
        i = k + 1;
      }
    }
    // i always ends in 0..10, which is a valid SOLAR_LEVELS index.
    this.console.setSolarValue(SOLAR_LEVELS[i]);
  }
}
