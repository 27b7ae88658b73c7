/*
 * Input events the console reader hands to its line handler.
 */
package maps

sealed trait JLineEvent

case object EOF extends JLineEvent

case object EmptyLine extends JLineEvent

case class Line(value: String) extends JLineEvent
