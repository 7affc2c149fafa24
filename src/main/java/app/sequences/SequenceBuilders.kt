/*
 * Turns iterators and sequences into sequences that can be iterated only once.
 */
package app.sequences

fun <T> Iterator<T>.asSequence(): Sequence<T> = Sequence { this }.constrainOnce()

/**
 * A sequence that is already single-use is returned as it is, so it is not wrapped twice.
 */
fun <T> Sequence<T>.constrainOnce(): Sequence<T> =
    if (this is SingleUseSequence<*>) this else SingleUseSequence<T>(this)
