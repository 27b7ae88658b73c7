/*
 * Turns a MIPS assembly syntax tree back into assembly source text, appending everything to one
 * buffer that toString returns after the traversal. Each instruction handler writes an eight-space
 * gap, then the opcode padded to eight columns, then its operands joined by ", ", then a newline.
 * An operand count that does not match the expected shape prints "???" in place of the operands.
 * Indentation is written lazily on the first emit of each line, as tracked by isHead. A separator
 * stack lets composite and pseudo instructions print a nested operand list as comma-separated
 * text.
 */
package maps.asm
import scala.collection.mutable.StringBuilder;
import Inst._
import MIPSInst._

class Unparse extends Visitor  {
  private val buf = new StringBuilder()
  private var tab = 0
  /**
   * True when the next emit starts a new line and must first write the indentation. newline sets
   * it back to true.
   */
  private var isHead = true
  
  override def toString(): String = buf.toString
  
  /**
   * Appends the string as is, without formatting, so a '%' inside it is never treated as a format
   * code.
   */
  private def emit(str: String) {
    if (isHead) { indent; isHead = false }
    buf.append(str)
  }
  
  /**
   * Arguments go through String.format. For example, "%-8s" with "add" yields "add" followed by
   * five spaces.
   */
  private def emit(fmt: String, args: Any*) {
    if (isHead) { indent; isHead = false }
    val str = fmt.format(args: _*)
    buf.append(str)
  }
  
  private def indent() {
    // Each tab level writes four spaces, so a tab of 2 gives eight spaces.
    0 until tab foreach { i => buf.append("    ") }
  }
  
  private def newline() {
    buf.append("\n")
    isHead = true
  }
  
  private def inc() { tab += 1 }
  private def dec() { tab -= 1 }
  
  /**
   * listSeparator always equals the head of the stack, or null when the stack is empty. Null makes
   * atASTList concatenate elements with nothing between them.
   */
  var listSeparatorStack : List[String] = Nil
  var listSeparator : String = null
  
  private def pushListSeparator(sep: String) {
    listSeparatorStack = sep +: listSeparatorStack
    listSeparator = sep
  }
  
  private def popListSeparator() {
    listSeparatorStack = listSeparatorStack.tail
    // orNull restores null once the last pushed separator is popped.
    listSeparator = listSeparatorStack.headOption.orNull
  }
  
  override def atAST(a : AST) { }

  /**
   * Walks the cons cells and visits each non-null car. The separator is emitted only when a
   * further cell follows, so ", " over three elements gives "a, b, c" with no trailing separator.
   * A cell with a null car still gets a separator after it.
   */
  override def atASTList(_l : ASTList) {
    var l = _l
    var done = false
    while (!done) {
      // Do something with l.car
      if (l.getCar != null) {
        var a : AST = l.getCar
        a.accept(this)
      }
      // Advance
      if (l.getCdr == null) {
        done = true
      } else {
        if (listSeparator != null) { emit(listSeparator) }
        // The cdr must be an ASTList, or this cast throws ClassCastException.
        l = l.getCdr.asInstanceOf[ASTList]
      }
    }
  }

  override def atSymbol(sym : Symbol) {
    emit("%s", sym.get)
  }

  override def atIntConst(cst : IntConst) {
    emit("%d", cst.getValue)
  }

  override def atInst(inst : Inst) {
    emit("        ")
    emit("%-8s", inst.getOpname)
    val n = inst.getNumOperands
    if (n > 0) {
      // operands(0)
      var a : AST = inst.nth(0)
      a.accept(this)
      // operands _
      1 until n foreach { i =>
        emit(", ")
        a = inst.nth(i)
        a.accept(this)
      }
    }
    newline()
  }

  override def atLoadStoreInst(inst : LoadStoreInst) {
    emit("        ")
    emit("%-8s", inst.getOpname)
    val n = inst.getNumOperands
    // Operands are stored as rt, rs, offset but printed as rt, offset(rs). For example, lw with
    // operands $8, $29, 4 prints "lw      $8, 4($29)".
    if (n == 3) {
      // RT
      var rt : AST = inst.nth(0)
      rt.accept(this)
      emit(", ")

      // Offset(Rs)
      var offset : AST = inst.nth(2)
      offset.accept(this)
      emit("(")
      var rs : AST = inst.nth(1)
      rs.accept(this)
      emit(")")
    } else {
      emit("???")
    }
    newline()
  }

