/*
 * Runs an interactive console for a MIPS-subset simulator. Each input line is recorded in a
 * numbered history, split on whitespace, and its first word is looked up in a table of registered
 * Command objects; if no command matches, the word is expanded from a user-defined alias list. The
 * commands share the interpreter's state: the simulator, plus the symbol table and the hasProgram
 * flag that assembling sets and that run, cont, step and PrintSymbols check. main builds a Conf
 * and a MIPSSim, initialises the simulator, prints the banner and enters start, which reads
 * through JLine until EOF, "bye" or a command returning -1.
 */
package maps

import scala.collection.mutable.HashMap
import scala.io.StdIn
import maps.asm.Assembler
import maps.asm.CompileError
import maps.asm.MemoryWriter
import maps.asm.SymbolTable
import java.util.Calendar

class CommandInterpreter(_sim: Sim, conf: Conf) {

  private final val VERSION   = "2.0 (Jan 11, 2012)"
  private final val prompt    = " > "
  private val simulator       = _sim
  /**
   * Stays null until an asm/load command finishes assembling, so PrintSymbols checks for null
   * before dumping it.
   */
  private var symbolTable: SymbolTable = null
  /**
   * Becomes true only after MemoryWriter has loaded a program without a CompileError, and never
   * goes back to false.
   */
  private var hasProgram      = false
  /**
   * Head of a singly linked alias list; setAlias pushes new entries at the front, so listing shows
   * the newest alias first.
   */
  private var aliasList : AliasItem    = null
  /**
   * Several names can map to the same instance, so per-command state such as Step's count or
   * Print's cursor is shared between those names.
   */
  private val commandMap      = new HashMap[String, Command]()
  /**
   * Keyed by sequence numbers counting up from 0; historyStack holds the same items newest first,
   * for prefix search.
   */
  private val historyMap      = new HashMap[Int, HistoryItem]()
  private var currentHistoryNumber = 0
  private var historyStack: scala.List[HistoryItem] = Nil

  // Top-level commands
  registerCommand("help",        new Help())
  // Quit's -1 is the status that both input loops treat as the end of the session.
  registerCommand("exit", "bye", "quit", new Quit())
  registerCommand("reset",       new Reset())
  registerCommand("breakpoint",  new Breakpoint())
  registerCommand("delete",      new DeleteBreakpoint())
  registerCommand("list",        new List())
  registerCommand("run",         new Run())
  registerCommand("cont", "continue", new Continue())
  registerCommand("step",        new Step())
  registerCommand("print",       new Print())
  registerCommand("PrintSymbols",new PrintSymbols())
  registerCommand("print_all_regs", "regdump",  new Regdump())
  registerCommand("memdump",     new Memdump())
  registerCommand("asm", "load", new Assem())
  registerCommand("history", "his", new History())
  registerCommand("alias",       new Alias())
  registerCommand("unalias",     new Unalias())

  /**
   * Each overload puts every given name into commandMap; registering a name that is already
   * present replaces the earlier command.
   */
  private def registerCommand(comStr: String, com: Command): Command = {
    commandMap.put(comStr, com)
    com
  }

  private def registerCommand(comStr: String, comStr2: String, com: Command) : Command = {
    commandMap.put(comStr, com)
    commandMap.put(comStr2, com)
    com
  }

  private def registerCommand(comStr: String, comStr2: String, comStr3: String, com: Command): Command = {
    commandMap.put(comStr, com)
    commandMap.put(comStr2, com)
    commandMap.put(comStr3, com)
    com
  }

  class AliasItem(alias: String, command: String, _chain: AliasItem) {
    val aliasString   = alias
    var commandString = command
    var chain: AliasItem = _chain
    def getAliasString(): String = aliasString
    def getCommandString(): String = commandString
    def setCommandString(command: String) {
      this.commandString = command
    }
    def getChain(): AliasItem = chain
    def setChain(item: AliasItem) {
      this.chain = item
    }
  }

  /**
   * The command text is mutable so that replaceHistory can overwrite an alias word with its
   * expansion.
   */
  class HistoryItem(time: String, command: String) {
    val timeString    = time
    var commandString = command
    def getTimeString(): String = timeString
    def getCommandString(): String = commandString
    def setCommandString(text: String) {
      this.commandString = text
    }
  }

