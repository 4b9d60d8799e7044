package usb;

import android.content.Context;
import java.util.List;
import usbstorage.MassStorageDevice;
import usbstorage.MassStorageManager;

/**
 * Lists the USB mass storage devices attached now.
 */
public final class StorageScanner {

    public static List<MassStorageDevice> scan(Context context) {
        return MassStorageManager.getMassStorageDevices(context);
    }
}
