/*
 * Turns a compiled script class, or a script ClassNode compiled on the spot, into something that
 * can be run many times. Building from a ClassNode first validates it. It then compiles the node
 * with a Compiler into a fresh GroovyClassLoader whose parent is the compile unit's loader,
 * defining inner classes as the callback receives them and the main class last.
 */
package io.toro.martini;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;
import groovy.lang.GroovyObjectSupport;
import groovy.lang.Script;
import groovy.util.DelegatingScript;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.CompileUnit;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.tools.GroovyClass;

/**
 * Wraps a compiled script class; each run gets a script of its own, and an empty binding of its own
 * when no binding is passed.
 */
public final class GScript {

    /**
     * Signature of main(String[] args), used by validate to accept a non-script class that
     * declares one.
     */
    private static final Parameter[] ARGS_PARAM = {new Parameter(ClassHelper.makeWithoutCaching(String[].class), "args") };
    private static final GroovyObject DEFAULT_DELEGATE = new GroovyObjectSupport() {};
    private final Class<?> clazz;

    private GScript(Class<?> clazz) {
        this.clazz = Objects.requireNonNull(clazz, "clazz is null");
    }

    public static GScript of(Class<?> clazz) {
        return new GScript(clazz);
    }

    static GScript of(ClassNode cn) {
        try {
            validate(cn);
        } catch (GScriptException e) {
            // Validation failures become unchecked here; the public validate reports them as
            // GScriptException instead.
            throw new IllegalArgumentException(e);
        }

        CompileUnit ast = cn.getCompileUnit();
        GroovyClassLoader loader = new GroovyClassLoader(ast.getClassLoader());
        Compiler compiler = Compiler.of(ast.getConfig(), loader);
        SourceUnit source = compiler.addSource(cn.getModule().getContext());
        // Holds the names already defined in the loader. Seeding it with the main class's name
        // stops the callback from defining that name, and a repeat callback for the same inner
        // class is ignored.
        Set<String> definedClass = new HashSet<>();
        definedClass.add(cn.getName());
        GroovyClass groovyClass = compiler.generateClass(cn, source, (innerClassNode, innerGroovyClass) -> {
            if (definedClass.contains(innerClassNode.getName())) {
                return;
            }
            loader.defineClass(innerClassNode.getName(), innerGroovyClass.getBytes());
            definedClass.add(innerClassNode.getName());
        });
        return GScript.of(loader.defineClass(groovyClass.getName(), groovyClass.getBytes()));
    }

    public static void validate(ReadOnlyClassNode classNode) throws GScriptException {
        validate(classNode.classNode);
    }

    private static void validate(ClassNode classNode) throws GScriptException {
        ClassNode unexpectedClass = null;
        // A class passes this check if it is a script or has main(String[] args).
        if (!classNode.isScript() && !classNode.hasMethod("main", ARGS_PARAM)) {
            unexpectedClass = classNode;
        }

        ModuleNode ast = classNode.getModule();
        Iterator<ClassNode> it = ast.getClasses().listIterator();
        // Any other class in the same module fails validation and replaces an earlier failure from
        // the check above, so the error names the extra class.
        while (it.hasNext()) {
            ClassNode cn = it.next();
            if (!ast.getMainClassName().equals(cn.getName())) {
                unexpectedClass = cn;
                break;
            }
        }
        if (unexpectedClass != null) {
            throw new GScriptException(ReadOnlyASTNode.of(unexpectedClass), ReadOnlyClassNode.of(unexpectedClass), "Unexpected class declaration");
        }
    }

    public <T> T run() {
        return run(null, null);
    }

    public <T> T run(Binding binding) {
        return run(binding, null);
    }

    @SuppressWarnings("unchecked")
    public <T> T run(Binding binding, Supplier<Object> delegate) {
        // A script is created per run, so runs share no variables or state.
        Script script = InvokerHelper.createScript(clazz, binding != null ? binding : new Binding());
        // Only a DelegatingScript gets a delegate: the supplier's result, fetched for each run, or
        // a shared empty GroovyObjectSupport when no supplier is given.
        if (script instanceof DelegatingScript) {
            ((DelegatingScript) script).setDelegate(delegate != null ? delegate.get() : DEFAULT_DELEGATE);
        }
        return (T) script.run();
    }
}