  class Quit extends Command {
    override def exec(args: Array[String]): Int       = -1
    override def getHelpMessage(): String = "-- exit the simulator"
  }

  class Help extends Command {
    /**
     * Lists commands only when "help" has no extra words; the order follows the HashMap, and a
     * command registered under two names appears once per name.
     */
    override def exec(args: Array[String]): Int  = {
      if (args.length == 1) {
        println("Top-level commands are:")
        commandMap.keySet.foreach ( name => {
            commandMap.get(name) match {
              case None => {}
              case Some(com) => {
                val help = com.getHelpMessage
                print("%s %s\n".format(name, help))
              }
            }
        } )
      }
      0
    }
    override def getHelpMessage(): String = "-- print this message"
  }

  /**
   * Linear walk from the head, stopping at the first matching name; returns null when no alias
   * matches.
   */
  def searchAlias(alias: String): String = {
    var a: AliasItem = aliasList
    var found = false
    while (a != null && !found) {
      if (a.getAliasString == alias)
        found = true
      else
        a = a.getChain
    }
    if (a != null) a.getCommandString else null
  }

  /**
   * An existing alias has its text replaced in place and keeps its position; an unknown one
   * becomes the new head.
   */
  def setAlias(alias: String, command: String) {
    var a: AliasItem = aliasList
    var found = false
    while (a != null && !found) {
      if (a.getAliasString == alias)
        found = true
      else
        a = a.getChain
    }
    if (a == null) {
      aliasList = new AliasItem(alias, command, aliasList)
    } else {
      a.setCommandString(command)
    }
  }

  /**
   * Returns 1 when the alias is absent and 0 after unlinking it; removing the head moves aliasList
   * itself, any other node is bypassed through prev.
   */
  def unsetAlias(alias: String): Int = {
    var a: AliasItem = aliasList
    var prev: AliasItem = null
    var found = false
    while (a != null && !found) {
      if (a.getAliasString == alias)
        found = true
      else {
        prev = a
        a = a.getChain
      }
    }
    if (a == null)
      1
    else {
      if (prev == null)
        aliasList = a.getChain
      else {
        prev.setChain(a.getChain)
      }
      0
    }
  }

  def printAlias() {
    var a = aliasList
    while (a != null) {
      print("%s\t%s\n".format(a.getAliasString, a.getCommandString))
      a = a.getChain
    }
  }

  /**
   * Prints only the first match and prints nothing if the alias is absent.
   */
  def printAlias(alias: String) {
    var a = aliasList
    var done = false
    while (a != null && !done) {
      if (a.getAliasString == alias) {
        println("%s".format(a.getCommandString))
        done = true
      } else {
        a = a.getChain
      }
    }
  }

  class Alias extends Command {
    /**
     * With three or more words, the words from the third onward are joined by single spaces:
     * "alias r run 4096" stores "run 4096" under r.
     */
    override def exec(args: Array[String]): Int  = {
      if (args.length == 1) {
        printAlias()
      } else if (args.length == 2) {
        printAlias(args(1))
      } else {
        var buf = ""
        buf += args(2)
        for (i <- 3 to args.length - 1) {
          buf += " " + args(i)
        }
        setAlias(args(1), buf)
      }
      0
    }
    override def getHelpMessage(): String = "[<alias> <command> [args...]] -- print list of aliases, or set an alias"
  }

  class Unalias extends Command {
    override def exec(args: Array[String]): Int  = {
      if (args.length == 1) {
	println("unalias: Too few arguemnts.")
	return(1)
      }
      if (args.length == 2) {
	unsetAlias(args(1))
        return(0)
      } 
      println("unalias: Too many arguemnts.")
      1
    }
    override def getHelpMessage(): String = "<alias> -- unset the <alias>"
  }

