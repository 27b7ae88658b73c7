package maps

import java.io.File
import java.nio.file.{Files, Path}
import scala.io.Source

/** Test helpers: start a MAPS program as its start command does, in a folder of the test's. */
object Run {
  /** the checkout, which holds conf/ */
  val home: String = new File(".").getCanonicalPath
  private val classPath = sys.props.getOrElse("surefire.test.class.path", sys.props("java.class.path"))
  private val javaCommand = new File(sys.props("java.home"), "bin/java").getPath

  /** adds up five words and prints the sum through the syscalls */
  val Sum: String =
    """        .text
      |main:   la      $t0, table
      |        li      $t1, 5
      |        li      $t2, 0
      |loop:   lw      $t3, 0($t0)
      |        nop
      |        add     $t2, $t2, $t3
      |        addi    $t0, $t0, 4
      |        addi    $t1, $t1, -1
      |        bne     $t1, $zero, loop
      |        nop
      |        la      $a0, msg
      |        li      $v0, 4
      |        syscall
      |        or      $a0, $t2, $zero
      |        li      $v0, 1
      |        syscall
      |        li      $v0, 99
      |        syscall
      |        .data
      |table:  .word   1, 2, 3, 4, 5
      |msg:    .asciiz "sum="
      |""".stripMargin

  def write(dir: Path, name: String, text: String): Path = Files.write(dir.resolve(name), text.getBytes)

  def read(dir: Path, name: String): String = new String(Files.readAllBytes(dir.resolve(name)))

  /** Runs `main` with `args` in `dir`, feeding it `input`; returns what it printed. */
  def apply(dir: Path, main: String, args: String*)(input: String = ""): String = {
    val command = Seq(javaCommand, "-Dmaps.home=" + home, "-cp", classPath, main) ++ args
    val p = new ProcessBuilder(command: _*).directory(dir.toFile).redirectErrorStream(true).start()
    p.getOutputStream.write(input.getBytes)
    p.getOutputStream.close()
    val out = Source.fromInputStream(p.getInputStream).mkString
    p.waitFor()
    out
  }

  /** Runs `body` in this process; returns its result and what it printed. */
  def capture[T](body: => T): (T, String) = {
    val buf = new java.io.ByteArrayOutputStream
    val result = Console.withOut(buf)(body)
    (result, buf.toString)
  }

  /** Assembles `src` as t.s in `dir`; returns the assembler, its error count and what it printed. */
  def assemble(dir: Path, src: String, verbose: Boolean = false): (maps.asm.Assembler, Int, String) = {
    val assembler = new maps.asm.Assembler(new Conf(home))
    val (errors, out) = capture(assembler.assemble(write(dir, "t.s", src).toString, null, false, verbose))
    (assembler, errors, out)
  }

  /** Assembles `src` and loads it into a new simulator, as `maps -e` does. */
  def load(dir: Path, src: String): MIPSSim = {
    val (assembler, errors, out) = assemble(dir, src)
    assert(errors == 0, out)
    val sim = new MIPSSim
    sim.init()
    Main.load(sim, assembler.getTopLevelAST)
    sim
  }

  /** The last register dump in `out`, by register name ("pc", "hi", "lo", "t2", ...). */
  def regs(out: String): Map[String, Int] = {
    val lines = out.split("\n")
    val i = lines.lastIndexWhere(_.trim.startsWith("zero(0)"))
    def hex(s: String) = java.lang.Long.parseLong(s, 16).toInt
    val gprs = (0 until 4).flatMap { r =>
      val names = lines(i + 2 * r).trim.split("\\s+").map(_.takeWhile(_ != '('))
      names.zip(lines(i + 2 * r + 1).trim.split("\\s+").map(hex))
    }
    def special(name: String) = hex(lines.filter(_.startsWith(name)).last.split("0x")(1).take(8))
    (gprs ++ Seq("pc" -> special("PC "), "hi" -> special("Hi "), "lo" -> special("Lo "))).toMap
  }
}
