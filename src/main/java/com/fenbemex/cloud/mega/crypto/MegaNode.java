/*
 * Represents one node of the remote file tree, built from its JSON record. The full constructor
 * reads the handle, size and time. For ordinary nodes it then picks the key that unlocks the node
 * key, decrypts that key and the attributes, and extracts the name and a file attribute value.
 * Parent links feed findKeyNode, which lets a node without its own key borrow the share key of the
 * nearest SharedNode above it.
 */
package com.fenbemex.cloud.mega.crypto;

import android.text.TextUtils;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

class MegaNode {
    /**
     * Matches "digits:0*value" entries: "12:0*abc/34:1*de" yields 12 and abc, and only the value
     * part is stored.
     */
    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("(\\d*):0\\*([^/]+)");
    MegaNode parent;
    String handle;
    long size;
    long timestamp;
    final int type;
    String name;
    String attributes;
    String key;
    final Map<String, MegaNode> children = new HashMap<>();

    MegaNode(int type) {
        this.type = type;
    }

    MegaNode(MegaStorage storage, String loginId, SecretKeySpec aesKey, PrivateKey rsaKey, JSONObject json, int type, MegaNode parent) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        this.type = type;
        this.parent = parent;
        this.handle = json.getString("h");
        this.size = json.optLong("s");

        // Seconds are scaled to milliseconds, and "ts" is used when "tm" is absent or 0.
        this.timestamp = json.optLong("tm") * 1000;
        if (this.timestamp == 0) {
            this.timestamp = json.optLong("ts") * 1000;
        }

        // Types 2, 3 and 4 carry no encrypted key or attributes, and type 3 keeps a null name.
        switch (this.type) {
            case 2:
                this.name = ResourceHelper.getText(R.string.files);
                return;
            case 3:
                return;
            case 4:
                this.name = ResourceHelper.getText(R.string.trash);
                return;
            default:
                String rawAttributes = json.getString("a");
                String rawSessionKey = json.optString("sk");
                String rawKey = json.getString("k");
                // The account key is the default, and the branches below may replace it.
                Key key = aesKey;

                // A key may be prefixed with the id of the key that encrypts it
                int sepIndex = rawKey.indexOf(":");
                if (sepIndex >= 0) {
                    String prekeyId = rawKey.substring(0, sepIndex);
                    // The cached key named by the prefix is used only when there is no "sk" value
                    // and the cache holds that id.
                    if (TextUtils.isEmpty(rawSessionKey) && storage.keyCache.containsKey(prekeyId)) {
                        key = storage.keyCache.get(prekeyId);
                    }
                    rawKey = rawKey.substring(sepIndex + 1);
                }

                // Only the part before the first slash is decrypted. Without a slash, a SharedNode
                // with "sk" decrypts and keeps its share key. A node with no key whose "u" differs
                // from loginId borrows the nearest share key instead.
                sepIndex = rawKey.indexOf("/");
                if (sepIndex >= 0) {
                    rawKey = rawKey.substring(0, sepIndex);
                } else if (!TextUtils.isEmpty(rawSessionKey) && this instanceof SharedNode) {
                    ((SharedNode) this).shareKey = MegaCrypto.decryptSessionKey(rawSessionKey, key, rsaKey);
                } else if (key == null && !loginId.equals(json.optString("u"))) {
                    SharedNode sharedNode = findKeyNode();
                    if (sharedNode != null) {
                        key = sharedNode.shareKey;
                    }
                }

                byte[] nodeKey = MegaCrypto.aesDecryptEcb(key, MegaCrypto.decodeBase64(rawKey));
                // ISO-8859-1 maps each byte to one char, so the key bytes survive the round trip
                // into a String.
                this.key = new String(nodeKey, "ISO-8859-1");
                // Attributes are decrypted with the folded node key. A "MEGA" prefix marks JSON
                // whose "n" holds the name; otherwise the whole text is the name.
                rawAttributes = new String(MegaCrypto.aesDecrypt(MegaCrypto.foldKey(nodeKey), MegaCrypto.decodeBase64(rawAttributes)));
                this.name = rawAttributes.startsWith("MEGA") ? new JSONObject(rawAttributes.substring(4)).getString("n") : rawAttributes;
                rawSessionKey = json.optString("fa");
                try {
                    String attributeType = "";
                    rawKey = "";
                    Matcher matcher = ATTRIBUTE_PATTERN.matcher(rawSessionKey);
                    if (matcher.find()) {
                        attributeType = matcher.group(1);
                        rawKey = matcher.group(2);
                    }
                    this.attributes = rawKey;
                    return;
                } catch (Exception e) {
                    this.attributes = "";
                    return;
                }
        }
    }

    /**
     * Walks up parents until a SharedNode answers with itself, and gives null past the root.
     */
    SharedNode findKeyNode() {
        return this.parent != null ? this.parent.findKeyNode() : null;
    }
}
