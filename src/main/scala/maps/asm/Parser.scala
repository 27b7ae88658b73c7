/*
 * Turns a MIPS assembly source file into an AST list by recursive descent over tokens from Lex,
 * one assembly line at a time. parse calls parseTopLevel, which calls parseAsmLine until EOF.
 * parseAsmLine picks a sub-parser from the look-ahead token, and that sub-parser consumes its
 * tokens and builds an instruction or directive node. Symbols that are defined, referenced or made
 * global are registered in the shared SymbolTable. Errors are counted in the Util taken from the
 * lexer, and parse returns that count; the companion object's main parses each file argument and
 * prints per-file and total error counts.
 */
package maps.asm

import java.io._
import Token._
import MIPSInst._

/**
 * Command-line entry point that runs the parser on its own, outside the rest of the assembler.
 */
object Parser{
  val VERSION = "0.1.0 (2012/01/08)"
  val DEFAULT_DEBUG_MODE = false

  def printUsage() {
    println("Usage: java Parser [options] file ...")
  }

  // Main funciton for testing Parser separately.
  //
  def main(args:Array[String]){
    // Flags are read in argument order, so they affect only files named after them: "--debug a.s"
    // debugs a.s, but "a.s --debug" does not.
    var debugFlag = Parser.DEFAULT_DEBUG_MODE;
    // With no arguments it prints a banner and exits without parsing anything.
    if( args.length == 0 ){
      println("assembler version "+VERSION)
      println("Copyright (c) 2012, Example Author, Example Institute."); 
      println("All Rights reserved.");
      sys.exit()
    }
    var numErrors = 0
    for( arg <- args ){
      // Any argument not starting with '-' is a file name, and each file gets a fresh Parser, so
      // symbol tables and error counts never carry over between files.
      if( arg.charAt(0) != '-' ){
        var p = new Parser(arg,debugFlag)
        val nErrors = p.parse()
        printf("%s: ",arg)
        if( nErrors != 0 ){
          println("%d error%s".format(nErrors,if(nErrors>1) "s" else ""));
        }else{
          println("no error");
        }
        // A file that could not be opened adds 1 here, because parse returns 1 when there is no
        // lexer.
        numErrors += nErrors
      }else if(arg.equals("--help") || arg.equals("-help")){
        printUsage()
      }else if(arg.equals("--debug")){
        debugFlag = true
      }else{
        println("unrecognized option: %s".format(arg));
      }
    }
    if( numErrors != 0 ){ 
      // The total is printed only when nonzero, with a plural "s" above one, e.g. "*** total 3
      // errors".
      println("*** total %d error%s".format(numErrors,if(numErrors>1) "s" else ""))
    }
  }
}

/** A naive top down parser for MIPS assembler */
class Parser(_filename:String,_debugMode:Boolean)
{
  /**
   * lex becomes null when the file cannot be opened; the message is printed here, and parse later
   * reports one error instead of parsing.
   */
  private val lex = try {
    new Lex(_filename)
  }catch{
    case e:FileNotFoundException => {
      printf("%s: No such file or directory\n",_filename)
      null
    }
    case e:IOException => {
      println(e.getMessage)
      null
    }
  }
  /**
   * Taking the lexer's Util lets lexical and parse errors add to one counter; a fresh Util is used
   * only when there is no lexer.
   */
  private var util = if (lex != null) lex.getUtil() else new Util()
  private var debugMode = _debugMode

  /**
   * Set by parse; stays null until then, and also when parsing stops on a CompileError.
   */
  private var topLevelAST: AST = null
  private var symbolTable = new SymbolTable()

  def getTopLevelAST() = topLevelAST
  def getSymbolTable() = symbolTable

  def getNumErrors() = util.getNumErrors()
  def setDebugMode(flag:Boolean){ debugMode = flag}
  def getUtil() = util;

  /**
   * Needs an opened file, since it reads lex directly.
   */
  def hasMore() = lex.lookAhead() != EOF

  private def fatal( fmt:String, args : Any* ){
    util.fatal(fmt,args:_*)
  }
  private def error( fmt:String, args : Any* ){
    util.error(fmt,args:_*)
  }
  private def error( pos:Int, fmt:String, args : Any* ){
    util.error(pos,fmt,args:_*)
  }
  /**
   * Prefixes the formatted message with the current token text, e.g. token "foo" and fmt "invalid
   * expression" give "parse error after `foo': invalid expression".
   */
  private def parseError( fmt:String, args : Any* ){
    val tokenS = lex.getString()
    var msg = "parse error"
    if( tokenS != null ){
      msg = msg + " after `" + tokenS + "'"
    }
    msg = msg + ": " + fmt.format(args:_*)
    util.error(msg)
  }

