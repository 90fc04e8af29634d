/*
 * Unchecked exception thrown by GroovyValidation.check and created only inside this package.
 */
package io.toro.martini;

public class GroovyValidationException extends IllegalArgumentException {

    GroovyValidationException(String message) {
        super(message);
    }
}
