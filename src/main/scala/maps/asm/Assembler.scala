/*
 * Command-line entry point and driver for a MIPS assembler. main turns the arguments into flags
 * and a list of input files, then builds a new Assembler for each file and adds up the error
 * counts that each assemble call returns. assemble runs a fixed sequence of passes over the one
 * AST that Parser produces: unparse, field filling, location resolution with text and data segment
 * bases, a redefinition check, symbol resolution from the field filler's patch stack, code
 * generation and memory writing. It can also write a generated script to an output file.
 * getNumErrors reads the Util taken from the parser, so it only works once parse has run.
 */
package maps.asm

import java.io.PrintWriter
import java.io.FileNotFoundException
import scala.collection.mutable.ListBuffer
import maps.{Conf, Mem, MemImpl}

final object Assembler {
  val VERSION = "0.1.0 (2008/03/24)"
  val DEFAULT_DEBUG_MODE = false
  val MAPS_HOME_PROPERTY = "maps.home"
  /**
   * Home directory passed to Conf: the maps.home system property if it is set, otherwise the
   * relative path "..".
   */
  val MAPS_HOME = Option(System.getProperty(MAPS_HOME_PROPERTY)).getOrElse("..")
  val conf = new Conf(MAPS_HOME)

  private def printUsage(): Unit = {
    Console.println("Usage: java Assembler [options] file ...")
  } /*printUsage*/

  def main(args : Array[String]) = {
    var debugFlag = DEFAULT_DEBUG_MODE
    var verboseFlag = false
    if (args.length == 0) {
      Console.println("MIPS Assembler version %s".format(VERSION))
      Console.println("Copyright (c) 2008-2016, Example Author, Example University.")
      Console.println("All Rights Reserved.")
      sys.exit()
    }

    var numErrors = 0
    var outputOpt = false
    var outputFilename: String = null

    val inputFiles = new ListBuffer[String]
    
    args.foreach {
      arg =>
      // A pending -o makes the very next argument the output name, even if that argument starts
      // with a dash.
      if (outputOpt) {
	outputOpt = false
	outputFilename = arg
      } else if (arg.charAt(0) == '-') {
	// Help prints the usage text but does not stop, so parsing and assembly go on.
	if (arg == "--help" || arg == "-help") {
	  printUsage()
	} else if (arg == "--debug") {
	  debugFlag = true
	} else if (arg == "--verbose" | arg == "-v") {
	  verboseFlag = true
	} else if (arg == "-o") {
	  outputOpt = true
	} else {
	  // Any other dash-prefixed argument is counted as an error, and even one of these stops the
	  // run before any file is assembled.
	  Console.println("*** unrecognized option: %s".format(arg))
	  numErrors += 1
	}
      } else {
	inputFiles += arg
      }
    }

    if (numErrors > 0) {
      printUsage()
      sys.exit()
    }

    for (file <- inputFiles) {
      // Without -o, input prog.s is written to prog.s.out; with -o, the same name is used for
      // every input file.
      val oFile = if (outputFilename != null) outputFilename else file+".out"
	

      // Building a new Assembler for each file gives each file its own parser results and error
      // state.
      val assembler = new Assembler(conf)
      val nErrors = assembler.assemble (file, oFile, debugFlag, verboseFlag)

      Console.print("%s: ".format(file))
      if (nErrors != 0) {
	// Makes the count plural when needed: 1 gives "1 error" and 3 gives "3 errors".
	Console.println("%d error%s".format(nErrors, if (nErrors > 1) "s" else ""))
      } else {
	Console.println("no error")
      }
      numErrors += nErrors
    }
    if (numErrors != 0) {
      Console.println("*** total %d error%s"
		      .format(numErrors, if (numErrors > 1) "s" else ""))
    }
  } /*main*/

  final val TEXT_SEGMENT_BEGIN = 0x00000000  
  final val DATA_SEGMENT_BEGIN = 0x10000000  
}

/**
 * MIPS assembler
 */
final class Assembler(val conf: Conf, val opt: scala.collection.mutable.Map[String, String]) {
  def this(_conf: Conf) = this(_conf, scala.collection.mutable.Map[String, String]())

  private var lex: Lex = null
  private var util: Util = null
  private var debugMode = false
  private var verboseMode = false

  /**
   * Set only after parse reports no errors, and stays null if assembly stops at the parse step.
   */
  private var topLevelAST: AST = null
  private var topLevelSymbolTable: SymbolTable = null

  private final val TEXT_SEGMENT_BEGIN = 0x00000000
  private final val DATA_SEGMENT_BEGIN = 0x10000000

  /**
   * Delegates to the Util taken from the parser, so it can only be called after assemble has run
   * parse.
   */
  def getNumErrors(): Int = util.getNumErrors()
  def getTopLevelAST(): AST = topLevelAST
  def getTopLevelSymbolTable(): SymbolTable = topLevelSymbolTable 

  private def fatal(fmt: String, args: Any*): Unit = {
    util.fatal(fmt, args: _*)
  } /*fatal*/

  private def error(fmt: String, args: Any*): Unit = {
    util.error(fmt, args: _*)
  } /*error*/