  /**
   * Trace output only in debug mode, tagged with the lexer's current line, e.g. "*** 12: parseLI".
   */
  private def msg( fmt:String, args : Any* ){
    if( debugMode ){
      printf("*** %d: ",lex.getLineNumber());
      printf(fmt,args:_*)
      printf("\n")
    }
  }

  def parseTopLevel(symtab:SymbolTable):ASTList = {
    parseAsmLineList(symtab)
  }

  /**
   * list starts null, so append's result must be reassigned. Every branch of parseAsmLine consumes
   * at least one token, which keeps this loop moving toward EOF.
   */
  def parseAsmLineList( symtab: SymbolTable ):ASTList = {
    var list:ASTList = null
    var t = lex.lookAhead()  
    while(t != EOF){
      list = ASTList.append(list,parseAsmLine(symtab))
      t = lex.lookAhead()  
    }
    list
  }

  /**
   * Only peeks at the token; the chosen sub-parser consumes the keyword itself. An Identifier at
   * the start of a line means a label or a symbol assignment.
   */
  def parseAsmLine( symtab: SymbolTable ):ASTList = {
    val token = lex.lookAhead()
    if (token == DEFINE) parseSharpDefine(symtab)
    else if (token == _ALIGN) parseDotAlign(symtab)
    else if (token == _SPACE) parseDotSpace(symtab)
    else if (token == _TEXT)  parseDotText(symtab)
    else if (token == _DATA)  parseDotData(symtab)
    else if (token == _WORD || token== _BYTE) parseDotByte(symtab)
    else if (token == _ASCII|| token == _ASCIIZ) parseDotAscii(symtab)
    else if (token == _GLOBL) parseDotGlobl(symtab)
    else if (token == LI || token ==LA) parseLI(symtab)
    else if (token == J || token == JAL) parseOpJ(symtab)
    else if (token == BEQ || token == BNE) parseBranch(symtab)
    else if (token == ADDI || token ==ADDIU || token == SLTI || token == SLTIU
             || token== ANDI || token == ORI || token == XORI) parseOpI(symtab)
    else if (token ==LUI) parseLUI(symtab)
    else if( token ==LB || token ==LW || token ==SB || token ==SW) parseLoadStore(symtab)
    else if( token == MFHI || token ==MFLO) parseMoveFrom(symtab)
    else if( token == MULT || token ==MULTU || token ==DIV || token == DIVU) parseMult(symtab)
    else if( token == ADD || token == ADDU || token == SUB || token == SUBU
    || token== AND || token== OR || token == XOR || token == NOR
    || token== SLT || token== SLTU) parseOpR(symtab)
    else if( token == SLL || token == SRL || token == SRA) parseShift(symtab)
    else if( token == SLLV || token == SRLV || token == SRAV) parseShiftV(symtab)
    else if( token == JR) parseJR(symtab)
    else if( token == JALR) parseJALR(symtab)
    else if( token == SYSCALL ) parseSyscall(symtab)
    else if( token == NOP ) parseNOP(symtab)
    else if( token == Identifier ) parseDefinitionOrLabel(symtab)
    else{
      // An unrecognised token is reported and then skipped, so the line loop can resume at the
      // next token; the line yields null.
      parseError("label or operation expected, but `" + lex.getString() + "'")
      lex.get()
      null
    }
  } 

  /**
   * The look-ahead is checked before it is consumed. The name and value are parsed but not entered
   * in the symbol table, and the result is an empty ASTList node.
   */
  def parseSharpDefine( symtab : SymbolTable ):ASTList = {	
    msg("parseSharpDefine");
    lex.get()
    val token1 = lex.lookAhead()
    tokenCheck(token1,Identifier,"an identifier expected");
    lex.get()
    val e = parseExpression(symtab)
    if( e == null ){ parseError("invalid expression"); }
    new ASTList(null,null)
  }

