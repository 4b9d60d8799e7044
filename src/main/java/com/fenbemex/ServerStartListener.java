/*
 * Click handler for a server list. The clicked view's tag is an index into serverList, and that
 * entry's id picks the FTP, HTTP or TCP service whose configuration intent is then launched from
 * the activity.
 */
package com.fenbemex;

import android.content.Intent;
import android.view.View;

import app.util.IntentUtils;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.services.FTPServerService;
import com.fenbemex.services.HTTPServerService;
import com.fenbemex.services.TCPServerService;
import com.fenbemex.test.R;

import java.util.List;

final class ServerStartListener implements View.OnClickListener {
    private final NavigationHub owner;
    private final List serverList;

    ServerStartListener(NavigationHub owner, List serverList) {
        this.owner = owner;
        this.serverList = serverList;
    }

    @Override
    public final void onClick(View view) {
        NavigationHub owner = this.owner;
        Intent intent;
        // The tag must be an Integer within the list's range; for example, a tag of 2 reads the
        // third entry.
        switch (((ListItem) this.serverList.get((Integer) view.getTag())).id) {
            case R.id.server_ftp:
                intent = FTPServerService.getConfigIntent(owner.activity);
                break;
            case R.id.server_http:
                intent = HTTPServerService.getConfigIntent(owner.activity);
                break;
            case R.id.server_tcp:
                intent = TCPServerService.getConfigIntent(owner.activity);
                break;
            default:
                // Any other id throws, so the list may hold only these three server entries.
                throw new RuntimeException();
        }

        IntentUtils.launch(owner.activity, intent);
    }
}
