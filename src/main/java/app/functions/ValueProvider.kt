/*
 * The out variance lets a provider of a subtype stand where a supertype's provider is expected.
 */
package app.functions

/**
 * Gives a non-null value on each get.
 */
interface ValueProvider<out V : Any> {
    fun get(): V
}