  override def atShiftInst(inst : ShiftInst) {
    emit("        ")
    emit("%-8s", inst.getOpname)
    val n = inst.getNumOperands
    if (n == 3) {
      // RD
      var rd : AST = inst.nth(0)
      rd.accept(this)
      emit(", ")

      // RT
      var rt : AST = inst.nth(1)
      rt.accept(this)
      emit(", ")

      // SHAMT
      var shamt : AST = inst.nth(2)
      shamt.accept(this)
    } else {
      emit("???")
    }
    newline()
  }
  
  override def atShiftVInst(inst : ShiftVInst) {
    emit("        ")
    emit("%-8s", inst.getOpname)
    val n = inst.getNumOperands
    if (n == 3) {
      // RD
      var rd : AST = inst.nth(0)
      rd.accept(this)
      emit(", ")
      
      // RT
      var rt : AST = inst.nth(1)
      rt.accept(this)
      emit(", ")
      
      // RS
      var rs : AST = inst.nth(2)
      rs.accept(this)
    } else {
      emit("???")
    }
    newline()
  }
  
  override def atBranchInst(inst : BranchInst) {
    emit("        ")
    emit("%-8s", inst.getOpname)
    val n = inst.getNumOperands
    if (n == 3) {
      // RS
      var rs : AST = inst.nth(0)
      rs.accept(this)
      emit(", ")
      
      // RT
      var rt : AST = inst.nth(1)
      rt.accept(this)
      emit(", ")
      
      // LABEL
      var offset : AST = inst.nth(2)
      offset.accept(this)
    } else {
      emit("???")
    }
    newline()
  }
  
  override def atRInst(inst : RInst) {
    emit("        ")
    emit("%-8s", inst.getOpname)
    val n = inst.getNumOperands
    if (n == 3) {
      // RD
      var rd : AST = inst.nth(0)
      // A null operand is skipped together with the comma that would follow it.
      if (rd != null) { rd.accept(this); emit(", ")}
      
      // RS
      var rs : AST = inst.nth(1)
      if (rs != null) { rs.accept(this); emit(", ")}
      
      // RT
      var rt : AST = inst.nth(2)
      if (rt != null) { rt.accept(this) }
    } else {
      emit("???")
    }
    newline()
  }

  override def atIInst(inst : IInst) {
    emit("        ")
    emit("%-8s", inst.getOpname)
    val n = inst.getNumOperands
    if (n == 3) {
      // RT
      var rt : AST = inst.nth(0)
      rt.accept(this)
      emit(", ")
      
      // RS
      var rs : AST = inst.nth(1)
      rs.accept(this)
      emit(", ")
      
      // imm
      var imm : AST = inst.nth(2)
      imm.accept(this)
    } else {
      // With a count other than 3, only LUI has a valid two-operand form, rt followed by the
      // immediate.
      val op = inst.getOp
      if (op == LUI) {
        // RT
        var rt : AST = inst.nth(0)
        rt.accept(this)
        emit(", ")

        // imm
        var imm : AST = inst.nth(1)
        imm.accept(this)
      } else {
        emit("???")
      }
    }
    newline()
  }
  
  override def atJInst(inst : JInst) {
    emit("        ")
    emit("%-8s", inst.getOpname)
    val n = inst.getNumOperands
    if (n == 1 ){
      // label
      var target : AST = inst.nth(0)
      target.accept(this)
    } else {
      emit("???")
    }
    newline()
  }
  
  override def atMoveFromInst(inst : MoveFromInst) {
    emit("        ")
    emit("%-8s", inst.getOpname)
    val n = inst.getNumOperands
    if (n == 1) {
      // RD
      var rd : AST = inst.nth(0)
      rd.accept(this)
    } else {
      emit("???")
    }
    newline()
  }
  
