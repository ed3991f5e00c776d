/*
 * Wraps the "lights" system service, which is looked up once when the object is created. The
 * general methods forward straight to the binder interface; on RemoteException they log it and
 * return -1 or false instead of throwing. The key, headset and mute helpers first compare the
 * hardware version string. On any other version they do nothing or report false. The state-based
 * startLedLight turns a small state number into a colour and flash mode for the signal light.
 */
package android.hardware;

import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.base.module.hwversion.HWVersion;

public class LightsManager
{
  /**
   * Colours are packed RGB ints; COLOR_WHITE is -1, with all bits set, which is also what
   * brightnessToRgb returns for brightness 255.
   */
  public static final int COLOR_GREEN = 65280;
  public static final int COLOR_OFF = 0;
  public static final int COLOR_RED = 16711680;
  public static final int COLOR_WHITE = -1;
  public static final int COLOR_YELLOW = 16776960;
  /**
   * Flash modes passed as startLight's third argument; TURN_OFF (0) is paired with COLOR_OFF to
   * switch a light off.
   */
  public static final int FLASHING_SLOW = 2;
  public static final int FLASHING_SPEED = 1;
  public static final int KEEPING_SHOW = 3;
  public static final int LIGHT_ID_ATTENTION = 6;
  public static final int LIGHT_ID_BACKLIGHT = 0;
  public static final int LIGHT_ID_BATTERY = 4;
  public static final int LIGHT_ID_BLUETOOTH = 7;
  public static final int LIGHT_ID_BUTTONS = 3;
  public static final int LIGHT_ID_COUNT = 12;
  public static final int LIGHT_ID_GXPSIGNAL = 1;
  public static final int LIGHT_ID_KEYBOARD = 2;
  public static final int LIGHT_ID_KEY_BACKLIGHT = 9;
  public static final int LIGHT_ID_KEY_HEADSET = 10;
  public static final int LIGHT_ID_KEY_MUTE = 11;
  public static final int LIGHT_ID_NOTIFICATIONS = 5;
  public static final int LIGHT_ID_WIFI = 8;
  public static final int LIGHT_TYPE_GXPSIGNAL = 1;
  public static final int NOTIFY_APP_WAITING_STATE = 4;
  public static final int NOTIFY_KEYAPP_EMERGENCIES_STATE = 1;
  public static final int NOTIFY_KEYAPP_PERSISTENT_STATE = 2;
  public static final int NOTIFY_KEYAPP_WAITING_STATE = 3;
  public static final int NOTIFY_SYSTEM_TURN_OFF_SCREEN_STATE = 6;
  public static final int NOTIFY_SYSTEM_WARNING_STATE = 5;
  public static final int TURN_OFF = 0;
  private static final String TAG = "LightsManager";
  /**
   * asInterface returns null when ServiceManager gives no binder for "lights"; otherwise it
   * returns the local object or a Proxy.
   */
  private ILightsManager mService = ILightsManager.Stub.asInterface(ServiceManager.getService("lights"));
  
  public LightsManager()
  {
    // Only logs whether the lookup found the service; construction continues either way.
    if (this.mService != null)
    {
      Log.i("LightsManager", "The LightsManager object is ready.");
      return;
    }
    Log.e("LightsManager", "The LightsManager object is not ready.");
  }
  
  // Grey ARGB color with the clamped brightness in every channel
  private int brightnessToRgb(int brightness)
  {
    int level;
    if (brightness > 255) {
      level = 255;
    } else {
      // Values up to 255 keep only their low byte, so a negative brightness such as -1 maps to 255
      // rather than 0.
      level = brightness & 0xFF;
    }
    // Sets alpha to 0xFF and copies level into red, green and blue; for brightness 128 the result
    // is 0xFF808080.
    return level & 0xFF | 0xFF000000 | level << 16 & 0xFF0000 | level << 8 & 0xFF00;
  }
  
  /**
   * Reports false both when the light is off and when the remote call fails.
   */
  private boolean isLightOn(int lightId)
  {
    try
    {
      return this.mService.isLightOn(lightId);
    }
    catch (RemoteException e)
    {
      Log.e("LightsManager", "call mService.startLight error!");
    }
    return false;
  }
  
  private boolean isOnHWGXV3240()
  {
    // Compares the whole version string, so the headset and mute helpers act only on this exact
    // version.
    return HWVersion.getHWVersion().equals("GXV3240");
  }
  
  private boolean isOnHWGXV3275()
  {
    // Gates the key backlight helpers.
    return HWVersion.getHWVersion().equals("GXV3275");
  }
  
