/*
 * Assigns addresses to a MIPS assembly AST by walking it as a visitor and advancing one location
 * counter. The text and data segments each keep a saved counter, and `.text` or `.data` saves the
 * active counter into the segment being left and restores the other one. Each instruction and
 * directive is stamped with the current location before the counter moves past it. Label
 * definitions copy that location into their symbol table entries. Segment bases should be set
 * before the walk, because setting one resets that segment's saved counter.
 */
package maps.asm

import maps.asm.MIPSInst._
import scala.util.control.Breaks._

object LocationResolver

class LocationResolver() extends Visitor {

  private final val CONTEXT_TEXT = 0
  private final val CONTEXT_DATA = 1

  /**
   * Counter for the active segment; textLoc or dataLoc only holds the inactive segment's position,
   * since the active one is written back only by switchContext.
   */
  private var loc: Int = 0

  private var textSegmentBase: Int = 0x00000000
  private var dataSegmentBase: Int = 0x10000000

  private var textLoc: Int = textSegmentBase
  private var dataLoc: Int = dataSegmentBase

  private var currentContext: Int = CONTEXT_TEXT

  def getLocation() = loc

  def setTextSegmentBase(base: Int) {
    textSegmentBase = base
    textLoc = base
  }

  def setDataSegmentBase(base: Int) {
    dataSegmentBase = base
    dataLoc = base
  }

  // rounds loc up to the next multiple of 2^n
  private def align(n: Int) {
    // Adds 2^n - 1 and then clears the low n bits, e.g. n=2 turns 13 into 16 and leaves 12 as 12.
    val x: Int = (1 << n)
    val m: Int = (-1 << n)
    loc += x - 1
    loc &= m
  }

  private def space(n: Int) {
    loc += n
  }

  private def switchContext(nextContext: Int) {
    // Switching to the segment that is already active does nothing, so the counter is not reset to
    // a stale saved value.
    if (currentContext != nextContext) {
      currentContext match {
        case CONTEXT_TEXT =>
          textLoc = loc
        case CONTEXT_DATA =>
          dataLoc = loc
        case _ =>
          throw new Error("internal error: LocationResolver.switchContext(): currentContext=" + currentContext + ")")
      }
      nextContext match {
        case CONTEXT_TEXT =>
          loc = textLoc
        case CONTEXT_DATA =>
          loc = dataLoc
        case _ =>
          throw new Error("internal error: LocationResolver.switchContext(): nextContext=" + nextContext + ")")
      }
      currentContext = nextContext
    }
  }

  override def atAST(a: AST) {}

