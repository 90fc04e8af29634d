/*
 * Walks a Groovy class's AST and records the class types it refers to, as ReadOnlyClassNode values
 * that pass a caller-supplied filter. Most visit overrides let the base visitor walk the children
 * first and then add the types found there: supertypes, parameter, return, field, cast, catch,
 * loop, constructor-call and class-literal types, annotations, and the type of a method call's
 * target. Types pass through addClassNodesAndGenericsTypes, which strips array dimensions, and
 * addGenericsType, which recurses into type arguments and bounds. addClassNode applies the final
 * skips and the filter.
 */
package io.toro.martini;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.AnnotatedNode;
import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.ClassCodeVisitorSupport;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.ConstructorNode;
import org.codehaus.groovy.ast.FieldNode;
import org.codehaus.groovy.ast.GenericsType;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.expr.ArrayExpression;
import org.codehaus.groovy.ast.expr.CastExpression;
import org.codehaus.groovy.ast.expr.ClassExpression;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.ConstructorCallExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.CatchStatement;
import org.codehaus.groovy.ast.stmt.ForStatement;
import org.codehaus.groovy.control.SourceUnit;

final class ClassNodeUsageCollector extends ClassCodeVisitorSupport {

    /**
     * Decides which types are kept; it is given the ReadOnlyClassNode wrapper, not the raw node.
     */
    private final Predicate<ReadOnlyClassNode> filter;
    /**
     * Duplicates collapse according to ReadOnlyClassNode equality. getClassesUsage hands out this
     * same set, so it keeps growing with each further visit.
     */
    private final Set<ReadOnlyClassNode> classesUsage = new HashSet<>();

    ClassNodeUsageCollector(Predicate<ReadOnlyClassNode> filter) {
        this.filter = Objects.requireNonNull(filter, "filter is null");
    }

    @Override
    protected SourceUnit getSourceUnit() {
        // This visitor has no source unit, so any base-class path that asks for one fails at once
        // with AssertionError.
        throw new AssertionError("Not allowed to call because there's no sourceUnit here");
    }

    public Set<ReadOnlyClassNode> getClassesUsage() {
        return classesUsage;
    }

    @Override
    public void visitClass(ClassNode node) {
        // For a script body only the generated run() method is visited, so the script class's
        // other members are not walked. Other classes get the full base-class walk.
        if (node.isScript() && node.isScriptBody()) {
            visitMethod(node.getMethod("run", Parameter.EMPTY_ARRAY));
        } else {
            super.visitClass(node);
        }
        // After the body, the class's own type parameters, its superclass and interfaces as
        // written (before resolution), and the class itself are recorded.
        addGenericsType(node.getGenericsTypes());
        addClassNodesAndGenericsTypes(node.getUnresolvedSuperClass());
        addClassNodesAndGenericsTypes(node.getUnresolvedInterfaces());
        addClassNode(node);
    }

    @Override
    public void visitConstructor(ConstructorNode node) {
        super.visitConstructor(node);
        // Parameters declared without a type are skipped because they carry no written type
        // reference.
        for (Parameter parameter : node.getParameters()) {
            if (!parameter.isDynamicTyped()) {
                addClassNodesAndGenericsTypes(parameter.getType());
            }
        }
        // The declaring class is recorded here as well as in visitClass, so visiting a constructor
        // on its own still records it.
        addClassNode(node.getDeclaringClass());
    }

    @Override
    public void visitField(FieldNode node) {
        super.visitField(node);
        addClassNodesAndGenericsTypes(node.getType());
    }

    @Override
    public void visitMethod(MethodNode node) {
        super.visitMethod(node);
        // Follows the same rule as parameters: a def return type adds nothing. The method's own
        // type parameters and their bounds are recorded at the end.
        if (!node.isDynamicReturnType()) {
            addClassNodesAndGenericsTypes(node.getReturnType());
        }
        for (Parameter parameter : node.getParameters()) {
            if (!parameter.isDynamicTyped()) {
                addClassNodesAndGenericsTypes(parameter.getType());
            }
        }
        addGenericsType(node.getGenericsTypes());
    }

    @Override
    public void visitClassExpression(ClassExpression expression) {
        super.visitClassExpression(expression);
        addClassNode(getCorrectLocation(expression.getType(), expression));
    }

    // for annotation types
    @Override
    public void visitAnnotations(AnnotatedNode node) {
        super.visitAnnotations(node);

        for (AnnotationNode annotationNode : node.getAnnotations()) {
            if (ReadOnlyASTNode.isInvisible(annotationNode)) {
                continue;
            }
            addClassNode(getCorrectLocation(annotationNode.getClassNode(), annotationNode));
        }
    }

    @Override
    public void visitConstructorCallExpression(ConstructorCallExpression call) {
        super.visitConstructorCallExpression(call);
        addClassNodesAndGenericsTypes(call.getType());
    }

    @Override
    public void visitVariableExpression(VariableExpression expression) {
        // Only the declared origin type is recorded, and the base visitor is not called here.
        if (!expression.isDynamicTyped()) {
            addClassNodesAndGenericsTypes(expression.getOriginType());
        }
    }

