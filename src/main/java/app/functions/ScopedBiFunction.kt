/*
 * Defines a two-argument function that also provides a value and exposes a scope typed with the
 * same D, E and V.
 */
package app.functions

import app.lambdas.BiFunction

interface ScopedBiFunction<D, E, V : Any> : ValueProvider<V>, BiFunction<D, E, V> {
    fun scope(): ScopedBiFunctionScope<D, E, V>

    fun valueFor(d: D, e: E): V

    interface ScopedBiFunctionScope<D, E, V : Any> : ScopeMarker, BiFunction<D, E, V>

}
