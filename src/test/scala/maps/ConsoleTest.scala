/*
 * Pipes command scripts into the console as a child process, after writing the sum program into
 * the test's folder, and gets back everything the console printed. The inOrder helper checks
 * expected fragments in sequence, so a fragment that repeats must be found again past the previous
 * match. The tests cover a loaded program, resuming after a stop, bad arguments, and commands
 * given before any program exists.
 */
package maps

import java.nio.file.Path
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The interactive console, maps.CommandInterpreter, fed its commands on standard input. */
class ConsoleTest {
  private def console(dir: Path, commands: String*): String = {
    Run.write(dir, "sum.s", Run.Sum)
    // Every command ends in a newline, the last one included, so the interpreter reads only
    // complete lines.
    Run(dir, "maps.CommandInterpreter")(commands.mkString("", "\n", "\n"))
  }

  /** Asserts that each part stands in `out`, after the one before it. */
  private def inOrder(out: String, parts: String*): Unit =
    // The fold carries the index just past the previous match, so the parts "a", "a" need two
    // separate occurrences.
    parts.foldLeft(0) { (from, part) =>
      val at = out.indexOf(part, from)
      assertTrue(at >= 0, s"`$part' not found after position $from in:\n$out")
      at + part.length
    }

  @Test def commandsOnALoadedProgram(@TempDir dir: Path): Unit = {
    // Breakpoint 0x18 is the add in the loop. run executes the six instructions before it, so $t2
    // is still 0. step 2 runs the add and addi, which makes $t2 equal 1. cont runs the other five
    // loop instructions and stops at 0x18 again.
    val out = console(dir, "asm sum.s", "breakpoint 0x18", "breakpoint 0x24", "delete 0x24", "list",
      "run", "print $t2", "step 2", "print $10", "cont", "print pc", "print hi", "print 0x10000004",
      "print 0x10000000 +2", "memdump 0x10000010", "regdump", "PrintSymbols", "alias r print $t2",
      "r", "unalias r", "r", "reset", "his", "help", "xyzzy", "quit")
    // History entry 17 is the alias command, and entry 18 is expected as the expanded print $t2.
    // After unalias, the same r is unrecognized.
    inOrder(out, " > asm sum.s\nassembling \"sum.s\"...", "no error\nloading to memory... done.",
      " > list\nBreakpoint at 0x00000018\n1 breakpoint\n",
      " > run\n", "Breakpoint encounterd at 0x00000018\n6 instructions\n",
      " > print $t2\n$10 ($t2)    = 0x00000000 (0)\n",
      " > step 2\n", "2 instructions\n", " > print $10\n$10 ($t2)    = 0x00000001 (1)\n",
      " > cont\n", "Breakpoint encounterd at 0x00000018\n5 instructions\n",
      " > print pc\nPC           = 0x00000018 (24)\n",
      " > print hi\nHi           = 0x00000000 (0) (HiLo: 0x0000000000000000 (0))\n",
      " > print 0x10000004\n0x10000004 (268435460) = 0x00000002 (2)\n",
      " > print 0x10000000 +2\n0x10000000 (268435456) = 0x00000001 (1)\n" +
        "0x10000004 (268435460) = 0x00000002 (2)\n",
      " > memdump 0x10000010\n0x10000010: 00 00 00 05 73 75 6d 3d - 00 00 00 00 00 00 00 00  ....sum= ........\n",
      " > regdump\nPC           = 0x00000018 (24)\n",
      "10000004 00000004 00000001 00000002 00000000",
      " > PrintSymbols\n=== Symbol Table", "loop 0x00000010    1    1\n",
      " > r\n$10 ($t2)    = 0x00000001 (1)\n", " > r\nunrecognized command: `r'\n",
      " > his\ncommand history:\n    0 ", "   asm sum.s\n", "   17 ", "   alias r print $t2\n",
      "   18 ", "   print $t2\n", " > help\nTop-level commands are:\n",
      " > xyzzy\nunrecognized command: `xyzzy'\n", " > quit\n\nbye.\n")
    assertTrue(out.contains("\nquit -- exit the simulator\n"), out)
    assertTrue(out.contains("\nstep <n> -- step the program for <n> instructions\n"), out)
  }

  @Test def continuingFromABreakpointAfterALoadKeepsTheLoadedWord(@TempDir dir: Path): Unit = {
    // The stop at 0x14 comes right after the lw. $t2 reaches 15 (1+2+3+4+5) only if resuming keeps
    // the word that load fetched.
    val out = console(dir, "asm sum.s", "breakpoint 0x14", "run", "delete 0x14", "cont", "print $t2", "quit")
    inOrder(out, "Breakpoint encounterd at 0x00000014\n", " > print $t2\n$10 ($t2)    = 0x0000000f (15)\n")
  }

  @Test def badArgumentsAreReportedAndTheConsoleGoesOn(@TempDir dir: Path): Unit = {
    val out = console(dir, "asm sum.s", "step x", "load", "print 0", "memdump 0", "memdump 0x10000000 +32",
      "memdump", "memdump", "quit")
    // A bare memdump continues where the previous one ended, so after 32 bytes from 0x10000000 the
    // next two start at 0x10000020 and 0x10000030.
    inOrder(out, " > step x\nillegal argument: For input string: \"x\"\n",
      " > load\nload: a file name is required\n", " > print 0\n0x00000000 (0) = 0x3c011000",
      " > memdump 0\n0x00000000: 3c 01 10 00", "0x10000010: 00 00 00 05 73 75 6d 3d",
      " > memdump\n0x10000020: ", " > memdump\n0x10000030: ", "bye.\n")
    assertFalse(out.contains("Exception"), out)
    assertTrue(Run.read(dir, ".history").contains("step x"))
  }

  @Test def bannerAndCommandsBeforeAnyProgram(@TempDir dir: Path): Unit = {
    val out = console(dir, "run", "asm nosuch.s", "step", "PrintSymbols", "bye")
    assertTrue(out.startsWith("MIPS (subset) Processor Simulator version 2.0a (2018-04-26)\n" +
      "Copyright (c) 2008-2018, Example Author, Example University.\nAll Rights Reserved.\n"), out)
    assertFalse(out.contains("List("), out)
    inOrder(out, " > run\nno program code loaded\n",
      " > asm nosuch.s\nassembling \"nosuch.s\"...\nnosuch.s: No such file or directory\n",
      " > step\nno program code loaded\n", " > PrintSymbols\nno program code loaded\n", "bye.\n")
    assertFalse(out.contains("Exception"), out)
  }
}
