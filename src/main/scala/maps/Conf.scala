package maps
import java.util.Properties
import java.io.FileInputStream

class Conf(val mapsHome: String) {
  // get config value
  def get(key: String): Option[String] = {
    val p = new Properties
    val configFile = mapsHome + "/conf/maps.properties"
    try {
      val in = new FileInputStream(configFile)
      try p.load(in) finally in.close()
      val v: String = p.getProperty(key)
      if (v != null) Some(v) else None
    } catch {
      case e:Exception => {
        println(e.getMessage)
        None
      }
    }
  }

  def getOrElse(key: String, defaults: String): String = {
    get(key) match {
      case Some(v) => v
      case None => defaults
    }
  }
}
