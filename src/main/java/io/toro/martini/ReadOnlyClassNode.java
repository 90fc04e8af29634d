/*
 * Wraps a Groovy compiler ClassNode and exposes queries on it without handing out the mutable node
 * itself. Most methods pass straight through to the wrapped node. Plain values come back as they
 * are, and returned AST nodes are wrapped in the matching ReadOnly type through that type's of
 * factory or ToReadOnly.map. Two lookups are cached per wrapper: the module wrapper and the
 * GScript built from the node, and removeGScript drops the GScript so it is built again. Equality
 * and hashing combine the wrapped node's own equals with its source span, and equals also accepts
 * a raw ClassNode.
 */
package io.toro.martini;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.ResolveVisitor;
import org.codehaus.groovy.transform.ASTTransformation;

public class ReadOnlyClassNode extends ReadOnlyASTNode {

	/**
	 * Package-private so sibling wrappers and the overloads here that take a ReadOnlyClassNode can
	 * reach the raw node. It is set once and the constructor check keeps it from being null.
	 */
	final ClassNode classNode;
	/**
	 * Filled lazily by getModule. It stays null until then, and also while the class has no
	 * module, in which case each call asks the raw node again.
	 */
	private ReadOnlyModuleNode moduleNode;
	/**
	 * Cache for getGScript, where null means not built yet; removeGScript puts it back into that
	 * state.
	 */
	private GScript gScript;

	/**
	 * Package-private: outside code goes through of, which turns null into null, whereas a null
	 * argument here fails the requireNonNull check with a NullPointerException.
	 */
	ReadOnlyClassNode(ClassNode classNode) {
		super(classNode);
		this.classNode = Objects.requireNonNull(classNode, "classNode is null");
	}

	/**
	 * Each call creates a new wrapper, so two wrappers of the same node are different objects that
	 * still compare equal through equals, because they share the raw node and its source span.
	 */
	public static ReadOnlyClassNode of(ClassNode classNode) {
		return classNode == null ? null : new ReadOnlyClassNode(classNode);
	}

	/** package access */
	GScript getGScript() {
		// Built on first use and reused after that. If GScript.of yields null, nothing is cached
		// and the next call tries again.
		if (gScript != null) {
			return gScript;
		}
		gScript = GScript.of(classNode);
		return gScript;
	}

	/** package access */
	void removeGScript() {
		// The next getGScript call rebuilds the script from the class node as it stands at that
		// moment.
		gScript = null;
	}

	/**
	 * Matches against the resolver's default import packages; only classes directly in one of them
	 * count, not ones in their subpackages.
	 */
	public boolean isImportedByDefault() {
		return findDefaultImport(classNode.getName());
	}

	private boolean findDefaultImport(String className) {
		for (var defaultImport : ResolveVisitor.DEFAULT_IMPORTS) {
			// A name matches when it begins with a default-import prefix and its last dot is the
			// prefix's final character. For java.util.List and the prefix java.util., the last dot
			// is at index 9 and the prefix length is 10, so 9 == 10 - 1 and it matches. For
			// java.util.concurrent.Future, the last dot is at 20, so that prefix fails and the
			// loop tries the next one.
			if (className.startsWith(defaultImport) && className.lastIndexOf('.') == defaultImport.length() - 1) {
				return true;
			}
		}
		return false;
	}

	private ReadOnlyClassNode redirect() {
		// When the raw node has no redirect, Groovy's redirect returns the node itself, so the
		// result wraps the same node again.
		return ReadOnlyClassNode.of(classNode.redirect());
	}

	public boolean isSyntheticPublic() {
		return classNode.isSyntheticPublic();
	}

	private List<ReadOnlyFieldNode> getFields() {
		return ToReadOnly.map(classNode.getFields(), ReadOnlyFieldNode::of);
	}

	private List<ReadOnlyClassNode> getInterfaces() {
		return ToReadOnly.map(classNode.getInterfaces(), ReadOnlyClassNode::of);
	}

	private List<ReadOnlyMixinNode> getMixins() {
		return ToReadOnly.map(classNode.getMixins(), ReadOnlyMixinNode::of);
	}

	public List<ReadOnlyMethodNode> getMethods() {
		return ToReadOnly.map(classNode.getMethods(), ReadOnlyMethodNode::of);
	}

