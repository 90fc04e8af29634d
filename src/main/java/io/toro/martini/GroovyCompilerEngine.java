/*
 * Contract for a Groovy engine that takes a script as text, a path or a reader. It offers four
 * kinds of work: writing classes to a destination, evaluating with a binding, resolving the AST,
 * and preparing a reusable runnable.
 */
package io.toro.martini;

import groovy.lang.Binding;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.util.List;

import org.codehaus.groovy.control.CompilationFailedException;

/**
 * Compiles, evaluates, resolves or loads Groovy scripts from text, readers or paths; the cacheable
 * flag is passed to every operation.
 */
public interface GroovyCompilerEngine {

    /**
     * Each returned GroovyClassInfo pairs a class node with a class file path; GroovyClassInfo.of
     * derives such paths from dotted class names under a directory.
     */
    List<GroovyClassInfo> compile(String scriptName, String scriptText, Path destination, boolean cacheable) throws CompilationFailedException;

    List<GroovyClassInfo> compile(Path script, Path destination, boolean cacheable) throws CompilationFailedException, IOException;

    List<GroovyClassInfo> compile(String scriptName, Reader scriptReader, Path destination, boolean cacheable) throws CompilationFailedException, IOException;

    <T> T evaluate(String scriptName, String scriptText, Binding binding, boolean cacheable) throws CompilationFailedException;

    <T> T evaluate(Path script, Binding binding, boolean cacheable) throws CompilationFailedException, IOException;

    <T> T evaluate(String scriptName, Reader scriptReader, Binding binding, boolean cacheable) throws CompilationFailedException, IOException;

    /**
     * The result is a read-only module tree, of the kind Compiler.generateAst yields after
     * compiling up to class generation.
     */
    ReadOnlyModuleNode resolveAst(String scriptName, String scriptText, boolean cacheable) throws CompilationFailedException;

    /**
     * Takes no script name, unlike the overload above.
     */
    ReadOnlyModuleNode resolveAst(String scriptText, boolean cacheable) throws CompilationFailedException;

    ReadOnlyModuleNode resolveAst(Path script, boolean cacheable) throws CompilationFailedException, IOException;

    ReadOnlyModuleNode resolveAst(String scriptName, Reader scriptReader, boolean cacheable) throws CompilationFailedException, IOException;

    ReadOnlyModuleNode resolveAst(Reader scriptReader, boolean cacheable) throws CompilationFailedException, IOException;

    /**
     * Returns a GScript, whose run methods take an optional Binding and an optional delegate
     * supplier.
     */
    GScript parseAsRunnable(String scriptName, String scriptText, boolean cacheable) throws CompilationFailedException;

    GScript parseAsRunnable(Path script, boolean cacheable) throws CompilationFailedException, IOException;

    GScript parseAsRunnable(String scriptName, Reader scriptReader, boolean cacheable) throws CompilationFailedException, IOException;

}
