/*
 * Treats only a zero-length value as invalid, so whitespace-only text passes.
 */
package Validators;

public class PlainTextValidator implements IValidator {

    @Override
    public final boolean isInvalid(String value) {
        return value.length() == 0;
    }
}
