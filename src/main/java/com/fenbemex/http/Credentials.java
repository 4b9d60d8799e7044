/*
 * Holds a key, a secret and an optional token, plus a lifetime measured from creation, so callers
 * can ask isValid before each use. The constructors take the lifetime in seconds, and zero means
 * the credentials never expire. Equality and hashing use only key and secret, so two objects that
 * differ only in token or lifetime count as equal.
 */
package com.fenbemex.http;

import app.util.HashUtils;

import java.io.Serializable;
import java.util.Objects;

public final class Credentials implements Serializable {
    private long createdAt;
    private long lifetimeMillis;
    public String key;
    public String secret;
    public String token;

    public Credentials(String key, String secret) {
        this(key, secret, null, 0);
    }

    public Credentials(String key, String secret, long lifetime) {
        this(key, secret, null, lifetime);
    }

    public Credentials(String secret, long lifetime) {
        this(null, secret, null, lifetime);
    }

    public Credentials(String key, String secret, String token, long lifetime) {
        this.key = key;
        this.secret = secret;
        // Backdated by one minute, so a credential counts as older than it is and is reported
        // invalid early.
        this.createdAt = System.currentTimeMillis() - 60000;
        // Seconds become milliseconds; the multiplication is done in long because lifetime is a
        // long.
        this.lifetimeMillis = 1000 * lifetime;
        this.token = token;
    }

    public final boolean isValid() {
        // Zero never expires and a negative lifetime is never valid. With lifetime 3600: createdAt
        // is now-60000, and the check holds while now < createdAt+3600000-10000, which is 3530
        // seconds after construction.
        return this.lifetimeMillis == 0 || (this.lifetimeMillis > 0 && System.currentTimeMillis() < (this.createdAt + this.lifetimeMillis) - 10000);
    }

    public final long getLifetimeSeconds() {
        return this.lifetimeMillis / 1000;
    }

    @Override
    public final boolean equals(Object other) {
        if ((other instanceof Credentials) && Objects.equals(this.key, ((Credentials) other).key) && Objects.equals(this.secret, ((Credentials) other).secret)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The secret hash is shifted, so swapping key and secret gives a different hash.
        return HashUtils.javaHash(this.key) ^ (HashUtils.javaHash(this.secret) << 1);
    }

    @Override
    public final String toString() {
        return "{key=\"" + this.key + "\", secret=\"" + this.secret + "\"}";
    }
}
