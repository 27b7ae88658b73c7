/*
 * Tallies executions of one operation and multiplies the tally by a fixed cycles-per-execution
 * figure, which defaults to 4. For example, 10 executions at 4 cycles give a cycle count of 40.
 */
package maps

class Op(val name: String, val fmt: String, val cycle: Int) {
  var count: Long = 0

  def this(n: String, f: String) = this(n, f, 4)
  def getOpname(): String = name
  def getPrintFormat(): String = fmt
  def getCycle(): Int = cycle
  def inc(): Unit = { count += 1 }
  def resetCount(): Unit = { count = 0 }
  def getCount(): Long = count
  def getCycleCount(): Long = count * cycle
}
