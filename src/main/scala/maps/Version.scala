package maps

object Version {
    val VERSION = "2.0a"
    val BUILD = "18D03"
    val DATE = "(2018-04-26)"
    val versionString = "version "+VERSION+" "+BUILD+" "+DATE;
    val designedByString = "Designed by Example Author, Example University";
    val COPYRIGHT_MESSAGE = List(
      "Copyright (c) 2008-2018, Example Author, Example University.",
      "All Rights Reserved."
    )
    
    def genCopyrightMessage(): String = { genCopyrightMessage("") }
    /**
     * Each line gets the header in front and a newline after. With "# ", the last line becomes "#
     * All Rights Reserved.\n".
     */
    def genCopyrightMessage(lineHeader: String): String = {
      val buf = new StringBuffer()
      for(line <- COPYRIGHT_MESSAGE){
        buf.append(lineHeader)
        buf.append(line)
        buf.append("\n")
      }
      buf.toString
    }

}
