/*
 * Binds a MOGA Controller to its service. Below API 21 it leaves the work to Controller.init. From
 * API 21 on, it reads the controller's private mIsBound and mServiceConnection fields by
 * reflection. If the controller is not yet bound, it resolves the service intent to an explicit
 * component, starts and binds that service with the controller's own connection, and then marks
 * the controller as bound.
 */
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
  private static Intent findServiceIntent(Intent intent, Context context)
  {
    List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
    // Only a single match is used: a null list, no match or several matches all give null.
    if ((services != null) && (services.size() == 1))
    {
      ServiceInfo serviceInfo = services.get(0).serviceInfo;
      // setClassName makes the intent explicit, which binding a service requires from API 21, and
      // returns the same intent object.
      return intent.setClassName(serviceInfo.packageName, serviceInfo.name);
    }
    return null;
  }
  
  public static void bindController(Controller controller, Context context)
  {
    // Before API 21 the controller's own init does the binding.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
    {
      controller.init();
      return;
    }
    // on API 21+ bind the controller's service with an explicit intent
    Field boundField;
    boolean bound;
    ServiceConnection connection;
    try
    {
      Class<?> controllerClass = controller.getClass();
      boundField = controllerClass.getDeclaredField("mIsBound");
      boundField.setAccessible(true);
      bound = boundField.getBoolean(controller);
      Field connectionField = controllerClass.getDeclaredField("mServiceConnection");
      connectionField.setAccessible(true);
      connection = (ServiceConnection)connectionField.get(controller);
    }
    catch (Exception e)
    {
      // A missing or inaccessible field aborts the call with an unchecked exception.
      throw new RuntimeException(e);
    }
    // Nothing is done if the controller is already bound or has no connection to bind with.
    if ((!bound) && (connection != null))
    {
      Intent intent = findServiceIntent(new Intent(IControllerService.class.getName()), context);
      // Null means findServiceIntent found no single service for the controller interface.
      if (intent == null) {
        throw new RuntimeException("MOGA pivot app is not installed.");
      }
      // The service is started before binding; BIND_AUTO_CREATE also creates the service for the
      // binding if it is not running.
      context.startService(intent);
      context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
      try
      {
        // Marks the controller as bound so that its own checks see the connection made here; a
        // failure here is only printed.
        boundField.setBoolean(controller, true);
      }
      catch (IllegalAccessException e)
      {
        e.printStackTrace();
      }
    }
  }
}
