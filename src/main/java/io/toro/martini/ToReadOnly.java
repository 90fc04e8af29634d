/*
 * Builds read-only copies of Groovy AST containers by passing every element through a mapper:
 * lists, arrays, sets and maps are copied into new insertion-ordered collections and wrapped
 * unmodifiable, while an iterator is wrapped lazily and maps each element only when next is
 * called.
 */
package io.toro.martini;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Maps each element of a Groovy AST collection to its read-only view and hands back a result that
 * cannot be changed; a null source, as some Groovy getters give, maps to null.
 */
final class ToReadOnly {

    private ToReadOnly() {
    }

    static <T, R> List<R> map(List<T> source, Function<? super T, ? extends R> mapper) {
        if (source == null) {
            return null;
        }
        // Sized up front; because this is a new list, later changes to the source list do not show
        // through the result.
        List<R> result = new ArrayList<>(source.size());
        for (T element : source) {
            result.add(mapper.apply(element));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * The array is viewed through Arrays.asList, so the list overload does the copying.
     */
    static <T, R> List<R> map(T[] source, Function<? super T, ? extends R> mapper) {
        return source == null ? null : map(Arrays.asList(source), mapper);
    }

    static <T, R> Set<R> map(Set<T> source, Function<? super T, ? extends R> mapper) {
        if (source == null) {
            return null;
        }
        // LinkedHashSet keeps source order; if the mapper turns two elements into equal results,
        // the set ends up smaller than the source.
        Set<R> result = new LinkedHashSet<>();
        for (T element : source) {
            result.add(mapper.apply(element));
        }
        return Collections.unmodifiableSet(result);
    }

    static <K, T, R> Map<K, R> map(Map<K, T> source, Function<? super T, ? extends R> mapper) {
        if (source == null) {
            return null;
        }
        // Keys are kept unchanged and only the values are mapped.
        Map<K, R> result = new LinkedHashMap<>();
        for (Map.Entry<K, T> entry : source.entrySet()) {
            result.put(entry.getKey(), mapper.apply(entry.getValue()));
        }
        return Collections.unmodifiableMap(result);
    }

    static <T, R> Iterator<R> map(Iterator<T> source, Function<? super T, ? extends R> mapper) {
        if (source == null) {
            return null;
        }
        // There is no remove override, so the default Iterator.remove throws
        // UnsupportedOperationException; the source is read only as far as the caller iterates.
        return new Iterator<R>() {
            @Override
            public boolean hasNext() {
                return source.hasNext();
            }

            @Override
            public R next() {
                return mapper.apply(source.next());
            }
        };
    }
}
