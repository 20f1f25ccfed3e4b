/*
 * Reports a value as invalid when it does not wholly match the platform's email address pattern.
 */
package Validators;

import android.util.Patterns;

public class EmailValidator implements IValidator {

    @Override
    public final boolean isInvalid(String value) {
        // Only a plain address such as name@host.tld passes.
        return !Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }
}
