/*
 * Inserts a stock template into a new message and saves other text as a template. It then deletes
 * that template, first cancelling at the confirmation and then accepting it.
 */
package pack;

import static org.junit.Assert.*;

import org.junit.Test;

/** Open the templates, insert one, save the text as a template, delete one after the confirmation. */
public class TemplatesTest {

   @Test
   public void templatesInsertSaveDelete() throws Exception {
      Phone.registered();
      Phone.menu("Write message");
      Phone.waitFor("Write Message");
      Phone.command("Open Templates");
      Phone.waitFor("Templates");
      assertEquals(10, Phone.text(Phone.current()).split("\n").length);
      Phone.select("See you at");
      Phone.waitFor("Write Message");
      // The editor was empty, so after the insert it holds just the template.
      assertEquals("See you at\n", Phone.text(Phone.current()));

      Phone.fill(null, "Call me tonight");
      Phone.command("Save as Temp.");
      Phone.waitFor("String saved as template.");
      Phone.waitFor("Write Message");
      Phone.command("Open Templates");
      Phone.waitFor("Templates");
      Phone.mark("Call me tonight");
      Phone.command("Delete");
      Phone.waitFor("Note:");
      Phone.command("No");
      Phone.waitFor("Templates");
      Phone.mark("Call me tonight");
      Phone.command("Delete");
      Phone.waitFor("Note:");
      Phone.command("Yes");
      Phone.waitFor("Templates");
      assertFalse(Phone.screen().contains("Call me tonight"));
      // Saving made an eleventh template and deleting it leaves ten again, so the stock count is
      // unchanged.
      assertEquals(10, Phone.text(Phone.current()).split("\n").length);
   }
}
