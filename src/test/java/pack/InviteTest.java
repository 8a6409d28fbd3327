/*
 * Sends an invitation through the stub server and finds it among the server's output lines, which
 * Phone collects as its outbox. A second try with an empty address must end in the error alert.
 */
package pack;

import static org.junit.Assert.*;

import org.junit.Test;

/** An invitation mailed by the server to a friend. */
public class InviteTest {

   @Test
   public void invitationReachesTheOutbox() throws Exception {
      Phone.registered();
      Phone.menu("Invite friend");
      Phone.waitFor("Invitation");
      Phone.fill("Friend's Email", "carol@mail.example");
      Phone.fill("Name under your friend knows you", "Annie");
      Phone.command("Send");
      Phone.waitFor("Invitation was sent successfully.");
      assertTrue(Phone.outboxHas("to=carol@mail.example | Invitation to SMS Messenger from Annie"));

      // refused by the server: no address
      Phone.waitFor("Write message");
      Phone.menu("Invite friend");
      Phone.waitFor("Invitation");
      Phone.fill("Friend's Email", "");
      Phone.command("Send");
      Phone.waitFor("Invitation send error.");
   }
}
