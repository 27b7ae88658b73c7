/*
 * Builds Lisp-style cons cells for the syntax tree: each cell holds a car element and a cdr link
 * to the next cell, and null ends the list. Traversal methods follow cdr links a given number of
 * times. concat joins lists by changing the last cell of its first list, and the companion object
 * repeats append and concat so they can be called without an instance.
 */
package maps.asm

class ASTList(val head:AST, val rest:ASTList) extends AST
{
  def this() = this(null, null)
  def this(head:AST) = this(head, null)

  private var car:AST = head
  private var cdr:ASTList = rest

  override def getCar() = car
  override def getCdr(): AST = cdr
  override def nth(_n:Int): AST =
  {
    var list = this
    var n=_n
    while(n>0){
      // The index must be below length(); for example, nth(1) on a two-cell list returns the
      // second car.
      list = list.cdr
      n -= 1
    }
    return list.car
  }

  // set car and cdr
  override def setCar(_car:AST) = { car = _car}
  def setCdr(_cdr:ASTList) = { cdr = _cdr}

  def length():Int = length(this)
  def length(_list:ASTList):Int =
  {
    var list = _list
    var n = 0
    while(list != null){
      list = list.cdr
      n += 1
    }
    return n
  }
  def sublist(_nth:Int):ASTList =
  {
    var list = this
    var nth = _nth
    while(nth>0){
      list = list.cdr
      nth -= 1
    }
    return list
  }

  def append(a:ASTList, b:AST): ASTList = concat(a, new ASTList(b))
  def concat(a:ASTList, b:ASTList): ASTList = 
  {
    if(a == null) { return b }
    var list = a
    while(list.cdr != null) {
      list = list.cdr
    }
    // This changes a in place, so every other holder of a's cells also sees b on the end.
    list.cdr = b
    return a
  }
  
  override def toString() =
  {
    // Subclasses print their class name as a tag, while a plain list prints only its elements,
    // such as "(a b)".
    val tag = if(getTag() == classOf[ASTList].getName) "" else getTag()+" "

    cdr match {
      case null =>
        "("+tag+car+")"
      case c:ASTList => {
        var buf = ""
        buf += "("+tag+car
        var t:AST = cdr
        while(t.isInstanceOf[ASTList]){
          buf += " "+t.getCar()
          t = t.getCdr()
        }
        buf += (if(t==null) ")" else " . "+t)
        buf
      }
      case _ => 
        "("+tag+car+" . "+cdr+")"
    }
  }

  // elements printed one after another, separated by ", "
  override def print() =
  {
    var s = ""
    val len = length()
    var i = 0
    if(len>0){
      // The loop body sits inside the condition block, which adds ", " only between elements.
      while({
        val ast = nth(i)
        s += ast.print()
        i += 1
        if(i==len)
          false
        else {
          s += ", "
          true
        }
      }) {}
    }
    s
  }

  override def accept(v:Visitor) = { v.atASTList(this) }
}

object ASTList
{
  def append(a:ASTList, b:AST): ASTList = concat(a, new ASTList(b))
  def concat(a:ASTList, b:ASTList): ASTList = 
  {
    if(a == null) { return b }
    var list = a
    while(list.cdr != null) {
      list = list.cdr
    }
    list.cdr = b
    return a
  }
}
