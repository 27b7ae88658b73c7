/*
 * Walks an assembly AST as a visitor and copies each instruction's register numbers and constant
 * immediates from its operands into its encoding fields through the setters. Operands that are
 * symbol references or expressions cannot be encoded yet, so their instructions are pushed onto a
 * patch stack for a later pass to finish. Composite instructions are first expanded into an ori or
 * a lui/ori pair, and the expansion is then visited like any other code. An operand count that
 * does not fit the instruction kind throws CompileError.
 */
package maps.asm

object FieldFiller {
  /**
   * Registers 0 and 1, shared by every instance, serve as operands of the instructions built by
   * atCompositeInst.
   */
  private val regZero = new Reg(0)
  private val regAt = new Reg(1)
}

class FieldFiller extends Visitor {
  // instructions whose fields must be patched once symbol values are known
  def getPatchStack(): List[Inst] = patchStack
  private var patchStack = List[Inst]()
  private def pushPatchStack(inst: Inst) = {
    patchStack = inst +: patchStack
  }
  
  private val regZero = FieldFiller.regZero
  private val regAt = FieldFiller.regAt
  
  override def atAST(a: AST): Unit = {
  }
  
  /**
   * Follows the cdr chain, skipping null cars. A cdr that is not an ASTList fails the cast with
   * ClassCastException.
   */
  override def atASTList(_l: ASTList): Unit = {
    var l = _l
    while (true) {
      if (l.getCar != null) {
        val a: AST = l.getCar
        a.accept(this)
      }
      if (l.getCdr != null)
        l = l.getCdr.asInstanceOf[ASTList]
      else
        return;
    }
  }
  
  override def atSymbol(sym: Symbol): Unit = {
  }

  override def atIntConst(cst: IntConst): Unit = {
  }
  
  /**
   * Generic instructions only have their operands visited in order; no encoding field is set.
   */
  override def atInst(inst: Inst): Unit = {
    val n = inst.getNumOperands
    if (n > 0) {
      val a: AST = inst.nth(0)
      a.accept(this)
      for (i <- 1 until n) {
        val a: AST = inst.nth(i)
        a.accept(this)
      }
    }
  }
  
  /**
   * Operand order is rt, base register rs, then offset. Operands of an unexpected kind leave their
   * field unset rather than failing.
   */
  override def atLoadStoreInst(inst: MIPSInst.LoadStoreInst): Unit = {
    val n = inst.getNumOperands
    if (n == 3) {
      inst.nth(0) match {
        case rt: Reg => inst.setRt(rt.getNumber)
        case _ =>
      }
      inst.nth(2) match {
        case offset: IntConst => inst.setImmediate(offset.getValue.intValue)
        // IntConst extends Expr, so the IntConst case must stay first, or constant offsets would
        // be deferred instead of encoded.
        case _: Expr =>
          pushPatchStack(inst)
        case _: SymbolRef =>
          pushPatchStack(inst)
        case _ =>
      }
      inst.nth(1) match {
        case rs: Reg => inst.setRs(rs.getNumber)
        case _ =>
      }
    } else
      throw new CompileError
  }
  
  override def atShiftInst(inst: MIPSInst.ShiftInst): Unit = {
    val n = inst.getNumOperands
    if (n == 3) {
      inst.nth(0) match {
        case rd: Reg => inst.setRd(rd.getNumber)
        case _ =>
      }
      inst.nth(1) match {
        case rt: Reg => inst.setRt(rt.getNumber)
        case _ =>
      }
      inst.nth(2) match {
        case shamt: IntConst => inst.setShamt(shamt.getValue.intValue)
        case _ =>
      }
    } else 
      throw new CompileError
  }
  
  override def atShiftVInst(inst: MIPSInst.ShiftVInst): Unit = {
    val n = inst.getNumOperands
    if (n == 3) {
      inst.nth(0) match {
        case rd: Reg => inst.setRd(rd.getNumber)
        case _ =>
      }
      inst.nth(1) match {
        case rt: Reg => inst.setRt(rt.getNumber)
        case _ =>
      }
      inst.nth(2) match {
        case rs: Reg => inst.setRs(rs.getNumber)
        case _ =>
      }
    } else
      throw new CompileError
  }
  
  /**
   * Unlike load/store, an Expr offset here is neither encoded nor deferred; only a SymbolRef is
   * pushed.
   */
  override def atBranchInst(inst: MIPSInst.BranchInst): Unit = {
    val n = inst.getNumOperands
    if (n == 3) {
      inst.nth(0) match {
        case rs: Reg => inst.setRs(rs.getNumber)
        case _ =>
      }
      inst.nth(1) match {
        case rt: Reg => inst.setRt(rt.getNumber)
        case _ =>
      }
      inst.nth(2) match {
        case offset: IntConst => inst.setImmediate(offset.getValue.intValue)
        case _: SymbolRef =>
          pushPatchStack(inst)
        case _ =>
      }
    } else
      throw new CompileError
  }
  
  override def atRInst(inst: MIPSInst.RInst): Unit = {
    val n = inst.getNumOperands
    if (n == 3) {
      inst.nth(0) match {
        case rd: Reg => inst.setRd(rd.getNumber)
        case _ =>
      }
      inst.nth(1) match {
        case rs: Reg => inst.setRs(rs.getNumber)
        case _ =>
      }
      inst.nth(2) match {
        case rt: Reg => inst.setRt(rt.getNumber)
        case _ => 
      }
    } else {
      throw new CompileError
    }
  }
  
