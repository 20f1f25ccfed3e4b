/*
 * Hands out SecurePreferences stores kept apart for customer and driver data, each opened with its
 * own fixed store name and key. Every getter call builds a new instance over the Context passed to
 * the constructor, so callers get no shared object.
 */
package Utils;

import android.content.Context;

public class SecureVault {

    private Context activity;

    private static final String CUSTOMER_PREFERENCE_NAME = "07035b69-900e-4519-ba9e-3ad52b4b2aa9";
    private static final String CUSTOMER_SECURE_KEY = "CUSTOMER_SECURE_KEY_PLACEHOLDER";

    private static final String DRIVER_PREFERENCE_NAME = "084f9eea-1004-414f-a7f1-fae6221094f4";
    private static final String DRIVER_SECURE_KEY = "DRIVER_SECURE_KEY_PLACEHOLDER";

    public SecureVault(Context activity) {
        this.activity = activity;
    }

    public SecurePreferences getCustomerPreference()
    {
        return new SecurePreferences(activity, SecureVault.CUSTOMER_PREFERENCE_NAME, SecureVault.CUSTOMER_SECURE_KEY, true);
    }

    public SecurePreferences getDriverPreference()
    {
        return new SecurePreferences(activity, SecureVault.DRIVER_PREFERENCE_NAME, SecureVault.DRIVER_SECURE_KEY, true);
    }
}
