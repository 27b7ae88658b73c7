/*
 * Base node for the assembler's syntax tree: list accessors return null or do nothing by default,
 * and accept dispatches to the visitor.
 */
package maps.asm

abstract class AST {
  def getCar(): AST = { return null}
  def getCdr(): AST = { return null}
  def nth(n:Int): AST = { return null }
  def setCar(car:AST) = {}
  def setCdr(cdr:AST) = {}
  def getTag(): String = 
  {
        this.getClass.getName
  }
  def print(): String = "???"
  def accept(v:Visitor) = { v.atAST(this) }
}
