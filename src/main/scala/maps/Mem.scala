/*
 * Joins the access operations of MemInterface and the dump operations of MemUtil into one abstract
 * base type.
 */
package maps

abstract class Mem extends MemInterface with MemUtil
