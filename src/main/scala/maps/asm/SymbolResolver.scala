/*
 * Walks a list of instructions in order and fills their encoding fields (rt, rs, immediate, jump
 * target) from their operands. Branch and jump fields are computed from the locations held in
 * symbol table entries, so every symbol they reference must already have an entry with its
 * location set. Operand lists are walked by atASTList, and composite and pseudo instructions
 * recurse into their parts. An unexpected operand count raises CompileError.
 */
package maps.asm

object SymbolResolver {}

/**
 * Traverses the AST and writes the location data of each Symbol into appropriate positions.
 **/
class SymbolResolver(_instStack: List[Inst]) extends Visitor {
  private val instStack = _instStack

  /**
   * Each instruction dispatches through accept to the matching at* method, in list order.
   */
  def resolve() {
    instStack.foreach((inst) =>
      inst.accept(this)
      )
  }

  override def atAST(a:AST) {
    ()
  }

  /**
   * Follows the cons-style list from car to cdr until cdr is null, visiting each non-null car; the
   * cdr is cast to ASTList, so every tail must be one.
   */
  override def atASTList(_l:ASTList) {
    var l = _l
    var continue = true
    while(continue) {
      if (l.getCar != null) {
        val a = l.getCar
        a.accept(this)
      }
      if(l.getCdr != null) {
        l = l.getCdr.asInstanceOf[ASTList]
      } else {
        continue = false
      }
    }
  }
  
  override def atSymbol(sym:Symbol) {
    ()
  }

  override def atIntConst(cst:IntConst) {
    ()
  }

  override def atInst(inst:Inst) {
    ()
  }

  /**
   * Expects rt, base and offset operands, but only the offset is used here: its value (a constant,
   * an expression or a symbol location) is truncated to Int and stored as the immediate.
   */
  override def atLoadStoreInst(inst:MIPSInst.LoadStoreInst) {
    val n = inst.getNumOperands
    if (n == 3) {
      val rt = inst.nth(0)
      val base = inst.nth(1)
      val offset = inst.nth(2)
      offset match {
        case offset:IntConst => inst.setImmediate(offset.getValue.intValue)
        case offset:Expr     => inst.setImmediate(offset.getValue.intValue)
        case offset:SymbolRef =>
          inst.setImmediate(offset.getValue.intValue)
        case _ =>
          Predef.println("TODO: SymbolResolver.atLoadStoreInst")
      }
    } else {
      throw new CompileError()
    }
  }

  override def atShiftInst(inst:MIPSInst.ShiftInst) {
    ()
  }

  override def atShiftVInst(inst:MIPSInst.ShiftVInst) {
    ()
  }

  /**
   * Only a symbol-ref third operand is encoded; any other offset leaves the immediate as it was.
   */
  override def atBranchInst(inst:MIPSInst.BranchInst) {
    val n = inst.getNumOperands
    if (n == 3) {
      val offset = inst.nth(2)
      offset match {
        case offset:SymbolRef =>
          val sym = offset.getSymbol
          val addr = sym.getSymbolTableEntry.getLoc
          val here:Long = inst.getLocation
          // word offset relative to the following instruction, 16 bits
          val offsetV = addr - (here + 4)
          // For example, target 0x100 from a branch at 0xF0 gives 0x100 - 0xF4 = 12, so 3; target
          // 0 from a branch at 0x10 gives -20, whose shifted low 16 bits are 0xFFFB, the 16-bit
          // two's complement of -5.
          val v = (offsetV >>> 2) & 0xffff
          inst.setImmediate(v.intValue)
        case _ =>
      }
    } else {
      throw new CompileError()
    }
  }

  override def atRInst(inst:MIPSInst.RInst) {
    ()
  }

  /**
   * Resolves symbol reference for I-instructions.
   */
  override def atIInst(inst:MIPSInst.IInst) {
    // In the three-operand form the register fields come from Reg operands and the immediate from
    // the third operand's value; a non-register operand leaves its field unchanged.
    val n = inst.getNumOperands
    if (n == 3) {
      val rt0 = inst.nth(0)
      rt0 match {
        case r:Reg => inst.setRt(r.getNumber)
        case _ => ()
      }
      val rs0 = inst.nth(1)
      rs0 match {
        case r:Reg => inst.setRs(r.getNumber)
        case _ => ()
      }
      val imm = inst.nth(2)
      imm match {
        case a:IntConst  => inst.setImmediate(a.getValue.intValue)
        case a:Expr      => inst.setImmediate(a.getValue.intValue)
        case a:SymbolRef => inst.setImmediate(a.getValue.intValue)
        case _ => ()
      }
    } else {
      // A two-operand form is accepted only for LUI, which has rt and an immediate but no rs.
      val op = inst.getOp
      if (op == Inst.LUI) {
        val rt0 = inst.nth(0)
        rt0 match {
          case r:Reg => inst.setRt(r.getNumber)
          case _ => ()
        }
        val imm = inst.nth(1)
        imm match {
          case a:IntConst  => inst.setImmediate(a.getValue.intValue)
          case a:Expr      => inst.setImmediate(a.getValue.intValue)
          case a:SymbolRef => inst.setImmediate(a.getValue.intValue)
          case _ => ()
        }
      } else {
        throw new CompileError()
      }
    }
  }

  override def atJInst(inst:MIPSInst.JInst) {
    val n = inst.getNumOperands
    if (n == 1) {
      val labSym = inst.nth(0)
      labSym match {
        case labSym:SymbolRef =>
          val sym = labSym.getSymbol
          val addr = sym.getSymbolTableEntry.getLoc
          val here = inst.getLocation
          // word index within the current 256MB region
          val v = (addr & 0x0fffffff) >>> 2
          inst.setTarget(v.intValue)
        case _ =>
      }
    } else {
      throw new CompileError()
    }
  }

  override def atJRInst(inst:MIPSInst.JRInst) {
    ()
  }

  override def atMoveFromInst(inst:MIPSInst.MoveFromInst) {
    ()
  }

  override def atMultInst(inst:MIPSInst.MultInst) {
    ()
  }

  override def atJALRInst(inst:MIPSInst.JALRInst) {
    ()
  }

  /**
   * The sub-instructions of a composite instruction are resolved through atASTList when the list
   * exists.
   */
  override def atCompositeInst(inst:MIPSInst.CompositeInst) {
    val instList = inst.getInstList
    if(instList != null)
      instList.accept(this)
  }

  /**
   * Visits every operand in order so that nested lists or symbol references dispatch further.
   */
  override def atPseudoInst(inst:MIPSInst.PseudoInst) {
    val n = inst.getNumOperands
    if (n > 0) {
      val a = inst.nth(0)
      a.accept(this)
      for (i <- 1 until n) {
        val a = inst.nth(i)
        a.accept(this)
      }
    }
  }

  override def atExpr(e:Expr) {
    ()
  }

  override def atReg(reg:Reg) {
    ()
  }

  override def atLabelDef(labDef:LabelDef) {
    val sym = labDef.getSymbol
    sym.accept(this)
  }

  override def atSymbolRef(symRef:SymbolRef) {
    val sym = symRef.getSymbol
    sym.accept(this)
  }

}