  private def error(pos: Int, fmt: String, args: Any*): Unit = {
    util.error(pos, fmt, args: _*)
  } /*error*/

  /**
   * msg and msgln print only in verbose mode and use fmt as a format string for args.
   */
  private def msg(fmt: String, args: Any*): Unit = {
    if (verboseMode) {
      Console.print(fmt.format(args: _*))
    }
  }

  private def msgln(fmt: String, args: Any*): Unit = {
    if(verboseMode) {
      Console.println(fmt.format(args: _*))
    }
  }

  /**
   * These convenience overloads fill in defaults: no output file, debug and verbose off, and both
   * trailing flags false. A null output name skips script generation.
   */
  def assemble(inputFilename: String): Int = assemble(inputFilename, null, false, false)

  def assemble(inputFilename: String, debugMode: Boolean, verboseMode: Boolean): Int = assemble(inputFilename, null, debugMode, verboseMode)

  def assemble(inputFilename: String, outputFilename: String, debugMode: Boolean, verboseMode: Boolean): Int = assemble(inputFilename, outputFilename, debugMode, verboseMode, false, false)

  def assemble(inputFilename: String, outputFilename: String, debugMode: Boolean, verboseMode: Boolean, outputMemImage: Boolean): Int = assemble(inputFilename, outputFilename, debugMode, verboseMode, outputMemImage, false)

  /**
   * Returns the total error count, and returns early after a failed parse or after the
   * redefinition check finds errors.
   */
  def assemble(inputFilename: String, outputFilename: String, debugMode: Boolean, verboseMode: Boolean, outputMemImage: Boolean, useScriptGenerator1: Boolean): Int = {
    var nErrors = 0
    this.verboseMode = verboseMode

    val parser = new Parser(inputFilename, debugMode)
    
    try {
      nErrors = parser.parse()  // build AST
      util = parser.getUtil
      // util is taken before this return, so getNumErrors and the CompileError handler can read it
      // even after a failed parse.
      if (nErrors > 0) return nErrors

      topLevelSymbolTable = parser.getSymbolTable
      topLevelAST = parser.getTopLevelAST
      
      if (verboseMode) {
        msg("*** ==> ")
        msgln(topLevelAST.toString())
        msg("*** symbol table ***\n")
        topLevelSymbolTable.dump()
      }

      msg("*** unparse ***\n")
      val unparse = new Unparse()
      unparse.start(topLevelAST)
      msgln(unparse.toString())

      // FieldFiller has to run before SymbolResolver, which is built from its patch stack.
      val ff = new FieldFiller()
      ff.start(topLevelAST)

      msg("*** ==> ")
      msgln(topLevelAST.toString())
      msg("*** resolving location ...\n")
      
      val location = new LocationResolver()
      // The segment bases come from the class's private constants: text at 0x00000000 and data at
      // 0x10000000.
      location.setTextSegmentBase(TEXT_SEGMENT_BEGIN)
      location.setDataSegmentBase(DATA_SEGMENT_BEGIN)
      location.start(topLevelAST)
      
      // check errors
      msg("*** checking symbol table ...\n")
      // Redefinition errors are added to the running count, and any error here ends assembly
      // before addresses are filled or code is generated.
      nErrors += topLevelSymbolTable.checkRedefinition(inputFilename)
      if (nErrors > 0) return nErrors

      if (verboseMode) {
        topLevelSymbolTable.dump()
      }

      msg("*** filling address field of branch and jump ...\n")
      // fill address of branch and jump instructions
      val sr = new SymbolResolver(ff.getPatchStack())
      sr.resolve()

      msg("*** ==> ")
      msgln(topLevelAST.toString())
      msg("*** generating code ...\n")
      val codeGenerator = new CodeGenerator()
      codeGenerator.start(topLevelAST)
      msgln(codeGenerator.toString())

      // Each call writes into a new MemImpl.
      val mem:Mem = new MemImpl
      val memoryWriter = new MemoryWriter(mem)
      memoryWriter.start(topLevelAST)

      if (outputFilename != null) {
	/**
	 * The flag chooses between the two script generators; only the second one receives conf and
	 * opt.
	 */
	val visitor = if (useScriptGenerator1) {
	  println("*** use SECONDS Script Generator 1")
	  new MemoryScriptGenerator1
	} else {
	  println("*** use SECONDS Script Generator 2")
	  new MemoryScriptGenerator2(conf, opt)
	}

	println("*** generating script ...")
	visitor.start(topLevelAST)

	try {
	  val printWriter = new PrintWriter(outputFilename)
	  println("*** output to `%s'".format(outputFilename))
	  printWriter.println(visitor.toString())
	  printWriter.close()
	} catch {
	  // A failed open is printed and counted as one error.
	  case ex: FileNotFoundException =>
	    print("%s: file not found\n".format(outputFilename));
	    nErrors += 1
	} /* end.CATCH */
      }
    
    } catch {
      // A CompileError from any pass ends assembly, and the count returned comes from util instead
      // of the local nErrors.
      case ex: CompileError => println("*** catch an error"); return  getNumErrors();
    } /*end.CATCH*/
    // This is reached on success or after a failed output open, and in the second case the count
    // includes that one error.
    nErrors
  }
}
