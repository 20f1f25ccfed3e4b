/*
 * Rejects any value shorter than six characters; a null value throws NullPointerException.
 */
package Validators;

public class PasswordValidator implements IValidator {
    @Override
    public final boolean isInvalid(String value) {
        if (value.length() < 6) {
            return true;
        }
        return false;
    }
}
