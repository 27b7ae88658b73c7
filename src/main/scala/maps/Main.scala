/*
 * Serves as the command-line entry point: it parses the arguments, then either starts an
 * interactive command interpreter or assembles one input file and may write a memory image or run
 * the simulator. Parsing fills local flags and an opt map that is handed to the Assembler. The
 * Assembler's top-level AST reaches a freshly initialised simulator's memory only through load,
 * and that must happen before simulating or saving an image. Errors from option parsing, file
 * access and assembly add up in numErrors, which decides whether the image is written or the
 * simulation runs.
 */
package maps

import java.io.File

import maps.asm.Assembler
import maps.asm.MemoryWriter
import maps.asm.CompileError
import maps.asm.AST

object Main {
  val COMMAND = "maps"
  val DEFAULT_DEBUG_MODE = false
  val MAPS_HOME_PROPERTY = "maps.home"
  /**
   * Option turns the null that getProperty returns for an unset property into None, so the home
   * directory falls back to "..".
   */
  val MAPS_HOME = Option(System.getProperty(MAPS_HOME_PROPERTY)).getOrElse("..")

  private var debugMode = true
  private var verboseMode = false

  private val TEXT_SEGMENT_BEGIN: Int = 0x00000000
  private val DATA_SEGMENT_BEGIN: Int = 0x10000000

  private val SECONDS_SCRIPT_SUFFIX = ".sec"
  private val MEMORY_IMAGE_SUFFIX = ".mem"

  /**
   * Prints without adding a newline, so every caller ends its format string with "\n" itself.
   */
  private def msg(fmt: String, args: Any*): Unit = {
    print(fmt.format(args: _*))
  }

  private def printUsage(): Unit = {
    msg("Usage: " + COMMAND + " [options] file ...\n")
    msg("options are:\n")
    msg("  -o <output>          output to file <output>\n")
    msg("  -m\n")
    msg("  --mem                output memory image file\n")
    msg("  -ss1                 use SECONDS script generator 1\n")
    msg("  -ss2                 use SECONDS script generator 2 (default)\n")
    msg("  --data-memory-object <obj> \n")
    msg("                       use <obj> for data memory object of SECONDS script\n")
    msg("  --inst-memory-object <obj> \n")
    msg("                       use <obj> for inst memory object of SECONDS script\n")
    msg("  -v\n")
    msg("  --verbose            verbose mode\n")
    msg("  -q\n")
    msg("  --quiet              quiet mode\n")
    msg("  -i                   interactive mode\n")
    msg("  -e\n")
    msg("  --exec               execute (simulate) assembled code\n")
    msg("  --enable-delay-slot  enable delayed branches/loads execution\n")
    msg("  --disable-delay-slot disable delayed branches/loads execution\n")
    msg("  -c                   print operation counts report\n")
    msg("  --version            print version\n")
    msg("  --help               print usage\n")
    msg("\n")
  }

  private def printVersion() {
    msg("MIPS Assembler/Processor Simulator version %s %s build %s\n",
      Version.VERSION, Version.DATE, Version.BUILD)
    msg(Version.genCopyrightMessage())
  }

