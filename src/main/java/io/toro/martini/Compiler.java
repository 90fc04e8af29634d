/*
 * Extends Groovy's CompilationUnit to turn ClassNodes that are already built into bytecode on
 * demand, and to run a source only up to class generation to obtain its AST. generateClass runs
 * the optimizer and the verifier only when their marker members are absent, writes the class
 * through ASM, then recursively generates each inner class the generator reported and passes it to
 * the callback. All generateClass calls on one instance share a single GeneratorContext.
 */
package io.toro.martini;

import groovy.lang.GroovyClassLoader;

import groovyjarjarasm.asm.ClassVisitor;
import groovyjarjarasm.asm.ClassWriter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.function.BiConsumer;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.classgen.AsmClassGenerator;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.classgen.Verifier;
import org.codehaus.groovy.classgen.asm.MopWriter;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.OptimizerVisitor;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.tools.GroovyClass;

final class Compiler extends CompilationUnit {

    private final GeneratorContext context = new GeneratorContext(this.ast);

    private Compiler(CompilerConfiguration config, GroovyClassLoader loader) {
        super(config, null, loader);
    }

    static Compiler of(CompilerConfiguration config, GroovyClassLoader loader) {
        return new Compiler(config, loader);
    }

    GroovyClass generateClass(ClassNode classNode, SourceUnit source, BiConsumer<ClassNode, GroovyClass> innerClassGenCallback) {

        // __$swapInit is added at first optimizing phase. Its existence indicates "OptimizerVisitor" already done
        if (classNode.getDeclaredMethod("__$swapInit", Parameter.EMPTY_ARRAY) == null) {
            new OptimizerVisitor(this).visitClass(classNode, source);
        }

        // __$stMC is added at second optimizing phase. Its existence indicates "Verifier" already done
        if (classNode.getDeclaredField("__$stMC") == null) {
            new Verifier().visitClass(classNode);
        }

        ClassVisitor visitor = createClassVisitor();

        AsmClassGenerator generator = new AsmClassGenerator(source, context, visitor, source.getName());

        // MOP methods left by an earlier class generation have no code; the MOP writer adds them again
        for (MethodNode method : new ArrayList<>(classNode.getMethods())) {
            if (MopWriter.isMopMethod(method.getName()) && method.getCode() == null) {
                classNode.removeMethod(method);
            }
        }
        generator.visitClass(classNode);

        LinkedList<ClassNode> innerClasses = generator.getInnerClasses();

        // inner classes are generated in the order they were added (FIFO)
        while (!innerClasses.isEmpty()) {
            ClassNode innerClassNode = innerClasses.removeFirst();
            // Because of the recursion, an inner class's own inner classes are generated and
            // passed to the callback before that inner class is.
            GroovyClass groovyClass = generateClass(innerClassNode, source, innerClassGenCallback);
            innerClassGenCallback.accept(innerClassNode, groovyClass);
        }

        // The cast relies on createClassVisitor returning a ClassWriter. The bytes are read only
        // after every queued inner class has been generated.
        byte[] bytes = ((ClassWriter)visitor).toByteArray();
        GroovyClass groovyClass = new GroovyClass(classNode.getName(), bytes);
        // Every generated class, inner ones included through recursion, is also added to this
        // unit's class list.
        getClasses().add(groovyClass);
        return groovyClass;
    }

    ReadOnlyModuleNode generateAst(String name, String scriptText) {
        SourceUnit source = addSource(name, scriptText);
        // Compiles only up to class generation, after which the module is read from the source
        // unit.
        compile(CompilePhase.CLASS_GENERATION.getPhaseNumber());
        return ReadOnlyModuleNode.of(source.getAST());
    }
}
