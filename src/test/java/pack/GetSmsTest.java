package pack;

import static org.junit.Assert.*;

import org.junit.Test;

/** Get SMS stores new messages, with and without a picture, shows the note and plays the ring tone. */
public class GetSmsTest {

   @Test
   public void newMessagesArriveInInbox() throws Exception {
      Phone.registered();
      Phone.fromBob("Hi", "plain text", null);
      Phone.fromBob("Pic", "with picture", Phone.png(20, 20));
      Phone.getSms("2 New message(s)!");
      // One sender name for each message, each followed by a comma.
      assertTrue(Phone.screen().contains("From: Bob,Bob,"));
      assertTrue(Phone.logged("SMSMessenger.playTone"));
      Phone.command("Read");
      Phone.waitFor("Messages");
      // The newest message comes first.
      assertEquals("Bob: with picture\nBob: plain text\n", Phone.text(Phone.current()));
      Phone.command("Back");
      Phone.waitFor("Select view");
      Phone.command("Back");

      // nothing new: back on the main menu; no server: the error
      Phone.command("Get SMS");
      Phone.waitFor("Write message");
      // Nothing listens on port 1 of localhost, so every request fails.
      Phone.setting("SMS Server", () -> Phone.fillServers("http://localhost:1/"));
      Phone.command("Get SMS");
      Phone.waitFor("Download error. Try later.");
   }
}