  override def atIInst(inst: MIPSInst.IInst): Unit = {
    val n = inst.getNumOperands
    if (n == 3) {
      inst.nth(0) match {
        case rt: Reg => inst.setRt(rt.getNumber)
        case _ =>
      }
      inst.nth(1) match {
        case rs: Reg => inst.setRs(rs.getNumber)
        case _ =>
      }
      inst.nth(2) match {
        case imm: IntConst => inst.setImmediate(imm.getValue.intValue)
        case _: Expr => 
          pushPatchStack(inst)
        case _: SymbolRef =>
          pushPatchStack(inst)
        case _ =>
      }
    } else if (inst.getOp == Inst.LUI) {
      inst.nth(0) match {
        case rt: Reg => inst.setRt(rt.getNumber)
        case _ =>
      }
      inst.nth(1) match {
        case imm: IntConst => inst.setImmediate(imm.getValue.intValue)
        case _: Expr => 
          pushPatchStack(inst)
        case _: SymbolRef =>
          pushPatchStack(inst)
        case _ =>
      }
    } else {
      throw new CompileError
    }
  }
  
  /**
   * The jump target field is never set here. A SymbolRef target is deferred, and any other single
   * operand is left unencoded.
   */
  override def atJInst(inst: MIPSInst.JInst): Unit = {
    val n = inst.getNumOperands
    if (n == 1) {
      inst.nth(0) match {
        case ref: SymbolRef =>
          pushPatchStack(inst)
        case _ =>
      }
    } else 
      throw new CompileError
  }
  
  override def atMoveFromInst(inst: MIPSInst.MoveFromInst): Unit = {
    val n = inst.getNumOperands
    if (n == 1) {
      inst.nth(0) match {
        case rd: Reg => inst.setRd(rd.getNumber)
        case _ => 
      }
    } else 
      throw new CompileError
  }
  
  override def atMultInst(inst: MIPSInst.MultInst): Unit = {
    val n = inst.getNumOperands
    if (n == 2) {
      inst.nth(0) match {
        case rs: Reg => inst.setRs(rs.getNumber)
        case _ =>
      }
      inst.nth(1) match {
        case rt: Reg => inst.setRt(rt.getNumber)
        case _ =>
      }
    } else 
      throw new CompileError
  }
  
  override def atJRInst(inst: MIPSInst.JRInst): Unit = {
    val n = inst.getNumOperands
    if (n == 1) {
      inst.nth(0) match {
        case rs: Reg => inst.setRs(rs.getNumber)
        case _ =>
      }
    } else
      throw new CompileError
  }
  
  override def atJALRInst(inst: MIPSInst.JALRInst): Unit = {
    val n = inst.getNumOperands
    if (n == 2) {
      inst.nth(0) match {
        case rd: Reg => inst.setRd(rd.getNumber)
        case _ =>
      }
      inst.nth(1) match {
        case rs: Reg => inst.setRs(rs.getNumber)
        case _ =>
      }
    } else 
      throw new CompileError
  }
  
  /**
   * Expansion is rebuilt on each visit, replacing any earlier instruction list.
   */
  override def atCompositeInst(inst: MIPSInst.CompositeInst): Unit = {
    val rt = inst.nth(0)
    val value = inst.nth(1)
    value match {
      // The mask keeps only bits 16 to 31. For 0x1234 it yields 0, giving "ori rt, reg0, 0x1234".
      // For 0x12345 it yields 0x10000, and for -1 the Long's bits are all set, so both take the
      // two-instruction path.
      case v: IntConst if (v.getValue & 0xffff0000L) == 0 =>
        inst.setInstList(new ASTList(
            MIPSInst.IInst(Inst.ORI, rt, regZero, value),
            null))
      case _ => 
        // HI and LO are Exprs, so visiting the generated lui and ori pushes both onto the patch
        // stack to be resolved later.
        val hi = Expr(Expr.Op.HI, value)
        val lo = Expr(Expr.Op.LO, value)
        inst.setInstList(new ASTList(
            MIPSInst.IInst(Inst.LUI, regAt, hi),
            new ASTList(
                MIPSInst.IInst(Inst.ORI, rt, regAt, lo),
                null)))
    }
    // Visiting the new list fills the register fields of the generated instructions.
    val instList = inst.getInstList
    if (instList != null)
      instList.accept(this)
  }
  
  /**
   * Pseudo instructions are handled like generic ones, and only their operands are visited.
   */
  override def atPseudoInst(inst: MIPSInst.PseudoInst): Unit = {
    val n = inst.getNumOperands
    if (n > 0) {
      val a: AST = inst.nth(0)
      a.accept(this)
      for (i <- 1 until n) {
        val a: AST = inst.nth(i)
        a.accept(this)
      }
    }
  }
  
  override def atExpr(e: Expr): Unit = {
  }
  
  override def atReg(reg: Reg): Unit = {
  }
  
  /**
   * atSymbol does nothing, so this visit and the one in atSymbolRef have no effect in this class.
   */
  override def atLabelDef(labDef: LabelDef): Unit = {
    val sym = labDef.getSymbol
    sym.accept(this)
  }
  
  override def atSymbolRef(symRef: SymbolRef): Unit = {
    val sym = symRef.getSymbol
    sym.accept(this)
  }
}
