/*
 * Wraps a Groovy GenericsType, such as a type parameter or a wildcard, for read access. Its bounds
 * and type come back as ReadOnlyClassNode wrappers, while the name and the placeholder, resolved
 * and wildcard flags pass through unchanged.
 */
package io.toro.martini;

import java.util.List;
import java.util.Objects;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.GenericsType;

public class ReadOnlyGenericsType extends ReadOnlyASTNode {

	private final GenericsType genericsType;

	ReadOnlyGenericsType(GenericsType genericsType) {
		super(genericsType);
		this.genericsType = Objects.requireNonNull(genericsType, "genericsType is null");
	}

	public static ReadOnlyGenericsType of(GenericsType genericsType) {
		return genericsType == null ? null : new ReadOnlyGenericsType(genericsType);
	}

	private ReadOnlyClassNode getType() {
		return ReadOnlyClassNode.of(genericsType.getType());
	}

	public List<ReadOnlyClassNode> getUpperBounds() {
		// Upper bounds are each wrapped as ReadOnlyClassNode; the single lower bound is wrapped
		// the same way by getLowerBound.
		return ToReadOnly.map( genericsType.getUpperBounds(), ReadOnlyClassNode::of);
	}

	public String getName() {
		return genericsType.getName();
	}

	public boolean isPlaceholder() {
		return genericsType.isPlaceholder();
	}

	public boolean isResolved() {
		return genericsType.isResolved();
	}

	public boolean isWildcard() {
		return genericsType.isWildcard();
	}

	public ReadOnlyClassNode getLowerBound() {
		return ReadOnlyClassNode.of(genericsType.getLowerBound());
	}

	/**
	 * Takes a raw ClassNode rather than a wrapper, and passes it unchanged to Groovy's
	 * compatibility check.
	 */
	public boolean isCompatibleWith( ClassNode type) {
		return genericsType.isCompatibleWith( type);
	}

	@Override
	public String toString() {
		// Delegates so the text matches the raw generics type's own string form.
		return genericsType.toString();
	}

}