	private List<ReadOnlyMethodNode> getAbstractMethods() {
		return ToReadOnly.map(classNode.getAbstractMethods(), ReadOnlyMethodNode::of);
	}

	/**
	 * Unlike getMethods, which lists only what this node declares, the raw call gathers methods
	 * from the superclasses and interfaces as well.
	 */
	public List<ReadOnlyMethodNode> getAllDeclaredMethods() {
		return ToReadOnly.map(classNode.getAllDeclaredMethods(), ReadOnlyMethodNode::of);
	}

	private Set<ReadOnlyClassNode> getAllInterfaces() {
		return ToReadOnly.map(classNode.getAllInterfaces(), ReadOnlyClassNode::of);
	}

	private Map<String, ReadOnlyMethodNode> getDeclaredMethodsMap() {
		return ToReadOnly.map(classNode.getDeclaredMethodsMap(), ReadOnlyMethodNode::of);
	}

	public String getName() {
		return classNode.getName();
	}

	public String getUnresolvedName() {
		return classNode.getUnresolvedName();
	}

	public int getModifiers() {
		return classNode.getModifiers();
	}

	private List<ReadOnlyPropertyNode> getProperties() {
		return ToReadOnly.map(classNode.getProperties(), ReadOnlyPropertyNode::of);
	}

	public List<ReadOnlyConstructorNode> getDeclaredConstructors() {
		return ToReadOnly.map(classNode.getDeclaredConstructors(), ReadOnlyConstructorNode::of);
	}

	private ReadOnlyConstructorNode getDeclaredConstructor(Parameter[] parameters) {
		return ReadOnlyConstructorNode.of(classNode.getDeclaredConstructor(parameters));
	}

	private ReadOnlyModuleNode getModule() {
		if (moduleNode == null) {
			moduleNode = ReadOnlyModuleNode.of(classNode.getModule());
		}
		return moduleNode;
	}

	private ReadOnlyPackageNode getPackage() {
		return ReadOnlyPackageNode.of(classNode.getPackage());
	}

	private Map<String, ReadOnlyFieldNode> getFieldIndex() {
		return ToReadOnly.map(classNode.getFieldIndex(), ReadOnlyFieldNode::of);
	}

	public boolean hasProperty(String propertyName) {
		return classNode.hasProperty(propertyName);
	}

	private ReadOnlyPropertyNode getProperty(String propertyName) {
		return ReadOnlyPropertyNode.of(classNode.getProperty(propertyName));
	}

	/**
	 * Only methods this class declares are considered; hasMethod below also looks at superclasses.
	 */
	public boolean hasDeclaredMethod(String name, Parameter[] parameters) {
		return classNode.hasDeclaredMethod(name, parameters);
	}

	public boolean hasMethod(String name, Parameter[] parameters) {
		return classNode.hasMethod(name, parameters);
	}

	private ReadOnlyFieldNode getDeclaredField(String name) {
		return ReadOnlyFieldNode.of(classNode.getDeclaredField(name));
	}

	private ReadOnlyFieldNode getField(String name) {
		return ReadOnlyFieldNode.of(classNode.getField(name));
	}

	private ReadOnlyFieldNode getOuterField(String name) {
		return ReadOnlyFieldNode.of(classNode.getOuterField(name));
	}

	/**
	 * Public and non-final so ReadOnlyInnerClassNode can override it with the lookup from its
	 * InnerClassNode.
	 */
	public ReadOnlyClassNode getOuterClass() {
		return ReadOnlyClassNode.of(classNode.getOuterClass());
	}

	private List<ReadOnlyClassNode> getOuterClasses() {
		return ToReadOnly.map(classNode.getOuterClasses(), ReadOnlyClassNode::of);
	}

	private List<ReadOnlyStatement> getObjectInitializerStatements() {
		return ToReadOnly.map(classNode.getObjectInitializerStatements(), ReadOnlyStatement::of);
	}

	private List<ReadOnlyMethodNode> getDeclaredMethods(String name) {
		return ToReadOnly.map(classNode.getDeclaredMethods(name), ReadOnlyMethodNode::of);
	}

