package maps

/**
 * Singleton with no fields; matches on it bind nothing and allocate nothing.
 */
case object EOF extends JLineEvent
