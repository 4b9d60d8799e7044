/*
 * Loads an add-on's entry class and calls its methods by name through reflection, for thin
 * subclasses that supply only the descriptor and the entry class name. The constructor refreshes
 * the descriptor and then takes one of two paths. For a .mia file it extracts native libraries,
 * builds or reuses the descriptor's DexClassLoader, and loads the class. For an installed package
 * it loads the class through that package's context. Any failure leaves context and addonClass
 * null, and callMethod then turns every call into a NoSuchMethodException with an install prompt.
 */
package com.fenbemex.addons;

import app.util.AppUtils;
import app.util.Architecture;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;

import android.content.Context;

import app.zip.ArchiveFile;

import com.fenbemex.addons.AddonRegistry.AddonDescriptor;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService.ItemFilter;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import dalvik.system.DexClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class BaseAddon {
    public Context context;
    private Class addonClass;

    /**
     * Calls the abstract methods before subclass fields are set; this works because every subclass
     * returns static registry values only.
     */
    BaseAddon() {
        AddonDescriptor descriptor;
        try {
            descriptor = getAddonDescriptor();
            // When refresh(null) re-resolves, it also sets useInstalledPackage, which the branch
            // below reads.
            if (!descriptor.refresh(null)) {
                this.context = null;
                this.addonClass = null;
                return;
            }

            if (descriptor.useInstalledPackage) {
                this.context = CommonUtils.appContext;
                // Extraction errors are only logged, so loading goes on without native libraries.
                if (descriptor.hasNativeLibs) {
                    try {
                        // Extract the native libraries for the primary ABI unless already extracted
                        if (!descriptor.nativeLibDir.exists() || descriptor.nativeLibDir.list() == null
                                || descriptor.nativeLibDir.list().length <= 0) {
                            // Reads inside the .mia file under /lib/ for the first ABI that
                            // Architecture reports, for example
                            // .../com.fenbemex.addon.pdf.mia/lib/arm64-v8a.
                            String nativeLibPath = AppUtils.joinPath(descriptor.apkFile.getPath(), "/lib/" + Architecture.supportedAbis()[0]);
                            FileSystemProvider.makeDirectories(descriptor.nativeLibDir);

                            try {
                                // The finally block restores ArchiveFile.enabled even if the
                                // traversal throws.
                                ArchiveFile.enabled = false;
                                FileOperations.traverseDir(nativeLibPath, new ItemFilter() {
                                    @Override
                                    public final boolean acceptItem(FileInfo file) {
                                        // Moves each entry into nativeLibDir under its own name.
                                        FileOperations.renameFile(file, AppUtils.joinPath(descriptor.nativeLibDir.getPath(), file.getName()));
                                        return false;
                                    }
                                });
                            } finally {
                                ArchiveFile.enabled = true;
                            }
                        }
                    } catch (Throwable e) {
                        DebugLog.logErrorFormat("BaseAddon", "ADD_LIB", PathUtils.getErrorMessage(e));
                    }
                }

                // One loader per descriptor, which later instances reuse, with internalAddonsDir
                // as optimized output and the app's class loader as parent.
                if (descriptor.classLoader == null) {
                    descriptor.classLoader = new DexClassLoader(
                            descriptor.apkFile.getPath(),
                            AddonRegistry.internalAddonsDir.getPath(),
                            descriptor.nativeLibDir != null ? descriptor.nativeLibDir.getPath() : null,
                            this.context.getClassLoader());
                }
                this.addonClass = descriptor.classLoader.loadClass(getEntryClassName());
                return;
            }

            // On the installed-package path, classes come from the add-on context's own class
            // loader.
            this.context = AddonRegistry.getAddonContext(descriptor.packageName);
            this.addonClass = this.context.getClassLoader().loadClass(getEntryClassName());
        } catch (Throwable th) {
            // Any throwable, linkage errors included, leaves the instance unusable instead of
            // failing construction.
            DebugLog.logErrorFormat("BaseAddon", "BA", PathUtils.getErrorMessage(th));
            this.context = null;
            this.addonClass = null;
        }
    }

    protected abstract String getEntryClassName();

    protected abstract AddonDescriptor getAddonDescriptor();

    /**
     * Finds a method declared on the entry class with exactly these parameter types and invokes it
     * with context as the receiver; getDeclaredMethod does not find inherited methods.
     */
    public final Object callMethod(String name, Class[] parameterTypes, Object[] args) throws NoSuchMethodException {
        try {
            // An add-on that is not there lacks the method too: the user is asked to install it,
            // and the error says so.
            if (this.addonClass == null) {
                throw new NoSuchMethodException(ResourceHelper.getText(R.string.install_update_addon) + " '" + getAddonDescriptor().displayName + "'");
            }
            Method m = this.addonClass.getDeclaredMethod(name, parameterTypes);
            // Allows calls to non-public methods of the add-on class.
            m.setAccessible(true);
            return m.invoke(this.context, args);
        } catch (NoSuchMethodException e) {
            // The missing-class case above also lands here, so both cases show the throttled
            // prompt before the exception leaves.
            getAddonDescriptor().showInstallPrompt();
            throw e;
        } catch (InvocationTargetException e2) {
            // Unwraps the add-on's own exception so the message describes it rather than the
            // reflection wrapper.
            Throwable e3 = e2.getTargetException() != null ? e2.getTargetException() : e2;
            String message = PathUtils.describeError(e3);
            DebugLog.logErrorTag("EXEC_METHOD", message);
            throw rethrow(new Exception(message));
        } catch (Throwable e4) {
            // Other failures, such as IllegalAccessException, are wrapped the same way but not
            // logged.
            throw rethrow(new Exception(PathUtils.describeError(e4)));
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Returning RuntimeException lets callers write "throw rethrow(...)", so the compiler sees
        // that path end.
        throw (T) thrown;
    }
}
