/*
 * Turns device tilt from the orientation sensor into button bits. onResume registers an anonymous
 * sensor listener and onPause unregisters it. Each reading is turned to match the display's
 * rotation, compared with a threshold in degrees taken from SENSITIVITY_LEVELS, and mapped through
 * the masks array chosen by the useSensor preference. loadPreferences must run before the first
 * reading, because masks starts as null.
 */
package com.ixravio.free.gba.input;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.WindowManager;

public final class OrientationInput
  extends InputSource
{
  // masks for tilting left, right, forward and back
  private static final int[] DIRECTION_MASKS = { 32, 16, 64, 128 };
  /**
   * Filled in the static block; only left and right tilt produce buttons.
   */
  private static final int[] LEFT_RIGHT_MASKS;
  /**
   * Tilt thresholds in degrees. A higher index is a smaller angle and so more sensitive; for
   * example, index 5 gives 6.
   */
  private static final float[] SENSITIVITY_LEVELS = { 30.0F, 20.0F, 15.0F, 10.0F, 8.0F, 6.0F, 5.0F, 3.0F, 2.0F, 1.0F };
  /**
   * Left and right tilt press 512 and 256; forward and back tilt press nothing.
   */
  private static final int[] TOP_BOTTOM_MASKS = { 512, 256, 0, 0 };
  private final Display display;
  /**
   * Null until loadPreferences picks a table, so that call must come before onResume.
   */
  private int[] masks;
  private final SensorEventListener sensorListener = new SensorEventListener()
  {
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    
    @Override
    public void onSensorChanged(SensorEvent event)
    {
      // Readings are dropped while no listener is set.
      if (listener != null)
      {
        float tiltX;
        float tiltY;
        // Swaps and negates pitch (values[1]) and roll (values[2]) so that tiltX and tiltY follow
        // the screen for rotations 0 to 3.
        switch (display.getOrientation())
        {
        case 1:
          tiltX = -event.values[1];
          tiltY = -event.values[2];
          break;
        case 2:
          tiltX = event.values[2];
          tiltY = -event.values[1];
          break;
        case 3:
          tiltX = event.values[1];
          tiltY = event.values[2];
          break;
        default:
          tiltX = -event.values[2];
          tiltY = event.values[1];
          break;
        }
        int mask;
        // Example with a threshold of 6: tiltX -10 gives masks[0], and tiltX 4 gives nothing.
        if (tiltX < -threshold) {
          mask = masks[0];
        } else if (tiltX > threshold) {
          mask = masks[1];
        } else {
          mask = 0;
        }
        if (tiltY < -threshold) {
          // Negative tiltY uses masks[3] and positive tiltY masks[2], the reverse of the left/right
          // order.
          mask |= masks[3];
        } else if (tiltY > threshold) {
          mask |= masks[2];
        }
        // The whole state is replaced, so holding the device level releases every tilt button.
        setState(mask);
      }
    }
  };
  private final SensorManager sensorManager;
  /**
   * Until loadPreferences runs, index 7 gives a 3-degree threshold.
   */
  private float threshold = SENSITIVITY_LEVELS[7];
  
  static 
  {
    LEFT_RIGHT_MASKS = new int[] { 32, 16, 0, 0 };
  }
  
  public OrientationInput(Context context)
  {
    this.sensorManager = ((SensorManager)context.getSystemService("sensor"));
    this.display = ((WindowManager)context.getSystemService("window")).getDefaultDisplay();
  }
  
  private static int[] pickMasks(String mode)
  {
    // Any other mode, including null when the preference is unset, maps all four directions.
    if ("left_right".equals(mode)) {
      return LEFT_RIGHT_MASKS;
    }
    if ("tl_tr".equals(mode)) {
      return TOP_BOTTOM_MASKS;
    }
    return DIRECTION_MASKS;
  }
  
  @Override
  public void loadPreferences(SharedPreferences prefs)
  {
    this.masks = pickMasks(prefs.getString("useSensor", null));
    // Defaults to index 5 and is clamped to 0..9, so a saved value out of range still picks a
    // level.
    int i = prefs.getInt("sensorSensitivity", 5);
    if (i < 0) {
      i = 0;
    }
    if (i >= SENSITIVITY_LEVELS.length) {
      i = SENSITIVITY_LEVELS.length - 1;
    }
    this.threshold = SENSITIVITY_LEVELS[i];
  }
  
  @Override
  public void onPause()
  {
    // Stops readings while paused; onResume registers the listener again.
    this.sensorManager.unregisterListener(this.sensorListener);
  }
  
  @Override
  public void onResume()
  {
    // TYPE_ORIENTATION delivers azimuth, pitch and roll in degrees.
    Sensor sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    this.sensorManager.registerListener(this.sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
  }
}