  /**
   * The symbol is registered and its definition counted before the next token is examined, so a
   * line with neither ':' nor '=' still counts as a definition. "L:" gives LabelDef(L), and "x =
   * 4" gives SymbolDef(x, IntConst 4) with its value resolved at once.
   */
  def parseDefinitionOrLabel( symtab : SymbolTable ):ASTList = {
    msg("parseDefinitionOrLabel");
    lex.get()
    val name = lex.getString()
    val symbol = Symbol.make(name);
    val entry = symtab.register( symbol )
    entry.incDef();
    val t = lex.lookAhead()
    if( t == COLON ){
      lex.get()
      new LabelDef(symbol)
    }else if( t == EQ ){
      lex.get()
      val e = parseExpression(symtab)
      if( e == null ){ parseError("invalid expression"); }
      val symDef =new SymbolDef(symbol,e)
      symDef.resolveValue()
      symDef
    } else {
      parseError("`:\' or `=\' expected")
      null
    }
  }

  /**
   * Like parseDefinitionOrLabel but accepts only the label form; a missing colon is reported and
   * left unconsumed.
   */
  def parseLabel( symtab : SymbolTable ):LabelDef = {
    msg("parseLabel");
    lex.get()
    val name = lex.getString()
    val symbol = Symbol.make(name);
    val entry = symtab.register( symbol )
    entry.incDef();
    getAndCheck(COLON,"`:\' expected")
    new LabelDef(symbol)
  }

  /**
   * Consumes the operator and every token up to, but not including, the next NEWLINE.
   */
  def parseInstruction( symtab : SymbolTable ):ASTList = {
    // Skips the tokens up to the end of the line.
    msg("parseInstruction");
    lex.get()
    var t = lex.lookAhead()
    while( t != Token.NEWLINE){
      lex.get()
      t = lex.lookAhead()
    }
    null
  }

  def parseSyscall( symtab : SymbolTable ):ASTList = {
    msg("parseSyscall");
    getAndCheck(SYSCALL,"`syscall\' expected")
    Inst(Inst.SYSCALL)
  }

  def parseNOP( symtab : SymbolTable ):ASTList = {
    msg("parseNOP");
    getAndCheck(NOP,"`nop\' expected")
    Inst(Inst.NOP)
  }

  /**
   * A colon after the operator is reported but not consumed, so parseExpression then returns null
   * and "invalid expression" is reported as well.
   */
  def parseOpJ( symtab : SymbolTable ):ASTList = {
    msg("parseOpJ");
    val op = lex.get()
    val tk = lex.lookAhead()
    if( tk == COLON){
      parseError("`j\' cannot be used as a label because it is operator for jump instruction")
    }
    val e = parseExpression(symtab)
    if( e == null ){ parseError("invalid expression"); }
    JInst(op,e)
  }

  /**
   * Commas are optional, so both "beq $1, $2, L" and "beq $1 $2 L" are accepted.
   */
  def parseBranch( symtab : SymbolTable ):ASTList = {
    msg("parseBranch");
    val op = lex.get()
    val rs = parseRegister(symtab)
    parseCommaOpt(symtab)
    val rt = parseRegister(symtab)
    parseCommaOpt(symtab)
    val e = parseExpression(symtab)
    if( e == null ){ parseError("invalid expression"); }
    BranchInst.make(op,rs,rt,e)
  }

  /**
   * Form is "op rt, offset(rs)": "lw $2, 8($29)" gives rt=2, offset IntConst 8, rs=29. The offset
   * is required, since parseExpression returns null at '('.
   */
  def parseLoadStore( symtab : SymbolTable ):ASTList = {
    msg("parseLoadStore");
    val op = lex.get()
    val tk = lex.lookAhead()
    val rt = parseRegister(symtab)
    parseCommaOpt(symtab)
    val e = parseExpression(symtab)
    if( e == null ){ parseError("invalid expression"); }
    getAndCheck(Token.LPAREN,"`(\' expected")
    val rs = parseRegister(symtab)
    getAndCheck(Token.RPAREN,"`)\' expected")
    LoadStoreInst.make(op,rt,rs,e);
  }

  /**
   * Destination first: "add rd, rs, rt".
   */
  def parseOpR( symtab : SymbolTable ):ASTList = {
    msg("parseOpR");
    val op = lex.get()
    val rd = parseRegister(symtab)
    parseCommaOpt(symtab)
    val rs = parseRegister(symtab)
    parseCommaOpt(symtab)
    val rt = parseRegister(symtab)
    RInst(op,rd,rs,rt)
  }

