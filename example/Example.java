import groovy.lang.Binding;

import io.toro.martini.GroovyClassInfo;
import io.toro.martini.GroovyCompilerEngineImpl;

import java.nio.file.Files;
import java.nio.file.Path;

import org.codehaus.groovy.control.CompilerConfiguration;

/**
 * Evaluates the script text given as the first argument with name=value bindings from the others and
 * prints the result, compiles it into a temporary directory and prints the class files written, then
 * prints the classes its AST uses.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        GroovyCompilerEngineImpl engine = new GroovyCompilerEngineImpl(
                new CompilerConfiguration(), Example.class.getClassLoader());
        // The script text is required as the first argument; it is evaluated, compiled and
        // resolved under the class name "Example".
        String script = args[0];

        Binding binding = new Binding();
        for (int i = 1; i < args.length; i++) {
            // Limit 2 keeps later '=' signs in the value, so "a=b=c" binds a to "b=c"; every
            // argument after the script needs an '='.
            String[] pair = args[i].split("=", 2);
            binding.setVariable(pair[0], pair[1]);
        }
        Object result = engine.evaluate("Example", script, binding, true);
        System.out.println(result);

        Path target = Files.createTempDirectory("example-classes");
        for (GroovyClassInfo info : engine.compile("Example", script, target, true)) {
            System.out.println("wrote " + info.getClassFile());
        }

        System.out.println("uses " + engine.resolveAst("Example", script, true).getAllClassesUsage());
    }
}
