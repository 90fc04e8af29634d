/*
 * Creates a ClassNode that redirects to an existing node but reports its own name: the given name,
 * qualified with the original's package when it has one. The name is kept in a field of the
 * anonymous subclass, so setName renames only the new node. Inner classes are always read from the
 * original, and the source position is copied from it.
 */
package io.toro.martini;

import java.util.Iterator;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.InnerClassNode;

final class ClassNodeRedirector {

    static ClassNode redirect(ClassNode original, String name) {
        // For an original a.b.Foo and name Foo the result is a.b.Foo; with no package it is just
        // Foo.
        final String newName = original.hasPackageName() ? original.getPackageName() + "." + name : name;
        final ClassNode cn = new ClassNode(newName, original.getModifiers(), original.getSuperClass()) {
            private String name = newName;

            @Override
            public String getName() {
                return name;
            }

            @Override
            public String setName(String name) {
                this.name = name;
                return name;
            }

            @Override
            public void setRedirect(ClassNode classNode) {
                this.isPrimaryNode = false;
                super.setRedirect(classNode);
            }

            @Override
            public Iterator<InnerClassNode> getInnerClasses() {
                return original.getInnerClasses();
            }
        };
        cn.setRedirect(original);
        cn.setSourcePosition(original);
        return cn;
    }
}
