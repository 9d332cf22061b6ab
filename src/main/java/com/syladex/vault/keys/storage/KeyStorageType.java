package com.syladex.vault.keys.storage;

/**
 * The kinds of {@link KeyStorage}.
 */
public enum KeyStorageType {
    /** The Android KeyStore, with keys that require user authentication. */
    ANDROID_KEYSTORE_AUTHENTICATED
}
