package com.ixravio.free.gba.peripherals;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.WindowManager;

import com.ixravio.free.gba.EmulatorThread;
import com.ixravio.libs.gba.Console;

public final class TiltSensor
  implements SensorEventListener, Peripheral, SensitivityListener, EmulatorThread.SensorListener
{
  private final Sensor accelerometer;
  private final Console console;
  private final Display display;
  private final EmulatorThread emulator;
  private int lastTiltX;
  private int lastTiltY;
  private final SensorManager sensorManager;
  private float sensitivity = 20.0F;
  
  /**
   * Takes the emulator's sensor listener slot, but no readings arrive until start().
   */
  public TiltSensor(SensorManager paramSensorManager, WindowManager paramWindowManager, EmulatorThread paramEmulatorThread)
  {
    this.sensorManager = paramSensorManager;
    // Type 1 is the accelerometer.
    this.accelerometer = this.sensorManager.getDefaultSensor(1);
    this.display = paramWindowManager.getDefaultDisplay();
    this.emulator = paramEmulatorThread;
    this.emulator.setSensorListener(this);
    this.console = this.emulator.getConsole();
  }
  
  private int clampTilt(float paramFloat)
  {
    // Result is limited to -150..150; at the default sensitivity 20, 7.5 m/s² already gives 150.
    int i = (int)(paramFloat * this.sensitivity);
    if (i < -150) {
      i = -150;
    }
    while (i > 150) {
      return 150;
    }
    return i;
  }
  
  @Override
  public void start()
  {
    // Reset on every start, so the first reading afterwards is sent unless both axes are 0.
    this.lastTiltY = 0;
    this.lastTiltX = 0;
    // Rate 1 is SENSOR_DELAY_GAME.
    this.sensorManager.registerListener(this, this.accelerometer, 1);
  }
  
  @Override
  public void setSensitivity(int paramInt)
  {
    // Step 5 gives 5 + 5 * 3 = 20, the field's default.
    this.sensitivity = (5 + paramInt * 3);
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
  public void onAccuracyChanged(Sensor paramSensor, int paramInt) {}
  
  @Override
  public void onSensorChanged(SensorEvent paramSensorEvent)
  {
    float f1;
    float f2;
    // map device axes to screen axes for the current rotation
    switch (this.display.getOrientation())
    {
    case 1:
      f2 = -paramSensorEvent.values[1];
      f1 = -paramSensorEvent.values[0];
      break;
    case 2:
      f2 = -paramSensorEvent.values[0];
      f1 = paramSensorEvent.values[1];
      break;
    case 3:
      f2 = paramSensorEvent.values[1];
      f1 = paramSensorEvent.values[0];
      break;
    default:
      f2 = paramSensorEvent.values[0];
      f1 = -paramSensorEvent.values[1];
      break;
    }
    // X comes from f2 and Y from f1.
    int k = clampTilt(f2);
    int m = clampTilt(f1);
    // Sends when either axis changes, always both values together.
    if ((k != this.lastTiltX) || (m != this.lastTiltY))
    {
      this.console.setTiltValue(k, m);
      this.lastTiltX = k;
      this.lastTiltY = m;
    }
  }
}