  class History extends Command {
    /**
     * Each line is stored in an array at the index equal to its history number, which works
     * because appendHistory assigns keys 0, 1, 2 … without gaps; three commands print in the order
     * 0, 1, 2.
     */
    override def exec(args: Array[String]): Int  = {
      if (args.length == 1) {
	println("command history:")
	val list = new Array[String](historyMap.keys.size)
	historyMap.keys.foreach( num =>
	  list(num) =
	    historyMap.get(num) match {
	      case Some(item) => {
		val time = item.getTimeString
		val text = item.getCommandString
		"%5s %s   %s".format(num, time, text)
	      }
	      case None => "???"
	      }
	)
	list.foreach(println(_))
      }
      0
    }
    override def getHelpMessage(): String = "-- print command history"
  }

  // Reuses whatever command is registered as "load" (Assem) by passing it a built argument array.
  def load(filename: String) {
    commandMap.get("load") match {
      case None => {}
      case Some(loadCommand) => {
	print("loading \"%s\" ...\n".format(filename))
	loadCommand.exec(Array("load", filename))
	println("done.")
      }
    }
  } 

  // Formats the 24-hour clock as hours and minutes, e.g. 9:05 in the morning gives "09:05".
  private def getTimeString(): String = {
    val now = Calendar.getInstance()
    val h = now.get(Calendar.HOUR_OF_DAY)
    val m = now.get(Calendar.MINUTE)
    val s = now.get(Calendar.SECOND)
    "%02d:%02d".format(h, m)
  } 

  // Stores the entry under the current number and then increments it, so the first command is
  // number 0.
  private def appendHistory(text: String) {
    val time = getTimeString()
    val item = new HistoryItem(time, text)
    historyMap.put(currentHistoryNumber, item)
    currentHistoryNumber += 1
    historyStack = item :: historyStack
  }

  // Rewrites the newest history entry, so the history shows the alias's expansion rather than the
  // alias word.
  private def replaceHistory(text: String) {
    val item = historyStack(0)
    if (item != null) {
      item.setCommandString(text)
    }
  }

  // A registered command name takes precedence over an alias of the same name. Aliases expand
  // recursively, and `expanded` records names already used on this line: with a→"b" and b→"a",
  // typing a expands to b, then to a, which is already expanded, so it ends as unrecognized. The
  // result is the command's status, or 0 when nothing matched.
  private def dispatch(args: Array[String], expanded: Set[String] = Set()) : Int = {
    var result = 0
    commandMap.get(args(0)) match {
        case Some(command) => result = command.exec(args)
        case None => {
          // An alias already expanded on this line is not expanded again, so a loop ends here.
          val commandText = if (expanded(args(0))) null else searchAlias(args(0))
          if (commandText != null) {
            replaceHistory(commandText)
            // The split is on single whitespace characters, so two adjacent spaces in alias text
            // produce an empty word among the arguments.
            val newArgs = commandText.split("""\s""")
            result = dispatch(newArgs, expanded + args(0))
          } else {
            println("unrecognized command: `%s'".format(args(0)))
          }
        }
    }
    result
  }

  def loop() {
  }

  // Line loop built on StdIn: an empty line repeats the last command, "!!" repeats it, "!n"
  // recalls history number n, and "!text" recalls the newest command starting with text. A failed
  // lookup sets isContinue, which skips recording and dispatching that line.
  def start_old() {
    try {
    var lastCommand = ""
    import scala.util.control.Breaks.{break, breakable}
    breakable {

    while (true) {
      var isContinue = false
      var text = StdIn.readLine(prompt)
      if (text == null) {
        break()
      }

      //
      // History mechanism
      if (text.length == 0) {
	// repeat the last command
	text = lastCommand
	// should echo the command
	println(text)
      } else if (text(0) == '!') {
	if (text == "!!") {
	  text = lastCommand
	} else {
	  val text2 = text.substring(1) // skip `!'
	  try {
	    val num = text2.toInt
	    historyMap.get(num) match {
	      case Some(item) => text = item.getCommandString
	      case None => { 
		print("%d: Event not found.\n".format(num))
	        isContinue = true
	      }
	    }
	  } catch {
	    case _: NumberFormatException => {
		// search the history stack
		val len = text2.length
		var hit = false
		var rest = historyStack
		// historyStack is newest first, so the most recent command matching the prefix wins.
		while (!rest.isEmpty && !hit) {
		  val com = rest.head.getCommandString
		  if (com.length >= len && com.substring(0, len).equals(text2)) {
		    hit = true
		    text = com
		  }
		  rest = rest.tail
		}
		if (!hit) {
		  print("%s: Event not found.\n".format(text2))
	          isContinue = true
		}
	    }
	  }
	}
	System.out.printf("%s\n", text)
      }

      if (!isContinue) {
      lastCommand = text
      appendHistory(text)

      // search and execute command
      val args = text.split("""\s""")
      val status = dispatch(args)
      // -1 comes from Quit; any other status keeps the loop going.
      if (status == -1) {
        break
      }
      print("\n")
      }
    }

    }
    println("bye.")
    } catch {
      case e: Exception => e.printStackTrace()
    }
  }

