/*
 * Feeds accelerometer readings into the emulated tilt sensor. start resets the last values and
 * registers for accelerometer readings, and stop unregisters. Each reading is turned into screen
 * axes for the display's rotation, scaled by sensitivity and clamped to -150..150. The (x, y) pair
 * is sent to the Console only when either axis has changed.
 */
package com.ixravio.free.gba.peripherals;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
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
  /**
   * The last pair sent, so readings that have not changed are skipped.
   */
  private int lastTiltX;
  private int lastTiltY;
  private final SensorManager sensorManager;
  /**
   * The default equals setSensitivity step 5.
   */
  private float sensitivity = 20.0F;
  
  public TiltSensor(SensorManager manager, WindowManager windowManager, EmulatorThread emulatorThread)
  {
    this.sensorManager = manager;
    this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    this.display = windowManager.getDefaultDisplay();
    this.emulator = emulatorThread;
    this.emulator.setSensorListener(this);
    this.console = this.emulator.getConsole();
  }
  
  private int clampTilt(float value)
  {
    // The cast truncates toward zero. Example: 2.5 * 20 = 50 passes unchanged, while 9.8 * 20 =
    // 196 becomes 150.
    int i = (int)(value * this.sensitivity);
    if (i < -150) {
      i = -150;
    }
    // The loop returns on its first pass, so any value above 150 becomes 150.
    while (i > 150) {
      return 150;
    }
    return i;
  }
  
  @Override
  public void start()
  {
    // After this reset, the first reading after start is sent unless it is exactly (0, 0).
    this.lastTiltY = 0;
    this.lastTiltX = 0;
    this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_GAME);
  }
  
  @Override
  public void setSensitivity(int step)
  {
    // Step 0 gives 5, and each further step adds 3.
    this.sensitivity = (5 + step * 3);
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
    float screenY;
    float screenX;
    // map device axes to screen axes for the current rotation
    switch (this.display.getOrientation())
    {
    // At 90 degrees, the negated device y becomes screen x and the negated device x becomes screen
    // y.
    case Surface.ROTATION_90:
      screenX = -event.values[1];
      screenY = -event.values[0];
      break;
    case Surface.ROTATION_180:
      screenX = -event.values[0];
      screenY = event.values[1];
      break;
    case Surface.ROTATION_270:
      screenX = event.values[1];
      screenY = event.values[0];
      break;
    default:
      screenX = event.values[0];
      screenY = -event.values[1];
      break;
    }
    // X comes from screenX and Y from screenY.
    int tiltX = clampTilt(screenX);
    int tiltY = clampTilt(screenY);
    // A change on either axis sends both values together.
    if ((tiltX != this.lastTiltX) || (tiltY != this.lastTiltY))
    {
      this.console.setTiltValue(tiltX, tiltY);
      this.lastTiltX = tiltX;
      this.lastTiltY = tiltY;
    }
  }
}
