/*
 * Wraps a Groovy PackageNode read-only and exposes its name and text. of returns null for a null
 * node, and the private constructor rejects null.
 */
package io.toro.martini;

import java.util.Objects;

import org.codehaus.groovy.ast.PackageNode;

public class ReadOnlyPackageNode extends ReadOnlyAnnotatedNode {

    private final PackageNode packageNode;

    private ReadOnlyPackageNode(PackageNode packageNode) {
        super(packageNode);
        this.packageNode = Objects.requireNonNull(packageNode, "packageNode is null");
    }

    public static ReadOnlyPackageNode of(PackageNode packageNode) {
        if (packageNode == null) {
            return null;
        }

        return new ReadOnlyPackageNode(packageNode);
    }

    public String getName() {
        return packageNode.getName();
    }

    @Override
    public String getText() {
        return packageNode.getText();
    }
}
