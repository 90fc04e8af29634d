/*
 * Composable validation of a read-only module AST: check turns an invalid result into a
 * GroovyValidationException, and and/or chain rules with short-circuiting.
 */
package io.toro.martini;

@FunctionalInterface
public interface GroovyValidation {
    GroovyValidationResult validate(ReadOnlyModuleNode ast);

    default void check(ReadOnlyModuleNode ast) throws GroovyValidationException {
        GroovyValidationResult r = validate(ast);
        // An invalid result with no message, as from GroovyValidationResult.conclude, passes
        // without throwing.
        if (!r.isValid() && r.getErrorMessage() != null) {
            throw new GroovyValidationException(r.getErrorMessage());
        }
    }

    default GroovyValidation and(GroovyValidation other) {
        return ast -> {
            GroovyValidationResult r = validate(ast);
            // A null other leaves this rule's result as the combined result.
            if (other == null) return r;
            // The second rule runs only if the first one succeeded.
            return !r.isValid() ? r : other.validate(ast);
        };
    }

    default GroovyValidation or(GroovyValidation other) {
        return ast -> {
            GroovyValidationResult r = validate(ast);
            if (other == null) return r;
            return r.isValid() ? r : other.validate(ast);
        };
    }
}
