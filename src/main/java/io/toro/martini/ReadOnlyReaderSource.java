/*
 * Wraps a Groovy ReaderSource so callers can check whether the source can be reopened, read a
 * given line and get its URI. It does not extend the AST wrapper classes. of returns null for a
 * null source.
 */
package io.toro.martini;

import java.net.URI;
import java.util.Objects;

import org.codehaus.groovy.control.Janitor;
import org.codehaus.groovy.control.io.ReaderSource;

public class ReadOnlyReaderSource {

    private final ReaderSource readerSource;

    ReadOnlyReaderSource(ReaderSource readerSource) {
        this.readerSource = Objects.requireNonNull(readerSource, "readerSource is null");
    }

    public static ReadOnlyReaderSource of(ReaderSource readerSource) {
        if (readerSource == null) {
            return null;
        }

        return new ReadOnlyReaderSource(readerSource);
    }

    public boolean canReopenSource() {
        return readerSource.canReopenSource();
    }

    /**
     * Passes the line number and janitor straight to the wrapped source.
     */
    public String getLine(int lineNumber, Janitor janitor) {
        return readerSource.getLine(lineNumber, janitor);
    }

    /**
     * The URI is normalized, which removes any "." and ".." path segments before it is returned.
     */
    public URI getURI() {
        return readerSource.getURI().normalize();
    }
}
