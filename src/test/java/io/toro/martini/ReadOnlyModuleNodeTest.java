/*
 * Checks the read-only AST views returned by resolveAst. Tests walk from the module to classes,
 * methods, parameters, annotations, imports and inner classes, and run the usage queries with and
 * without a class filter. They also check that every returned collection or iterator refuses
 * changes. Each test resolves a fresh script and asserts only on names.
 */
package io.toro.martini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.junit.jupiter.api.Test;

class ReadOnlyModuleNodeTest {

    /**
     * Drops classes reported as imported by default, such as the java.lang and java.util types in
     * the tests below.
     */
    static final Predicate<ReadOnlyClassNode> NOT_DEFAULT = c -> !c.isImportedByDefault();

    final GroovyCompilerEngineImpl engine = new GroovyCompilerEngineImpl(
            new CompilerConfiguration(), getClass().getClassLoader());

    static List<String> names(List<ReadOnlyClassNode> classes) {
        return classes.stream().map(ReadOnlyClassNode::getName).collect(Collectors.toList());
    }

    @Test
    void walksTheReadOnlyViews() {
        ReadOnlyModuleNode module = engine.resolveAst("Shop", "import java.util.concurrent.atomic.AtomicLong\n"
                + "import java.util.function.*\n"
                + "import static java.lang.Math.max\n"
                + "class Shop {\n"
                + "    @Deprecated\n"
                + "    String label(String name, int count) { name * max(count, 1) }\n"
                + "    static class Item { }\n"
                + "}", true);

        ReadOnlyClassNode shop = module.getMainClassNode();
        // The main class comes first, then its nested class.
        assertEquals(List.of("Shop", "Shop$Item"), names(module.getClasses()));
        ReadOnlyMethodNode label = shop.getMethods().stream()
                .filter(m -> m.getName().equals("label")).findFirst().orElseThrow();
        // Parameter types come back as names, with a primitive given as int.
        assertEquals(List.of("java.lang.String", "int"),
                label.getParameters().stream().map(ReadOnlyParameter::getTypeName).collect(Collectors.toList()));
        assertTrue(label.hasAnnotation(Deprecated.class));
        assertEquals(1, label.getAnnotations().size());
        assertEquals("java.util.concurrent.atomic.AtomicLong", module.getImports().get(0).getClassName());
        assertEquals("java.lang.Math", module.getStaticImports().get("max").getClassName());
        // A star import names no single type, so its type name is null.
        assertNull(module.getStarImports().get(0).getTypeNameWithoutPackage());
        Iterator<ReadOnlyInnerClassNode> inner = shop.getInnerClasses();
        ReadOnlyInnerClassNode item = inner.next();
        assertEquals("Shop", item.getOuterClass().getName());
        // The nested class reports no variable scope here.
        assertNull(item.getVariableScope());
        assertFalse(inner.hasNext());

        // Each view blocks changes, including remove through the inner-class iterator.
        assertThrows(UnsupportedOperationException.class, () -> module.getImports().clear());
        assertThrows(UnsupportedOperationException.class, () -> label.getParameters().remove(0));
        assertThrows(UnsupportedOperationException.class, () -> module.getStaticImports().clear());
        assertThrows(UnsupportedOperationException.class, () -> shop.getInnerClasses().remove());
    }

