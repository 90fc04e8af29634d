/*
 * Exercises GroovyCompilerEngineImpl end to end: scripts given as text, files and readers are
 * compiled into class files, evaluated, parsed into reusable GScript objects and resolved into
 * ASTs. The resulting classes are loaded back from the target directory to check their behaviour
 * and timestamps. Several tests compile the same text twice under different names to observe what
 * the engine's caches share. Others change engine settings such as the source loader and cache key
 * generator, then observe their effect.
 */
package io.toro.martini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import groovy.lang.Binding;
import groovy.util.DelegatingScript;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GroovyCompilerEngineTest {

    /**
     * One script yields four classes: the script class, its closure, Outer and Outer$In; run with
     * n = 4 it returns 4 * 2 + 1 = 9.
     */
    static final String SCRIPT = "class Outer { static class In { int twice(int x) { x * 2 } } }\n"
            + "def c = { y -> y + 1 }\n"
            + "c(new Outer.In().twice(n as int))";

    /**
     * JUnit creates a new test instance per method by default, so each test starts with an engine
     * whose cache is empty.
     */
    final GroovyCompilerEngineImpl engine = newEngine(new CompilerConfiguration());

    @TempDir
    Path dir;

    static GroovyCompilerEngineImpl newEngine(CompilerConfiguration config) {
        return new GroovyCompilerEngineImpl(config, GroovyCompilerEngineTest.class.getClassLoader());
    }

    static Binding binding(String name, Object value) {
        Binding binding = new Binding();
        binding.setVariable(name, value);
        return binding;
    }

    /**
     * Collected into a TreeSet so comparisons against Set.of ignore order and duplicates.
     */
    static Set<String> names(List<GroovyClassInfo> infos) {
        return infos.stream().map(info -> info.getClassNode().getName()).collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Each call builds a new loader over the target directory with the test loader as parent, so
     * Groovy runtime classes still resolve and loading a name twice gives separate Class objects.
     */
    Class<?> load(Path target, String name) throws Exception {
        return new URLClassLoader(new URL[]{target.toUri().toURL()}, getClass().getClassLoader()).loadClass(name);
    }

    @Test
    void compilesFromTextFileAndReader() throws Exception {
        Path file = Files.writeString(dir.resolve("FromFile.groovy"), SCRIPT);
        Path text = Files.createDirectory(dir.resolve("text"));
        Path fromFile = Files.createDirectory(dir.resolve("file"));
        Path fromReader = Files.createDirectory(dir.resolve("reader"));

        List<GroovyClassInfo> infos = engine.compile("FromText", SCRIPT, text, false);
        assertEquals(Set.of("FromText", "FromText$_run_closure1", "Outer", "Outer$In"), names(infos));
        // The directory holds exactly one file per returned info, so compile writes nothing beyond
        // what it reports.
        try (var written = Files.list(text)) {
            assertEquals(infos.size(), written.count());
        }
        for (GroovyClassInfo info : infos) {
            assertTrue(Files.isRegularFile(info.getClassFile()), info.toString());
            assertEquals(info.getClassNode().getName().contains("$"), info.isInnerClass(), info.toString());
        }
        assertTrue(names(engine.compile(file, fromFile, false)).contains("FromFile"));
        assertTrue(Files.isRegularFile(fromFile.resolve("FromFile.class")));
        engine.compile("FromReader", new StringReader(SCRIPT), fromReader, false);
        assertTrue(Files.isRegularFile(fromReader.resolve("FromReader.class")));

        // A target that is a regular file rather than a directory is refused.
        assertThrows(IllegalArgumentException.class, () -> engine.compile("X", SCRIPT, file, false));
    }

    @Test
    void compilesCachedAstUnderAnotherName() throws Exception {
        engine.compile("First", "n * 3", dir, true);
        // The pause makes a freshly taken timestamp differ from the first one, so equal stamps
        // below show that the second compile reused the cached AST rather than stamping anew.
        Thread.sleep(5);
        List<GroovyClassInfo> infos = engine.compile("Second", "n * 3", dir, true);

        assertEquals(Set.of("Second"), names(infos));
        assertTrue(Files.isRegularFile(dir.resolve("Second.class")));
        // the reused AST still carries the field stamped by the first compile
        assertEquals(ClassTimestampAdder.getTimestamp(load(dir, "First")),
                ClassTimestampAdder.getTimestamp(load(dir, "Second")));
        Object result = GScript.of(load(dir, "Second")).run(binding("n", 5));
        // With n = 5 the script returns 5 * 3 = 15.
        assertEquals(15, result);

        String withClass = "class Helper { static int two() { 2 } }\nHelper.two() * n";
        Path renamed = Files.createDirectory(dir.resolve("renamed"));
        engine.compile("Third", withClass, dir, true);
        // Only the script class takes the new name; Helper keeps its declared name and is written
        // into the new directory.
        assertEquals(Set.of("Fourth", "Helper"), names(engine.compile("Fourth", withClass, renamed, true)));
        assertTrue(Files.isRegularFile(renamed.resolve("Helper.class")));
    }

    @Test
    void evaluatesFromTextFileAndReader() throws Exception {
        String script = "def c = { y -> y + 1 }\nc(n as int)";
        Path file = Files.writeString(dir.resolve("Named.groovy"), "this.class.name + n");

        assertEquals(4, (Integer) engine.evaluate("Text", script, binding("n", 3), true));
        // The file name without its extension becomes the class name, so the script yields "Named"
        // + 1 = "Named1".
        assertEquals("Named1", engine.evaluate(file, binding("n", 1), true));
        // The binding holds the string "5"; n as int gives 5 and the closure adds 1.
        assertEquals(6, (Integer) engine.evaluate("Reader", new StringReader(script), binding("n", "5"), false));
        // A syntax error surfaces as CompilationFailedException rather than as a result.
        assertThrows(CompilationFailedException.class, () -> engine.evaluate("Bad", "def x = (", new Binding(), true));
    }

    @Test
    void runsParsedScriptRepeatedly() throws Exception {
        GScript script = engine.parseAsRunnable("Counter", "binding.hasVariable('n') ? n + 1 : 'none'", true);
        assertEquals("none", script.run());
        assertEquals(2, (Integer) script.run(binding("n", 1)));
        assertEquals(3, (Integer) script.run(binding("n", 2)));
        // The binding passed to one run is not kept for the next: a run without a binding sees no
        // n, and a variable assigned by another script does not leak into this one.
        assertEquals("none", script.run());
        engine.parseAsRunnable("Setter", "n = 7", true).run();
        assertEquals("none", script.run());

        CompilerConfiguration config = new CompilerConfiguration();
        config.setScriptBaseClass(DelegatingScript.class.getName());
        GScript delegating = newEngine(config).parseAsRunnable("Delegating", "shout(word)", true);
        // With DelegatingScript as base class, the supplier gives the delegate, so shout resolves
        // to its method and the call returns HI.
        Object shouted = delegating.run(binding("word", "hi"), () -> new Object() {
            public String shout(String s) {
                return s.toUpperCase();
            }
        });
        assertEquals("HI", shouted);

        engine.compile("Loaded", SCRIPT, dir, true);
        // The class written by compile can be wrapped by GScript.of and run like a parsed script.
        assertEquals(9, (Integer) GScript.of(load(dir, "Loaded")).run(binding("n", 4)));
    }

    @Test
    void superCallsWorkInClassesGeneratedFromTheCachedAst() throws Exception {
        // super.toString() must reach Object.toString, whose result starts with the class name and
        // @, even in classes generated from the cached AST.
        String text = "String toString() { 'Sup:' + super.toString().startsWith('Sup@') }\ntoString()";
        assertEquals("Sup:true", engine.evaluate("Sup", text, new Binding(), true));
        engine.compile("Sup", text, dir, true);
        assertEquals("Sup:true", GScript.of(load(dir, "Sup")).run());
    }

    @Test
    void resolvesAstFromEverySource() throws Exception {
        Path file = Files.writeString(dir.resolve("OnDisk.groovy"), "1 + 1");
        // The default name is used by the resolveAst overloads that take no class name.
        engine.setDefaultClassName("Default");

        assertEquals("ByName", engine.resolveAst("ByName", "1 + 1", true).getMainClassNode().getName());
        assertEquals("Default", engine.resolveAst("1 + 1", true).getMainClassNode().getName());
        assertEquals("OnDisk", engine.resolveAst(file, true).getMainClassNode().getName());
        assertEquals("Read", engine.resolveAst("Read", new StringReader("1 + 1"), true).getMainClassNode().getName());
        assertEquals("Default", engine.resolveAst(new StringReader("2 + 2"), true).getMainClassNode().getName());

        String classOnly = "class Plain { static void main(String[] args) {} }";
        engine.resolveAst("Plain", classOnly, true);
        // With only a class declaration the main class is that class, so asking for another name
        // still returns Plain.
        assertEquals("Plain", engine.resolveAst("Other", classOnly, true).getMainClassNode().getName());
    }

    @Test
    void timestampsCompiledTopLevelClasses() throws Exception {
        long start = System.currentTimeMillis();
        engine.compile("Stamped", SCRIPT, dir, false);
        long end = System.currentTimeMillis();

        long stamp = ClassTimestampAdder.getTimestamp(load(dir, "Stamped"));
        // The stamp must fall between the clock readings taken around the compile.
        assertTrue(start <= stamp && stamp <= end, String.valueOf(stamp));
        // Inner classes and classes not compiled by the engine report Long.MIN_VALUE.
        assertEquals(Long.MIN_VALUE, ClassTimestampAdder.getTimestamp(load(dir, "Outer$In")));
        assertEquals(Long.MIN_VALUE, ClassTimestampAdder.getTimestamp(String.class));
    }

    @Test
    void engineSettingsTakeEffect() throws Exception {
        Path sources = Files.createDirectories(dir.resolve("src/lib"));
        Files.writeString(sources.resolve("Helper.groovy"), "package lib\nclass Helper { static String greet() { 'hello' } }");
        // Resolves a requested source name against dir/src and returns null when no such file
        // exists, so lib.Helper is found from the file written above.
        engine.setSourceLoader(name -> {
            Path source = dir.resolve("src").resolve(name);
            try {
                return Files.exists(source) ? source.toUri().toURL() : null;
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("hello", engine.evaluate("UsesHelper", "lib.Helper.greet()", new Binding(), true));

        String text = "42";
        // By default the cache key ignores the class name, so equal text under different names
        // gives the same instance.
        assertSame(engine.parseAsRunnable("A", text, true), engine.parseAsRunnable("B", text, true));
        // Including the name in the key separates the two entries.
        engine.setCacheKeyGenerator((name, scriptText) -> name + ':' + scriptText);
        assertNotSame(engine.parseAsRunnable("C", text, true), engine.parseAsRunnable("D", text, true));
        // Setting null restores the default key, so E shares the entry stored for A.
        engine.setCacheKeyGenerator(null);
        GScript shared = engine.parseAsRunnable("E", text, true);
        assertSame(shared, engine.parseAsRunnable("A", text, true));

        engine.clearGScriptCache();
        // After clearing, the same call builds a new GScript.
        assertNotSame(shared, engine.parseAsRunnable("E", text, true));
    }

    @Test
    void nonCacheableCallsReadButNeverFillTheCache() {
        String text = "'not cached'";
        // Calls with cacheable false store nothing, so two of them give distinct objects.
        assertNotSame(engine.parseAsRunnable("N", text, false), engine.parseAsRunnable("N", text, false));
        GScript cached = engine.parseAsRunnable("N", text, true);
        // They still read the cache once a cacheable call has filled it.
        assertSame(cached, engine.parseAsRunnable("N", text, false));
    }

    @Test
    void classInfosOfPackagedClassesFollowThePackagePath() {
        // Every class of a packaged script, the closure class included, lands under a/b in the
        // target.
        List<GroovyClassInfo> infos = engine.compile("Packaged", "package a.b\nclass Packaged { def f = { 1 } }", dir, false);
        for (GroovyClassInfo info : infos) {
            assertTrue(info.getClassFile().startsWith(dir.resolve("a/b")), info.toString());
            assertTrue(Files.isRegularFile(info.getClassFile()), info.toString());
        }
        assertTrue(infos.stream().anyMatch(info -> info.getClassFile().equals(dir.resolve("a/b/Packaged.class"))));
    }
}