  override def atMultInst(inst : MultInst) {
    emit("        ")
    emit("%-8s", inst.getOpname)
    val n = inst.getNumOperands
    if (n == 2) {
      // RS
      var rs : AST = inst.nth(0)
      rs.accept(this)
      emit(", ")
  
      // RT
      var rt : AST = inst.nth(1)
      rt.accept(this)
    } else {
      emit("???")
    }
    newline()
  }
  
  override def atJRInst(inst : JRInst) {
    emit("        ")
    emit("%-8s", inst.getOpname)
    val n = inst.getNumOperands
    if (n == 1) {
      // RS
      var rs : AST = inst.nth(0)
      rs.accept(this)
    } else {
      emit("???")
    }
    newline()
  }
  
  override def atJALRInst(inst : JALRInst) {
    emit("        ")
    emit("%-8s", inst.getOpname)
    val n = inst.getNumOperands
    if (n == 2) {
      // RD
      val rd = inst.nth(0)
      rd.accept(this)
      emit(", ")
      
      // RS
      val rs = inst.nth(1)
      rs.accept(this)
    } else {
      emit("???")
    }
    newline()
  }
  
  override def atCompositeInst(inst : CompositeInst) {
    emit("        ")
    emit("%-8s", inst.getOpname)
    val n = inst.getNumOperands
    if(n > 0){
      var a : AST = inst.nth(0)
      // The separator is pushed only around the first operand, so a list in that position prints
      // comma-separated. Popping it afterwards restores the outer separator before the remaining
      // operands are visited.
      pushListSeparator(", ")
      a.accept(this)
      popListSeparator()
      // operands _
      1 until n foreach { i =>
        emit(", ")
        a = inst.nth(i)
        a.accept(this)
      }
    }
    newline()
  }
  
  override def atLIInst(inst : LIInst) {
    emit("        ")
    emit("%-8s", inst.getOpname)
    val n = inst.getNumOperands
    if (n == 2) {
      // RT
      var rt : AST = inst.nth(0)
      rt.accept(this)
      emit(", ")
      
      // expr
      var expr : AST = inst.nth(1)
      expr.accept(this)
    } else {
      emit("???")
    }
    newline()
  }
  
  override def atPseudoInst(inst : PseudoInst) {
    emit("        ")
    emit("%-8s", inst.getOpname)
    val n = inst.getNumOperands
    if(n > 0){
      var a : AST = inst.nth(0)
      // Uses the same scheme as atCompositeInst: only the first operand's list elements get the ",
      // " separator.
      pushListSeparator(", ")
      a.accept(this)
      popListSeparator()
      // operands _
      1 until n foreach { i =>
        emit(", ")
        a = inst.nth(i)
        a.accept(this)
      } 
    }
    newline()
  }

  override def atExpr(e : Expr) {
    e match {
    // Integer constants are delegated to atIntConst, which prints them in decimal.
    case i : IntConst => i.accept(this)
    case _ : Expr => {
      // A one-operand expression prints the operator's name immediately followed by its operand,
      // with no space. A two-operand expression prints only a placeholder comment.
      if (e.length == 1) {
        // Unary operator
        emit("%s", e.getOp.getName)
        e.nth(0).accept(this)
      } else if (e.length == 2) {
        // Binary operator
        emit("/* TODO: Unparse.atExpr() */")
      }
    }
    case _ => emit("/* TODO: Unparse.atExpr() */")
    }
  }

  override def atReg(reg : Reg) {
    // Registers print by number with a dollar sign, so register 29 becomes "$29".
    emit("$%d", reg.getNumber)
  }

  /**
   * Labels get no eight-space gap, so they start at the indentation column, followed by a colon
   * and their own line.
   */
  override def atLabelDef(labDef : LabelDef) {
    val sym = labDef.getSymbol
    sym.accept(this)
    emit(":")
    newline()
  }

  /**
   * Prints "name = expr" on its own line, aligned with instructions by the same eight-space gap.
   */
  override def atSymbolDef(symDef : SymbolDef) {
    val sym = symDef.getSymbol
    emit("        ")
    sym.accept(this)
    emit(" = ")
    val e = symDef.getExpression
    e.accept(this)
    newline()
  }

  override def atSymbolRef(symRef : SymbolRef) {
    val sym = symRef.getSymbol
    sym.accept(this)
  }
}
