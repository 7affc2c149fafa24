/*
 * Lets a wrapped sequence be iterated at most once, even across threads. The first iterator call
 * atomically takes the sequence out of the reference, and every later call throws
 * IllegalStateException.
 */
package app.sequences

import java.util.concurrent.atomic.AtomicReference

class SingleUseSequence<T> internal constructor(sequence: Sequence<T>) : Sequence<T> {
    private val sequenceRef: AtomicReference<Sequence<T>?> = AtomicReference(sequence)
    override fun iterator(): Iterator<T> =
        sequenceRef.getAndSet(null)?.iterator() // can be null ONLY if was already consumed
            ?: throw IllegalStateException("This sequence can be consumed only once.")
}
