/*
 * Checks GScript.validate and the combination of GroovyValidation results. Validation rejects a
 * script's extra class declarations, or a lone class without a static main, and names the
 * offending class. The ok, error and conclude results are combined with and and or.
 */
package io.toro.martini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.junit.jupiter.api.Test;

class ValidationTest {

    final GroovyCompilerEngineImpl engine = new GroovyCompilerEngineImpl(
            new CompilerConfiguration(), getClass().getClassLoader());

    @Test
    void gScriptValidationRefusesExtraClasses() throws Exception {
        String text = "println 1\n  class Extra { }";
        GScriptException e = assertThrows(GScriptException.class,
                () -> GScript.validate(engine.resolveAst("Two", text, true).getMainClassNode()));
        assertEquals("Extra", e.getASTCauseOwner().getName());
        assertTrue(e.getMessage().startsWith("Two: 2: Unexpected class declaration: 'Extra' @ line 2, column 3.\n"), e.getMessage());
        assertTrue(e.getMessage().contains("class Extra { }"), e.getMessage());
        // parseAsRunnable turns the same failure into an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> engine.parseAsRunnable("Two", text, true));

        GScriptException noMain = assertThrows(GScriptException.class,
                () -> GScript.validate(engine.resolveAst("NoMain", "class NoMain { }", true).getMainClassNode()));
        assertEquals("NoMain", noMain.getASTCauseOwner().getName());

        GScript.validate(engine.resolveAst("Main", "class Main { static void main(String[] args) { } }", true).getMainClassNode());
    }

    @Test
    void groovyValidationsCombine() {
        ReadOnlyModuleNode ast = engine.resolveAst("Checked", "1", true);
        GroovyValidation ok = module -> GroovyValidationResult.ok();
        GroovyValidation error = module -> GroovyValidationResult.error("bad script");
        GroovyValidation conclude = module -> GroovyValidationResult.conclude();
        // Fails the test if run, so using it shows where a combination stops early.
        GroovyValidation unreachable = module -> fail("should not run");

        ok.check(ast);
        conclude.check(ast);
        assertEquals("bad script", assertThrows(GroovyValidationException.class, () -> error.check(ast)).getMessage());

        assertTrue(ok.and(ok).validate(ast).isValid());
        // A conclude result is not valid when joined by and.
        assertFalse(ok.and(conclude).validate(ast).isValid());
        assertEquals("bad script", error.and(unreachable).validate(ast).getErrorMessage());
        // Under or, a conclude result lets the other validation decide; two conclude results stay
        // invalid.
        assertTrue(conclude.or(ok).validate(ast).isValid());
        assertTrue(ok.or(unreachable).validate(ast).isValid());
        assertFalse(conclude.or(conclude).validate(ast).isValid());
        assertThrows(GroovyValidationException.class, () -> ok.and(error).check(ast));
        // A null partner is ignored.
        assertTrue(ok.and(null).validate(ast).isValid());
    }
}
