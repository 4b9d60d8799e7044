package com.fenbemex.test;

import android.os.StatFs;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A device's file systems have a size: StatFs reports this machine's disk for a path that no test
 * registered, where Robolectric's StatFs reports nothing (and the app then, say, keeps no thumbnail
 * cache). Registered for all tests in robolectric.properties.
 */
@Implements(StatFs.class)
public class DiskStatsShadow extends ShadowStatFs {

	@Implementation
	protected void restat(String path) {
		File disk = new File("/");
		registerStats("/", (int) (disk.getTotalSpace() / BLOCK_SIZE), (int) (disk.getFreeSpace() / BLOCK_SIZE),
				(int) (disk.getUsableSpace() / BLOCK_SIZE));
		super.restat(path);
	}
}
