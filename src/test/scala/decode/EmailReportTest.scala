/*
 * Checks that sendResults mails a report only when an address is set. A local SMTP listener on a
 * free port stores each message body; after two calls, one with an empty address, exactly one
 * message must hold the recipient, subject, status, the attached output and the written config.
 * The listener is a daemon thread, so it never keeps the JVM alive.
 */
package decode

import java.io.{BufferedReader, InputStreamReader, PrintStream}
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.Test
import org.junit.Assert._
import scala.collection.mutable.ArrayBuffer
import Utils._
import train.driver

class EmailReportTest {
  /** A tiny SMTP server on a free local port that records each message it receives. */
  val server = new ServerSocket(0)
  val mails = ArrayBuffer[String]()
  /**
   * Serves one connection at a time forever, answering 250 to every line; after DATA it gathers
   * lines up to a lone "." as one message.
   */
  val listener = new Thread(() => while (true) {
    val s = server.accept()
    val (in, out) = (new BufferedReader(new InputStreamReader(s.getInputStream)), new PrintStream(s.getOutputStream))
    def say(r: String) { out.print(r + "\r\n"); out.flush() }
    say("220 test")
    var l = in.readLine()
    while (l != null && !l.startsWith("QUIT")) {
      if (l.startsWith("DATA")) {
        say("354 go")
        // mails is read by the test thread, so writes and reads both lock it.
        mails.synchronized { mails += Iterator.continually(in.readLine()).takeWhile(_ != ".").mkString("\n") }
      }
      say("250 ok")
      l = in.readLine()
    }
    say("221 bye"); s.close()
  })
  listener.setDaemon(true)
  listener.start()

  @Test def reportArrivesWithConfigOnlyWhenAnAddressIsGiven() {
    val dir = Files.createTempDirectory("mail").toString
    withPrint(dir / "out.txt") { _.println("u1 a b") }
    // The Seq only serves to run the three setters.
    Seq(driver.smtpHost.set("127.0.0.1"), driver.smtpPort.set(server.getLocalPort.toString), driver.decprocess.set("1 = 0 :> x"))
    for (to <- Seq("", "me@example.org")) {
      driver.email.set(to)
      driver.sendResults("train", "exp1", "status: completed\n", dir / "out.txt", driver.config.write(dir / "config"))
    }
    driver.email.set("")
    // The call with an empty address must send nothing, so exactly one message is expected.
    val List(m) = mails.synchronized(mails.toList)
    for (s <- Seq("To: me@example.org", "Subject: [train] exp1", "status: completed", "filename=out.txt", "u1 a b",
                  "filename=config", "--decprocess 1 = 0 :> x"))
      assertTrue(s, m.contains(s))
  }
}
