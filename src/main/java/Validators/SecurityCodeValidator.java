/*
 * A value is valid only when it is exactly three characters long.
 */
package Validators;

public class SecurityCodeValidator implements IValidator {

    @Override
    public boolean isInvalid(String value) {
		return (new PlainTextValidator().isInvalid(value) || value.length() != 3);
	}

}
