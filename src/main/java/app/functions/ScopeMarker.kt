package app.functions

/**
 * Marks the scope objects of ScopedBiFunction.
 */
interface ScopeMarker
