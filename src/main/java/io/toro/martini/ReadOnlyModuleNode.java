/*
 * Gives a read-only view of a Groovy ModuleNode: its classes, methods, imports, package and source
 * unit, plus results gathered across every class the module lists. The constructor resolves the
 * main class node and the source-unit wrapper once. Every other query is recomputed from the
 * wrapped node on each call. getAllClassesUsage runs a ClassNodeUsageCollector over each listed
 * class, then appends the types of regular, static and static-star imports that pass isInvisible
 * and the caller's filter.
 */
package io.toro.martini;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.ImportNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.ModuleNode;

/**
 * This class is just a wrapper around a module node and is designed to disallow mutation of the contained module node.
 */
public class ReadOnlyModuleNode extends ReadOnlyASTNode {

    /**
     * Package-private, so other code in this package can reach the raw module node directly.
     */
    final ModuleNode moduleNode;
    private final ReadOnlyClassNode mainClassNode;
    private final ReadOnlySourceUnit context;

    /**
     * Looks up the main class by name in the module's compile unit. If that unit has no class with
     * that name, the lookup yields null and the next constructor throws NullPointerException.
     */
    private ReadOnlyModuleNode(ModuleNode moduleNode) {
        this(moduleNode, moduleNode.getUnit().getClass(moduleNode.getMainClassName()));
    }

    private ReadOnlyModuleNode(ModuleNode moduleNode, ClassNode mainClassNode) {
        super(moduleNode);
        this.moduleNode = Objects.requireNonNull(moduleNode, "moduleNode is null");
        // The main class is wrapped once here, and getMainClassNode returns this same instance on
        // every call.
        this.mainClassNode = ReadOnlyClassNode.of(Objects.requireNonNull(mainClassNode, "mainClassNode is null"));
        // Null when the module has no source unit, because ReadOnlySourceUnit.of maps null to
        // null.
        this.context = ReadOnlySourceUnit.of(moduleNode.getContext());
    }

    public static ReadOnlyModuleNode of(ModuleNode moduleNode) {
        if (moduleNode == null) {
            return null;
        }

        return new ReadOnlyModuleNode(moduleNode);
    }

    /**
     * Lets code in this package supply the main class directly and skip the name lookup; a null
     * class still throws in the constructor.
     */
    static ReadOnlyModuleNode of(ModuleNode moduleNode, ClassNode classNode) {
        if (moduleNode == null) {
            return null;
        }

        return new ReadOnlyModuleNode(moduleNode, classNode);
    }

    public ReadOnlyClassNode getMainClassNode() {
        return mainClassNode;
    }

    /**
     * Starts with the main class's info, read through the package-visible classNode field, then
     * adds the inner classes of each class the module lists. The classes themselves are added only
     * when one of them is the main class.
     */
    public Set<GroovyClassInfo> getAllGroovyClassInfos(Path classFilesHome) {
        Set<GroovyClassInfo> infos = new HashSet<>();
        infos.add(GroovyClassInfo.of(getMainClassNode().classNode, classFilesHome));

        for (ClassNode classNode : moduleNode.getClasses()) {
            classNode.getInnerClasses().forEachRemaining(inner -> infos.add(GroovyClassInfo.of(inner, classFilesHome)));
        }

        return infos;
    }

    /**
     * For each listed class, the class and then each of its inner classes are added, each in a
     * freshly built wrapper.
     */
    public Set<ReadOnlyClassNode> getAllClasses() {
        Set<ReadOnlyClassNode> classNodes = new HashSet<>();
        for (ClassNode classNode : moduleNode.getClasses()) {
            classNodes.add(ReadOnlyClassNode.of(classNode));
            classNode.getInnerClasses().forEachRemaining(inner -> classNodes.add(ReadOnlyClassNode.of(inner)));
        }

        return classNodes;
    }

    /**
     * Methods come from each listed class's getAllDeclaredMethods; the inner classes of those
     * classes are not visited here.
     */
    public Set<ReadOnlyMethodNode> getAllDeclaredMethods() {
        Set<ReadOnlyMethodNode> methodNodes = new HashSet<>();
        for (ClassNode classNode : moduleNode.getClasses()) {
            for (MethodNode methodNode : classNode.getAllDeclaredMethods())
                methodNodes.add(ReadOnlyMethodNode.of(methodNode));
        }

        return methodNodes;
    }

    /**
     * Same walk as getAllDeclaredMethods, but it takes each class's getMethods list instead.
     */
    public Set<ReadOnlyMethodNode> getAllMethods() {
        Set<ReadOnlyMethodNode> methodNodes = new HashSet<>();
        for (ClassNode classNode : moduleNode.getClasses()) {
            for (MethodNode methodNode : classNode.getMethods())
                methodNodes.add(ReadOnlyMethodNode.of(methodNode));
        }

        return methodNodes;
    }

