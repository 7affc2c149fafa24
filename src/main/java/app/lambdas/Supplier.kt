/*
 * Zero-argument value source, covariant in T; unlike ValueProvider, T may be nullable here.
 */
package app.lambdas

interface Supplier<out T> {
    fun get(): T
}
