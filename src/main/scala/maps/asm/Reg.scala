/*
 * Represents a register as an AST node that holds its number, renders it in two forms and
 * dispatches to Visitor.atReg.
 */
package maps.asm;

/**
 * $0, $1 などのレジスタを表す S 式
 */
class Reg(_num : Int) extends ASTList {
    
    protected val number : Int = _num

    /** コンストラクタ */
    def this() = this(-1)

    /** number を返す */
    def getNumber() : Int = number

    override def toString() : String = "(reg " + number + ")"

    /**
     * For number 3 this yields "$3", while toString gives "(reg 3)".
     */
    override def `print`() : String = "$%d".format(number)

    override def accept(v : Visitor) : Unit = v.atReg(this)

}
