/*
 * Read-only view of a Groovy AnnotationNode giving its type, its named member values as read-only
 * expressions, and retention and target checks.
 */
package io.toro.martini;

import java.util.Map;
import java.util.Objects;

import org.codehaus.groovy.ast.AnnotationNode;

public class ReadOnlyAnnotationNode extends ReadOnlyASTNode {

    private final AnnotationNode annotationNode;

    ReadOnlyAnnotationNode(AnnotationNode annotationNode) {
        super(annotationNode);
        this.annotationNode = Objects.requireNonNull(annotationNode, "annotationNode is null");
    }

    public static ReadOnlyAnnotationNode of(AnnotationNode annotationNode) {
        // Returns null for null instead of letting the constructor throw.
        if (annotationNode == null) return null;
        return new ReadOnlyAnnotationNode(annotationNode);
    }

    private ReadOnlyClassNode getClassNode() {
        return ReadOnlyClassNode.of(annotationNode.getClassNode());
    }

    private Map<String, ReadOnlyExpression> getMembers() {
        return ToReadOnly.map(annotationNode.getMembers(), ReadOnlyExpression::of);
    }

    public ReadOnlyExpression getMember(String name) {
        // Wraps the value stored under name; AnnotationNode.getMember gives null for an absent
        // member, which is then passed to ReadOnlyExpression.of.
        return ReadOnlyExpression.of(annotationNode.getMember(name));
    }

    public Class getTypeClass() {
        return annotationNode.getClassNode().getTypeClass();
    }

    public boolean isBuiltIn() {
        // Always false, whatever annotation is wrapped.
        return false;
    }

    public boolean hasRuntimeRetention() {
        return annotationNode.hasRuntimeRetention();
    }

    public boolean hasSourceRetention() {
        return annotationNode.hasSourceRetention();
    }

    public boolean hasClassRetention() {
        return annotationNode.hasClassRetention();
    }

    public boolean isTargetAllowed(int target) {
        // target is a bit from AnnotationNode's target constants, such as METHOD_TARGET.
        return annotationNode.isTargetAllowed(target);
    }

}
