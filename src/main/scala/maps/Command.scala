/*
 * Declares a runnable command: exec takes string arguments and returns an Int, and getHelpMessage
 * supplies help text.
 */
package maps

//----------------------------------------------------------------------
// Command
//----------------------------------------------------------------------

trait Command {
  def exec(args: Array[String]): Int
  def getHelpMessage: String
}
