/*
 * Holds one shared CPU wake lock and one Wi-Fi lock for the process; each is created on its first
 * acquire and released only when none of six listed services is running.
 */
package app.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.fenbemex.AppImpl;
import com.fenbemex.services.FTPServerService;
import com.fenbemex.services.HTTPServerService;
import com.fenbemex.services.OperationService;
import com.fenbemex.services.PlayerService;
import com.fenbemex.services.SyncService;
import com.fenbemex.services.TCPServerService;

public abstract class WakeLocks {
  private static PowerManager.WakeLock cpuWakeLock;
  private static WifiManager.WifiLock wifiLock;

  public static void releaseCpuLock() {
    // While any listed service runs, release does nothing and the lock stays held, so another
    // release call is needed once they stop.
    if (cpuWakeLock != null && cpuWakeLock.isHeld() && !isServiceRunning()) {
      cpuWakeLock.release();
      cpuWakeLock = null;
    }
  }

  public static void acquireCpuLock(String tag) {
    if (cpuWakeLock == null) {
      // The full or partial level is read from settings only when the lock is created; a later
      // change takes effect only after a release has cleared the field.
      cpuWakeLock = ((PowerManager) CommonUtils.appContext.getSystemService(Context.POWER_SERVICE))
          .newWakeLock(AppImpl.settings.getFullWakeLock() ? PowerManager.FULL_WAKE_LOCK: PowerManager.PARTIAL_WAKE_LOCK, tag);
      cpuWakeLock.setReferenceCounted(true);
    }

    // The isHeld check keeps the reference count at one, so a single release frees the lock
    // however many times acquire was called.
    if (!cpuWakeLock.isHeld()) {
      cpuWakeLock.acquire();
    }
  }

  public static void releaseWifiLock() {
    if (wifiLock != null && wifiLock.isHeld() && !isServiceRunning()) {
      wifiLock.release();
      wifiLock = null;
    }
  }

  public static void acquireWifiLock(String tag) {
    if (wifiLock == null) {
      wifiLock = ((WifiManager) CommonUtils.appContext.getSystemService(Context.WIFI_SERVICE))
          .createWifiLock(AndroidVersion.getSdkInt() >= 13 ? WifiManager.WIFI_MODE_FULL_HIGH_PERF: WifiManager.WIFI_MODE_FULL,  tag);
      wifiLock.setReferenceCounted(true);
    }

    if (!wifiLock.isHeld()) {
      wifiLock.acquire();
    }
  }

  private static boolean isServiceRunning() {
    return AppUtils.isServiceRunning(OperationService.class,FTPServerService.class,HTTPServerService.class,TCPServerService.class,SyncService.class,PlayerService.class);
  }
}
