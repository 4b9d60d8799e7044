/*
 * Synthetic node of type -2 for a contact, named by the email, with handle "__u:" plus the user
 * handle.
 */
package com.fenbemex.cloud.mega.crypto;

final class UserRootNode extends MegaNode {
    final UserInfo user;

    UserRootNode(UserInfo user) {
        super(-2);
        this.user = user;
        this.name = this.user.email;
        this.handle = "__u:" + this.user.userHandle;
    }
}
