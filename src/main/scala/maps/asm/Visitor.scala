/*
 * Base AST visitor with one empty callback per node kind; subclasses override only the hooks they
 * need, and any hook left alone does nothing.
 */
package maps.asm

import maps.asm.MIPSInst._

// AST visitor
class Visitor { 
  /**
   * The root's accept decides which at-callbacks run and in what order, so traversal is driven by
   * the AST classes.
   */
  def start(top : AST) { top.accept(this) }

  def atAST(a: AST) {}
  def atASTList(e : ASTList) {}
  def atSymbol(s : Symbol) {}
  def atIntConst(s : IntConst) {}
  def atInst(i : Inst) {}
  def atExpr(e : Expr) {}
  def atRInst(i:RInst) {} 
  def atIInst(i:IInst) {} 
  def atJInst(i:JInst) {} 
  def atStringL(s : StringL) {} 
  def atReg(r : Reg) {} 
  def atPseudoInst(i:PseudoInst) {}
  def atSymbolRef(sref:SymbolRef) {}
  def atJALRInst(i:JALRInst) {}
  def atCompositeInst(i:CompositeInst) {}
  def atJRInst(i:JRInst) {}
  def atShiftInst(i:ShiftInst) {}
  def atShiftVInst(i:ShiftVInst) {}
  def atLoadStoreInst(i:LoadStoreInst) {}
  def atBranchInst(i:BranchInst) {}
  def atMoveFromInst(i:MoveFromInst) {}
  def atMultInst(i:MultInst) {}
  def atLIInst(i:LIInst) {}

  def atLabelDef(definition : LabelDef) {}
  def atSymbolDef(sref : SymbolDef) {}
}