    /**
     * Find all classes that are a dependency to any class within this module node.
     *
     * @return a list of class nodes that this module node depends on
     */
    public List<ReadOnlyClassNode> getAllClassesUsage() {
        // Delegates to the filtered overload with a filter that accepts every class.
        return getAllClassesUsage(classNode -> true);
    }

    /**
     * Find all classes that are a dependency to any class within this module node that match the filter.
     * @param filter - a filter used to limit return value of this method
     *
     * @return a list of class nodes that matches the filter and this module node depends on
     */
    public List<ReadOnlyClassNode> getAllClassesUsage(Predicate<ReadOnlyClassNode> filter) {
        // The collector is built with the filter, so usages are filtered while each class is
        // visited. The imports below are then checked against the same filter on their own.
        ClassNodeUsageCollector collector = new ClassNodeUsageCollector(filter);
        for (ClassNode classNode : moduleNode.getClasses()) {
            collector.visitClass(classNode);
        }

        // Import types that match the filter are appended after the collected usages without
        // removing duplicates, so a class can appear more than once.
        List<ReadOnlyClassNode> dependencies = new ArrayList<>(collector.getClassesUsage());
        for (ImportNode importNode : moduleNode.getImports()) {
            // isInvisible is checked first, so the filter sees only import types that pass it. A
            // matching type is wrapped once for the test and again when added.
            if (!isInvisible(importNode.getType()) && filter.test(ReadOnlyClassNode.of(importNode.getType())))
                dependencies.add(ReadOnlyClassNode.of(importNode.getType()));
        }

        // Only the values of the static-import map are read, each being an ImportNode whose type
        // is tested as above.
        for (ImportNode importNode : moduleNode.getStaticImports().values()) {
            if (!isInvisible(importNode.getType()) && filter.test(ReadOnlyClassNode.of(importNode.getType())))
                dependencies.add(ReadOnlyClassNode.of(importNode.getType()));
        }

        for (ImportNode importNode : moduleNode.getStaticStarImports().values()) {
            if (!isInvisible(importNode.getType()) && filter.test(ReadOnlyClassNode.of(importNode.getType())))
                dependencies.add(ReadOnlyClassNode.of(importNode.getType()));
        }

        return dependencies;
    }

    private ReadOnlyBlockStatement getStatementBlock() {
        return ReadOnlyBlockStatement.of(moduleNode.getStatementBlock());
    }

    private List<ReadOnlyMethodNode> getMethods() {
        return ToReadOnly.map(moduleNode.getMethods(), ReadOnlyMethodNode::of);
    }

    public List<ReadOnlyClassNode> getClasses() {
        return ToReadOnly.map(moduleNode.getClasses(), ReadOnlyClassNode::of);
    }

    public List<ReadOnlyImportNode> getImports() {
        return ToReadOnly.map(moduleNode.getImports(), ReadOnlyImportNode::of);
    }

    public List<ReadOnlyImportNode> getStarImports() {
        return ToReadOnly.map(moduleNode.getStarImports(), ReadOnlyImportNode::of);
    }

    private ReadOnlyClassNode getImportType(String alias) {
        return ReadOnlyClassNode.of(moduleNode.getImportType(alias));
    }

    public ReadOnlyImportNode getImport(String alias) {
        return ReadOnlyImportNode.of(moduleNode.getImport(alias));
    }

    public String getPackageName() {
        return moduleNode.getPackageName();
    }

    public ReadOnlyPackageNode getPackage() {
        return ReadOnlyPackageNode.of(moduleNode.getPackage());
    }

    public boolean hasPackageName() {
        return moduleNode.hasPackageName();
    }

    public boolean hasPackage() {
        return moduleNode.hasPackage();
    }

    /**
     * Returns the wrapper built in the constructor rather than wrapping the source unit again.
     */
    public ReadOnlySourceUnit getContext() {
        return context;
    }

    public String getDescription() {
        return moduleNode.getDescription();
    }

    private ReadOnlyCompileUnit getUnit() {
        return ReadOnlyCompileUnit.of(moduleNode.getUnit());
    }

    private ReadOnlyClassNode getScriptClassDummy() {
        return ReadOnlyClassNode.of(moduleNode.getScriptClassDummy());
    }

    public boolean isEmpty() {
        return moduleNode.isEmpty();
    }

    public boolean hasImportsResolved() {
        return moduleNode.hasImportsResolved();
    }

    /**
     * Each ImportNode in the map is converted through ReadOnlyImportNode.of by ToReadOnly.map.
     */
    public Map<String, ReadOnlyImportNode> getStaticImports() {
        return ToReadOnly.map(moduleNode.getStaticImports(), ReadOnlyImportNode::of);
    }

    public Map<String, ReadOnlyImportNode> getStaticStarImports() {
        return ToReadOnly.map(moduleNode.getStaticStarImports(), ReadOnlyImportNode::of);
    }

    public String getMainClassName() {
        return moduleNode.getMainClassName();
    }
}