	private ReadOnlyMethodNode getDeclaredMethod(String name, Parameter[] parameters) {
		return ReadOnlyMethodNode.of(classNode.getDeclaredMethod(name, parameters));
	}

	private List<ReadOnlyMethodNode> getMethods(String name) {
		return ToReadOnly.map(classNode.getMethods(name), ReadOnlyMethodNode::of);
	}

	private ReadOnlyMethodNode getMethod(String name, Parameter[] parameters) {
		return ReadOnlyMethodNode.of(classNode.getMethod(name, parameters));
	}

	public boolean isDerivedFrom(ClassNode type) {
		return classNode.isDerivedFrom(type);
	}

	/**
	 * The argument is unwrapped through its package-private field, so a null wrapper throws
	 * NullPointerException here, while the raw-ClassNode overload above hands null straight to
	 * Groovy.
	 */
	public boolean isDerivedFrom(ReadOnlyClassNode type) {
		return classNode.isDerivedFrom(type.classNode);
	}

	public boolean isDerivedFromGroovyObject() {
		return classNode.isDerivedFromGroovyObject();
	}

	public boolean implementsInterface(ClassNode classNode) {
		// The parameter shadows the field, so the wrapped node has to be reached through this.
		return this.classNode.implementsInterface(classNode);
	}

	public boolean implementsInterface(ReadOnlyClassNode classNode) {
		return this.classNode.implementsInterface(classNode.classNode);
	}

	public boolean declaresInterface(ClassNode classNode) {
		return this.classNode.declaresInterface(classNode);
	}

	public boolean declaresInterface(ReadOnlyClassNode classNode) {
		return this.classNode.declaresInterface(classNode.classNode);
	}

	private ReadOnlyClassNode getSuperClass() {
		return ReadOnlyClassNode.of(classNode.getSuperClass());
	}

	private ReadOnlyClassNode getUnresolvedSuperClass() {
		// Defaults useRedirect to true, so the unresolved superclass is read from the redirect
		// target.
		return getUnresolvedSuperClass(true);
	}

	private ReadOnlyClassNode getUnresolvedSuperClass(boolean useRedirect) {
		return ReadOnlyClassNode.of(classNode.getUnresolvedSuperClass(useRedirect));
	}

	private List<ReadOnlyClassNode> getUnresolvedInterfaces() {
		return getUnresolvedInterfaces(true);
	}

	private List<ReadOnlyClassNode> getUnresolvedInterfaces(boolean useRedirect) {
		return ToReadOnly.map(classNode.getUnresolvedInterfaces(useRedirect), ReadOnlyClassNode::of);
	}

	private ReadOnlyCompileUnit getCompileUnit() {
		return ReadOnlyCompileUnit.of(classNode.getCompileUnit());
	}

	public String getPackageName()  {
		return classNode.getPackageName();
	}

	public String getNameWithoutPackage() {
		return classNode.getNameWithoutPackage();
	}

	private ReadOnlyMethodNode getGetterMethod(String getterName) {
		// Defaults searchSuperClasses to true, so the getter may be found in a superclass.
		return getGetterMethod(getterName, true);
	}

	private ReadOnlyMethodNode getGetterMethod(String getterName, boolean searchSuperClasses) {
		return ReadOnlyMethodNode.of(classNode.getGetterMethod(getterName, searchSuperClasses));
	}

	private ReadOnlyMethodNode getSetterMethod(String setterName) {
		return ReadOnlyMethodNode.of(classNode.getSetterMethod(setterName));
	}

	private ReadOnlyMethodNode getSetterMethod(String setterName, boolean voidOnly) {
		return ReadOnlyMethodNode.of(classNode.getSetterMethod(setterName, voidOnly));
	}

	public boolean isStaticClass() {
		return classNode.isStaticClass();
	}

	public boolean isScriptBody() {
		return classNode.isScriptBody();
	}

	public boolean isScript() {
		return classNode.isScript();
	}

	public boolean hasPossibleMethod(String name, Expression arguments) {
		return classNode.hasPossibleMethod(name, arguments);
	}

	private ReadOnlyMethodNode tryFindPossibleMethod(String name, Expression arguments) {
		return ReadOnlyMethodNode.of(classNode.tryFindPossibleMethod(name, arguments));
	}

