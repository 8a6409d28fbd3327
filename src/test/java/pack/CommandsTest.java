/*
 * Runs the Basic Commands entries on a registered phone, each chosen by index from the Commands
 * form: 1 loads contacts from the server, 2 saves the last message again so the Inbox holds it
 * twice, 3 sends Ann's card to a marked contact or refuses an unknown number, and 0 deletes user
 * data, after which a restart shows the first-run menu.
 */
package pack;

import static org.junit.Assert.*;

import org.junit.Test;

/** Load contacts, Save last message, Send my business card (to a contact, refused for an unknown number), Delete user data. */
public class CommandsTest {

   /**
    * Opens Commands from the main menu, chooses the command-th entry of Basic Commands and
    * executes it; the caller waits for the outcome.
    */
   static void execute(int command) throws Exception {
      Phone.command("Commands");
      Phone.waitFor("Commands :");
      Phone.choose("Basic Commands", command);
      Phone.command("Execute");
   }

   @Test
   public void commandsRunAndDeleteUserData() throws Exception {
      Phone.registered();
      Phone.post("|addNewContact|5550101|pw5550101|Friends|Bob|5550202|bob@mail.example");
      execute(1);
      Phone.waitFor("Contacts were loaded");
      Phone.waitFor("Write message");

      Phone.fromBob("", "Once", null);
      Phone.getSms("1 New message(s)!");
      Phone.readThenBack();
      execute(2);
      Phone.command("Back");
      Phone.menu("Read message");
      Phone.waitFor("Select view");
      Phone.select("Inbox");
      Phone.waitFor("Messages");
      assertEquals("Bob: Once\nBob: Once\n", Phone.text(Phone.current()));
      Phone.command("Back");
      Phone.waitFor("Select view");
      Phone.command("Back");
      Phone.waitFor("Write message");

      execute(3);
      Phone.waitFor("Contacts");
      Phone.mark("Bob");
      Phone.command("SEND");
      Phone.waitFor("Business card send successfully");
      assertTrue(Phone.post("|IsNewMessage|5550202|pwb").contains("BUSINESSCARD$5550101$Ann$ann@mail.example$1$True"));
      Phone.waitFor("Write message");
      execute(3);
      Phone.waitFor("Contacts");
      Phone.command("Add from tel");
      Phone.waitFor("Recipient");
      // 5559999 is registered neither on the phone nor with the server, so the card is refused.
      Phone.fill("To:*", "5559999");
      Phone.command("SEND");
      Phone.waitFor("Can't send Business card");
      Phone.waitFor("Write message");

      execute(0);
      Phone.waitFor("Note:");
      Phone.command("Yes");
      Phone.waitFor("User data were deleted. Please restart application");
      Phone.restart();
      Phone.waitFor("New user");
   }
}
