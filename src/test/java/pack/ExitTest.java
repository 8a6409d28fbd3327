package pack;

import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Exit saves the next check time and asks PushRegistry for an alarm; started near that time the MIDlet checks for mail and closes. */
public class ExitTest {

   /** Waits until 45 s after the MIDlet closed: 15 s before its next check, one minute after. */
   static void nearNextCheck(long closed) throws Exception {
      // Math.max keeps the sleep from going negative when more than 45 s have already passed.
      Thread.sleep(Math.max(0, closed + 45000 - System.currentTimeMillis()));
   }

   @Test
   public void exitAsksForAlarmAndAlarmStartChecksMail() throws Exception {
      Phone.registered();
      Phone.setting("Scheduler", () -> {
         Phone.fill("Check for SMS every (min.)", "1");
         // A one-minute interval puts the next check 60 s after exit, which nearNextCheck counts
         // on.
         Phone.choose("Select profile:", 5);
      });
      MIDlet old = Phone.exit();
      long closed = System.currentTimeMillis();
      // The host refuses the PushRegistry alarm. Only the request for it is checked.
      assertTrue(Phone.logged("javax.microedition.io.ConnectionNotFoundException"));
      assertTrue(Phone.logged("pack.SMSMessenger.scheduleAlarm"));

      // started near the next check with no mail: checks and closes
      nearNextCheck(closed);
      Phone.startAgain(old);
      assertTrue(Phone.logged("Ide sa vypnut"));
      closed = System.currentTimeMillis();
      // The MIDlet that just closed, so that startAgain waits for a new one.
      old = Phone.midlet();

      // with mail waiting: shows it
      Phone.fromBob("", "Wake up", null);
      nearNextCheck(closed);
      Phone.startAgain(old);
      Phone.waitFor("1 New message(s)!");
   }
}
