/*
 * Listens for USB attach, detach and permission broadcasts and turns them into storage setup and
 * listener callbacks. The constructor registers usbReceiver, which forwards each intent to
 * handleIntent. An attach or a granted permission finds the matching mass-storage device, and
 * setupDevice starts a WorkerThread running UsbSetupTask, which later posts notify tasks to
 * handler. Only the newest setup worker is kept; earlier ones are interrupted. Detach handling
 * calls the shared listeners directly on the receiver's thread.
 */
package com.fenbemex.resources;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.HashUtils;
import app.util.IntentUtils;
import app.util.PathUtils;
import app.util.WorkerThread;

import com.fenbemex.AppImpl;
import com.fenbemex.UriRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import usbstorage.MassStorageDevice;
import usbstorage.MassStorageManager;
import usb.StorageScanner;
import usb.UsbStorage;

@TargetApi(12)
public final class UsbHelper {

    public static String buildUsbUrl(UsbDevice usbDevice, int partition) {
        final int deviceHash = Math.abs(HashUtils.javaHash("device_name" + usbDevice.getDeviceId()));
        DebugLog.logDebugTag("UsbHelper", "USB device ID > usb://" + AppUtils.sanitizeName(deviceHash + "." + partition));

        return "usb://" + AppUtils.sanitizeName("" + deviceHash + partition);
    }

    /**
     * Linear scan of the mass-storage devices for the first one with the same device id. A null
     * result makes setupDevice log a warning and do nothing.
     */
    private static MassStorageDevice findStorageDevice(int usbDeviceId) {
        DebugLog.logDebugTag("UsbHelper", "Get Storage Device > " + String.valueOf(usbDeviceId));
        for (final MassStorageDevice massStorage : MassStorageManager.getMassStorageDevices(CommonUtils.appContext)) {
            DebugLog.logDebugTag("UsbHelper", "ST SERIAL > " + massStorage.getSerial());
            if (MassStorageManager.getDeviceId(massStorage) == usbDeviceId) {
                return massStorage;
            }
        }
        DebugLog.logDebugTag("UsbHelper", "Couldn't find it...");
        return null;
    }

