// Stand-in for the Utils library's e-mail report: sends a run's results over SMTP (javax.mail)
// when an address is given.
package Utils

import java.io.File
import java.util.Properties
import javax.mail.{Message, Session, Transport}
import javax.mail.internet.{InternetAddress, MimeBodyPart, MimeMessage, MimeMultipart}

trait EmailSupport extends PipeRunner {
  val email = Arg("", "Send the results of the run to this e-mail address")
  val smtpHost = Arg("localhost", "SMTP server for the e-mail")
  val smtpPort = Arg(25, "SMTP port")
  config += "E-mail Options" -> Params("email" -> email, "smtp-host" -> smtpHost, "smtp-port" -> smtpPort)

  /** Sends body with the output and attachment files attached; without an address, only logs. */
  def sendResults(program: String, name: String, body: String, output: String, attachment: String) {
    if (email.s == "") { logger("INFO", "No e-mail address given; no e-mail sent"); return }
    val props = new Properties
    props.put("mail.smtp.host", smtpHost.s)
    props.put("mail.smtp.port", smtpPort.s)
    val msg = new MimeMessage(Session.getInstance(props))
    msg.setFrom(new InternetAddress(program + "@" + java.net.InetAddress.getLocalHost.getHostName))
    msg.setRecipients(Message.RecipientType.TO, email.s)
    msg.setSubject("[" + program + "] " + name)
    val parts = new MimeMultipart
    val text = new MimeBodyPart
    text.setText(body, "UTF-8")
    parts.addBodyPart(text)
    for (f <- Seq(output, attachment) if f != null && new File(f).isFile) {
      val a = new MimeBodyPart
      a.attachFile(f)
      parts.addBodyPart(a)
    }
    msg.setContent(parts)
    Transport.send(msg)
    logger("INFO", "Results sent to %s", email.s)
  }
}
