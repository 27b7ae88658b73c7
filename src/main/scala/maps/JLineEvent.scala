package maps

/**
 * Sealed, so every direct subtype is defined in this file and the compiler can check that matches
 * on events are exhaustive.
 */
sealed trait JLineEvent
