/*
 * Wraps a Groovy Expression; the of factory turns null into null, and the private constructor
 * rejects null.
 */
package io.toro.martini;

import java.util.Objects;

import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.ExpressionTransformer;

public class ReadOnlyExpression {

	private final Expression expression;

	private ReadOnlyExpression(Expression expression) {
		this.expression = Objects.requireNonNull(expression, "expression is null");
	}

	public static ReadOnlyExpression of(Expression expression) {
		return expression == null ? null : new ReadOnlyExpression( expression);
	}

	/**
	 * The transformer's result is returned raw and unwrapped. With Groovy transformers this may be
	 * a new expression or the original one.
	 */
	public Expression transformExpression(ExpressionTransformer transformer) {
		return expression.transformExpression( transformer);
	}

	public String getText() {
		return expression.getText();
	}

	/**
	 * The expression's type is wrapped as a ReadOnlyClassNode, or null when the expression has no
	 * type node.
	 */
	private ReadOnlyClassNode getType() {
		return ReadOnlyClassNode.of(expression.getType());
	}

}
