/*
 * Runs one polling cycle on a timer. Unless profile index 6 is active or sending is paused, it
 * enables idle mode and checks for new messages. It then schedules a new instance of itself after
 * the messenger's interval.
 */
package pack;

import java.util.TimerTask;

public final class SMSMessengerClosure extends TimerTask {

   public SMSMessengerClosure(SMSMessenger messenger) {
      this.messenger = messenger;
   }

   public final void run() {
      // The interval is read before the check, so the delay reflects the value from the start of
      // this cycle.
      long delay = SMSMessenger.intervalOf(this.messenger);
      if(SMSMessenger.getProfileIndex() != 6 && !SMSMessenger.isSendingPaused()) {
         SMSMessenger.setIdleMode(true);
         this.messenger.checkNewMessages();
      }

      // Reschedule a new task for the next cycle
      SMSMessenger.getScheduler().schedule(new SMSMessengerClosure(this.messenger), delay);
      System.out.println("Cycling...");
   }

   public final SMSMessenger messenger;
}
