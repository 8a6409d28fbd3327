/*
 * Checks that contact list edits reach the stub server: each Add, Save and Delete is followed by a
 * getallcontacts request for Ann whose answer must hold or lack the row. It also covers Find with
 * Show All and, after the Display Contacts setting is switched, the A-Z index leading to the names
 * under a letter.
 */
package pack;

import static org.junit.Assert.*;

import org.junit.Test;

/** The contact list from the server; Add, Edit, Delete kept on the server too; Find and Show All; the A-Z list. */
public class ContactListTest {

   /**
    * Ann's whole contact book as the server keeps it, fetched with her number and password.
    */
   static String book() throws Exception {
      return Phone.post("|getallcontacts|5550101|pw5550101");
   }

   @Test
   public void contactsAreLoadedEditedAndKeptOnTheServer() throws Exception {
      Phone.registered();
      Phone.post("|addNewContact|5550101|pw5550101|Friends|Bob|5550202|bob@mail.example");
      Phone.menu("Contact list");
      Phone.waitFor("Bob");

      Phone.command("Add contact");
      Phone.waitFor("Contact");
      Phone.fill("Enter your name", "Carol");
      Phone.fill("Phone number", "5550303");
      Phone.fill("E-mail", "carol@mail.example");
      Phone.command("Save");
      Phone.waitFor("Contact updated successfuly");
      Phone.waitFor("Carol");
      // A server row holds name, number, e-mail and group between bars; the new contact's row ends
      // in the group Friends.
      assertTrue(book(), book().contains("|Carol|5550303|carol@mail.example|Friends|"));

      Phone.select("Carol");
      Phone.waitFor("Phone number: 5550303");
      Phone.fill("E-mail", "carol@work.example");
      Phone.command("Save");
      Phone.waitFor("Contact updated successfuly");
      Phone.waitFor("Carol");
      assertTrue(book(), book().contains("|Carol|5550303|carol@work.example|Friends|"));
      // the list is the contact list again, not the main menu
      Phone.select("Bob");
      Phone.waitFor("Phone number: 5550202");
      Phone.command("Back");
      Phone.waitFor("Carol");

      Phone.command("Find");
      Phone.waitFor("Find");
      // The find screen's text field has no label, so it is looked up with null.
      Phone.fill(null, "car");
      Phone.command("Find");
      Phone.waitFor("Contacts");
      assertEquals("Carol\n", Phone.text(Phone.current()));
      Phone.command("Show All");
      Phone.waitFor("Bob");

      Phone.mark("Carol");
      Phone.command("Delete contact");
      Phone.waitFor("Note:");
      Phone.command("Yes");
      Phone.waitFor("Contacts");
      assertEquals("Bob\n", Phone.text(Phone.current()));
      assertFalse(book(), book().contains("Carol"));

      // Display Contacts = Find dialog: the A-Z list
      Phone.command("Back");
      // Entry 1 of the Contacts choice makes Contact list open the A-Z index.
      Phone.setting("Display Contacts", () -> Phone.choose("Contacts", 1));
      Phone.menu("Contact list");
      Phone.waitFor("Select Contacts");
      // The index has one row for each letter, so 26 lines.
      assertEquals(26, Phone.text(Phone.current()).split("\n").length);
      Phone.select("B");
      Phone.waitFor("Contacts");
      assertEquals("Bob\n", Phone.text(Phone.current()));
   }
}