  def main(args: Array[String]): Unit = {
    var debugFlag = DEFAULT_DEBUG_MODE
    var verboseFlag = false
    var interactiveFlag = false
    var outputMemImage = false
    var outputOpt = false
    var execFlag = false
    var outputFilename: String = null
    var inputFilename: String = null
    var withDelaySlot = true
    var opCounts = false
    var quietFlag = false
    var useScriptGenerator1 = false
    var optInstMemoryObject: Option[String] = None
    var optDataMemoryObject: Option[String] = None

    val conf = new Conf(MAPS_HOME)

    val opt = scala.collection.mutable.Map.empty[String, String]

    // sys.exit() with no argument ends the process with status 0, so a bare invocation is not
    // treated as a failure.
    if (args.length == 0) {
      printVersion()
      printUsage()
      sys.exit()
    }

    var numErrors = 0
    // option still waiting for its argument
    var prevOpt: String = null

    // The arguments are read in one pass. A later plain argument replaces an earlier input name,
    // so only the last file is used: with "-o out.sec a.s b.s", the output is out.sec and the
    // input is b.s.
    args.foreach(arg =>
      if (outputOpt == true) {
        outputOpt = false
        outputFilename = arg
      } else if (prevOpt != null) {
        prevOpt match {
          case "--inst-memory-object" =>
            optInstMemoryObject = Some(arg)
            // The same value also goes into opt under a dotted key, which is the form the
            // Assembler receives.
            opt("inst.memory.object") = arg
          case "--data-memory-object" =>
            optDataMemoryObject = Some(arg)
            opt("data.memory.object") = arg
          case _ => ()
        }
        prevOpt = null
      } else if (arg.startsWith("-")) {
        arg match {
          // Help and version only print, then parsing goes on with the remaining arguments.
          case "--help" | "-help" =>
            printUsage()
          case "-version" | "--version" =>
            printVersion()
          case "--debug" =>
            debugFlag = true
          case "--enable-delay-slot" =>
            withDelaySlot = true
          case "--disable-delay-slot" =>
            withDelaySlot = false
          case "--verbose" | "-v" =>
            verboseFlag = true
          case "--quiet" | "-q" =>
            quietFlag = true
          case "-e" | "--exec" =>
            execFlag = true
          case "-i" =>
            interactiveFlag = true
          case "-o" =>
            outputOpt = true
          case "-c" =>
            opCounts = true
          case "-m" | "--mem" =>
            outputMemImage = true
          case "-ss1" | "--ss1" =>
            useScriptGenerator1 = true
          case "-ss2" | "--ss2" =>
            useScriptGenerator1 = false
          case "--inst-memory-object" =>
            prevOpt = "--inst-memory-object"
          case "--data-memory-object" =>
            prevOpt = "--data-memory-object"
          case _ =>
            // Unknown options are counted, and the loop keeps going so that every bad option gets
            // reported before usage is printed and the process exits.
            msg("unrecognized option: `%s'\n", arg)
            numErrors += 1
        }
      } else {
        inputFilename = arg
      }
    )

    if (numErrors > 0) {
      printUsage()
      sys.exit()
    }

    // Interactive mode skips batch assembly entirely, and the input file is optional. The process
    // exits once the interpreter's start returns.
    if (interactiveFlag) {
      val sim = new MIPSSim
      sim.init()
      val ci = new CommandInterpreter(sim, conf)
      ci.printBanner()
      if (inputFilename != null)
        ci.load(inputFilename)
      ci.start()
      sys.exit()
    }

    // A missing input file is reported but not counted as an error, unlike an unreadable one.
    if (inputFilename == null) {
      msg("no inputfile specified\n")
    } else if (!(new File(inputFilename)).canRead()) {
      msg("%s: cannot read file\n", inputFilename)
      numErrors += 1
    } else {
      msg("*** assembling `%s'...\n", inputFilename)

      // The default output name is the input's base name plus ".sec" in the current directory, so
      // "src/prog.s" gives "prog.s.sec". With --exec and no -o, the name stays null.
      if (outputFilename == null && !execFlag) {
        outputFilename = (new File(inputFilename)).getName + SECONDS_SCRIPT_SUFFIX
      }
      val assembler = new Assembler(conf, opt)
      val nErrors = assembler.assemble(inputFilename, outputFilename,
        debugFlag, verboseFlag, outputMemImage,
        useScriptGenerator1)

      msg("*** %s: ", inputFilename)
      if (nErrors != 0)
        msg("%d error%s\n", nErrors, if (nErrors > 1) "s" else "")
      else
        msg("no error\n")

      msg("*** assemblage completed\n")

      numErrors += nErrors

      // Without --exec, the image holds the freshly loaded program. With --exec, it is saved after
      // the simulation has run, as further down.
      if (outputMemImage && !execFlag && numErrors == 0) {
        val sim = new MIPSSim
        sim.init()
        load(sim, assembler.getTopLevelAST)
        val imageFilename = (new File(inputFilename)).getName + MEMORY_IMAGE_SUFFIX
        msg("*** save memory image to `%s'... ", imageFilename)
        saveMemoryImage(sim, imageFilename)
        msg("done.\n")
      }

      if (execFlag) {
        if (numErrors == 0) {
          msg("*** initialize simulator ...\n")
          val sim = new MIPSSim
          sim.init()
          sim.setEnableDelaySlot(withDelaySlot)
          sim.setQuietModeFlag(quietFlag)

          msg("*** loading assembled code...\n")
          load(sim, assembler.getTopLevelAST)

          msg("*** start simulation...\n")
          val startTime = System.nanoTime()
          // At most 10,000,000 steps are run. If exec catches an Error it returns 0, so that case
          // is reported as no instructions executed.
          val nsteps = exec(sim, 10000000)
          val endTime = System.nanoTime()

          if (nsteps == 0) {
            msg("no instructions executed\n")
          } else {
            msg("%d instruction%s executed\n", nsteps, if (nsteps > 1) "s" else "")
            // The elapsed time is converted from nanoseconds to seconds. For example, 5,000,000
            // steps in 0.5 s gives 5e6 / 0.5 * 1e-6 = 10 MIPS.
            val elapsedTime = (endTime - startTime) * 1.0e-09
            msg("***     elapsed time: %12.6f (sec)\n", elapsedTime)
            val mips = nsteps / elapsedTime * 1.0e-06
            msg("*** simulation speed: %12.6f (MIPS)\n", mips)
          }
          sim.regDump()
          val imageFilename = (new File(inputFilename)).getName + MEMORY_IMAGE_SUFFIX
          msg("*** save memory image to `%s'... ", imageFilename)
          saveMemoryImage(sim, imageFilename)
          msg("done.\n")
        } else {
          msg("*** simulation canceled\n")
        }

        if (opCounts)
          MIPSOp.printCount()

        // These statistics come from MIPSOp's counters and are printed even when the simulation
        // was canceled.
        msg("*** multicycle statistics ***\n")
        msg("*** total inst. count: %12d\n", MIPSOp.getTotalCount)
        msg("*** total cycle count: %12d\n", MIPSOp.getTotalCycleCount)
        msg("***               IPC: %7.3f (inst/cycle)\n", 1.0 * MIPSOp.getTotalCount / MIPSOp.getTotalCycleCount)
        msg("***               CPI: %7.3f (cycle/inst)\n", 1.0 * MIPSOp.getTotalCycleCount / MIPSOp.getTotalCount)
      }
    }

    if (numErrors != 0)
      msg("*** total %d error%s\n", numErrors, if (numErrors > 1) "s" else "")
  }

  /**
   * Writes the assembled program into the simulator's memory through a MemoryWriter. A
   * CompileError only has its stack trace printed, so the caller carries on without being told.
   */
  def load(sim: Sim, ast: AST) {
    val mem = sim.getMemory
    val memoryWriter = new MemoryWriter(mem)
    try {
      memoryWriter.start(ast)
    } catch {
      case e: CompileError => e.printStackTrace()
    }
  }

  /**
   * generate must run before saveToFile so that the image reflects the simulator's current memory.
   */
  private def saveMemoryImage(sim: Sim, outputFilename: String) {
    val mem = sim.getMemory
    val memoryImage = new MemoryImage(mem)
    memoryImage.generate()
    memoryImage.saveToFile(outputFilename)
  }

  /**
   * Returns whatever sim.steps returns. Only a java.lang.Error is caught: the registers are dumped
   * for diagnosis and the count becomes 0, while Exceptions propagate to the caller.
   */
  def exec(sim: Sim, nStep: Int): Int = {
    try {
      sim.steps(nStep)
    } catch {
      case e: Error =>
        sim.regDump()
        e.printStackTrace()
        0
    }
  }
}