  // "bye" finishes without dispatching; every other line is added to history before dispatch. A
  // NumberFormatException raised by a command's number parsing is reported and the loop goes on
  // with status 0.
  def start() {
    MapsConsole.console {
      case EOF                => true                           // finish
      case EmptyLine          => false                          // continue
      case Line(line: String) =>
	line match {
	  case "bye" => true                        // finish
	  case _ => {
            appendHistory(line)
	    val args = line.split("""\s""")
	    val status = try dispatch(args) catch {
	      case e: NumberFormatException => println("illegal argument: " + e.getMessage); 0
	    }
	    print("\n")
            // The handler returns true, ending the console, only for Quit's status -1.
            status == -1
	  }
        }
    }
    println("bye.")
  }


  private def handleCommand() {
  }

  def printBanner() {
    print("MIPS (subset) Processor Simulator version %s %s\n".format(Version.VERSION, Version.DATE))
    print(Version.genCopyrightMessage())
  }

  object MapsConsole {

    /** The input handler is passed a Line, an EmptyLine or the EOF object.
      *
      * It should return `true` if input processing is to finish.
      */
    def console(handler: (JLineEvent) => Boolean) {
      import jline.console.ConsoleReader
      import jline.console.history.FileHistory
      import java.io.File
      
      // History is kept in a file named .history in the working directory and written back by
      // flush once the loop ends.
      val consoleReader = new ConsoleReader()
      
      // history
      val history = new FileHistory(new File(".history")); 
      consoleReader.setHistory(history);  
      
      var lastLine = ""
      
      var finished = false
      while (!finished) {
        val line = consoleReader.readLine(prompt)
        if (line == null) {       /* ^D */
          finished = handler(EOF)
        } else if (line.length == 0) {      // empty line
          finished = handler(EmptyLine)
        } else {
          // "history", "size" and "remove" are handled here and never reach the handler, so the
          // interpreter's own History command is reached only through its other name, "his".
          finished = line match {
            case "history"    => {
              val iter = history.iterator()
              while (iter.hasNext()) {
                val entry = iter.next()
                // JLine's history indices start at 0, so the +1 prints them from 1.
                printf("%3d: %s\n", entry.index() + 1, entry.value());
              }
              false
            }
            case "size"       => {println("history size: " + history.size()); false}
            case "remove"       => {history.removeFirst(); false}
            case _            => handler(Line(line))
          }
        }
      }
      history.flush();
    }
  }

  class Run extends Command {
    /**
     * The last address given is remembered; a bare "run" restarts from it, or from 0 before any
     * address has been given.
     */
    var startAddress = 0
    override def exec(args: Array[String]): Int  = {
      if (! hasProgram) {
        println("no program code loaded")
        return 0
      }
      var n = 0
      if (args.length == 1) {
        n = simulator.simMain(startAddress)
      } else if (args.length == 2) {
        // Parsed as decimal only; an argument like "0x400" throws NumberFormatException, which
        // start reports.
        startAddress = java.lang.Integer.parseInt(args(1))
        n = simulator.simMain(startAddress)
      }
      print("%d instructions\n".format(n))
      0
    }
    override def getHelpMessage(): String = "<address> -- start run the program at <address>"
  }

