package maps

/**
 * Mem mixes this in with MemInterface, and MemImpl implements it.
 */
trait MemUtil {
  // Dump the core content to stdout in the format acceptable for
  // later loading. 
  def dumpAll(): Unit
  // Dump memory image into a StringBuffer
  def dumpTo(buf: StringBuffer): Unit
}
