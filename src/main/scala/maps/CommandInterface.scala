package maps

/** An interface for issuing commands. */

trait CommandInterface {
  /**
   * Takes raw argument strings and gives back no result to the caller.
   */
  def exec(args: Array[String]): Unit
}
