package maps

/**
 * Carries the raw text; case class equality compares that string by value.
 */
case class Line(value: String) extends JLineEvent