  class Continue extends Command {
    override def exec(args: Array[String]): Int  = {
      if (! hasProgram) {
        println("no program code loaded")
        return 0
      }
      if (args.length == 1) {
        val n = simulator.cont()
        print("%d instructions\n".format(n))
      } else {
        print("`continue' command requires no argument")
      }
      0
    }
    override def getHelpMessage(): String = "<address> -- start run the program at <address>"
  }

  class Step extends Command {
    var steps = 1
    override def exec(args: Array[String]): Int  = {
      if (! hasProgram) {
        println("no program code loaded")
        return 0
      }
      // With three or more words nothing runs and "0 instructions" is printed.
      val n = if (args.length == 1) {
        simulator.steps(steps)
      } else if (args.length == 2) {
        steps = java.lang.Integer.parseInt(args(1))
        simulator.steps(steps)
      } else 0
      print("%d instructions\n".format(n))
      0
    }
    override def getHelpMessage(): String = "<n> -- step the program for <n> instructions"
  }

  class Print extends Command {
    /**
     * A cursor that advances 4 bytes per word printed; a bare "print" continues from where the
     * previous dump stopped, using the last size.
     */
    private var startAddress = 0x10004000
    private var size = 16
    override def exec(args: Array[String]): Int  = {
      if (args.length == 2) {
	// Any word starting with '$' goes straight to the simulator; pc, hi, lo and hilo are accepted
	// in three fixed spellings each.
	if (args(1)(0) == '$') {
	  simulator.printRegister(args(1))
	} else if (args(1) == "pc" || args(1) == "PC" || args(1) == "Pc") {
	  simulator.printRegister("$pc")
	} else if (args(1) == "hi" || args(1) == "HI" || args(1) == "Hi") {
	  simulator.printRegister("hi") 
	} else if (args(1) == "lo" || args(1) == "LO" || args(1) == "Lo") {
	  simulator.printRegister("lo") 
	} else if (args(1) == "hilo" || args(1) == "HILO" || args(1) == "HiLo") {
	  simulator.printRegister("hilo") 
	} else
	simulator.printMemory(args(1))
      } else if (args.length == 3 && args(1).startsWith("0x") && args(2)(0) == '+') {
	startAddress = java.lang.Integer.parseInt(args(1).substring(2), 16)
	size = java.lang.Integer.parseInt(args(2).substring(1), 10)
	for (i <- 0 to size - 1) {
	  simulator.printMemory(startAddress)
	  startAddress += 4
	}
      } else {
	// 'print' == 'print +'
	for (i <- 0 to size - 1) {
	  simulator.printMemory(startAddress)
	  startAddress += 4
	}
      }
      0
    }
    override def getHelpMessage(): String = "[<register> | <address> [ +<size>]] -- print register or contents of memory"
  }

  class PrintSymbols extends Command {
    override def exec(args: Array[String]): Int  = {
      if (! hasProgram) {
        println("no program code loaded")
        return 0
      }
      if (symbolTable != null) {
        symbolTable.dump()
      } else {
        println("no symbol table")
      }
      0
    }
    override def getHelpMessage(): String = "-- print all symbols"
  }

  class Regdump extends Command {
    override def exec(args: Array[String]): Int  = {
      simulator.regDump()
      0
    }
    override def getHelpMessage(): String = "-- print all registers"
  }

  class Memdump extends Command {
    /**
     * Like Print, keeps a cursor; each memDump call prints 16 bytes, and a bare "memdump" prints
     * the next 16.
     */
    private var startAddress = 0x10000000
    private var size = 16
    override def exec(args: Array[String]): Int  = {
      if (args.length == 1) {
	simulator.memDump(startAddress)
	startAddress += 16
      } else if (args.length == 2 || args.length == 3) {
	startAddress = 
	if (args(1).startsWith("0x")) {
	  java.lang.Integer.parseInt(args(1).substring(2), 16)
	} else {
	  java.lang.Integer.parseInt(args(1))
	}
	// memDump prints 16 bytes
	if (args.length == 3) {
	  if (args(2).startsWith("0x")) {
	    val to = java.lang.Integer.parseInt(args(2).substring(2), 16)
	    // Rounds the span up to whole 16-byte lines: from 0x100 to 0x121 gives (33+15)/16*16 = 48,
	    // i.e. three lines; a target equal to the start gives 0 lines.
	    size = (to - startAddress + 15) / 16 * 16
	  } else if (args(2)(0) == '+') {
	    val n = args(2).substring(1).toInt
	    // "+20" gives (20+15)/16*16 = 32, i.e. two lines; a third word in any other form keeps the
	    // size from the previous call.
	    size = (n + 15) / 16 * 16
	  }
	}
	for (i <- 0 to size / 16 - 1) {
	  simulator.memDump(startAddress)
	  startAddress += 16
	}
      }
      0
    }
    override def getHelpMessage(): String = "[<address> [<to address> | +<size>]] -- print contents of memory from <address>"
  }

