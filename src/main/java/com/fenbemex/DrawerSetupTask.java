/*
 * Runnable that wires up the drawer. It looks up the drawer and its draggable list in the
 * activity, stores both on the host and fills the left pane for the configured drawer mode. It
 * also registers listeners for USB and URI database changes. When USB is available, it hands each
 * scanned mass-storage device to the USB helper as a synthesized attach intent.
 */
package com.fenbemex;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;

import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.ViewTinter;

import com.fenbemex.test.R;
import com.fenbemex.resources.Theme;
import com.fenbemex.resources.UsbHelper;
import com.fenbemex.widgets.MiDraggableListView;
import com.fenbemex.widgets.MiDrawer;

import usb.StorageScanner;
import usbstorage.MassStorageDevice;

/**
 * Sets up the drawer and its list, fills it for the current panel mode and
 * replays the already attached USB devices to the USB helper.
 */
final class DrawerSetupTask implements Runnable {
    private final NavigationHub host;

    DrawerSetupTask(NavigationHub host) {
        this.host = host;
    }

    @Override
    public final void run() {
        NavigationHub core = host;
        // This must run first: every later step uses core.drawer, and the list is found inside it.
        core.drawer = (MiDrawer)core.activity.findViewById(R.id.content1);
        core.bookmarkList = (MiDraggableListView)core.drawer.findViewById(R.id.drawer_list);
        core.drawer.updateLayout();
        core.drawer.attachBar();
        core.drawer.setPager(core.activity.pager);
        View view = core.drawer.findViewById(R.id.drawer_left);
        core.bookmarkList.init();
        core.drawer.setDrawerListener(new NavigationHub$12(core));
        ViewTinter.applyTint(core.bookmarkList, Theme.getDrawable(R.drawable.bg_popup, false));
        // Mode 0 uses setupDrawerContent, and any other value uses setupDrawerContentAlt.
        if (AppImpl.settings.getDrawerMode() == 0) {
            core.setupDrawerContent(view);
        } else {
            core.setupDrawerContentAlt(view);
        }
        UsbHelper usbHelper = AppImpl.usbHelper;
        // The screen opens the USB partitions that get mounted and follows their removal.
        usbHelper.listeners.add(core);
        // bookmarksRefresher joins the URI database's listeners, just as the host joins the USB
        // helper's listeners above.
        AppImpl.uriDatabase.listeners.add(core.bookmarksRefresher);
        if (usbHelper.isAvailable()) {
            try {
                for (MassStorageDevice usbDeviceInfo : StorageScanner.scan(CommonUtils.appContext)) {
                    DebugLog.logErrorTag("UsbHelper", "USB: " + usbDeviceInfo.getName());
                    // The intent mirrors the system attach broadcast. It carries the device under
                    // EXTRA_DEVICE, "add_tab" set to false and "perm" taken from
                    // UsbManager.hasPermission.
                    Intent intent = new Intent();
                    String action = UsbManager.ACTION_USB_DEVICE_ATTACHED;
                    intent.setAction(action);
                    String BUNDLE_KEY_DEVICE = UsbManager.EXTRA_DEVICE;
                    intent.putExtra(BUNDLE_KEY_DEVICE, usbDeviceInfo.device);
                    intent.putExtra("add_tab", false);
                    UsbManager usbManager = usbHelper.usbManager;
                    UsbDevice usbDevice = usbDeviceInfo.device;
                    boolean hasPermission = usbManager.hasPermission(usbDevice);
                    intent.putExtra("perm", hasPermission);
                    usbHelper.handleIntent(intent);
                }
            } catch (Throwable th) {
                DebugLog.logErrorException("UsbHelper", th);
            }
        }
    }
}
