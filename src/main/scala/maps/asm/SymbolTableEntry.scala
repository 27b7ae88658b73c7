package maps.asm

/**
 * シンボルテーブルの項目
 */
class SymbolTableEntry(val symbol: Symbol) {

  /**
   * コンストラクタ
   */

  {
    // These match the JVM defaults, so the later `= _` declarations cannot leave different values.
    nDef = 0
    nRef = 0
    loc = 0
    isGlobal = false
  }

  /**
   * メンバ変数
   */
  protected var nDef: Int = _
  protected var nRef: Int = _

  /** The location. */
  protected var loc: Long = _

  protected var isGlobal: Boolean = _

  /**
   * 定義されていることを設定する。
   */
  def incDef() {
    // Counts only grow; checkRedefinition treats more than one definition as an error.
    nDef += 1
  }

  /**
   * 参照されていることを設定する。
   */
  def incRef() {
    nRef += 1
  }

  /**
   * Gets the location.
   *
   * @return the location
   */
  def getLoc(): Long =
    loc;

  /**
   * Sets the location.
   *
   * @param _loc
   * the new location
   */
  def setLoc(_loc: Long) {
    loc = _loc
  }

  /**
   * 定義数を取得する。
   */
  def getNumDef(): Int = nDef

  /**
   * 参照数を取得する。
   */
  def getNumRef(): Int = nRef

  def getSymbol(): Symbol = {
    symbol
  }

  def isGlobalSymbol(): Boolean = {
    isGlobal
  }

  def setGlobal(flag: Boolean) {
    isGlobal = flag
  }

  def setGlobal() {
    isGlobal = true
  }

  override def toString(): String =
    "<SymbolTableEntry " + symbol.get + (if (isGlobal) " (global)" else "") + " loc:" + loc +
      " nDef:" + nDef + " nRef:" + nRef + ">"
}
