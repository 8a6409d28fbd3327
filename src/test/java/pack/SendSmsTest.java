/*
 * Sends a message to a typed number after first trying SEND with an empty To:, then checks what
 * the server holds for Bob and what the Sent list shows.
 */
package pack;

import static org.junit.Assert.*;

import org.junit.Test;

/** Write a message, Add from tel, To:, SEND; the status, the Sent list, the empty To:. */
public class SendSmsTest {

   @Test
   public void messageToATypedNumberIsSentAndListed() throws Exception {
      Phone.registered();
      Phone.menu("Write message");
      Phone.waitFor("Write Message");
      Phone.fill(null, "Hello Bob | see you");
      Phone.command("Add from tel");
      Phone.waitFor("Recipient");
      Phone.command("SEND");
      Phone.waitFor("No recipient selected.");
      Phone.dismiss();
      Phone.waitFor("Recipient");

      Phone.fill("To:*", "5550202");
      Phone.command("SEND");
      Phone.waitFor("Message sent to Bob.");
      Phone.waitFor("Write message");
      String bob = Phone.post("|IsNewMessage|5550202|pwb");
      // The subject is empty, so the text comes right after two bars. The server hands a typed '|'
      // on as a broken bar, while the Sent list below keeps the '|' as typed.
      assertTrue(bob, bob.matches("\\|Message\\|\\d+\\|5550101\\|Ann\\|[^|]+\\|\\|Hello Bob \u00a6 see you\\|'Filename'\\|"));

      Phone.menu("Read message");
      Phone.waitFor("Select view");
      Phone.select("Sent");
      Phone.waitFor("Bob: Hello Bob | see you");
   }
}
