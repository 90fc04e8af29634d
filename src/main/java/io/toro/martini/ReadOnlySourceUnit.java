/*
 * Wraps a Groovy SourceUnit read-only. It exposes the unit's name, phase, source sample, reader
 * source, and the error collector's counts and messages. Objects the caller could modify are
 * copied: the compiler configuration, a new class loader and, for syntax errors and exceptions,
 * new exception objects. The reader-source wrapper is built once in the constructor and returned
 * on every call.
 */
package io.toro.martini;

import groovy.lang.GroovyClassLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Janitor;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.messages.Message;
import org.codehaus.groovy.control.messages.WarningMessage;
import org.codehaus.groovy.syntax.SyntaxException;

/**
 * This class is just a wrapper around a source unit and is designed to disallow mutation of the contained source unit.
 */
public class ReadOnlySourceUnit {

    /**
     * Package-private, so other code in this package can reach the raw source unit.
     */
    final SourceUnit sourceUnit;
    private final ReadOnlyReaderSource readerSource;

    ReadOnlySourceUnit(SourceUnit sourceUnit) {
        this.sourceUnit = Objects.requireNonNull(sourceUnit, "sourceUnit is null");
        // Null when the unit has no reader source, since ReadOnlyReaderSource.of maps null to
        // null.
        this.readerSource = ReadOnlyReaderSource.of(sourceUnit.getSource());
    }

    public static ReadOnlySourceUnit of(SourceUnit sourceUnit) {
        if (sourceUnit == null) {
            return null;
        }

        return new ReadOnlySourceUnit(sourceUnit);
    }

    public String getName() {
        return sourceUnit.getName();
    }

    private ReadOnlyReduction getCST() {
        return ReadOnlyReduction.of(sourceUnit.getCST());
    }

    private ReadOnlyModuleNode getAST() {
        return ReadOnlyModuleNode.of(sourceUnit.getAST());
    }

    public boolean failedWithUnexpectedEOF() {
        return sourceUnit.failedWithUnexpectedEOF();
    }

    public String getSample(int line, int column, Janitor janitor) {
        return sourceUnit.getSample(line, column, janitor);
    }

    public ReadOnlyReaderSource getSource() {
        return readerSource;
    }

    public CompilerConfiguration getConfiguration() {
        // Builds a new configuration from the unit's own, so settings changed by the caller do not
        // reach the unit.
        return new CompilerConfiguration(sourceUnit.getConfiguration());
    }

    public GroovyClassLoader getClassLoader() {
        // Each call creates a new GroovyClassLoader whose parent is the unit's class loader.
        return new GroovyClassLoader(sourceUnit.getClassLoader());
    }

    public int getPhase() {
        return sourceUnit.getPhase();
    }

    public String getPhaseDescription() {
        return sourceUnit.getPhaseDescription();
    }

    public boolean hasWarnings() {
        return sourceUnit.getErrorCollector().hasWarnings();
    }

    private List getWarnings() {
        // Copies the warnings into a new list and wraps it as unmodifiable, so later warnings
        // added to the collector do not show up in it.
        return Collections.unmodifiableList(new ArrayList<>(sourceUnit.getErrorCollector().getWarnings()));
    }

    private List getErrors() {
        return Collections.unmodifiableList(new ArrayList<>(sourceUnit.getErrorCollector().getErrors()));
    }

    public int getWarningCount() {
        return sourceUnit.getErrorCollector().getWarningCount();
    }

    /**
     * Counts come straight from the unit's error collector.
     */
    public int getErrorCount() {
        return sourceUnit.getErrorCollector().getErrorCount();
    }

    public WarningMessage getWarning(int index) {
        return sourceUnit.getErrorCollector().getWarning(index);
    }

    public Message getError(int index) {
        return sourceUnit.getErrorCollector().getError(index);
    }

    public Message getLastError() {
        return sourceUnit.getErrorCollector().getLastError();
    }

    public SyntaxException getSyntaxError(int index) {
        SyntaxException syntaxException = sourceUnit.getErrorCollector().getSyntaxError(index);
        // Builds a new exception with the same message, cause and position; the original message
        // is passed, since the constructor adds the position. It fails if no syntax error exists
        // at that index.
        return new SyntaxException(syntaxException.getOriginalMessage(), syntaxException.getCause(),
                syntaxException.getStartLine(), syntaxException.getStartColumn(), syntaxException.getEndLine(),
                syntaxException.getEndColumn());
    }

    public Exception getException(int index) {
        // The recorded exception becomes the cause of a new generic Exception, so callers reach it
        // through getCause.
        return new Exception(sourceUnit.getErrorCollector().getException(index));
    }
}
