/*
 * Reports a transfer to the user: on start it hides the hub's navigator through view.post, and it
 * ends with a done or failed toast.
 */
package com.fenbemex;

import app.tasks.TcpSender;
import app.util.AppUtils;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

final class NavigationHub$10 implements TcpSender.TransferListener {
    final NavigationHub hub;
    final PageGridView view;

    NavigationHub$10(NavigationHub hub, PageGridView view) {
        this.hub = hub;
        this.view = view;
    }

    @Override
    public void onStart() {
        view.post(() -> hub.hideNavigator());
    }

    @Override
    public void onFinish() {
        AppUtils.postToast(R.string.done);
    }

    @Override
    public void onError() {
        AppUtils.postToast(R.string.failed);
    }
}
