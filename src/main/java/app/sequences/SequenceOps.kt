/*
 * Provides a lazy map and eager collection of sequences into lists through an ArrayList.
 */
package app.sequences

public fun <T, R> Sequence<T>.map(transform: (T) -> R): Sequence<R> =
    TransformingSequence<T, R>(this, transform)

public inline fun <T, C : MutableCollection<in T>> Sequence<T>.toCollection(destination: C): C {
    for (item in this) {
        destination.add(item)
    }
    return destination
}

/**
 * Fills a mutable ArrayList first, then copies it into a read-only List.
 */
public fun <T> Sequence<T>.toList(): List<T> {
    return toMutableList().toList()
}

public fun <T> Sequence<T>.toMutableList(): MutableList<T> {
    return toCollection(java.util.ArrayList())
}
