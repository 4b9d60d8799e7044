/*
 * Mutable slot for one EncryptingOutputStream reference, null until it is set.
 */
package com.fenbemex.cloud.mega.crypto;

final class StreamHolder {
    EncryptingOutputStream stream;

    StreamHolder() {
    }
}
