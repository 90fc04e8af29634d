/*
 * Compiles, evaluates and parses Groovy scripts while caching each script's parsed module AST
 * under a string key built from its name and text, so later calls with the same key skip parsing.
 * Every operation builds a fresh compiler from a copy of the base configuration, but all of them
 * share one GroovyClassLoader and one AST cache. compile writes class files into a directory and
 * reports each generated class; on a cache hit it feeds the cached class nodes straight into class
 * generation under a per-key lock. evaluate, parseAsRunnable and resolveAst all go through getAst,
 * and the Path and Reader overloads read the source into a string and delegate.
 */
package io.toro.martini;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.util.concurrent.Striped;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;

import groovyjarjarasm.asm.ClassVisitor;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.CompileUnit;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;

public final class GroovyCompilerEngineImpl implements GroovyCompilerEngine {

    /**
     * The array is just used for being the argument of {@link List#toArray(Object[])}
     */
    private static final CompilationCustomizer[] CUSTOMIZER_ARRAY = new CompilationCustomizer[0];

    /**
     * Template configuration; createCompiler copies it for each compilation, and the shown code
     * only reads it.
     */
    private final CompilerConfiguration baseConfig;
    /**
     * Shared by every compiler createCompiler builds; its parent is the loader given to the
     * constructor.
     */
    private final GroovyClassLoader loader;
    /**
     * Maps keys from cacheKeyGenerator to parsed modules; only calls with cacheable true add
     * entries, while other calls only read it.
     */
    private final Cache<String, ReadOnlyModuleNode> cachedAst;
    /**
     * Per-key stripes so a cached AST is replayed by compile for one key at a time; different keys
     * may still share a stripe.
     */
    private final Striped<Lock> compileLock;
    /**
     * How long compile waits for a key's stripe, in milliseconds; the default is 20000, that is 20
     * seconds.
     */
    private long compileLockTimeoutMs = 20000;
    /**
     * The default key is the script text alone, so two scripts with equal text but different names
     * share one entry; that is why compile and resolveAst rename cached script classes.
     */
    private BiFunction<String, String, String> cacheKeyGenerator = (className, scriptText) -> scriptText;
    /**
     * Name used by the resolveAst overloads that take no name.
     */
    private String defaultClassName = "Script.groovy";

    public GroovyCompilerEngineImpl(CompilerConfiguration config, ClassLoader loader) {
        // Defaults: at most 200 cached ASTs, held by soft references so the garbage collector may
        // drop them under memory pressure, and 200 lock stripes.
        this(config, loader, Caffeine.newBuilder().maximumSize(200).softValues().build(), 200);
    }

    public GroovyCompilerEngineImpl(
            CompilerConfiguration config,
            ClassLoader loader,
            Cache<String, ReadOnlyModuleNode> cachedAst,
            int compileLockCount
    ) {
        // The third argument makes the class loader take its classpath from config.
        this.loader = new GroovyClassLoader(
                Objects.requireNonNull(loader, "loader is null"),
                config,
                true
        );
        this.baseConfig = Objects.requireNonNull(config, "config is null");
        this.cachedAst = Objects.requireNonNull(cachedAst, "cachedAst is null");
        // Lazy weak stripes are created on first use and may be reclaimed while no thread holds
        // them; keys are spread over compileLockCount stripes.
        this.compileLock = Striped.lazyWeakLock(compileLockCount);
    }

    public void setCompileLockTimeoutMs(long compileLockTimeoutMs) {
        this.compileLockTimeoutMs = compileLockTimeoutMs;
    }

    public void setCacheKeyGenerator(BiFunction<String, String, String> cacheKeyGenerator) {
        // Null restores the default text-only key instead of storing a null generator.
        if (cacheKeyGenerator == null) {
            this.cacheKeyGenerator = (className, scriptText) -> scriptText;
            return;
        }
        this.cacheKeyGenerator = cacheKeyGenerator;
    }

    public void setDefaultClassName(String defaultClassName) {
        this.defaultClassName = defaultClassName;
    }

