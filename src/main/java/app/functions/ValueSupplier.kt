/*
 * Joins ValueProvider and Supplier, with get returning a non-null V.
 */
package app.functions

import app.lambdas.Supplier

interface ValueSupplier<out V : Any> : ValueProvider<V>, Supplier<V> {
    override fun get(): V
}
