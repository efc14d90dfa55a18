// Stand-in for a MongoDB server (kws stores and searches its index there): mongo-java-server's
// in-memory backend listening on 127.0.0.1. Usage: stubs.MongoServer [port] (default 27017).
package stubs

import de.bwaldvogel.mongo.backend.memory.MemoryBackend

object MongoServer {
  /** Starts a server on port (0: a free one); its port is server.getLocalAddress.getPort. */
  def start(port: Int): de.bwaldvogel.mongo.MongoServer = {
    val server = new de.bwaldvogel.mongo.MongoServer(new MemoryBackend)
    server.bind("127.0.0.1", port)
    server
  }

  def main(args: Array[String]) {
    val server = start(args.headOption.map(_.toInt).getOrElse(27017))
    println("MongoDB stand-in listening on " + server.getLocalAddress)
    Thread.currentThread.join()
  }
}
