/*
 * Unchecked exception with a message and optional cause, thrown by the validation service's
 * shutDownApp.
 */
package privatra.org.bravibex.tm.plugin.licensevalidator.exception;

public class SquashLicenseValidatorException extends RuntimeException {

    public SquashLicenseValidatorException(String message) {
        super(message);
    }

    public SquashLicenseValidatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
