/*
 * Wraps a Groovy CompileUnit for read access. Class and module lookups return ReadOnly wrappers,
 * or null when the factory is given null. The configuration and class loader are handed out as
 * newly constructed objects built from the unit's own, never as the unit's instances.
 */
package io.toro.martini;

import groovy.lang.GroovyClassLoader;

import java.security.CodeSource;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.codehaus.groovy.ast.CompileUnit;
import org.codehaus.groovy.control.CompilerConfiguration;

public class ReadOnlyCompileUnit {

	/**
	 * Package-private so other wrappers in this package can reach the raw unit; never null once
	 * constructed.
	 */
	final CompileUnit compileUnit;

	ReadOnlyCompileUnit(CompileUnit compileUnit) {
		this.compileUnit = Objects.requireNonNull(compileUnit, "compileUnit is null");
	}

	public static ReadOnlyCompileUnit of(CompileUnit compileUnit) {
		return compileUnit == null ? null : new ReadOnlyCompileUnit(compileUnit);
	}

	private List<ReadOnlyModuleNode> getModules() {
		return ToReadOnly.map( compileUnit.getModules(), ReadOnlyModuleNode::of);
	}

	private ReadOnlyClassNode getClass(String name) {
		return ReadOnlyClassNode.of(compileUnit.getClass(name));
	}

	private List<ReadOnlyClassNode> getClasses() {
		return ToReadOnly.map(compileUnit.getClasses(), node -> ReadOnlyClassNode.of(node));
	}

	public CompilerConfiguration getConfig() {
		// Builds a new CompilerConfiguration from the unit's configuration on every call, so
		// callers receive that new object rather than the instance the unit holds.
		return new CompilerConfiguration(compileUnit.getConfig());
	}

	public GroovyClassLoader getClassLoader() {
		// Each call creates a new GroovyClassLoader with the unit's loader as its parent, so
		// classes defined through it do not go into the unit's own loader.
		return new GroovyClassLoader(compileUnit.getClassLoader());
	}

	public CodeSource getCodeSource() {
		return compileUnit.getCodeSource();
	}

	private ReadOnlySourceUnit getScriptSourceLocation(String className) {
		return ReadOnlySourceUnit.of(compileUnit.getScriptSourceLocation(className));
	}

	public boolean hasClassNodeToCompile() {
		return compileUnit.hasClassNodeToCompile();
	}

	public Iterator<String> iterateClassNodeToCompile() {
		// Each class name is passed through String::new, so the iterator yields new String objects
		// rather than the unit's own.
		return ToReadOnly.map(compileUnit.iterateClassNodeToCompile(), String::new);
	}

	private ReadOnlyClassNode getGeneratedInnerClass(String name) {
		return ReadOnlyClassNode.of(compileUnit.getGeneratedInnerClass(name));
	}

	private Map<String, ReadOnlyInnerClassNode> getGeneratedInnerClasses() {
		return ToReadOnly.map(compileUnit.getGeneratedInnerClasses(), ReadOnlyInnerClassNode::of);
	}

}