  /**
   * The shift amount is an expression, not a register: "sll rd, rt, shamt".
   */
  def parseShift( symtab : SymbolTable ):ASTList = {
    msg("parseShift");
    val op = lex.get()
    val rd = parseRegister(symtab)
    parseCommaOpt(symtab)
    val rt = parseRegister(symtab)
    parseCommaOpt(symtab)
    val e = parseExpression(symtab)
    if( e== null ) {parseError("invalid expression");}
    ShiftInst.make(op,rd,rt,e)
  }

  /**
   * The register holding the shift amount comes last: "sllv rd, rt, rs".
   */
  def parseShiftV( symtab : SymbolTable ):ASTList = {
    msg("parseShiftV");
    val op = lex.get()
    val tk = lex.lookAhead()
    val rd = parseRegister(symtab)
    parseCommaOpt(symtab)
    val rt = parseRegister(symtab)
    parseCommaOpt(symtab)
    val rs = parseRegister(symtab)
    ShiftVInst.make(op,rd,rt,rs)
  }

  /**
   * Target register first, then source, then immediate: "addi rt, rs, imm".
   */
  def parseOpI( symtab : SymbolTable ):ASTList = {
    msg("parseOpI");
    val op = lex.get()
    val tk = lex.lookAhead()
    val rt = parseRegister(symtab)
    parseCommaOpt(symtab)
    val rs = parseRegister(symtab)
    parseCommaOpt(symtab)
    val e = parseExpression(symtab)
    if( e== null ) {parseError("invalid expression");}
    IInst(op,rt,rs,e)
  }

  /**
   * Has no source register, so the two-operand IInst form is built with Inst.LUI.
   */
  def parseLUI( symtab : SymbolTable ):ASTList = {
    msg("parseLUI");
    getAndCheck(LUI,"`lui\' expected")
    val tk = lex.lookAhead()
    val rt = parseRegister(symtab)
    parseCommaOpt(symtab)
    val e = parseExpression(symtab)
    if( e== null ) {parseError("invalid expression");}
    IInst(Inst.LUI,rt,e)
  }

  /**
   * Takes one destination register, e.g. "mfhi $2".
   */
  def parseMoveFrom( symtab : SymbolTable ):ASTList = {
    msg("parseMoveFrom");
    val op = lex.get()
    val tk = lex.lookAhead()
    val rd = parseRegister(symtab)
    MoveFromInst(op,rd)
  }

  /**
   * Takes two source registers and no destination, e.g. "mult $4, $5".
   */
  def parseMult( symtab : SymbolTable ):ASTList = {
    msg("parseMult");
    val op = lex.get()
    val tk = lex.lookAhead()
    val rs = parseRegister(symtab)
    parseCommaOpt(symtab)
    val rt = parseRegister(symtab)
    MultInst.make(op,rs,rt)
  }

  def parseJR( symtab : SymbolTable ):ASTList = {
    msg("parseJR");
    getAndCheck(JR,"`jr\' expected")
    val rs = parseRegister(symtab)
    JRInst.make(Inst.JR,rs)
  }

  def parseJALR( symtab : SymbolTable ):ASTList = {
    msg("parseJALR");
    getAndCheck(JALR,"`jalr\' expected")
    val rd = parseRegister(symtab)
    parseCommaOpt(symtab)
    val rs = parseRegister(symtab)
    JALRInst.make(Inst.JALR,rd,rs)
  }

  /**
   * Consumes a comma only if one is next and always returns null, which lets operands be separated
   * by spaces alone.
   */
  def parseCommaOpt( symtab : SymbolTable ):AST = {
    msg("parseCommaOpt");
    val t = lex.lookAhead()
    if( t == COMMA ){
      lex.get()
    }
    null
  }

  /**
   * The register number comes from the Register token itself. A number outside 0..31 is reported,
   * but a Reg is still built so parsing continues.
   */
  def parseRegister( symtab : SymbolTable ):Reg = {
    msg("parseRegister");
    getAndCheck( Token.Register, "register expected" )
    val str = lex.getString()
    val regNum = lex.getInt()
    if( regNum < 0 || 31 < regNum ){
      error("register number, %d, out of range",regNum) 
    }
    new Reg( regNum )
  }

  /**
   * Older register form: '$' followed by an integer constant; returns null when no integer
   * follows.
   */
  def parseRegisterOld( symtab : SymbolTable ):Reg = {
    msg("parseRegister");
    getAndCheck(DOLLAR,"register expected")
    val t = lex.lookAhead()
    if( t == IntConstant ){
      val v = parseIntConstant(symtab)
      val n = v.getValue()
      if( n< 0 || 31 < n ){ error("register number, %d, out of range",n) }
      new Reg( n.intValue);
    } else {
      null
    }
  }

