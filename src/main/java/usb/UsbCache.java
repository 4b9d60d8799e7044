package usb;

/**
 * Held by each USB provider for its device. The entries themselves are read through
 * {@link UsbStorage}, whose mounted volumes keep their directories once listed.
 */
public final class UsbCache {
}
