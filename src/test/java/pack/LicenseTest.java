/*
 * Opens the licence from the first-run menu without registering, checks its text, and returns with
 * Back to the New user menu.
 */
package pack;

import static org.junit.Assert.*;

import org.junit.Test;

/** The licence conditions on their own screen. */
public class LicenseTest {

   @Test
   public void licenseShowsTheConditionsText() throws Exception {
      Phone.start();
      Phone.select("License");
      Phone.waitFor(" License");
      assertTrue(Phone.screen(), Phone.screen().contains("Licence conditions"));
      Phone.command("Back");
      Phone.waitFor("New user");
   }
}
