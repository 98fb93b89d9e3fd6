package com.ixravio.free.gba.input;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.bda.controller.Controller;
import com.bda.controller.IControllerService;

import java.lang.reflect.Field;
import java.util.List;

public class MogaConnector
{
  /**
   * Makes the intent explicit only when exactly one service matches; none or several give null.
   */
  private static Intent findServiceIntent(Intent paramIntent, Context paramContext)
  {
    List<ResolveInfo> localList = paramContext.getPackageManager().queryIntentServices(paramIntent, 0);
    if ((localList != null) && (localList.size() == 1))
    {
      ServiceInfo localServiceInfo = localList.get(0).serviceInfo;
      return paramIntent.setClassName(localServiceInfo.packageName, localServiceInfo.name);
    }
    return null;
  }
  
  public static void bindController(Controller paramController, Context paramContext)
  {
    // From API 21 bindService rejects implicit intents; older versions use the library's own
    // init().
    if (Build.VERSION.SDK_INT < 21)
    {
      paramController.init();
      return;
    }
    // on API 21+ bind the controller's service with an explicit intent
    Field boundField;
    boolean bool;
    ServiceConnection localConnection;
    try
    {
      // Private fields are read by name; if one is missing, the RuntimeException below aborts
      // binding.
      Class<?> localClass = paramController.getClass();
      boundField = localClass.getDeclaredField("mIsBound");
      boundField.setAccessible(true);
      bool = boundField.getBoolean(paramController);
      Field connectionField = localClass.getDeclaredField("mServiceConnection");
      connectionField.setAccessible(true);
      localConnection = (ServiceConnection)connectionField.get(paramController);
    }
    catch (Exception localException)
    {
      throw new RuntimeException(localException);
    }
    // Binds only when not yet bound and the controller has a connection to reuse.
    if ((!bool) && (localConnection != null))
    {
      Intent localIntent = findServiceIntent(new Intent(IControllerService.class.getName()), paramContext);
      if (localIntent == null) {
        // Also thrown when several services match.
        throw new RuntimeException("MOGA pivot app is not installed.");
      }
      paramContext.startService(localIntent);
      // Flag 1 is BIND_AUTO_CREATE.
      paramContext.bindService(localIntent, localConnection, 1);
      try
      {
        // Setting the flag makes a later call skip binding; a failure here is only logged.
        boundField.setBoolean(paramController, true);
      }
      catch (IllegalAccessException localIllegalAccessException)
      {
        localIllegalAccessException.printStackTrace();
      }
    }
  }
}
