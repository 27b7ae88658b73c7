/*
 * Assembles small sources and checks what comes out: words in a loaded simulator's memory, symbol
 * locations, a memory image written directly, and text printed by the assembler and the script
 * generators. Error cases compare the returned error count and the messages.
 */
package maps.asm

import java.nio.file.Path
import maps.{Conf, Run}
import maps.Run.assemble
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The assembler's rules: encodings, locations, preprocessing, symbols and errors. */
class AssemblerRulesTest {
  /**
   * Reads n words, 4 bytes apart, starting at from.
   */
  private def words(dir: Path, src: String, from: Int, n: Int): Seq[Int] = {
    val mem = Run.load(dir, src).getMemory
    (0 until n).map(i => mem.readWord(from + 4 * i))
  }

  @Test def liAndLaTakeOneOriOrLuiAndOri(@TempDir dir: Path): Unit =
    // A 16-bit value takes one ori, while 0x12345 and d's address take lui plus ori. The sixth
    // word, past the five emitted, is 0.
    assertEquals(Seq(0x34081234, 0x3c010001, 0x34292345, 0x3c011000, 0x342a0004, 0), words(dir,
      """        li      $t0, 0x1234
        |        li      $t1, 0x12345
        |        la      $t2, d
        |        .data
        |        .word   1
        |d:      .word   2
        |""".stripMargin, 0, 6))

  @Test def branchOffsetsAndJumpTargets(@TempDir dir: Path): Unit =
    // Branch offsets count words from the next instruction. beq at 0 to 0xc gives (0xc-4)/4 = 2,
    // and bne at 8 to 0 gives -3 = 0xfffd. jal fwd encodes the word address 0xc/4 = 3.
    assertEquals(Seq(0x11090002, 0, 0x1500fffd, 0x08000000, 0x0c000003), words(dir,
      """top:    beq     $t0, $t1, fwd
        |        nop
        |        bne     $t0, $zero, top
        |fwd:    j       top
        |        jal     fwd
        |""".stripMargin, 0, 5))

  @Test def segmentsAlignSpaceAndAsciiz(@TempDir dir: Path): Unit = {
    val src =
      """        .text   0x100
        |a:      nop
        |        .data   0x10000100
        |b:      .byte   1, 2, 3
        |        .align  2
        |c:      .space  6
        |e:      .asciiz "ab"
        |h:      .byte   9
        |        .word   -2
        |        .text
        |g:      jr      $ra
        |""".stripMargin
    val (assembler, errors, out) = assemble(dir, src)
    assertEquals(0, errors, out)
    val loc = Seq("a", "b", "c", "e", "h", "g").map(s =>
      assembler.getTopLevelSymbolTable.lookup(Symbol(s)).getLoc)
    // .align 2 moves past three bytes to 0x10000104, and six bytes of space put e at 0x1000010a.
    // "ab" and its terminator put h at 0x1000010d, and g resumes the text at 0x104.
    assertEquals(Seq(0x100L, 0x10000100L, 0x10000104L, 0x1000010aL, 0x1000010dL, 0x104L), loc)
    val mem = new maps.MemImpl
    new MemoryWriter(mem).start(assembler.getTopLevelAST)
    // The .word lands at 0x10000110, so the word at 0x1000010c holds the terminator, the 9 and two
    // zero bytes.
    assertEquals(Seq(0x01020300, 0x00006162, 0x00090000, -2, 0x03e00008),
      Seq(0x10000100, 0x10000108, 0x1000010c, 0x10000110, 0x104).map(mem.readWord))
  }

  @Test def includesMacrosAndSymbolDefinitions(@TempDir dir: Path): Unit = {
    val inc = Run.write(dir, "inc.s", "        li      $t1, 3\n").toAbsolutePath
    // The included li comes first. The macro's 7 takes one ori, but size takes lui plus ori, and
    // -size gives an immediate of -12.
    assertEquals(Seq(0x34090003, 0x34080007, 0x3c010000, 0x342a000c, 0x200bfff4), words(dir,
      s"""%d LIMIT 7
         |%i "$inc"
         |size = 12
         |        li      $$t0, LIMIT
         |        li      $$t2, size
         |        addi    $$t3, $$zero, -size
         |""".stripMargin, 0, 5))
  }

  @Test def redefinedUndefinedAndBadRegisterAreErrors(@TempDir dir: Path): Unit = {
    val (_, redefined, out1) = assemble(dir, "a:      nop\na:      j a\n")
    assertEquals(1, redefined)
    assertTrue(out1.contains("label `a' redefined"), out1)
    val (_, undefined, out2) = assemble(dir, "        j       nowhere\n")
    assertEquals(1, undefined)
    assertTrue(out2.contains("label `nowhere' not defined"), out2)
    val (_, badRegister, out3) = assemble(dir, "%i \"nosuch.s\"\n        nop\n        jr      $32\n")
    // The missing include and the bad register each count as one error, so assembly goes on past
    // the include.
    assertEquals(2, badRegister)
    assertTrue(out3.contains("error: `nosuch.s': No such file or directory"), out3)
    assertTrue(out3.contains("t.s:3:20: error: register number, 32, out of range"), out3)
    val (_, noOperand, out4) = assemble(dir, "        addi    $t0, $t0, -\n        nop\n")
    assertTrue(noOperand > 0, out4)
    assertTrue(out4.contains("invalid expression"), out4)
  }

  @Test def aStringCutByTheEndOfTheFileIsAnError(@TempDir dir: Path): Unit = {
    // The preemptive timeout turns a hang on the unterminated string into a test failure.
    val (_, errors, _) = assertTimeoutPreemptively(java.time.Duration.ofSeconds(20),
      () => assemble(dir, "        .data\n        .asciiz \"ab\\"))
    assertTrue(errors > 0)
  }

  @Test def eachByteIsWrittenAsOneByte(@TempDir dir: Path): Unit = {
    val (assembler, errors, listing) = assemble(dir, "        .data\n        .byte   -1, 0x80\n", verbose = true)
    assertEquals(0, errors, listing)
    assertTrue(listing.contains("10000000 ff\n10000001 80\n"), listing)
    val scripts = Seq(new MemoryScriptGenerator, new MemoryScriptGenerator1,
      new MemoryScriptGenerator2(new Conf(Run.home))).map { g => g.start(assembler.getTopLevelAST); g.toString }
    scripts.foreach(script => assertTrue(script.contains("X10000000 Xff") || script.contains("X0000 Xff"), script))
    // No script may widen -1 or 0x80 into a sign-extended word.
    scripts.foreach(script => assertFalse(script.contains("ffffff"), script))
  }

  @Test def verboseUnparseListing(@TempDir dir: Path): Unit = {
    val (_, errors, out) = assemble(dir, "        .text   0\n" + Run.Sum, verbose = true)
    assertEquals(0, errors, out)
    assertTrue(out.contains("*** unparse ***\n        .text   0\n        .text   \nmain:\n" +
      "        la      $8, table\n"), out)
    assertTrue(out.contains("table:\n        .word   1, 2, 3, 4, 5\nmsg:\n"), out)
    assertFalse(out.contains("\n, "), out)
  }
}
