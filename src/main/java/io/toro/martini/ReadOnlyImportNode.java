/*
 * Wraps a Groovy ImportNode. The imported type is wrapped once at construction and served from
 * that field, while every other query reads the raw node on each call.
 */
package io.toro.martini;

import java.util.Objects;

import org.codehaus.groovy.ast.ImportNode;

public class ReadOnlyImportNode  extends ReadOnlyAnnotatedNode {

	/**
	 * Package-private so other wrappers in this package can reach the raw import.
	 */
	final ImportNode importNode;
	private final ReadOnlyClassNode type;

	ReadOnlyImportNode(ImportNode importNode) {
		super( importNode);
		this.importNode = Objects.requireNonNull( importNode, "importNode is null");
		// Wrapped once, so getType returns the same wrapper every time, and it stays null when the
		// import carries no type.
		this.type = ReadOnlyClassNode.of( importNode.getType());
	}

	public static ReadOnlyImportNode of(ImportNode importNode) {
		return importNode == null ? null : new ReadOnlyImportNode( importNode);
	}

	public String getTypeNameWithoutPackage() {
		// Reads straight from the raw type rather than the cached view; a star import has no type.
		return importNode.getType() == null ? null : importNode.getType().getNameWithoutPackage();
	}

	@Override
	public String getText() {
		return importNode.getText();
	}

	public String getPackageName() {
		return importNode.getPackageName();
	}

	public String getFieldName() {
		return importNode.getFieldName();
	}

	public boolean isStar() {
		return importNode.isStar();
	}

	public boolean isStatic() {
		return importNode.isStatic();
	}

	public String getAlias() {
		return importNode.getAlias();
	}

	public ReadOnlyClassNode getType() {
		return type;
	}

	public String getClassName() {
		return importNode.getClassName();
	}

}
