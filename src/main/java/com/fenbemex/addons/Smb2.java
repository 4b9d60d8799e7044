/*
 * Talks to the SMB add-on's SmbClient entry class, passing the public connection field as the
 * first argument of every call. Nothing in this class creates or assigns connection, so callers
 * supply it before authenticate, getFile or isSessionConnected.
 */
package com.fenbemex.addons;

public class Smb2 extends BaseAddon {
    public Object connection;

    @Override
    protected final AddonRegistry.AddonDescriptor getAddonDescriptor() {
        return AddonRegistry.smbAddon;
    }

    public final void authenticate(String host, boolean anonymous, boolean z2, String username, String password, String domain) throws NoSuchMethodException {
        // NoSuchMethodException propagates; the two flags are boxed to match the Boolean.TYPE
        // entries of the parameter list.
        callMethod("auth", new Class[]{Object.class, String.class, Boolean.TYPE, Boolean.TYPE, String.class, String.class, String.class}, new Object[]{this.connection, host, Boolean.valueOf(anonymous), Boolean.valueOf(z2), username, password, domain});
    }

    public final Object[] getFile(String path) throws NoSuchMethodException {
        return (Object[]) callMethod("getFile", new Class[]{Object.class, String.class}, new Object[]{this.connection, path});
    }

    public final boolean isSessionConnected() {
        try {
            // Any failure, or a null result that cannot unbox, reports false.
            return ((Boolean) callMethod("isConnected", new Class[]{Object.class}, new Object[]{this.connection})).booleanValue();
        } catch (Throwable unused) {
            return false;
        }
    }

    @Override
    protected final String getEntryClassName() {
        return AddonRegistry.smbAddon.packageName + ".SmbClient";
    }

    public interface SmbListener {
        boolean onFind(Object[] entry);
    }
}
