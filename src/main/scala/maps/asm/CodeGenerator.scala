/*
 * Turns an assembled MIPS program into a text listing with one address and value per line, both in
 * hexadecimal. It is used as a Visitor: walking the AST list sends each instruction node to an
 * emitInst overload. Plain instructions print their address and 32-bit image. Composite
 * instructions print their own instruction list. The .word, .byte, .ascii and .asciiz directives
 * print one line per word or byte. All output builds up in buf, and toString returns it.
 */
package maps.asm

import MIPSInst._
import scala.util.control.Breaks._

object CodeGenerator

class CodeGenerator extends Visitor {

  private val buf: StringBuilder = new StringBuilder
  private var tab: Int = 0
  /**
   * True when the next emit begins a new line, so indent writes the tab prefix once per line;
   * newline sets it back to true.
   */
  private var isHead: Boolean = true

  override def toString(): String = buf.toString

  /**
   * The arguments are formatted with String.format before being appended; the indent is added only
   * at the start of a line.
   */
  private def emit(fmt: String, args: Any*) {
    if (isHead) {
      indent
      isHead = false
    }
    val str = fmt.format(args: _*)
    buf.append(str)
  }

  private def newline() {
    buf.append("\n")
    isHead = true
  }

  private def indent() {
    for (i <- 0 until tab)
      buf.append("    ")
  }

  private def inc() { tab += 1 }

  private def dec() { tab -= 1 }

  private def emitInst(inst: Inst) {
    // For example, an instruction at 0x400000 with image 0x8fbf0014 prints "00400000 8fbf0014".
    emit("%08x %08x", inst.getLocation, inst.getImage)
    newline()
  }

  private def emitInst(inst: CompositeInst) {
    val instList = inst.getInstList
    // A null list prints nothing. Otherwise each member is visited by this same visitor and gets
    // its own line.
    if (instList != null)
      instList.accept(this)
  }

  private def emitInst(inst: PseudoInst) {
    inst.getOp() match {
      // .align and .space print nothing, because every item takes its address from its own
      // getLocation, not from a running counter.
      case PseudoInst._ALIGN =>
        {}

      case PseudoInst._SPACE =>
        {}

      case PseudoInst._WORD =>
        emitWordData(inst)

      case PseudoInst._BYTE =>
        emitByteData(inst)

      case PseudoInst._ASCII | PseudoInst._ASCIIZ =>
        emitStringData(inst)

      case _ =>
    }
  }

  private def emitWordData(inst: PseudoInst) {
    val args = inst.nth(0).asInstanceOf[ASTList]
    val n = args.length
    var loc = inst.getLocation
    var i = 0
    while (i < n) {
      val cst = args.nth(i).asInstanceOf[IntConst]
      // Each value is cut to an Int, and addresses step by 4: three values at 0x100 print at
      // 0x100, 0x104 and 0x108.
      val v = cst.getValue.toInt
      emit("%08x %08x\n", loc, v)
      loc += 4

      i += 1
    }
  }

  private def emitByteData(inst: PseudoInst) {
    val args = inst.nth(0).asInstanceOf[ASTList]
    val n = args.length
    var loc = inst.getLocation
    var i = 0
    while (i < n) {
      val cst = args.nth(i).asInstanceOf[IntConst]
      // Only the low 8 bits are kept, so 0x1ff prints as ff and 256 prints as 00.
      val v = cst.getValue.toInt & 0xff
      emit("%08x %02x\n", loc, v)
      loc += 1

      i += 1
    }
  }

  private def emitStringData(inst: PseudoInst) {
    val args = inst.nth(0).asInstanceOf[ASTList]
    val isAsciiz = inst.getOp() == PseudoInst._ASCIIZ
    val n = args.length
    var loc = inst.getLocation
    var i = 0
    while (i < n) {
      val strL = args.nth(i).asInstanceOf[StringL]
      val str = strL.getString
      var j = 0
      while (j < str.length) {
        val v = str.charAt(j).toInt
        emit("%08x %02x\n", loc, v)
        loc += 1

        j += 1
      }
      // .asciiz adds a 00 byte after each string, so "hi" at 0x200 fills 0x200 to 0x202.
      if (isAsciiz) {
        emit("%08x 00\n", loc)
        loc += 1
      }

      i += 1
    }
  }

  override def atAST(a: AST) {}

  /**
   * Walks the cons list without recursion. A null car is skipped, a null cdr ends the loop, and
   * each cdr is cast to ASTList.
   */
  override def atASTList(_l: ASTList) {
    var l = _l
    breakable {
      while (true) {
        if (l.getCar() != null) {
          val a = l.getCar()
          a.accept(this)
        }

        if (l.getCdr() == null)
          break
        l = l.getCdr().asInstanceOf[ASTList]
      }
    }
  }

  override def atSymbol(sym: Symbol) {}

  override def atIntConst(cst: IntConst) {}

  override def atInst(inst: Inst) { emitInst(inst) }

  override def atLoadStoreInst(inst: LoadStoreInst) { emitInst(inst) }

  override def atShiftInst(inst: ShiftInst) { emitInst(inst) }

  override def atShiftVInst(inst: ShiftVInst) { emitInst(inst) }

  override def atBranchInst(inst: BranchInst) { emitInst(inst) }

  override def atRInst(inst: RInst) { emitInst(inst) }

  override def atIInst(inst: IInst) { emitInst(inst) }

  override def atJInst(inst: JInst) { emitInst(inst) }

  override def atJRInst(inst: JRInst) { emitInst(inst) }

  override def atMoveFromInst(inst: MoveFromInst) { emitInst(inst) }

  override def atMultInst(inst: MultInst) { emitInst(inst) }

  override def atJALRInst(inst: JALRInst) { emitInst(inst) }

  override def atCompositeInst(inst: CompositeInst) { emitInst(inst) }

  override def atPseudoInst(inst: PseudoInst) { emitInst(inst) }

  /**
   * Nodes that are not instructions print nothing.
   */
  override def atExpr(e: Expr) {}

  override def atReg(reg: Reg) {}

  override def atLabelDef(labDef: LabelDef) {}

  override def atSymbolRef(symRef: SymbolRef) {}
}