	public boolean hasPossibleStaticMethod(String name, Expression arguments) {
		return classNode.hasPossibleStaticMethod(name, arguments);
	}

	public boolean isInterface() {
		return classNode.isInterface();
	}

	public boolean isAbstract() {
		return classNode.isAbstract();
	}

	public boolean isResolved() {
		return classNode.isResolved();
	}

	public boolean isArray() {
		return classNode.isArray();
	}

	public ReadOnlyClassNode getComponentType() {
		return ReadOnlyClassNode.of(classNode.getComponentType());
	}

	public Class getTypeClass() {
		return classNode.getTypeClass();
	}

	public boolean hasPackageName() {
		return classNode.hasPackageName();
	}

	public boolean isAnnotated() {
		return classNode.isAnnotated();
	}

	private List<ReadOnlyGenericsType> getGenericsTypes() {
		return ToReadOnly.map(classNode.getGenericsTypes(), ReadOnlyGenericsType::of);
	}

	public boolean isGenericsPlaceHolder() {
		return classNode.isGenericsPlaceHolder();
	}

	public boolean isUsingGenerics() {
		return classNode.isUsingGenerics();
	}

	private ReadOnlyClassNode getPlainNodeReference() {
		return ReadOnlyClassNode.of(classNode.getPlainNodeReference());
	}

	public boolean isAnnotationDefinition() {
		return classNode.isAnnotationDefinition();
	}

	private List<ReadOnlyAnnotationNode> getAnnotations() {
		return ToReadOnly.map( classNode.getAnnotations(), ReadOnlyAnnotationNode::of);
	}

	private List<ReadOnlyAnnotationNode> getAnnotations( ClassNode type) {
		return ToReadOnly.map( classNode.getAnnotations(type), ReadOnlyAnnotationNode::of);
	}

	private List<ReadOnlyAnnotationNode> getAnnotations( ReadOnlyClassNode type) {
		return ToReadOnly.map( classNode.getAnnotations(type.classNode), ReadOnlyAnnotationNode::of);
	}

	private Map<Class<? extends ASTTransformation>, Set<ReadOnlyASTNode>> getTransforms(CompilePhase phase) {
		// The transform map's values are sets of raw AST nodes. A nested map call turns each set
		// into base wrappers, while the map's key type stays the transformation classes.
		return ToReadOnly.map( classNode.getTransforms(phase),
							   nodes -> ToReadOnly.map(nodes, ReadOnlyASTNode::of));
	}

	public boolean isEnum() {
		return classNode.isEnum();
	}

	public Iterator<ReadOnlyInnerClassNode> getInnerClasses() {
		// Inner classes are wrapped as ReadOnlyInnerClassNode, which extends this class and also
		// gives the anonymous flag and a copied variable scope.
		return ToReadOnly.map(classNode.getInnerClasses(), ReadOnlyInnerClassNode::of);
	}

	public boolean isRedirectNode() {
		return classNode.isRedirectNode();
	}

	@Override
	public String getText() {
		return classNode.getText();
	}

	public String toString( boolean showRedirect) {
		return classNode.toString(showRedirect);
	}

	@Override
	public String toString() {
		return classNode.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// A wrapper and a raw ClassNode both reduce to the same comparison, so a wrapper equals
		// the raw node it holds.
		if (obj instanceof ReadOnlyClassNode) {
			return compareClassNode(((ReadOnlyClassNode) obj).classNode);
		}
		if (obj instanceof ClassNode) {
			return compareClassNode((ClassNode) obj);
		}
		return false;
	}

	private boolean compareClassNode( ClassNode otherClassNode) {
		var samePosition = classNode.getLineNumber() == otherClassNode.getLineNumber()
				&& classNode.getLastLineNumber() == otherClassNode.getLastLineNumber()
				&& classNode.getColumnNumber() == otherClassNode.getColumnNumber()
				&& classNode.getLastColumnNumber() == otherClassNode.getLastColumnNumber();
		return classNode.equals(otherClassNode) && samePosition;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the inputs that equals compares, so any two wrappers that are equal
		// produce the same hash.
		return Objects.hash(classNode.hashCode(),
							classNode.getLineNumber(),
							classNode.getLastLineNumber(),
							classNode.getColumnNumber(),
							classNode.getLastColumnNumber());
	}

}
