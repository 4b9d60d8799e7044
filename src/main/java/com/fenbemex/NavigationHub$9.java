/*
 * Collects every item it is given into the caller's list, in arrival order.
 */
package com.fenbemex;

import java.util.List;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService;

final class NavigationHub$9 implements CloudService.ItemListener {
    final List results;

    NavigationHub$9(List list) {
        this.results = list;
    }

    @Override
    public void onItem(FileInfo fileInfo) {
        this.results.add(fileInfo);
    }
}
