/*
 * Maps Symbol keys to SymbolTableEntry records in scopes chained through a parent table, null at
 * the root. register and append add entries only to the current table, while lookup searches
 * upward through the parents. Once entries hold their definition and reference counts,
 * checkRedefinition reports labels defined more than once or never, and dump prints each entry's
 * location and counts.
 */
package maps.asm

import scala.collection.mutable.HashMap

/**
 * シンボルテーブル
 */
final class SymbolTable(_parent: SymbolTable) extends HashMap[Symbol, SymbolTableEntry] {
  def this() = this(null)

  private val parent: SymbolTable = _parent

  /**
   * 親のsymbol tableを得る
   */
  def getParent(): SymbolTable = parent

  /**
   * シンボルを探す。
   * 親のsymbol tableも探す。
   */
  def lookup(symbol: Symbol): SymbolTableEntry = {
    get(symbol) match {
      // On a miss, the search falls back to the parent table. At the root, a miss reaches
      // Option.get on None, which throws NoSuchElementException.
      case None if (parent != null) => parent.lookup(symbol)
      case optEntry => optEntry.get
    }
  }

  /**
   * シンボルを追加する。
   */
  def append(symbol: Symbol, entry: SymbolTableEntry): Unit = {
    get(symbol) match {
      // A duplicate only prints a message and keeps the first entry.
      case Some(_) => print("`%s' already defined.\n".format(symbol.get));
      case None => put(symbol, entry);
    }
  }

  /**
   * シンボルが未登録なら登録する。
   */
  def register(symbol: Symbol): SymbolTableEntry = {
    // Checks only this table, so a symbol already held by a parent gets a new local entry that
    // shadows it.
    get(symbol) match {
      case None => {
        val entry = new SymbolTableEntry(symbol);
        put(symbol, entry);
        symbol.setSymbolTableEntry(entry);
        entry;
      }
      case Some(ent) => ent;
    }
  }

  /**
   * ラベルの多重定義をチェック
   */
  def checkRedefinition(inputFilename: String): Int = {
    var nErrors = 0
    keysIterator foreach {
      symbol => {
        val name = symbol.get
        // Every key here is present locally, so lookup returns this table's own entry.
        val entry = lookup(symbol)
        if (entry.getNumDef > 1) {
          print("%s: label `%s' redefined\n".format(inputFilename, name))
          nErrors += 1
        } else if (entry.getNumDef == 0) {
          print("%s: label `%s' not defined\n".format(inputFilename, name))
          nErrors += 1
        }
        // An unused label is only a warning and is not counted in the returned error total.
        if (entry.getNumRef < 1) {
          print("%s: warning: label `%s' not used\n".format(inputFilename, name))
        }
      }
    }
    nErrors
  }

  def dump() {
    var count = 0
    println("=== Symbol Table ==================================")
    println("===              symbol         location  #def #ref")
    for (symbol <- keysIterator) {
      val name = symbol.get
      val entry = lookup(symbol)
      val globalMark: Char = if (entry.isGlobalSymbol) 'G' else ' ';
      {
        count += 1
        print("=== %2d: %1c %20s".format(count, globalMark, name))
        print(" 0x%08x".format(entry.getLoc))
        print(" %4d".format(entry.getNumDef))
        print(" %4d".format(entry.getNumRef))
        print("\n")
      }
    }
    println("===================================================")
  }
}
