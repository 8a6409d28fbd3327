package pack;

import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Job 19: Exit saves the next check time and asks PushRegistry for an alarm; started at that time the MIDlet checks for mail and closes. */
public class ExitTest {

   @Test
   public void exitAsksForAlarmAndAlarmStartChecksMail() throws Exception {
      Phone.registered();
      // Custom profile, every 0 minutes: the next check is now
      Phone.setting("Scheduler", () -> {
         Phone.fill("Check for SMS every (min.)", "0");
         Phone.choose("Select profile:", 5);
      });
      Phone.restart();
      assertTrue(Phone.logged("javax.microedition.io.ConnectionNotFoundException"));
      assertTrue(Phone.logged("pack.SMSMessenger.scheduleAlarm"));

      // started by the alarm with no mail: checks and closes
      for(int i = 0; i < 100 && !Phone.log.toString().contains("Ide sa vypnut"); i++) {
         Thread.sleep(100);
      }
      assertTrue(Phone.logged("Ide sa vypnut"));
      MIDlet closed = Phone.midlet();
      // its Timer task (due at once) has run its last check
      assertTrue(Phone.logged("Cycling..."));
      Thread.sleep(500);

      // started by the alarm with mail waiting: shows it
      Phone.fromBob("", "Wake up", null);
      Phone.startAgain(closed);
      Phone.waitFor("1 New message(s)!");
   }
}
