package pack;

import static org.junit.Assert.*;

import org.junit.Test;

/** Registration, its checks, the server's refusal or silence, and the registered restart. */
public class RegisterTest {

   @Test
   public void registrationIsCheckedSentAndKept() throws Exception {
      Phone.start();
      // Bob takes 5550202 first, so Ann's first attempt with that number is refused.
      Phone.post("|Register|Bob|5550202|pwb|bob@mail.example|");
      Phone.select("New user");
      Phone.waitFor("Register :");
      // the server the phone knows from the start is reached over HTTPS
      Phone.command("Settings");
      Phone.waitFor("Settings");
      Phone.select("SMS Server");
      // The built-in server address uses HTTPS.
      Phone.waitFor("SMS Server: https://www.messaging.example/msgserver/mcmd.aspx");
      Phone.command("Back");
      Phone.waitFor("Settings");
      Phone.command("Back");
      Phone.waitFor("Register :");
      // From here on, the phone talks to the test server.
      Phone.useServer(Phone.server());
      Phone.fill("Enter your name", "Ann");
      Phone.fill("Phone number", "5550202");
      Phone.command("Register");
      // With the e-mail and passwords still empty, registration is refused and the form comes
      // back.
      Phone.waitFor("Please fill all fields");
      Phone.waitFor("Register :");

      Phone.fill("E-mail", "ann@mail.example");
      Phone.fill("Password", "secret");
      Phone.fill("Confirm Password", "other");
      Phone.command("Register");
      Phone.waitFor("Password are not the same");
      Phone.waitFor("Register :");

      // the server refuses a number that is already registered
      Phone.fill("Confirm Password", "secret");
      Phone.command("Register");
      Phone.waitFor("Your registration was not successfully completed!!! Try Again");
      Phone.command("Back");
      Phone.waitFor("Register :");

      // no server answers: the registration fails and the form comes back
      Phone.fill("Phone number", "5550101");
      // Nothing listens on port 1, so the connection fails. The phone shows the same message as a
      // refusal from the server.
      Phone.useServer("http://localhost:1/");
      Phone.command("Register");
      Phone.waitFor("Your registration was not successfully completed!!! Try Again");
      Phone.command("Back");
      Phone.waitFor("Register :");
      // The working server is restored before the attempt that should succeed.
      Phone.useServer(Phone.server());

      Phone.command("Register");
      Phone.waitFor("Registration successful. Restart application please.");
      Phone.restart();
      Phone.waitFor("Write message");
      // The server accepts 5550101 with "secret", which shows the account was created with the
      // typed password.
      assertEquals("|Settings|Setting send successfully", Phone.post("|Settings|5550101|secret|Phone"));
   }
}
