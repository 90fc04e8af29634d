/*
 * Read-only view of a Groovy AnnotatedNode that adds annotation queries, the declaring class and
 * the synthetic and source-position flags to the base wrapper; annotations and the declaring class
 * come back as read-only wrappers.
 */
package io.toro.martini;

import java.util.List;
import java.util.Objects;

import org.codehaus.groovy.ast.AnnotatedNode;
import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.InnerClassNode;

public class ReadOnlyAnnotatedNode extends ReadOnlyASTNode {

    private final AnnotatedNode annotatedNode;

    ReadOnlyAnnotatedNode(AnnotatedNode annotatedNode) {
        super(annotatedNode);
        this.annotatedNode = Objects.requireNonNull(annotatedNode, "annotatedNode is null");
    }

    public List<ReadOnlyAnnotationNode> getAnnotations() {
        return ToReadOnly.map(annotatedNode.getAnnotations(), ReadOnlyAnnotationNode::of);
    }

    public List<ReadOnlyAnnotationNode> getAnnotations(ClassNode type) {
        return ToReadOnly.map(annotatedNode.getAnnotations(type), ReadOnlyAnnotationNode::of);
    }

    /**
     * Precondition: at least one annotation; with none the index is -1 and List.get throws
     * IndexOutOfBoundsException.
     */
    public ReadOnlyAnnotationNode getLastAnnotation() {
        AnnotationNode annotation = annotatedNode.getAnnotations()
                .get(annotatedNode.getAnnotations().size() - 1);
        return ReadOnlyAnnotationNode.of(annotation);
    }

    public boolean hasAnnotation(Class annotation) {
        // Looks annotations up by a ClassNode built from the given class; a null lookup result
        // counts as absent.
        List<AnnotationNode> annotations = annotatedNode.getAnnotations(new ClassNode(annotation));
        return annotations != null && !annotations.isEmpty();
    }

    public boolean hasAnnotations() {
        return !annotatedNode.getAnnotations().isEmpty();
    }

    public boolean isSynthetic() {
        return annotatedNode.isSynthetic();
    }

    public ReadOnlyClassNode getDeclaringClass() {
        return ReadOnlyClassNode.of(annotatedNode.getDeclaringClass());
    }

    public boolean isFromAnonymousInnerClass() {
        // A null declaring class or one that is not an inner class yields false, because
        // instanceof rejects both.
        if (!(annotatedNode.getDeclaringClass() instanceof InnerClassNode)) return false;
        InnerClassNode classNode = ((InnerClassNode) annotatedNode.getDeclaringClass());
        return classNode.isAnonymous();
    }

    public boolean hasNoRealSourcePosition() {
        return annotatedNode.hasNoRealSourcePosition();
    }
}
