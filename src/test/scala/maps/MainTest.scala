package maps

import java.nio.file.{Files, Path}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The `maps` command (maps.Main), started as a program in a folder of the test's. */
class MainTest {
  private def maps(dir: Path, args: String*)(input: String = ""): String = {
    Run.write(dir, "sum.s", Run.Sum)
    Run(dir, "maps.Main", args: _*)(input)
  }

  @Test def execRunsToTheStopSyscall(@TempDir dir: Path): Unit = {
    val out = maps(dir, "-e", "sum.s")()
    assertTrue(out.replace("\u0000", "").contains("sum=[0x0000003c]"), out)
    assertTrue(out.contains("15[0x00000048]"), out)
    assertTrue(out.contains("Stop at 0xfffffffc"), out)
    val r = Run.regs(out)
    assertEquals(0xfffffffc, r("pc"))
    assertEquals(15, r("t2"))
    assertEquals(0, r("t1"))
    assertEquals(0x10000014, r("t0"))
    assertEquals(99, r("v0"))
    assertTrue(out.contains("*** total inst. count:           48"), out)
    assertTrue(out.contains("*** total cycle count:          187"), out)
    assertTrue(Files.exists(dir.resolve("sum.s.mem")))
  }

  @Test def quietRunWithOperationCounts(@TempDir dir: Path): Unit = {
    val out = maps(dir, "-e", "-q", "-c", "sum.s")()
    assertFalse(out.contains("[0x"), out)
    assertTrue(out.replace("\u0000", "").contains("sum=15\nStop at 0xfffffffc"), out)
    assertTrue(out.contains("*** Operation counts ***"), out)
    assertTrue(out.contains("      lw:            5 ( 10.4%)              25 ( 13.4%)"), out)
    assertTrue(out.contains("        Total:           48 (100.0%)             187 (100.0%)"), out)
  }

  @Test def disabledDelaySlotSkipsTheInstructionAfterATakenBranch(@TempDir dir: Path): Unit = {
    Run.write(dir, "b.s",
      """        beq     $zero, $zero, skip
        |        addi    $t0, $t0, 1
        |        addi    $t0, $t0, 10
        |skip:   li      $v0, 99
        |        syscall
        |""".stripMargin)
    assertEquals(1, Run.regs(Run(dir, "maps.Main", "-e", "-q", "b.s")())("t0"))
    assertEquals(0, Run.regs(Run(dir, "maps.Main", "-e", "-q", "--disable-delay-slot", "b.s")())("t0"))
  }

  @Test def writesTheScriptOfGenerator2(@TempDir dir: Path): Unit = {
    val out = maps(dir, "sum.s")()
    assertTrue(out.contains("*** output to `sum.s.sec'"), out)
    val sec = Run.read(dir, "sum.s.sec")
    assertTrue(sec.contains("#         la      $8, table\n# 00000000 - 3c011000\n" +
      "memset /memunit/imem/mcell0 X0000 X3c # lui     $1, hi(table)\n" +
      "memset /memunit/imem/mcell1 X0000 X01\n" +
      "memset /memunit/imem/mcell2 X0000 X10\n" +
      "memset /memunit/imem/mcell3 X0000 X00\n"), sec)
    assertTrue(sec.contains("# main:\n"), sec)
    assertTrue(sec.contains("# 10000010 - 00000005 (5)\n" +
      "memset /memunit/dmem/mcell0 X0004 X00\n"), sec)
    assertTrue(sec.contains("memset /memunit/dmem/mcell0 X0005 X73 # 10000014 - 's'\n"), sec)
  }

  @Test def writesTheScriptOfGenerator1(@TempDir dir: Path): Unit = {
    maps(dir, "-ss1", "-o", "out", "sum.s")()
    val script = Run.read(dir, "out")
    assertTrue(script.contains("memset /memunit/imem/cell X0000 X3c X01 X10 X00 # lui     $1, hi(table)\n"), script)
    assertTrue(script.contains("memset /memunit/dmem/cell X0010 X00 X00 X00 X05\n"), script)
    assertFalse(Files.exists(dir.resolve("sum.s.sec")))
  }

  @Test def memoryObjectOptionsReplaceThoseOfTheSettings(@TempDir dir: Path): Unit = {
    maps(dir, "--inst-memory-object", "/cpu/rom", "--data-memory-object", "/cpu/ram", "sum.s")()
    val sec = Run.read(dir, "sum.s.sec")
    assertTrue(sec.contains("memset /cpu/rom0 X0000 X3c"), sec)
    assertTrue(sec.contains("memset /cpu/ram3 X0000 X01"), sec)
    assertFalse(sec.contains("/memunit/"), sec)
  }

  @Test def writesTheMemoryImageOfTheLoadedProgram(@TempDir dir: Path): Unit = {
    val out = maps(dir, "-m", "sum.s")()
    assertTrue(out.contains("*** save memory image to `sum.s.mem'... done."), out)
    val mem = Run.read(dir, "sum.s.mem")
    assertTrue(mem.contains("# tag=0 index=0\n00000000: 3c011000 34280000 34090005 340a0000\n"), mem)
    assertTrue(mem.contains("# tag=256 index=0\n10000000: 00000001 00000002 00000003 00000004\n" +
      "10000010: 00000005 73756d3d 00000000 00000000\n###"), mem)
  }

  @Test def interactiveModeLoadsTheFileIntoTheConsole(@TempDir dir: Path): Unit = {
    val out = maps(dir, "-i", "-q", "sum.s")("run\nprint $t2\nquit\n")
    assertTrue(out.contains("loading \"sum.s\" ...\nassembling \"sum.s\"..."), out)
    assertTrue(out.contains("48 instructions"), out)
    assertTrue(out.contains("$10 ($t2)    = 0x0000000f (15)"), out)
    assertTrue(out.contains("bye."), out)
  }

  @Test def usageVersionAndBadArguments(@TempDir dir: Path): Unit = {
    val usage = maps(dir)()
    assertTrue(usage.startsWith("MIPS Assembler/Processor Simulator version 2.0a (2018-04-26) build 18D03\n" +
      "Copyright (c) 2008-2018"), usage)
    assertTrue(usage.contains("Usage: maps [options] file ..."), usage)
    val bad = maps(dir, "-x", "sum.s")()
    assertTrue(bad.startsWith("unrecognized option: `-x'\nUsage: maps"), bad)
    assertFalse(bad.contains("assembling"), bad)
    assertFalse(Files.exists(dir.resolve("sum.s.sec")))
    assertEquals("nosuch.s: cannot read file\n*** total 1 error\n", maps(dir, "nosuch.s")())
  }

  @Test def sourceErrorsAreReportedCountedAndCancelTheRun(@TempDir dir: Path): Unit = {
    Run.write(dir, "e.s", "main:   li      $t0, 1\n        add     $40, $t0, $t0\n        j       main\n")
    val out = Run(dir, "maps.Main", "-e", "e.s")()
    assertTrue(out.contains("e.s:2:20: error: register number, 40, out of range\n" +
      "     1: main:   li      $t0, 1\n" +
      "     2:         add     $40, $t0, $t0\n" +
      "                        ^^^\n"), out)
    assertTrue(out.contains("*** e.s: 1 error"), out)
    assertTrue(out.contains("*** simulation canceled"), out)
    assertTrue(out.endsWith("*** total 1 error\n"), out)
  }
}
