/*
 * Two-argument function type, contravariant in both inputs and covariant in its result.
 */
package app.lambdas

interface BiFunction<in D, in E, out V> {
    fun apply(d: D, e: E): V
}