  public void closeLight(int lightId)
  {
    try
    {
      this.mService.closeLight(lightId);
      return;
    }
    catch (RemoteException e)
    {
      Log.e("LightsManager", "call mService.closeLight error!");
    }
  }
  
  public boolean isHeadsetLightOn()
  {
    if (!isOnHWGXV3240()) {
      return false;
    }
    return isLightOn(LIGHT_ID_KEY_HEADSET);
  }
  
  public boolean isKeyBackLightOn()
  {
    if (!isOnHWGXV3275()) {
      return false;
    }
    return isLightOn(LIGHT_ID_KEY_BACKLIGHT);
  }
  
  public boolean isMuteLightOn()
  {
    if (!isOnHWGXV3240()) {
      return false;
    }
    return isLightOn(LIGHT_ID_KEY_MUTE);
  }
  
  public void setHeadsetLightOff()
  {
    if (!isOnHWGXV3240()) {
      return;
    }
    startLight(LIGHT_ID_KEY_HEADSET, COLOR_OFF, TURN_OFF);
  }
  
  public void setHeadsetLightOn()
  {
    if (!isOnHWGXV3240()) {
      return;
    }
    startLight(LIGHT_ID_KEY_HEADSET, COLOR_WHITE, KEEPING_SHOW);
  }
  
  public void setKeyBackLightBrightness(int brightness)
  {
    if (!isOnHWGXV3275()) {
      return;
    }
    // The return code of startLight is discarded, so a failure shows only in the log.
    startLight(LIGHT_ID_KEY_BACKLIGHT, brightnessToRgb(brightness), KEEPING_SHOW);
  }
  
  public void setKeyBackLightOff()
  {
    if (!isOnHWGXV3275()) {
      return;
    }
    startLight(LIGHT_ID_KEY_BACKLIGHT, COLOR_OFF, TURN_OFF);
  }
  
  public void setKeyBackLightOn()
  {
    if (!isOnHWGXV3275()) {
      return;
    }
    startLight(LIGHT_ID_KEY_BACKLIGHT, COLOR_WHITE, KEEPING_SHOW);
  }
  
  public void setLight(int lightId, int color, int flashMode, int option)
  {
    try
    {
      this.mService.setLight(lightId, color, flashMode, option);
      return;
    }
    catch (RemoteException e)
    {
      Log.e("LightsManager", "call mService.setLight error!");
    }
  }
  
  public void setMuteLightOff()
  {
    if (!isOnHWGXV3240()) {
      return;
    }
    startLight(LIGHT_ID_KEY_MUTE, COLOR_OFF, TURN_OFF);
  }
  
  public void setMuteLightOn()
  {
    if (!isOnHWGXV3240()) {
      return;
    }
    startLight(LIGHT_ID_KEY_MUTE, COLOR_WHITE, KEEPING_SHOW);
  }
  
  /**
   * States 1 to 6 each select a colour and flash mode for LIGHT_ID_GXPSIGNAL; for example, state 4
   * gives red flashing slowly. Any other state returns -1 without calling the service.
   */
  public int startLedLight(int state)
  {
    switch (state)
    {
    default: 
      return -1;
    case 1: 
      return startLight(LIGHT_ID_GXPSIGNAL, COLOR_GREEN, FLASHING_SPEED);
    case 2: 
      return startLight(LIGHT_ID_GXPSIGNAL, COLOR_GREEN, KEEPING_SHOW);
    case 3: 
      return startLight(LIGHT_ID_GXPSIGNAL, COLOR_GREEN, FLASHING_SLOW);
    case 4: 
      return startLight(LIGHT_ID_GXPSIGNAL, COLOR_RED, FLASHING_SLOW);
    case 5: 
      return startLight(LIGHT_ID_GXPSIGNAL, COLOR_RED, KEEPING_SHOW);
    case 6: 
      return startLight(LIGHT_ID_GXPSIGNAL, COLOR_YELLOW, KEEPING_SHOW);
    }
  }
  
  public int startLedLight(int lightId, int color, int flashMode, int option)
  {
    try
    {
      return this.mService.startLedLight(lightId, color, flashMode, option);
    }
    catch (RemoteException e)
    {
      Log.e("LightsManager", "call mService.startLedLight error!");
    }
    // Reached only after a RemoteException; callers cannot tell this -1 from a -1 the service
    // itself returns.
    return -1;
  }
  
  public int startLight(int lightId, int color, int flashMode)
  {
    try
    {
      return this.mService.startLight(lightId, color, flashMode);
    }
    catch (RemoteException e)
    {
      Log.e("LightsManager", "call mService.startLight error!");
    }
    return -1;
  }
}
