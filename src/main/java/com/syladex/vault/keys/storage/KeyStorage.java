package com.syladex.vault.keys.storage;

import android.content.Context;

import javax.crypto.SecretKey;

/**
 * A place where a {@link SecretKey} is kept between uses.
 */
public interface KeyStorage {

    /**
     * @return the stored key, or null when there is none
     */
    SecretKey loadKey(Context context);

    /**
     * Stores the given key.
     *
     * @return true when the key was stored
     */
    boolean saveKey(Context context, SecretKey secretKey);

    /**
     * Removes the stored key.
     */
    void clearKey(Context context);

    /**
     * @return true when a key is stored
     */
    boolean hasKey(Context context);

    /**
     * @return the kind of storage that keeps the key
     */
    KeyStorageType getKeyStorageType();
}
