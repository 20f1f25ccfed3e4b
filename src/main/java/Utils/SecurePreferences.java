/*
 * Wraps one private SharedPreferences file so that every stored value is AES-encrypted and
 * Base64-encoded, and key names are encrypted too when encryptKeys is set. The constructor derives
 * the AES key from the secure key once. put, getString, containsKey and removeValue all pass names
 * through toKey, so a lookup matches what was written. The journey-in-progress flag and the start
 * time are thin helpers over put, containsKey and getString. Every write uses commit, so it
 * completes before the call returns.
 */
package Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A SharedPreferences file whose values, and key names when asked, are stored AES-encrypted with
 * a key made from the secure key.
 */
public class SecurePreferences {
    private static final String JOURNEY_IN_PROGRESS_KEY = "JOURNEY_IN_PROGRESS";
    private static final String START_TIME_KEY = "START_TIME";

    private final SharedPreferences preferences;
    private final SecretKeySpec key;
    private final boolean encryptKeys;

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes("UTF-8"));
            // Keeps only the first 16 of the 32 SHA-256 digest bytes, which gives an AES-128 key.
            // The same secure key always yields the same key, so data written on an earlier run
            // stays readable.
            this.key = new SecretKeySpec(digest, 0, 16, "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void put(String key, String value) {
        preferences.edit().putString(toKey(key), encrypt(value)).commit();
    }

    /**
     * Returns null when the key is absent.
     */
    public String getString(String key) {
        String value = preferences.getString(toKey(key), null);
        return value == null ? null : decrypt(value);
    }

    public boolean containsKey(String key) {
        return preferences.contains(toKey(key));
    }

    public void removeValue(String key) {
        preferences.edit().remove(toKey(key)).commit();
    }

    public void clear() {
        preferences.edit().clear().commit();
    }

    public void putJourneyInProgressKey() {
        put(JOURNEY_IN_PROGRESS_KEY, "true");
    }

    public boolean containsJourneyInProgressKey() {
        return containsKey(JOURNEY_IN_PROGRESS_KEY);
    }

    public void removeJourneyInProgressKey() {
        removeValue(JOURNEY_IN_PROGRESS_KEY);
    }

    public void putStartTime() {
        put(START_TIME_KEY, Long.toString(System.currentTimeMillis()));
    }

    /**
     * Milliseconds of the last putStartTime, 0 when none was stored.
     */
    public long getStartTime() {
        String startTime = getString(START_TIME_KEY);
        // A stored value that is not a decimal number makes parseLong throw NumberFormatException.
        return startTime == null ? 0 : Long.parseLong(startTime);
    }

    private String toKey(String key) {
        // Encrypted names can be looked up only because encryption here has no random input: the
        // same name always encrypts to the same Base64 string, so contains, get and remove find
        // the entry put created.
        return encryptKeys ? encrypt(key) : key;
    }

    private String encrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any cipher or encoding failure is rethrown unchecked, so callers never see a checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            // A value written under another key, or corrupted, fails padding or Base64 checks here
            // and surfaces as IllegalStateException rather than as wrong text.
            throw new IllegalStateException(e);
        }
    }
}
