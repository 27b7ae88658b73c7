package maps

/**
 * Payload-free singleton, so every reference is the same shared instance.
 */
case object EmptyLine extends JLineEvent