    @Test
    void answersModuleQueries() {
        ReadOnlyModuleNode module = engine.resolveAst("Query",
                "def pick(List<String> xs) { xs[0] }\ndef c = { it }\nnew StringBuilder('x')", true);

        List<String> all = names(module.getAllClassesUsage());
        assertTrue(all.containsAll(List.of("java.lang.StringBuilder", "Query")), all.toString());
        // StringBuilder, List and String are all imported by default, so the filter leaves only
        // the script class.
        assertEquals(List.of("Query"), names(module.getAllClassesUsage(NOT_DEFAULT)));
        assertEquals(Set.of("Query", "Query$_run_closure1"),
                module.getAllClasses().stream().map(ReadOnlyClassNode::getName).collect(Collectors.toSet()));
        Set<String> methods = module.getAllMethods().stream().map(ReadOnlyMethodNode::getName).collect(Collectors.toSet());
        // getAllMethods keeps the methods the script declares and its run method but not
        // getBinding, which the declared-methods query does report.
        assertTrue(methods.containsAll(Set.of("pick", "run")) && !methods.contains("getBinding"), methods.toString());
        assertTrue(module.getAllDeclaredMethods().stream().anyMatch(m -> m.getName().equals("getBinding")));
        Path home = Path.of("classes");
        // Class files are placed directly under the given home path, one per class, with no
        // package directories for an unpackaged script.
        assertEquals(Set.of(home.resolve("Query.class"), home.resolve("Query$_run_closure1.class")),
                module.getAllGroovyClassInfos(home).stream().map(GroovyClassInfo::getClassFile).collect(Collectors.toSet()));
    }

    @Test
    void collectsTheTypesAClassUses() {
        List<String> used = names(engine.resolveAst("Rules", "class Rules {\n"
                + "    Map<String, List<BigDecimal>> table\n"
                + "    Thread[][] threads\n"
                + "    int count\n"
                + "    def <T extends Number> T first(List<? super Integer> xs, T t) { t }\n"
                + "    @Deprecated void check(Object o) {\n"
                + "        def r = (Runnable) o\n"
                + "        try { } catch (IOException e) { }\n"
                + "        for (Locale l : []) { }\n"
                + "        def c = { -> }\n"
                + "    }\n"
                + "}", true).getAllClassesUsage());

        // Types are gathered from field generics, array components, type-parameter bounds,
        // wildcards, casts, catch clauses, loop variables and annotations.
        assertTrue(used.containsAll(List.of("java.util.Map", "java.lang.String", "java.util.List", "java.math.BigDecimal",
                "java.lang.Thread", "java.lang.Number", "java.lang.Integer", "java.lang.Runnable", "java.io.IOException",
                "java.util.Locale", "java.lang.Deprecated", "Rules")), used.toString());
        // Primitives and array descriptors starting with [ never appear; Thread[][] shows up as
        // java.lang.Thread.
        assertFalse(used.contains("int"), used.toString());
        assertTrue(used.stream().noneMatch(name -> name.startsWith("[")), used.toString());
    }

    @Test
    void subpackagesOfDefaultImportsAreNotImportedByDefault() {
        ReadOnlyModuleNode module = engine.resolveAst("Atomic",
                "def a = new java.util.concurrent.atomic.AtomicInteger(1)\nnew ArrayList()", true);

        // java.util is imported by default but its subpackage java.util.concurrent.atomic is not,
        // so only AtomicInteger survives the filter.
        List<String> used = names(module.getAllClassesUsage(NOT_DEFAULT));
        assertTrue(used.contains("java.util.concurrent.atomic.AtomicInteger"), used.toString());
        assertFalse(used.contains("java.util.ArrayList"), used.toString());
    }

    @Test
    void importsPassThroughTheFilter() {
        ReadOnlyModuleNode module = engine.resolveAst("Imports", "import java.util.List\n"
                + "import java.util.concurrent.atomic.AtomicLong\n"
                + "import static java.lang.Math.max\n"
                + "import static java.util.Collections.*\n"
                + "max(1, 2)", true);

        // Explicit imports are filtered too: java.util.List, java.lang.Math and
        // java.util.Collections drop out while AtomicLong stays, after the script class.
        assertEquals(List.of("Imports", "java.util.concurrent.atomic.AtomicLong"),
                names(module.getAllClassesUsage(NOT_DEFAULT)));
        assertTrue(names(module.getAllClassesUsage()).containsAll(
                List.of("java.util.List", "java.lang.Math", "java.util.Collections")));
    }
}