    public void setSourceLoader(Function<String, URL> sourceLoader) {
        // Turns a class name into a relative path for each configured script extension and returns
        // the first URL sourceLoader finds, e.g. a.b.Foo with extension groovy becomes
        // a/b/Foo.groovy. A null result or any throwable moves on to the next extension; null is
        // returned when none match.
        loader.setResourceLoader(name -> {
            for (String extension : baseConfig.getScriptExtensions()) {
                try {
                    String filename = name.replace('.', '/') + '.' + extension;
                    URL file = sourceLoader.apply(filename);
                    if (file == null) continue;
                    return file;
                } catch (Throwable ignore) {
                    //noinspection UnnecessaryContinue
                    continue;
                }
            }
            return null;
        });
    }

    public void clearGScriptCache() {
        // Drops the loader's cached classes and the runnable script held by each cached AST's main
        // class node; the AST entries stay, so later calls still skip parsing.
        loader.clearCache();
        for (Map.Entry<String, ReadOnlyModuleNode> entry : cachedAst.asMap().entrySet()) {
            entry.getValue().getMainClassNode().removeGScript();
        }
    }

    public GroovyClassLoader getGroovyClassLoader() {
        return loader;
    }

    @Override
    public List<GroovyClassInfo> compile(String name, String scriptText, Path target, boolean cacheable)
            throws CompilationFailedException {

        // The target must be an existing directory on the default file system, since its path
        // string becomes the compiler's output directory.
        if (!Files.isDirectory(target)) {
            throw new IllegalArgumentException("target '" + target + "' must be a directory");
        }
        if (!FileSystems.getDefault().equals(target.getFileSystem())) {
            throw new IllegalArgumentException("target '" + target + "' file system is not supported");
        }

        // The replay below runs only while this list is still empty, so classes from a fresh
        // compile are not recorded twice.
        List<GroovyClassInfo> classInfos = new LinkedList<>();
        Compiler compiler = createCompiler();
        compiler.getConfiguration().setTargetDirectory(target.toString());

        SourceUnit source = compiler.addSource(name, scriptText);
        // A supplier, so each path that compiles from source attaches its own callback; every
        // generated class is recorded together with target.
        Supplier<CompilationUnit.ClassgenCallback> classgenCallback = () ->
                new CompilationUnit.ClassgenCallback() {
                    @Override
                    public void call(ClassVisitor classVisitor, ClassNode classNode)
                            throws CompilationFailedException {
                        classInfos.add(GroovyClassInfo.of(classNode, target));
                    }
                };

        // The same key getAst uses, so ASTs cached by evaluate or resolveAst are replayed here as
        // well, and the reverse.
        String key = cacheKeyGenerator.apply(name, scriptText);
        ReadOnlyModuleNode cache;

        if (cacheable) {
            // On a miss the loader compiles through class generation and caches the module,
            // filling classInfos via the callback; on a hit the loader is skipped and classInfos
            // stays empty, which selects the replay path.
            cache = cachedAst.get(key, k -> {
                compiler.setClassgenCallback(classgenCallback.get());
                compiler.compile(CompilePhase.CLASS_GENERATION.getPhaseNumber());

                return ReadOnlyModuleNode.of(source.getAST());
            });
            if (cache == null) throw new AssertionError("The ast cache should never be null value");
        } else {
            // If cacheable is false, operation of putting AST cache is not allowed.
            // Assign class generation callback to the compiler. And compile it as normal.
            compiler.setClassgenCallback(classgenCallback.get());

            // Reads an entry without adding one; a miss leaves cache null and the full compile
            // below runs.
            cache = cachedAst.getIfPresent(key);
        }

        // True when the AST came from the cache rather than from this call, e.g. cacheable true on
        // a hit, or cacheable false with an entry left by an earlier cacheable call.
        if (cache != null && classInfos.isEmpty()) {
            Lock lock = compileLock.get(key);
            boolean locked = false;

            try {
                // Waits at most compileLockTimeoutMs; the replay runs whether or not the lock was
                // obtained, and only an obtained lock is released.
                locked = lock.tryLock(compileLockTimeoutMs, TimeUnit.MILLISECONDS);

                // Moves the new source unit to the output phase so its text is not parsed again;
                // its classes come from the cached module instead.
                source.gotoPhase(CompilePhase.OUTPUT.getPhaseNumber());

                // A fresh module for this source holds the cached class nodes and is registered
                // with the compiler's compile unit before any class is generated.
                ModuleNode module = new ModuleNode(source);
                CompileUnit ast = compiler.getAST();
                ast.addModule(module);

                for (ClassNode cn : cache.moduleNode.getUnit().getClasses()) {
                    ClassNode classNode = cn;

                    // Cached script classes keep the name of whichever script filled the entry;
                    // e.g. text first cached as Foo and now compiled as Bar would still be named
                    // Foo without the redirect.
                    boolean cachedScript = classNode.isScript()
                            && !classNode.getNameWithoutPackage().equals(name);

                    if (cachedScript) {
                        // If the AST can be loaded from cache and cache being script,
                        // rename the name of script to fit new script
                        classNode = ClassNodeRedirector.redirect(classNode, name);
                    }

                    module.addClass(classNode);

                    // Generates bytecode for the class directly; the callback records inner
                    // classes produced along the way, and the outer class is recorded right after.
                    compiler.generateClass(
                            classNode, source,
                            (innerClassNode, groovyClass)
                                    -> classInfos.add(GroovyClassInfo.of(innerClassNode, target))
                    );
                    classInfos.add(GroovyClassInfo.of(classNode, target));
                }
                // Runs the compiler through its remaining phases.
                compiler.compile();
            } catch (InterruptedException ignore) {
                // Keep the interrupt visible to the caller, then assign class generation callback
                // to the compiler and compile it as normal.
                Thread.currentThread().interrupt();
                // tryLock is the first step in the try, so an interrupt arrives before any cached
                // node was added, and the source is compiled from its text.
                compiler.setClassgenCallback(classgenCallback.get());
                compiler.compile();
            } finally {
                if (locked) lock.unlock();
            }
        } else compiler.compile();

        return classInfos;
    }

