/*
 * Opens Help from the main menu, checks that ten topics are listed, opens the flash SMS topic and
 * returns to the list with Back.
 */
package pack;

import static org.junit.Assert.*;

import org.junit.Test;

/** The help topics and a topic's text. */
public class HelpTest {

   @Test
   public void helpListsTopicsAndShowsTheirText() throws Exception {
      Phone.registered();
      Phone.command("Help");
      Phone.waitFor("Help Topics");
      assertEquals(10, Phone.text(Phone.current()).split("\n").length);
      Phone.select("Send flash SMS");
      Phone.waitFor("Help");
      assertTrue(Phone.screen(), Phone.screen().contains("Type subject '@'"));
      Phone.command("Back");
      Phone.waitFor("Help Topics");
   }
}
