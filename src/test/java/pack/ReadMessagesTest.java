package pack;

import static org.junit.Assert.*;

import org.junit.Test;

/** Inbox, Sent, the two groupings; Open, Open details, Reply, Forward with the picture, Delete, Delete all; the inbox password. */
public class ReadMessagesTest {

   /**
    * Phone state is static, so each test sets it up from scratch before starting.
    */
   @Test
   public void readGroupReplyForwardDelete() throws Exception {
      Phone.registered();
      // the inbox behind a password
      Phone.setting("Security", () -> Phone.choose("Security", 1));
      Phone.menu("Read message");
      Phone.waitFor("Enter Password");
      Phone.fill("Password", "guess");
      Phone.command("Next");
      // A wrong password shows "Wrong Password" and then asks again instead of leaving the inbox.
      Phone.waitFor("Wrong Password");
      Phone.waitFor("Enter Password");
      // The inbox opens with the account's own password, the same one the contact posts in
      // SendToContactsTest use for 5550101.
      Phone.fill("Password", "pw5550101");
      Phone.command("Next");
      Phone.waitFor("Select view");
      Phone.command("Back");
      // Security is turned off again so every later "Read message" goes straight to "Select view".
      Phone.setting("Security", () -> Phone.choose("Security", 0));

      byte[] picture = Phone.png(20, 20);
      Phone.fromBob("Lunch", "Noon?", null);
      // Only this message carries a picture, so Forward below has something to take along.
      Phone.fromBob("Photo", "Look", picture);
      Phone.fromBob("Later", "Or at one?", null);
      Phone.getSms("3 New message(s)!");
      Phone.readThenBack();
      Phone.menu("Read message");
      Phone.waitFor("Select view");

      Phone.select("group by sender");
      Phone.waitFor("Bob (3 messages)");
      Phone.select("Bob (3 messages)");
      Phone.waitFor("From: Bob");
      assertTrue(Phone.screen(), Phone.screen().contains("Noon?") && Phone.screen().contains("Look"));
      Phone.command("Back");
      Phone.waitFor("Bob (3 messages)");
      Phone.command("Back");
      Phone.waitFor("Select view");
      Phone.select("group by subject");
      Phone.waitFor("Messages");
      // The order is asserted exactly, one message per subject; changing how groups are sorted
      // breaks this line.
      assertEquals("Photo (1 message)\nLunch (1 message)\nLater (1 message)\n", Phone.text(Phone.current()));
      Phone.command("Back");
      Phone.waitFor("Select view");

      Phone.select("Inbox");
      Phone.waitFor("Bob: Noon?");
      // Open details chosen from the soft-key Menu opens the focused message, not the one at its row in the Menu
      Phone.mark("Bob: Noon?");
      Phone.fromMenu("Open details");
      Phone.waitFor("Subject: Lunch");
      // Open details shows the sender's number, not the name that the list shows.
      assertTrue(Phone.screen().contains("From: 5550202"));

      // Reply, on the message opened with Open details, goes to the sender's number
      Phone.command("Reply");
      Phone.waitFor("Write Message");
      Phone.fill(null, "Yes, noon");
      Phone.command("Next");
      Phone.waitFor("To:*: 5550202");
      Phone.command("SEND");
      Phone.waitFor("Message sent to Bob.");
      // This post empties Bob's waiting messages on the server. The reply keeps the subject
      // "Lunch", and "'Filename'" marks a message without a picture.
      assertTrue(Phone.post("|IsNewMessage|5550202|pwb").contains("|Lunch|Yes, noon|'Filename'|"));

      // with a message sent from the phone, Open still opens the received one
      Phone.menu("Read message");
      Phone.waitFor("Select view");
      Phone.select("Inbox");
      Phone.waitFor("Bob: Noon?");
      Phone.select("Bob: Noon?");
      Phone.waitFor("Message");
      // The Message screen holds the text only, without the "Bob: " prefix.
      assertEquals("Noon?\n", Phone.text(Phone.current()));
      Phone.command("Back");
      Phone.waitFor("Bob: Look");

      // Forward takes the picture along
      Phone.mark("Bob: Look");
      Phone.command("Forward");
      Phone.waitFor("Write Message");
      Phone.command("Add from tel");
      Phone.waitFor("Recipient");
      Phone.fill("To:*", "5550202");
      Phone.command("SEND");
      Phone.waitFor("Message sent to Bob.");
      String base64 = java.util.Base64.getEncoder().encodeToString(picture);
      String forwarded = Phone.post("|IsNewMessage|5550202|pwb");
      // The length field counts base64 characters, not raw bytes: n bytes encode to 4*ceil(n/3)
      // characters, so 300 bytes give 400.
      assertTrue(forwarded + " " + base64, forwarded.endsWith("|Look|bob.png|" + base64.length() + "|" + base64 + "|"));
      // the picture's preview went with it; the To: field stays for the next message
      Phone.menu("Write message");
      Phone.waitFor("Write Message");
      Phone.command("Add from tel");
      Phone.waitFor("To:*");
      Phone.command("Back");
      Phone.waitFor("Write Message");
      Phone.command("Back");

      Phone.menu("Read message");
      Phone.waitFor("Select view");
      // Sent holds the reply that was written on the phone.
      Phone.select("Sent");
      Phone.waitFor("Bob: Yes, noon");
      Phone.command("Back");
      Phone.waitFor("Select view");
      Phone.select("Inbox");
      Phone.waitFor("Bob: Noon?");
      Phone.mark("Bob: Noon?");
      Phone.command("Delete");
      Phone.waitFor("Note:");
      Phone.command("Yes");
      Phone.waitFor("Messages");
      // After the delete, the remaining messages are listed newest first.
      assertEquals("Bob: Or at one?\nBob: Look\n", Phone.text(Phone.current()));
      Phone.command("Back");
      Phone.waitFor("Select view");
      Phone.mark("Inbox");
      // "Delete all messages" on the marked Inbox empties only the Inbox; Sent still holds the
      // reply afterwards.
      Phone.command("Delete all messages");
      Phone.waitFor("Note:");
      Phone.command("Yes");
      Phone.waitFor("Select view");
      Phone.select("Sent");
      Phone.waitFor("Bob: Yes, noon");
      Phone.command("Back");
      Phone.waitFor("Select view");
      Phone.select("Inbox");
      Phone.waitFor("No Message");
   }
}