    @Override
    public List<GroovyClassInfo> compile(Path file, Path target, boolean cacheable)
            throws CompilationFailedException, IOException {

        // Base name without directory or extension, e.g. /scripts/Hello.groovy gives Hello; the
        // other Path overloads name scripts the same way.
        String scriptName = FilenameUtils.getBaseName(file.toString());
        // The reader is closed even when compilation fails; newBufferedReader decodes UTF-8.
        try (Reader reader = Files.newBufferedReader(file)) {
            return compile(scriptName, reader, target, cacheable);
        }
    }

    @Override
    public List<GroovyClassInfo> compile(String name, Reader reader, Path target, boolean cacheable)
            throws CompilationFailedException, IOException {

        return compile(name, IOUtils.toString(reader), target, cacheable);
    }

    @Override
    public <T> T evaluate(String name, String scriptText, Binding binding, boolean cacheable)
            throws CompilationFailedException {

        GScript gscript = getAst(name, scriptText, cacheable)
                .getMainClassNode()
                .getGScript();

        // Unchecked cast: a wrong T shows up as a ClassCastException where the caller uses the
        // result.
        return (T) gscript.run(binding);
    }

    @Override
    public <T> T evaluate(Path file, Binding binding, boolean cacheable)
            throws CompilationFailedException, IOException {

        try (Reader reader = Files.newBufferedReader(file)) {
            String scriptName = FilenameUtils.getBaseName(file.toString());
            return evaluate(scriptName, reader, binding, cacheable);
        }
    }

    @Override
    public <T> T evaluate(String name, Reader reader, Binding binding, boolean cacheable)
            throws CompilationFailedException, IOException {

        return evaluate(name, IOUtils.toString(reader), binding, cacheable);
    }

