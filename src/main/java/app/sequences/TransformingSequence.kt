package app.sequences

/**
 * A sequence which returns the results of applying the given [transformer] function to the values in the original sequence.
 * @param sequence The sequence to which the transformation is applied.
 * @param transformer A piecewise function for transforming individual elements of sequence.
 */
internal class TransformingSequence<T, R> constructor(
    private val sequence: Sequence<T>,
    private val transformer: (T) -> R
) : Sequence<R> {
    /**
     * Each call opens a new source iterator, so this can be walked again only if the source can;
     * transform reruns on each pass.
     */
    override fun iterator(): Iterator<R> = object : Iterator<R> {
        private val iterator = sequence.iterator()
        override fun hasNext() = iterator.hasNext()
        override fun next() = transformer(iterator.next())
    }
}