    @Override
    public void visitArrayExpression(ArrayExpression expression) {
        super.visitArrayExpression(expression);
        addClassNodesAndGenericsTypes(expression.getType());
    }

    @Override
    public void visitCastExpression(CastExpression expression) {
        super.visitCastExpression(expression);
        addClassNodesAndGenericsTypes(expression.getType());
    }

    @Override
    public void visitCatchStatement(CatchStatement statement) {
        super.visitCatchStatement(statement);
        addClassNodesAndGenericsTypes(statement.getExceptionType());
    }

    @Override
    public void visitForLoop(ForStatement forLoop) {
        super.visitForLoop(forLoop);
        addClassNodesAndGenericsTypes(forLoop.getVariableType());
    }

    @Override
    public void visitMethodCallExpression(MethodCallExpression call) {
        super.visitMethodCallExpression(call);

        Expression expression = call.getObjectExpression();

        if (expression instanceof VariableExpression || expression instanceof CastExpression) {
            // these types are already collected by their own visit methods
        } else {
            // collect the type of the object expression, positioned at the expression itself
            ClassNode classNode = ClassNodeRedirector.redirect(expression.getType(), expression.getType().getNameWithoutPackage());
            classNode.setSourcePosition(expression);
            addClassNodesAndGenericsTypes(classNode);
        }
    }

    @Override
    public void visitClosureExpression(ClosureExpression expression) {
        super.visitClosureExpression(expression);
        // A closure declared as { -> } has null parameters.
        if (!expression.isParameterSpecified()) {
            return;
        }
        for (Parameter parameter : expression.getParameters()) {
            if (!parameter.isDynamicTyped()) {
                addClassNodesAndGenericsTypes(parameter.getType());
            }
        }
    }

    /**
     * Final gate for every recorded type. Resolved primitives such as int are dropped first;
     * isResolved is checked before getTypeClass is asked. Nodes marked invisible are dropped next,
     * then anything the filter rejects.
     */
    private void addClassNode(ClassNode node) {
        if (node.isResolved() && node.getTypeClass().isPrimitive()) {
            return;
        }
        if (ReadOnlyASTNode.isInvisible(node)) {
            return;
        }
        ReadOnlyClassNode readOnlyClassNode = ReadOnlyClassNode.of(node);
        if (!filter.test(readOnlyClassNode)) {
            return;
        }
        classesUsage.add(readOnlyClassNode);
    }

    /**
     * Walks type arguments recursively. A concrete argument, such as the String in List<String>,
     * is recorded together with its own arguments. For a placeholder such as T or a wildcard, only
     * the lower and upper bounds that are not themselves placeholders are recorded and descended
     * into. A null array means there are no generics.
     */
    private void addGenericsType(GenericsType... genericsTypes) {
        if (genericsTypes == null) {
            return;
        }
        for (GenericsType genericsType : genericsTypes) {
            if (!genericsType.isPlaceholder() && !genericsType.isWildcard()) {
                addClassNode(genericsType.getType());
                addGenericsType(genericsType.getType().getGenericsTypes());
                continue;
            }

            ClassNode lowerBound = genericsType.getLowerBound();
            if (lowerBound != null && !lowerBound.isGenericsPlaceHolder()) {
                addClassNode(lowerBound);
                addGenericsType(lowerBound.getGenericsTypes());
            }

            ClassNode[] upperBounds = genericsType.getUpperBounds();
            // With no upper bounds declared, nothing more is done for this argument.
            if (upperBounds == null) {
                continue;
            }

            for (ClassNode upperBound : upperBounds) {
                if (!upperBound.isGenericsPlaceHolder()) {
                    addClassNode(upperBound);
                    addGenericsType(upperBound.getGenericsTypes());
                }
            }
        }
    }

    private void addClassNodesAndGenericsTypes(ClassNode... nodes) {
        for (ClassNode node : nodes) {
            // Placeholders such as T name no concrete class, so they are skipped entirely.
            if (node.isGenericsPlaceHolder()) {
                continue;
            }
            // Arrays are recorded by their element type: String[][] is reduced to String before it
            // is added and its generics are walked.
            final ClassNode raw = getRawType(node);
            addClassNode(raw);
            addGenericsType(raw.getGenericsTypes());
        }
    }

    private static ClassNode getRawType(ClassNode node) {
        while (node.isArray()) {
            node = node.getComponentType();
        }
        return node;
    }

    /**
     * Used for class literals and annotation types. A visible node is returned unchanged.
     */
    private ClassNode getCorrectLocation(ClassNode classNode, ASTNode astNode) {
        if (ReadOnlyASTNode.isInvisible(classNode)) {
            // invisible nodes have no usable position; redirect and position at the referencing node
            ClassNode fixedClassNode = ClassNodeRedirector.redirect(classNode, classNode.getNameWithoutPackage());
            fixedClassNode.setSourcePosition(astNode);

            return fixedClassNode;
        }
        return classNode;
    }
}
