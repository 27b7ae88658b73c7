/*
 * Implements sparse 32-bit big-endian memory as lazily created 4096-byte pages. A hash table of
 * 256 singly linked chains holds the pages. Each access splits the address into a tag (bits 20 to
 * 31), a table index (bits 12 to 19) and a page offset. getEntry finds the page or allocates it,
 * then the page reads or writes words and bytes. dumpTo sorts all pages by base address before
 * writing them out.
 */
package maps

class MemImpl extends Mem {
  // Virtual memory page size
  val PAGE_SIZE = 4096
  // Number of entries in the page table.
  // Tune this parameter for performance.
  val PAGE_TABLE_SIZE = 256    
  /**
   * The shifts of 20 and 12 in getEntry and getAddress assume these two sizes. For example,
   * address 0x12345678 gives tag 0x123, index 0x45 and offset 0x678.
   */
  val PAGE_TABLE_MASK = (PAGE_TABLE_SIZE - 1)
  val PAGE_OFFSET_MASK = (PAGE_SIZE - 1)

  // Number of pages allocated
  var numberOfPages: Int = 0
  
  // Create the page table
  private val pageTable = new Array[PageTableEntry](PAGE_TABLE_SIZE)

  class PageTableEntry(_tag: Int, _index: Int, chainTo: PageTableEntry) {
    val tag = _tag
    val index = _index
    var chain = chainTo     // Singly linked chain
    /**
     * A page stores 1024 Ints, one per 4 bytes.
     */
    val word = new Array[Int](PAGE_SIZE >>> 2)

    // Return base address of the page
    def getAddress(): Long = {
      (tag.asInstanceOf[Long] << 20) |
      (index << 12)
    }

    /**
     * The offset's low 2 bits are dropped, so an unaligned offset reaches its containing word.
     */
    def getWord(offset: Int): Int =
      word(offset >>> 2)

    def setWord(offset: Int, v: Int): Unit = {
      word(offset >>> 2) = v
    }

    /**
     * Big-endian layout puts byte 0 in the top bits. For word 0x11223344, offset 1 yields 0x22.
     */
    def byte(offset: Int): Byte = {
      val loc = offset & 0x3
      val wd = word(offset >>> 2)
      loc match {
        case 0 => ((wd >>> 24) & 0xff).byteValue
        case 1 => ((wd >>> 16) & 0xff).byteValue
        case 2 => ((wd >>> 8)  & 0xff).byteValue
        case 3 => (wd          & 0xff).byteValue
      }
    }

    def setByte(offset: Int, v: Byte): Unit = {
      val wd = word(offset >>> 2)
      val loc = offset & 0x3
      val newWord = loc match {
        // The shift by 24 pushes the sign-extended bits of a negative v out of the word. The other
        // cases need the 0xff mask to drop them.
        case 0 => wd & 0x00FFFFFF | (v << 24)
        case 1 => wd & 0xFF00FFFF | ((v & 0xff) << 16)
        case 2 => wd & 0xFFFF00FF | ((v & 0xff) << 8)
        case 3 => wd & 0xFFFFFF00 | (v & 0xff)
      }
      word(offset >>> 2) = newWord
    }

    def dump(to: StringBuffer): Unit = {
      // Prints rows of four words (16 bytes) and skips any row whose words are all zero.
      var addr = (tag << 20) | (index << 12)
      var i = 0
      to.append("# tag=%d index=%d\n".format(tag, index))
      while(i < (PAGE_SIZE >>> 2)) {
        var a = 0
        for(k <- i until i+4) {
          a |= word(k)
        }
        if(a != 0) {
          to.append("%08x:".format(addr))
          for(j <- 0 until 4) {
            to.append(" %08x".format(word(i)))
            i += 1
          }
          to.append("\n")
        } else {
          i += 4
        }
        addr += (4 * 4)
      }
      to.append("###\n")
    }
  }

  private def allocPage(tag: Int, tableIndex: Int): PageTableEntry = {
    numberOfPages += 1
    // The new page goes at the head of its chain.
    val newEntry = new PageTableEntry(tag, tableIndex, pageTable(tableIndex))
    pageTable(tableIndex) = newEntry
    newEntry
  }

  /**
   * If no page matches, one is allocated. A read of an untouched address therefore creates a
   * zeroed page and raises numberOfPages.
   */
  def getEntry(addr: Int): PageTableEntry = {
    val tag = addr >>> 20
    val tableIndex = (addr >>> 12) & PAGE_TABLE_MASK
    val headEntry = pageTable(tableIndex)
    var entry = headEntry
    while(entry != null) {
      if(entry.tag == tag) {
        return entry
      }
      entry = entry.chain
    }
    allocPage(tag, tableIndex)
  }
    
  def readWord(addr: Int): Int = {
    val offset = addr & PAGE_OFFSET_MASK
    val entry = getEntry(addr)
    entry.getWord(offset)
  }

  def writeWord(addr: Int, v: Int): Unit = {
    val offset = addr & PAGE_OFFSET_MASK
    val entry = getEntry(addr)
    entry.setWord(offset, v)
  }

  def readByte(addr: Int): Byte = {
    val offset = addr & PAGE_OFFSET_MASK
    val entry = getEntry(addr)
    entry.byte(offset)
  }

  def writeByte(addr: Int, v: Byte): Unit = {
    val offset = addr & PAGE_OFFSET_MASK
    val entry = getEntry(addr)
    entry.setByte(offset, v)
  }

  def getNumberOfPages(): Int = numberOfPages

  def dumpAll(): Unit = {
    val to = new StringBuffer
    dumpTo(to)
    print(to.toString())
  }

  def dumpTo(to: StringBuffer): Unit = {
    // Collect all pages and sort them by address
    var pages = scala.collection.immutable.TreeMap[Long, PageTableEntry]()
    for(p <- pageTable) {
      var entry = p
      while(entry != null) {
        val addr = entry.getAddress()
        pages = pages + (addr -> entry)
        entry = entry.chain
      }
    }

    // Dump all pages in the order of address
    for((addr, page) <- pages) {
      page.dump(to)
    }
  }
}
