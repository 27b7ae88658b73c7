package maps

//========== Memory
// MAPS implements *sparse* flat 32bit byte-addressed memory.
// This means that all the 32bit address space can be accessed but only
// allocated (as needed) when a memory cell is accessed.
//
// Memory access is done in *big-endian*. 
//
// This class also provides memory dump capability to a file from which
// MAPS can read in another time.
//

// * Memory core

trait MemInterface {
  // Read a byte from the specified address
  def readByte(addr: Int): Byte
  // Read a word from the specified address.
  // When addr is not aligned by 4, lower 2 bits are simply ignored.
  def readWord(addr: Int): Int
  // Write a byte to the specified address
  def writeByte(addr: Int, value: Byte): Unit
  // Write a word to the specified address.
  // When addr is not aligned by 4, lower 2 bits are simply ignored.
  def writeWord(addr: Int, value: Int): Unit
  // Return the number of pages allocated in this memory
  def getNumberOfPages(): Int
}
