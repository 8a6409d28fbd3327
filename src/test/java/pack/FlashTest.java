/*
 * Ann writes a message with a subject that starts with @ and sends it to her own number. The next
 * Get SMS shows it as a flash message with sender and text instead of the usual new-message note.
 */
package pack;

import static org.junit.Assert.*;

import org.junit.Test;

/** Add Subject; a subject starting with @ arrives as a flash message. */
public class FlashTest {

   @Test
   public void atSubjectArrivesAsFlash() throws Exception {
      Phone.registered();
      Phone.menu("Write message");
      Phone.waitFor("Write Message");
      Phone.fill(null, "Call me now");
      Phone.command("Add Subject");
      Phone.waitFor("Subject");
      Phone.fill("Subject:", "@Urgent");
      Phone.command("Back");
      Phone.waitFor("Write Message");
      Phone.command("Add from tel");
      Phone.waitFor("Recipient");
      Phone.fill("To:*", "5550101");
      Phone.command("SEND");
      Phone.waitFor("Message sent to Ann.");
      Phone.waitFor("Write message");

      Phone.getSms("Flash message");
      assertEquals("From: Ann\nCall me now\n", Phone.text(Phone.current()));
   }
}
