/*
 * Drives Ann's phone through a business card that Bob's phone posts to the stub server. The card
 * is read from the Inbox, added to contacts and answered with Ann's own card, which the server
 * then hands to Bob. Phone.registered must run first, since it starts the MIDlet and registers
 * both numbers the posted requests use.
 */
package pack;

import static org.junit.Assert.*;

import org.junit.Test;

/** A received business card; Add to contacts; Send my business card back. */
public class BusinessCardTest {

   @Test
   public void receivedCardIsShownAddedAndAnswered() throws Exception {
      Phone.registered();
      // The card carries Bob's name, number and e-mail and is addressed to Ann's number; its last
      // field is true, and the shown card then asks for Ann's card back.
      assertEquals("businesscard|True", Phone.post("businesscard|5550202|pwb|Bob|bob@mail.example|5550101|true"));
      Phone.getSms("1 New message(s)!");
      Phone.command("Read");
      Phone.waitFor("Messages");
      Phone.select("Bob:");
      Phone.waitFor("Business Card");
      assertEquals("Name: Bob\nNumber: 5550202\nEmail: bob@mail.example\n"
            + "Sender requires your business card to be send back. See menu Options\n", Phone.text(Phone.current()));

      Phone.command("Add to contacts");
      Phone.waitFor("New contact added.");
      Phone.waitFor("Business Card");
      Phone.command("Send my business card");
      Phone.waitFor("To:*: 5550202");
      Phone.command("SEND");
      Phone.waitFor("Business card send successfully");
      String card = Phone.post("|IsNewMessage|5550202|pwb");
      // Ann's reply waits on the server as a message to Bob, with her number, name and e-mail
      // packed into one command field joined by $.
      assertTrue(card, card.contains("|5550101|Ann|") && card.contains("|$COMMAND$|BUSINESSCARD$5550101$Ann$ann@mail.example$1$True|'Filename'|"));
      Phone.waitFor("Write message");

      // the card added to contacts is offered as a recipient
      Phone.menu("Write message");
      Phone.waitFor("Write Message");
      Phone.command("Next");
      Phone.waitFor("Contacts");
      assertEquals("Bob\n", Phone.text(Phone.current()));
   }
}