    /**
     * Opens the system storage settings.
     */
    public static void openMemoryCardSettings() {
        try {
            final Intent intent = new Intent("android.settings.MEMORY_CARD_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            IntentUtils.startIntent(AppImpl.getContext(), intent);
        } catch (RuntimeException e) {
            DebugLog.logErrorTag("UsbHelper", PathUtils.describeError(e));
        } catch (Exception e) {
            // ignored
        }
    }

    @TargetApi(12)
    private static void requestUsbPermission(final UsbDevice usbDevice, final UsbManager usbMgr) {
        DebugLog.logDebugTag("UsbHelper", "Request permission for UsbDevice");
        try {
            // Mutable, so that the system adds the device and the answer; Android 14 takes a mutable one for this app only
            PendingIntent usbPendingIntent = PendingIntent.getBroadcast(CommonUtils.appContext, 0, new Intent("com.fenbemex.permission.USB").setPackage(CommonUtils.appContext.getPackageName()), PendingIntent.FLAG_MUTABLE);
            usbMgr.requestPermission(usbDevice, usbPendingIntent);
        } catch (Exception ex) {
            DebugLog.logErrorException("UsbHelper", ex);
        }
    }

    @TargetApi(12)
    private void setupDevice(MassStorageDevice usbMassStorage, boolean addTab) {
        DebugLog.logDebugTag("UsbHelper", "SETUP_DEVICE");
        if (usbMassStorage == null) {
            DebugLog.logWarnTag("UsbHelper", "UsbMassStorage is null!");
            return;
        }
        AppImpl.mounts.refresh();
        final Set<String> _serials = AppImpl.mounts.getUsbStorages();
        // Interrupting the previous worker makes it skip its work, or makes its posted
        // PartitionNotifyTask skip its work, so only the latest attach is set up.
        if (setupThread != null && !setupThread.isInterrupted()) {
            setupThread.interrupt();
        }
        setupThread = new WorkerThread(new UsbSetupTask(this, usbMassStorage, addTab, _serials));
        setupThread.start();
    }

    public static boolean isUsbStorage(final String pathUri) {
        final Set<String> usbRoots = AppImpl.mounts.getUsbStorages();
        for (final String root : usbRoots) {
            if (Storages.isPathInside(pathUri, root)) {
                return true;
            }
        }
        return pathUri.startsWith("usb://");
    }

    /**
     * Iterated by the notify tasks on the handler and by handleIntent on the receiver. Callers add
     * and remove entries directly.
     */
    public final List<UsbListener> listeners = new ArrayList<UsbListener>();

    /**
     * Keyed by the Java hash of the device's partition-0 URL, so a repeated broadcast for the same
     * device overwrites its entry.
     */
    private final SparseArray<UsbDevice> attachedDevices = new SparseArray<UsbDevice>();

    private final String usbPermissionAction = "com.fenbemex.permission.USB";

    private final StorageScanner storageScanner = new StorageScanner();

    /**
     * The newest setup worker. It is replaced on every setupDevice call.
     */
    private WorkerThread setupThread;

    public final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            UsbHelper.this.handleIntent(intent);
        }
    };

    public final UsbManager usbManager;
    /**
     * Notify tasks built on the setup worker are posted here, so listener callbacks from setup run
     * on this handler's thread.
     */
    final Handler handler = AppImpl.getHandler();

    public UsbHelper() {
        // Below API 12 the manager stays null. Then no receiver is registered and isAvailable
        // returns false.
        usbManager = AndroidVersion.getSdkInt() >= Build.VERSION_CODES.HONEYCOMB_MR1 ? (UsbManager) CommonUtils.appContext.getSystemService(Context.USB_SERVICE) : null;

        if (usbManager == null) {
            return;
        }

        try {
            // One filter covers the app's own permission answer plus system attach and detach.
            final IntentFilter filter = new IntentFilter(usbPermissionAction);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            if (AndroidVersion.atLeastSdk26()) {
                // From Android 14 a receiver of the app's own broadcast says whether others may send to it
                CommonUtils.appContext.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                CommonUtils.appContext.registerReceiver(usbReceiver, filter);
            }
        } catch (Throwable e) {
            // Any registration error is logged, so constructing the helper never throws.
            DebugLog.logErrorFormat("UsbHelper", "REGISTER", PathUtils.describeError(e));
        }
    }


    @TargetApi(12)
    public final void handleIntent(final Intent intent) {
        DebugLog.logDebugTag("UsbHelper", "USB_RECEIVE");
        try {
            final String action = intent.getAction();

            final UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Intents without a device extra are ignored before anything is recorded.
            if (device == null) {
                return;
            }

            final String deviceUrl = buildUsbUrl(device, 0);

            attachedDevices.put(HashUtils.javaHash(deviceUrl), device);

            // Callers may send "add_tab" to stop listeners from adding a pane; it defaults to
            // true. A "perm" extra of true skips the manager's permission check.
            final boolean addSecondPane = intent.getBooleanExtra("add_tab", true);

            boolean successfullyOpened = intent.getBooleanExtra("perm", false) || usbManager.hasPermission(device);

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                DebugLog.logInfoTag("UsbHelper", "USB device attached > has permission=" + String.valueOf(successfullyOpened));
                // Without the custom driver, setup relies on system mounts and needs no USB
                // permission. With it, a device lacking permission first triggers a request.
                if (!AppImpl.prefs.getCustomOtg()) {
                    DebugLog.logDebugTag("UsbHelper", "Not Custom Driver");
                    setupDevice(findStorageDevice(device.getDeviceId()), addSecondPane);
                    return;
                }

                if (!successfullyOpened) {
                    requestUsbPermission(device, usbManager);
                    return;
                }
            }

            // Only an attach with the custom driver and permission already held gets here.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (successfullyOpened) {
                    DebugLog.logInfoTag("UsbHelper", "Received usb device via intent");
                    setupDevice(findStorageDevice(device.getDeviceId()), addSecondPane);
                }
                return;
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                DebugLog.logInfoTag("UsbHelper", "USB device detached");
                if (AppImpl.prefs.getCustomOtg()) {
                    try {
                        new StorageScanner();
                        // Each mount point of the removed device is released before listeners hear
                        // of the detach.
                        for (final String mountPoint : MassStorageManager.getMountPoints(device)) {
                            // The device is gone: its partitions are no longer read
                            UsbStorage.release(mountPoint);
                            for (final UsbListener listener : listeners) {
                                listener.onDetached(mountPoint);
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.logErrorException("UsbHelper", e);
                    }
                } else if (AndroidVersion.atLeastSdk23() && UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    AppImpl.mounts.refresh();
                    final Set<String> availableStorages = AppImpl.mounts.getUsbStorages();
                    final List<String> availableStorageList = new ArrayList<String>();
                    availableStorageList.addAll(availableStorages);
                    for (final UriRecord profile : AppImpl.profiles.getAll()) {
                        if ("usb".equalsIgnoreCase(profile.kind)) {
                            final String usbPath = profile.uri.toString();
                            if (!availableStorageList.contains(usbPath)) {
                                for (final UsbListener listener : listeners) {
                                    listener.onDeviceReady(usbPath, null, false);
                                    listener.onDetached(usbPath);
                                }
                            }
                        }
                    }
                }
            } else if (usbPermissionAction.equals(action)) {
                // Setup needs both the granted extra and the manager's own check to be true.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && usbManager.hasPermission(device)) {
                    DebugLog.logInfoTag("UsbHelper", "Received usb device after accepted permission");
                    setupDevice(findStorageDevice(device.getDeviceId()), addSecondPane);
                }
            }
        } catch (Throwable e) {
            // Every error is logged here, so onReceive never throws out of the receiver.
            DebugLog.logErrorThrowable("UsbHelper", "RECEIVE", e);
        }
    }


    @TargetApi(12)
    public final boolean isAvailable() {
        return usbManager != null;
    }


    /**
     * Notified on attach, readiness and detach of a USB path. onDeviceReady takes a label that is
     * null and canReceiveFiles false when a device goes away. It takes true when DeviceNotifyTask
     * announces a mount point.
     */
    public static interface UsbListener {

        void onAttached(String path);

        void onDetached(String path);

        boolean onDeviceReady(String serial, String label, boolean canReceiveFiles);

    }
}
