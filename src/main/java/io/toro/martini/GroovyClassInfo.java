/*
 * Pairs a read-only class node with the path of the .class file it maps to under an output
 * directory.
 */
package io.toro.martini;

import java.nio.file.Path;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.groovy.ast.ClassNode;

public class GroovyClassInfo {

    /**
     * Splits a qualified class name at each literal dot.
     */
    private static final Pattern DOT_PATTERN = Pattern.compile("\\.");

    private final ReadOnlyClassNode readOnlyClassNode;
    private Path classFile;

    private GroovyClassInfo(ReadOnlyClassNode readOnlyClassNode, Path classFile) {
        this.readOnlyClassNode = readOnlyClassNode;
        this.classFile = classFile;
    }

    static GroovyClassInfo of(ClassNode classNode, Path classFileHome) {
        // quoteReplacement is needed because a backslash separator would otherwise be read as an
        // escape in the replacement string.
        String separator = Matcher.quoteReplacement(classFileHome.getFileSystem().getSeparator());
        String name = DOT_PATTERN.matcher(classNode.getName()).replaceAll(separator);
        // For a.b.Foo under /out with a / separator, the result is /out/a/b/Foo.class.
        Path classFile = classFileHome.resolve(name + ".class");
        return new GroovyClassInfo(ReadOnlyClassNode.of(classNode), classFile);
    }

    public ReadOnlyClassNode getClassNode() {
        return readOnlyClassNode;
    }

    public Path getClassFile() {
        return classFile;
    }

    /**
     * True when the node has an outer class.
     */
    public boolean isInnerClass() {
        return readOnlyClassNode.classNode.getOuterClass() != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GroovyClassInfo that = (GroovyClassInfo) o;
        // Equal only when both the class node and the file path match.
        return Objects.equals(readOnlyClassNode, that.readOnlyClassNode) &&
                Objects.equals(classFile, that.classFile);
    }

    @Override
    public int hashCode() {
        return Objects.hash(readOnlyClassNode, classFile);
    }

    @Override
    public String toString() {
        return "GroovyClassInfo{" +
                "readOnlyClassNode=" + readOnlyClassNode +
                ", classFile=" + classFile +
                '}';
    }
}
