/*
 * Rejects any value that is not made up entirely of the digits 0 to 9.
 */
package Validators;

public class MobileNumberValidator implements IValidator {

    @Override
    public final boolean isInvalid(String value) {
        // The number without its ISD code: empty, or anything but digits, is invalid.
        return !value.matches("[0-9]+");
    }
}
