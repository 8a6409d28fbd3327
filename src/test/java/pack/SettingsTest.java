/*
 * Opens each settings page and checks one line on it, and plays a ring tone. It then changes three
 * settings, restarts, and checks that they were kept. Last, it sends the target device to the
 * server and checks that Bob's next message is mailed to Ann.
 */
package pack;

import static org.junit.Assert.*;

import org.junit.Test;

/** The nine settings pages, Apply Settings across a restart, SEND Settings, View details, Play. */
public class SettingsTest {

   @Test
   public void settingsPagesApplySendAndPlay() throws Exception {
      Phone.registered();
      Phone.command("Settings");
      Phone.waitFor("Settings");
      assertEquals("SMS Server\nScheduler\nTarget device\nSecurity\nDelivery reports\nThumbnail width\nRing tones\nRing level\nDisplay Contacts\n",
            Phone.text(Phone.current()));
      // Each pair holds a page's name in the list and a text that must be on that page's screen
      // once it is opened.
      String[][] pages = {{"SMS Server", "Back Up server: " + Phone.server()}, {"Scheduler", "Select profile:"},
            {"Target device", "SMS target device"}, {"Security", "Security"}, {"Delivery reports", "Delivery reports"},
            {"Thumbnail width", "Image Thumbnail width: 40"}, {"Ring tones", "Ring tone"}, {"Ring level", "Ring level"},
            {"Display Contacts", "Contacts"}};
      for(String[] page : pages) {
         Phone.select(page[0]);
         Phone.waitFor("Settings:");
         assertTrue(page[0] + ": " + Phone.screen(), Phone.screen().contains(page[1]));
         if(page[0].equals("Scheduler")) {
            Phone.command("View details");
            Phone.waitFor("Normal \u2013 every 5th minute from 7:30-00:30, then every hour");
            Phone.command("Back");
            Phone.waitFor("Settings:");
         }
         if(page[0].equals("Ring tones")) {
            Phone.choose("Ring tone", 3);
            Phone.itemCommand("Ring tone");
            assertTrue(Phone.logged("mam kt3"));
            // 004.wav was found and read: only the audio line is missing here
            assertTrue(Phone.logged("SampledAudioPlayer.open"));
         }
         Phone.command("Back");
         Phone.waitFor("Settings");
      }
      Phone.command("Back");

      Phone.setting("Security", () -> Phone.choose("Security", 1));
      Phone.setting("Thumbnail width", () -> Phone.fill("Image Thumbnail width", "60"));
      // a decimal interval: the exit schedules the next check and the start comes up
      Phone.setting("Scheduler", () -> Phone.fill("Check for SMS every (min.)", "2.5"));
      // The count is taken before the restart, so the assert below sees exactly the one call the
      // restart adds.
      int alarms = Phone.count("pack.SMSMessenger.scheduleAlarm");
      Phone.restart();
      Phone.waitFor("Write message");
      assertEquals(alarms + 1, Phone.count("pack.SMSMessenger.scheduleAlarm"));
      Phone.command("Settings");
      Phone.waitFor("Settings");
      Phone.select("Security");
      Phone.waitFor("Settings:");
      // The Security choice at index 1, set before the restart, reads back as Password.
      assertEquals("Password", Phone.chosen("Security"));
      Phone.command("Back");
      Phone.select("Thumbnail width");
      Phone.waitFor("Image Thumbnail width: 60");

      // SEND Settings: with Email as the target device the server mails Ann's messages
      Phone.command("Back");
      Phone.select("Target device");
      Phone.waitFor("Settings:");
      // Index 1 is the choice the server reads as Email. With it, the server mails each delivered
      // message to the user instead of holding it for IsNewMessage.
      Phone.choose("SMS target device", 1);
      Phone.command("Apply Settings");
      Phone.command("Back");
      Phone.waitFor("SMS Server");
      Phone.command("SEND Settings");
      Phone.waitFor("Setting send successfully");
      Phone.fromBob("Mail", "to your mailbox", null);
      // This outbox line is the one the server writes for a user set to e-mail: the sender's name,
      // then the subject and the text.
      assertTrue(Phone.outboxHas("to=ann@mail.example | From Bob: Mail: to your mailbox"));
   }
}
