/*
 * Sends one text to two marked contacts, after a SEND with none marked, and then to the contacts
 * that have an e-mail address.
 */
package pack;

import static org.junit.Assert.*;

import org.junit.Test;

/** Next lists the contacts, several marked, SEND; Send to Email lists those with e-mail. */
public class SendToContactsTest {

   @Test
   public void messageToMarkedContactsAndToEmail() throws Exception {
      Phone.registered();
      Phone.post("|addNewContact|5550101|pw5550101|Friends|Bob|5550202|bob@mail.example");
      Phone.post("|addNewContact|5550101|pw5550101|Friends|Carol|5550303|");
      Phone.menu("Write message");
      Phone.waitFor("Write Message");
      Phone.fill(null, "Party tonight");
      Phone.command("Next");
      Phone.waitFor("Carol");
      Phone.command("SEND");
      Phone.waitFor("Select recipient please.");
      Phone.dismiss();
      Phone.waitFor("Carol");
      Phone.mark("Bob");
      Phone.mark("Carol");
      Phone.command("SEND");
      // Carol's number is not a registered user, so the server puts her copy in the outbox and
      // names her by number. Bob is registered, so his copy joins his waiting messages.
      Phone.waitFor("Message sent to 5550303, Bob.");
      assertTrue(Phone.post("|IsNewMessage|5550202|pwb").contains("|Party tonight|"));
      assertTrue(Phone.outboxHas("to=5550303 | : Party tonight"));

      Phone.waitFor("Write message");
      Phone.menu("Write message");
      Phone.waitFor("Write Message");
      Phone.command("Send to Email");
      Phone.waitFor("Bob");
      // Carol was added with an empty e-mail field, so only Bob is listed.
      assertEquals("Bob\n", Phone.text(Phone.current()));
      Phone.mark("Bob");
      Phone.command("SEND");
      Phone.waitFor("Message sent to bob@mail.example.");
      assertTrue(Phone.outboxHas("to=bob@mail.example | : Party tonight"));
   }
}
