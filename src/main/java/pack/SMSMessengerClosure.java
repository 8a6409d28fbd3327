package pack;

import java.util.TimerTask;

public final class SMSMessengerClosure extends TimerTask {

   public SMSMessengerClosure(SMSMessenger messenger) {
      this.messenger = messenger;
   }

   public final void run() {
      long delay = SMSMessenger.getCycleDelay(this.messenger);
      if(SMSMessenger.getStatus() != 6 && !SMSMessenger.isCycleRunning()) {
         SMSMessenger.setCycleRunning(true);
         this.messenger.cycle();
      }

      // Reschedule a new task for the next cycle
      SMSMessenger.getTimer().schedule(new SMSMessengerClosure(this.messenger), delay);
      System.out.println("Cycling...");
   }

   public final SMSMessenger messenger;
}