  class Reset extends Command {
    override def exec(args: Array[String]): Int  = {
      simulator.reset()
      0
    }
    override def getHelpMessage(): String = "-- reset registers"
  }

  class Breakpoint extends Command {
    override def exec(args: Array[String]): Int  = {
      if (args.length == 2) {
        // Accepts hex with a 0x prefix or decimal; any other number of words is ignored without a
        // message.
        val addr =
          if (args(1).startsWith("0x")) {
            java.lang.Integer.parseInt(args(1).substring(2), 16)
          } else {
            args(1).toInt
          }
        simulator.setBreakpoint(addr)
      }
      0
    } 
    override def getHelpMessage(): String = "<address> -- set a breakpoint at <address>"
  }

  class DeleteBreakpoint extends Command {
    override def exec(args: Array[String]): Int  = {
      if (args.length == 2) {
        val addr =
          if (args(1).startsWith("0x")) {
            java.lang.Integer.parseInt(args(1).substring(2), 16)
          } else {
            args(1).toInt
          }
        simulator.deleteBreakpoint(addr)
      }
      0
    }
    override def getHelpMessage(): String = "<addr> -- delete a breakpoint at address"
  }

  class List extends Command {
    override def exec(args: Array[String]): Int  = {
      if (args.length == 1) {
        val n = simulator.listBreakpoints()
        // n=0 prints "no breakpoint", n=1 "1 breakpoint", n=3 "3 breakpoints".
        print("%s breakpoint%s\n".format(if (n == 0) "no" else n.toString, if (n > 1) "s" else ""))
      }
      0
    }
    override def getHelpMessage(): String = "-- list all breakpoints"
  }

  class Assem extends Command {
    override def exec(args: Array[String]): Int  = {
      if (args.length < 2) {
        println("%s: a file name is required".format(args(0)))
        return 0
      }
      println("assembling \"%s\"...".format(args(1)))
      val assembler = new Assembler(conf)
      // If the assembler reports errors, memory, hasProgram and the symbol table are all left as
      // they were.
      val nErrors = assembler.assemble(args(1), null, false, false)
      if (nErrors > 0) {
        return 0
      } else {
        println("no error")
	print("loading to memory...")
        val mem = simulator.getMemory()
        val memoryWriter = new MemoryWriter(mem)
	try {
          memoryWriter.start(assembler.getTopLevelAST())
          // Set only after the whole AST has been written to memory without a CompileError.
          hasProgram = true 
	  println(" done.")
	} catch {
	  case e: CompileError => {
	    e.printStackTrace()
	  }
	}
      }
      // Reached even when MemoryWriter threw, so the symbol table can come from a program that did
      // not finish loading.
      symbolTable = assembler.getTopLevelSymbolTable()
      0
    }
    override def getHelpMessage(): String = "< file> -- assemble < file> and load into memory"
  }

}

/*
 * main routine
 */
object CommandInterpreter {

  def main(args: Array[String]) {
    // The maps.home system property gives the configuration's home directory, falling back to
    // "..".
    val conf = new Conf(Option(System.getProperty("maps.home")).getOrElse(".."))
    val sim : Sim = new MIPSSim()
    // The simulator is initialised before the interpreter, whose commands call it.
    sim.init()
    val ci = new CommandInterpreter(sim, conf)
    ci.printBanner()
    ci.start()
  }

} // end of object
