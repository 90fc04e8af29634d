/*
 * Immutable outcome of a GroovyValidation: valid with no message, invalid with a required message,
 * or invalid with no message.
 */
package io.toro.martini;

import java.util.Objects;

public final class GroovyValidationResult {

    private final boolean valid;
    private final String errorMessage;

    private GroovyValidationResult(boolean valid, String errorMessage) {
        this.valid = valid;
        this.errorMessage = errorMessage;
    }

    public static GroovyValidationResult ok() {
        return new GroovyValidationResult(true, null);
    }

    public static GroovyValidationResult error(String errorMessage) {
        Objects.requireNonNull(errorMessage, "null errorMessage");
        return new GroovyValidationResult(false, errorMessage);
    }

    /**
     * Invalid but silent: GroovyValidation.check does not throw for it, while and/or still treat
     * it as a failure.
     */
    public static GroovyValidationResult conclude() {
        return new GroovyValidationResult(false, null);
    }

    public boolean isValid() {
        return valid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