  /**
   * Walks a cons-style list: a null car is skipped, the loop stops at a null cdr, and each cdr is
   * cast to ASTList.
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

  private def setLocation(inst: Inst) {
    inst.setLocation(loc)
    // Each plain machine instruction takes one 4-byte word.
    loc += 4
  }

  private def setLocation(inst: PseudoInst) {
    setLocation(inst, 0)
  }

  private def setLocation(inst: PseudoInst, step: Int) {
    inst.setLocation(loc)
    loc += step
  }

  private def setLocation(inst: CompositeInst, step: Int) {
    inst.setLocation(loc)
    loc += step
  }

  private def setLocation(inst: LIInst, step: Int) {
    inst.setLocation(loc)
    loc += step
  }

  override def atInst(inst: Inst) {
    setLocation(inst)
  }

  override def atLoadStoreInst(inst: LoadStoreInst) {
    setLocation(inst)
  }

  override def atShiftInst(inst: ShiftInst) {
    setLocation(inst)
  }

  override def atShiftVInst(inst: ShiftVInst) {
    setLocation(inst)
  }

  override def atBranchInst(inst: BranchInst) {
    setLocation(inst)
  }

  override def atRInst(inst: RInst) {
    setLocation(inst)
  }

  override def atIInst(inst: IInst) {
    setLocation(inst)
  }

  override def atJInst(inst: JInst) {
    setLocation(inst)
  }

  override def atJRInst(inst: JRInst) {
    setLocation(inst)
  }

  override def atMoveFromInst(inst: MoveFromInst) {
    setLocation(inst)
  }

  override def atMultInst(inst: MultInst) {
    setLocation(inst)
  }

  override def atJALRInst(inst: JALRInst) {
    setLocation(inst)
  }

  override def atCompositeInst(inst: CompositeInst) {
    // A composite takes its own address but adds no size; its inner instructions advance the
    // counter, so the composite shares its first inner instruction's address.
    setLocation(inst, 0)
    val instList = inst.getInstList()
    if (instList != null) {
      instList.accept(this)
    }
  }

  override def atLIInst(inst: LIInst) {
    val n = inst.getNumOperands()
    if (n == 2) {
      val arg: AST = inst.nth(1)
      val imm = arg match {
        case i: IntConst => i.getValue()
        case s: SymbolRef => 0
        case _ => throw new Error("atLIInst()")
      }
      // `li` always reserves two words (8 bytes), whatever the immediate is. With any operand
      // count other than 2 it gets no location.
      setLocation(inst, 8)
    }
  }

  override def atPseudoInst(inst: PseudoInst) {
    val n = inst.getNumOperands()
    val op = inst.getOp()

    op match {
      // A non-integer argument to `.align` or `.space` is ignored. The directive is stamped with
      // the counter after the adjustment.
      case PseudoInst._ALIGN =>
        val arg: AST = inst.nth(0)
        arg match {
          case intConst: IntConst =>
            val n = intConst.getValue()
            align(n.intValue())
            setLocation(inst)
          case _ =>
        }
      case PseudoInst._SPACE =>
        val arg: AST = inst.nth(0)
        arg match {
          case intConst: IntConst =>
            val n = intConst.getValue()
            space(n.intValue())
            setLocation(inst)
          case _ =>
        }
      case PseudoInst._TEXT =>
        switchContext(CONTEXT_TEXT)
        // An explicit address operand replaces the restored counter. `.text` then rounds it to a
        // 4-byte boundary.
        if (n == 1) {
          inst.nth(0) match {
            case intConst: IntConst =>
              val addr = intConst.getValue()
              loc = addr.intValue()
            case _ =>
          }
        }
        align(2)
        setLocation(inst)
      case PseudoInst._DATA =>
        switchContext(CONTEXT_DATA)
        if (n == 1) {
          inst.nth(0) match {
            case intConst: IntConst =>
              val addr = intConst.getValue()
              loc = addr.intValue()
            case _ =>
          }
        }
        setLocation(inst)
      case PseudoInst._WORD =>
        // Aligns to 4 and then reserves 4 bytes per value, e.g. three values at 0x10000001 stamp
        // 0x10000004 and leave the counter at 0x10000010.
        val args: ASTList = inst.nth(0).asInstanceOf[ASTList]
        val nwords = args.length()
        align(2)
        setLocation(inst, nwords * 4)
      case PseudoInst._BYTE =>
        val args: ASTList = inst.nth(0).asInstanceOf[ASTList]
        val nbytes = args.length()
        setLocation(inst, nbytes)
      // Sums each string's getString() length, and `.asciiz` adds one byte per string, e.g.
      // "hi","abc" gives 5 bytes, or 7 for `.asciiz`.
      case PseudoInst._ASCII | PseudoInst._ASCIIZ =>
        val args: ASTList = inst.nth(0).asInstanceOf[ASTList]
        val isAsciiz = (op == PseudoInst._ASCIIZ)
        var nbytes = 0
        for (i <- 0 until args.length()) {
          args.nth(i) match {
            case s: StringL =>
              nbytes += s.getString().length
              if (isAsciiz)
                nbytes += 1
            case _ =>
              throw new Error("*** argument of `.ascii' is not a string literal")
          }
        }
        setLocation(inst, nbytes)
      case PseudoInst._GLOBL =>
        setLocation(inst)
      case _ =>
        throw new Error("internal error: " + inst)
     }
  }

  override def atExpr(e: Expr) {}

  override def atReg(reg: Reg) {}

  /**
   * The counter is not advanced, so the label names the address of the item that follows it.
   */
  override def atLabelDef(labDef: LabelDef) {
    labDef.setLocation(loc)
    val sym = labDef.getSymbol()
    val entry = sym.getSymbolTableEntry()
    entry.setLoc(loc.longValue())
  }

  override def atSymbolRef(symRef: SymbolRef) {
    val sym: Symbol = symRef.getSymbol()
    sym.accept(this)
  }
  
}