    @Override
    public ReadOnlyModuleNode resolveAst(String name, String scriptText, boolean cacheable)
            throws CompilationFailedException {

        ReadOnlyModuleNode ast = getAst(name, scriptText, cacheable);
        // The AST parsed from cache could have a completely different name against current script.
        // For fixing this name-mismatch issue, The {@link ModuleNode} should be converted to
        // fit new script name.
        //
        // But ensure that {@link ModuleNode} should not be changed because that is readonly.

        // Skip if is not script module.
        if (!ast.getMainClassNode().isScript()) return ast;

        ReadOnlyClassNode mainClassNode = ast.getMainClassNode();
        ClassNode redirected = ClassNodeRedirector.redirect(mainClassNode.classNode, name);

        // The original module is paired with the renamed main class in a new wrapper, so the
        // cached entry keeps its own main class.
        return ReadOnlyModuleNode.of(ast.moduleNode, redirected);
    }

    @Override
    public ReadOnlyModuleNode resolveAst(Path file, boolean cacheable)
            throws CompilationFailedException, IOException {

        try (Reader reader = Files.newBufferedReader(file)) {
            String scriptName = FilenameUtils.getBaseName(file.toString());
            return resolveAst(scriptName, reader, cacheable);
        }
    }

    @Override
    public ReadOnlyModuleNode resolveAst(String name, Reader reader, boolean cacheable)
            throws CompilationFailedException, IOException {

        return resolveAst(name, IOUtils.toString(reader), cacheable);
    }

    @Override
    public ReadOnlyModuleNode resolveAst(Reader reader, boolean cacheable)
            throws CompilationFailedException, IOException {

        // Uses defaultClassName, which is Script.groovy unless setDefaultClassName changed it.
        return resolveAst(defaultClassName, reader, cacheable);
    }

    @Override
    public ReadOnlyModuleNode resolveAst(String scriptText, boolean cacheable)
            throws CompilationFailedException {

        return resolveAst(defaultClassName, scriptText, cacheable);
    }

    @Override
    public GScript parseAsRunnable(String name, String scriptText, boolean cacheable)
            throws CompilationFailedException {

        // The same GScript evaluate runs, returned without being run.
        return getAst(name, scriptText, cacheable).getMainClassNode().getGScript();
    }

    @Override
    public GScript parseAsRunnable(Path file, boolean cacheable)
            throws CompilationFailedException, IOException {

        try (Reader reader = Files.newBufferedReader(file)) {
            String scriptName = FilenameUtils.getBaseName(file.toString());
            return parseAsRunnable(scriptName, reader, cacheable);
        }
    }

    @Override
    public GScript parseAsRunnable(String name, Reader reader, boolean cacheable)
            throws CompilationFailedException, IOException {

        return parseAsRunnable(name, IOUtils.toString(reader), cacheable);
    }

    private ReadOnlyModuleNode getAst(String name, String scriptText, boolean cacheable) {
        String key = cacheKeyGenerator.apply(name, scriptText);
        ReadOnlyModuleNode cache;

        if (cacheable) {
            // Only cacheable calls add entries; the compiler built here is dropped once its AST is
            // made.
            cache = cachedAst.get(key, k -> createCompiler().generateAst(name, scriptText));
            if (cache == null) throw new RuntimeException("The ast cache should never give null values");
        } else {
            cache = cachedAst.getIfPresent(key);
        }
        // A hit is returned in both modes; only a non-cacheable miss falls through and parses the
        // script without storing it.
        if (cache != null) return cache;

        Compiler compiler = createCompiler();

        return compiler.generateAst(name, scriptText);
    }

    private Compiler createCompiler() {
        // A copy, so per-call settings such as compile's target directory do not reach baseConfig
        // or other calls.
        CompilerConfiguration config = new CompilerConfiguration(baseConfig);

        // The base configuration's customizers are added to the copy explicitly.
        CompilationCustomizer[] compilationCustomizers
                = baseConfig.getCompilationCustomizers().toArray(CUSTOMIZER_ARRAY);
        config.addCompilationCustomizers(compilationCustomizers);

        Compiler compiler = Compiler.of(config, loader);

        // ClassTimestampAdder runs first in class generation for every compile and every AST
        // build.
        compiler.addFirstPhaseOperation(ClassTimestampAdder.INSTANCE, CompilePhase.CLASS_GENERATION.getPhaseNumber());

        return compiler;
    }
}