  def parseIntConstant( symtab: SymbolTable ):IntConst = {
    msg("parseIntConstant")
    getAndCheck(IntConstant,"integer constant number expected")
    new IntConst(lex.getLong())
  }

  /**
   * Keeps both the numeric value and the source text of the constant.
   */
  def parseHexConstant( symtab : SymbolTable ):IntConst = {
    msg("parseHexConstant")
    getAndCheck(HexConstant,"hexadecimal constant expected")
    new IntConst(lex.getLong(),lex.getString())
  }

  def parseStringL( symtab : SymbolTable ):StringL = {
    msg("parseStringL")
    getAndCheck(StringL,"string literal expected")
    new StringL(lex.getString())
  }

  /**
   * An expression is a single operand with optional leading minus signs, with no binary operators.
   * "-5" is folded into a new IntConst with its sign changed, while "-x" becomes Expr(MINUS,
   * SymbolRef x). Any other token gives null without being consumed, and callers report that null
   * as "invalid expression".
   */
  def parseExpression( symtab : SymbolTable ):Expr={
    msg("parseExpression");
    val t = lex.lookAhead()
    if( t == IntConstant ){
      parseIntConstant(symtab)
    }else if( t == HexConstant ){
      parseHexConstant(symtab)
    }else if( t == StringL ){
      parseStringL(symtab)
    }else if( t == Identifier ){
      parseSymbolRef(symtab)
    }else if( t ==HI || t==LO ){
      parseHiLo(symtab)
    }else if( t == MINUS ){
      val minus = lex.get()
      val e = parseExpression(symtab)
      // Returns here, so a failed operand never reaches isConstant.
      if( e== null ) {parseError("invalid expression"); return null}
      if( e.isConstant() ){
        val cst = new IntConst(e.getValue())
        cst.changeSign()
        cst
      }else{
        new Expr( Expr.Op.MINUS, e )
      }
    }else{
      null
    }
  }

  /**
   * Parses "hi(expr)" or "lo(expr)"; the hi or lo token is kept to build the node.
   */
  def parseHiLo( symtab: SymbolTable ):Expr={
    msg("parseHiLo")
    val token = lex.get()
    getAndCheck(LPAREN,"`(\' expected")
    val e = parseExpression( symtab )
    if( e == null ){ parseError("invalid expression"); }
    getAndCheck(RPAREN,"`)\' expected")
    return  Expr(token,e);
  }

  /**
   * Every reference registers the symbol and bumps its reference count, so a name used before its
   * label is still entered in the table.
   */
  def parseSymbolRef( symtab: SymbolTable ):SymbolRef = {
    msg("parseSymbolRef");
    val token = lex.get()
    val name = lex.getString()
    val symbol = Symbol.make(name);
    val entry = symtab.register( symbol )
    entry.incRef();
    new SymbolRef( symbol )
  }

  /**
   * Handles "li" and "la" as "op rt, expr" and builds a CompositeInst from them.
   */
  def parseLI( symtab: SymbolTable ):ASTList = {
    msg("parseLI");
    val op = lex.get()
    val rt = parseRegister(symtab)
    val comma = parseCommaOpt(symtab)
    val e = parseExpression(symtab)
    if( e == null ){ parseError("invalid expression"); }
    CompositeInst.make(op,rt,e);
  }

  def parsePseudoInstruction( symtab: SymbolTable ):ASTList = {
    msg("parsePseudoInstruction");
    val op = lex.get()
    PseudoInst.make(op)
  }

  /**
   * The address operand is optional and is parsed only when the next token is a constant;
   * otherwise the directive has no operand.
   */
  def parseDotText( symtab: SymbolTable ):ASTList = {
    msg("parseDotText")
    val op = lex.get()
    if( lex.lookAhead().isConstant() ){
      val e = parseExpression(symtab)
      if( e == null ){ parseError("invalid expression"); }
      PseudoInst.make(op,e)
    }else{
      PseudoInst.make(op)
    }
  }

  def parseDotData( symtab: SymbolTable ):ASTList = {
    msg("parseDotData");
    val op = lex.get()
    if( lex.lookAhead().isConstant() ){
      val e = parseExpression(symtab)
      if( e == null ){ parseError("invalid expression"); }
      PseudoInst.make(op,e)
    }else{
      PseudoInst.make(op)
    }
  }

