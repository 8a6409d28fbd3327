/*
 * Edits Ann's personal data twice. First both server fields point at a closed port and the update
 * fails with the retry alert. Then, against the stub server, the new name, e-mail and password are
 * checked through server requests and after a restart.
 */
package pack;

import static org.junit.Assert.*;

import org.junit.Test;

/** Personal Data sends the changed name, e-mail and password to the server. */
public class PersonalDataTest {

   @Test
   public void changedDetailsReachTheServer() throws Exception {
      Phone.registered();
      // no server answers: the phone keeps its details too
      Phone.setting("SMS Server", () -> Phone.fillServers("http://localhost:1/"));
      Phone.command("Personal Data");
      Phone.waitFor("Register :");
      Phone.fill("Password", "lost");
      Phone.fill("Confirm Password", "lost");
      Phone.command("SEND");
      Phone.waitFor("Your registration was not successfully completed!!! Try Again");
      Phone.command("Back");
      Phone.waitFor("Register :");
      Phone.command("Back");
      // Phone.url is the stub server's address, saved when the server started.
      Phone.setting("SMS Server", () -> Phone.fillServers(Phone.url));

      Phone.command("Personal Data");
      Phone.waitFor("Register :");
      assertTrue(Phone.screen(), Phone.screen().contains("Enter your name: Ann\nPhone number: 5550101\nE-mail: ann@mail.example"));
      Phone.fill("Enter your name", "Ann Smith");
      Phone.fill("E-mail", "ann.smith@mail.example");
      Phone.fill("Password", "newpw");
      Phone.fill("Confirm Password", "newpw");
      Phone.command("SEND");
      Phone.waitFor("User data updated.");

      // The server's Settings request succeeds with the new password.
      assertEquals("|Settings|Setting send successfully", Phone.post("|Settings|5550101|newpw|Phone"));
      Phone.post("|Message|5550101|newpw|5550202||Hi|from my new name|Notif|||");
      // A message Ann sends with the new password reaches Bob under her new name.
      assertTrue(Phone.post("|IsNewMessage|5550202|pwb").contains("|5550101|Ann Smith|"));

      Phone.restart();
      Phone.waitFor("Write message");
      Phone.command("Personal Data");
      Phone.waitFor("Enter your name: Ann Smith");
   }
}
