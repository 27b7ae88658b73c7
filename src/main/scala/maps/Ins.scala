/*
 * Abstract instruction bound to an Env: subclasses set and decode a code word, dispatch it, print
 * it, and classify it.
 */
package maps

//----------------------------------------------------------------------
// Ins
//----------------------------------------------------------------------

abstract class Ins[T <: Regs](val env: Env[T]) {
  def setCode(code: Int)
  def decode(code: Int)
  def dispatch()

  def dispatch0()
  def dispatch1()

  def print(): String
  def isLoadOrStore: Boolean
  def isJumpOrBranch: Boolean
  def getAddress(): Int
}
