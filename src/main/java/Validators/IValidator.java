/*
 * Contract for checks that return true when a string value fails.
 */
package Validators;

public interface IValidator {
    public boolean isInvalid(String value);
}
