/*
 * Runs the MIDlet's timer task by hand instead of waiting for its timer. With the default profile
 * it fetches the waiting message and shows the note; once profile 6 is chosen in Scheduler, the
 * main menu stays and the message stays on the server.
 */
package pack;

import static org.junit.Assert.*;

import java.util.TimerTask;

import org.junit.Test;

/** The Timer task asks the server for new messages and schedules itself again; Manual stops it. */
public class PeriodicCheckTest {

   static void runTimerTask() throws Exception {
      Object midlet = Phone.midlet();
      ClassLoader loader = midlet.getClass().getClassLoader();
      // The task class is loaded through the MIDlet's class loader, so that its constructor
      // accepts the running MIDlet's class.
      TimerTask task = (TimerTask)Class.forName("pack.SMSMessengerClosure", true, loader)
            .getConstructor(midlet.getClass()).newInstance(midlet);
      task.run();
   }

   @Test
   public void timerTaskChecksForMailUnlessManual() throws Exception {
      Phone.registered();
      Phone.fromBob("", "While you were away", null);
      runTimerTask();
      Phone.waitFor("1 New message(s)!");
      assertTrue(Phone.logged("Cycling..."));
      Phone.readThenBack();

      Phone.setting("Scheduler", () -> Phone.choose("Select profile:", 6));
      Phone.fromBob("", "Still waiting", null);
      runTimerTask();
      Thread.sleep(1000);
      assertEquals("Write message\nRead message\nInvite friend\nGallery (Images)\nContact list\n", Phone.text(Phone.current()));
      assertTrue(Phone.post("|IsNewMessage|5550101|pw5550101").contains("|Still waiting|"));
   }
}
