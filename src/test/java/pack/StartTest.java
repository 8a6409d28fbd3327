/*
 * Starts the phone unregistered, registers Ann, and checks the main menu and its commands. It then
 * gets one message from Bob and lists the inbox without opening the message.
 */
package pack;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The start, unregistered and registered, and the note on unread mail. */
public class StartTest {

   @Test
   public void startsWithFirstRunMenuThenMainMenuThenUnreadNote() throws Exception {
      Phone.start();
      assertEquals("New user\nLicense\n", Phone.text(Phone.current()));
      Phone.register("Ann", "5550101");
      assertEquals("Write message\nRead message\nInvite friend\nGallery (Images)\nContact list\n", Phone.text(Phone.current()));
      assertTrue(Phone.commands().containsAll(Arrays.asList("Open", "Get SMS", "Personal Data", "Settings", "Commands", "Help", "Exit")));

      Phone.post("|Register|Bob|5550202|pwb|bob@mail.example|");
      Phone.fromBob("", "Are you there?", null);
      Phone.getSms("1 New message(s)!");
      Phone.command("Read");
      Phone.waitFor("Messages");
      Phone.command("Back");
      Phone.waitFor("Select view");
      Phone.command("Back");
      Phone.waitFor("Write message");
      // The message was only listed, never opened, so after the restart it still counts as unread
      // and the note shows before the main menu.
      Phone.restart();
      Phone.waitFor("Note: Unreaded messages in Inbox.");
      Phone.waitFor("Write message");
   }
}