  /**
   * Unlike .text and .data, the operand is required.
   */
  def parseDotAlign( symtab: SymbolTable ):ASTList = {
    msg("parseDotAlign");
    val op = lex.get()
    val e = parseExpression(symtab)
    if( e == null ){ parseError("invalid expression"); }
    PseudoInst.make(op,e)
  }

  def parseDotSpace( symtab: SymbolTable ):ASTList = {
    msg("parseDotSpace");
    val op = lex.get()
    val e = parseExpression(symtab)
    if( e == null ){ parseError("invalid expression"); }
    PseudoInst.make(op,e)
  }

  /**
   * Marks the symbol global in the table, whether or not it has been defined yet. When no
   * identifier follows, the error is reported, nothing is consumed, and a node with a null symbol
   * is returned.
   */
  def parseDotGlobl( symtab: SymbolTable ):ASTList = {
    msg("parseDotGlobl");
    val op = lex.get()
    val t = lex.lookAhead()
    val inst =
      if( t == Identifier ){
        lex.get()
        val name = lex.getString()
        val symbol = Symbol.make(name);
        val entry = symtab.register( symbol )
        entry.setGlobal(true);
        PseudoInst.make(op,symbol)
      }else{
        parseError("symbol expected after .globl")
        val inst =PseudoInst.make(op,null)
        inst
      }
    inst
  }

  /**
   * Reads a comma-separated list: ".word 1, 2, 3" puts 1 in a new ASTList and appends 2 and 3 to
   * it.
   */
  def parseDotByte( symtab: SymbolTable ):ASTList = {
    msg("parseDotByte");
    val op = lex.get()
    val e = parseExpression(symtab)
    if( e == null ){ parseError("invalid expression"); }
    val list = new ASTList(e)
    var t = lex.lookAhead()
    while( t == COMMA ){
      lex.get()
      val e = parseExpression(symtab)
      if( e == null ){ parseError("invalid expression"); }
      ASTList.append(list,e)
      t = lex.lookAhead()
    }
    PseudoInst.make(op,list)
  }

  /**
   * Same list form as parseDotByte, for string operands of .ascii and .asciiz.
   */
  def parseDotAscii( symtab: SymbolTable ):ASTList = {
    msg("parseDotAscii");
    val op = lex.get()
    var e = parseExpression(symtab)
    if( e == null ){ parseError("invalid expression"); }
    val list = new ASTList(e)
    var t = lex.lookAhead()
    while( t == COMMA ){
      lex.get()
      e = parseExpression(symtab)
      if( e == null ){ parseError("invalid expression"); }
      ASTList.append(list,e)
      t = lex.lookAhead()
    }
    PseudoInst.make(op,list)
  }

  /**
   * Builds Symbol nodes directly, so these names are not registered in symtab.
   */
  private def parseIdentifierList( symtab : SymbolTable ):ASTList = {
    getAndCheck(Identifier,"identifier expected")
    var list = new ASTList( new Symbol(lex.getString() ) )
    var t = lex.lookAhead()
    while( t == COMMA ){
      lex.get()
      getAndCheck(Identifier,"identifier expected")
      list = ASTList.append(
        list,new ASTList(new Symbol(lex.getString())))
      t = lex.lookAhead()
    }
    list
  }

  /**
   * Consumes the token only on a match. On a mismatch the error is reported and the token is left,
   * so the caller goes on with the same look-ahead.
   */
  private def getAndCheck(token:Token,msg:String){
    val tk = lex.lookAhead()
    if( tk != token){
      parseError(msg)
    }else{
      lex.get()
    }
  }

  /**
   * Compares two tokens without consuming anything.
   */
  private def tokenCheck(token1:Token,token2:Token,msg:String){
    if( token1 != token2 ){
      parseError(msg)
    }
  }

  /**
   * Returns the number of errors, where 0 means success. A CompileError stops parsing early, and
   * the count up to that point is returned.
   */
  def parse() : Int = {
    // the missing source file reported above counts as one error
    if (lex == null) return 1
    try {    
      topLevelAST = parseTopLevel(symbolTable)
    }catch{
      case err:maps.asm.CompileError => {
        println("*** catch an error")
        return getUtil().getNumErrors()
      }
    }
    return getUtil().getNumErrors()
  }
}
