/*
 * Presents a ClassNode used as a mixin through the ReadOnlyClassNode view, adding only a factory
 * that returns null for null input.
 */
package io.toro.martini;

import org.codehaus.groovy.ast.ClassNode;

public class ReadOnlyMixinNode extends ReadOnlyClassNode {

    ReadOnlyMixinNode(ClassNode mixinNode) {
        super(mixinNode);
    }

    public static ReadOnlyMixinNode of(ClassNode mixinNode) {
        if (mixinNode == null) {
            return null;
        }

        return new ReadOnlyMixinNode(mixinNode);
    }
}
