/*
 * Models a node received through a share, which may hold the share key decrypted from its "sk"
 * value. Its findKeyNode returns itself, so descendants without a key of their own use that share
 * key. It also records the "r" value as an access level.
 */
package com.fenbemex.cloud.mega.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

final class SharedNode extends MegaNode {
    /**
     * Set inside the super constructor. It has no initializer, so it is not cleared after super
     * returns.
     */
    Key shareKey;
    /**
     * Read from "r", and -1 when absent.
     */
    int accessLevel;

    SharedNode(MegaStorage storage, String userId, SecretKeySpec key, PrivateKey privateKey, JSONObject nodeInfo, int type, MegaNode parent) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        super(storage, userId, key, privateKey, nodeInfo, type, parent);
        this.accessLevel = nodeInfo.optInt("r", -1);
    }

    @Override
    final SharedNode findKeyNode() {
        return this;
    }
}
