package pack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.ui.EventDispatcher;

/**
 *  Test helper: the stub SMS server in its own process, and SMSMessenger started in
 *  MicroEmulator's window, driven as a user drives it: select list items, fill fields,
 *  fire the commands shown on the current screen through its CommandListener.
 */
public final class Phone {

   /**
    * One stub server for the whole JVM, shared by all tests and started on first use by server().
    */
   static Process server;
   static String url;
   /**
    * The lines the stub server prints after its first one, such as the mail it sends. Each access
    * locks the list itself.
    */
   static final List<String> outbox = new ArrayList<>();
   /**
    * Everything the MIDlet and the emulator print, read by logged() and count(). Each access locks
    * the stream itself.
    */
   static final java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
   // while a command's screen change waits in the host's queue, the MIDlet's other threads wait at their next output line
   static volatile boolean holding;
   // every alert shown since the last key press: an alert may be replaced by a queued screen before it is looked at
   static final List<String> alerts = new ArrayList<>();
   /**
    * The host's event thread while serially runs. Its own output is never held back.
    */
   static volatile Thread hostThread;

   /** Starts the stub server on a free localhost port (once a JVM). */
   static synchronized String server() throws Exception {
      if(server == null) {
         server = new ProcessBuilder("java", "stubs/SmsServer.java", "0").redirectErrorStream(true).start();
         BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
         String line = out.readLine();
         url = line.substring(line.indexOf("http://")) + "mcmd";
         // Reading all further output keeps the server from blocking on a full pipe and collects
         // its mail lines.
         Thread reader = new Thread(() -> {
            try {
               for(String l; (l = out.readLine()) != null; ) {
                  synchronized(outbox) {
                     outbox.add(l);
                  }
               }
            } catch(Exception e) {
            }
         });
         reader.setDaemon(true);
         reader.start();
         // The server process ends with the JVM.
         Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
      }
      return url;
   }

   /** Starts MicroEmulator with pack.SMSMessenger, its RMS in a fresh home folder. */
   static void start() throws Exception {
      server();
      java.io.PrintStream out = System.out;
      // Copies all output to the console and to log. Writes from the MIDlet's threads wait here
      // while a command is held.
      java.io.PrintStream both = new java.io.PrintStream(new java.io.OutputStream() {
         public void write(int b) {
            // Single bytes take the array path, so they are held and logged the same way.
            write(new byte[] {(byte)b}, 0, 1);
         }

         public void write(byte[] b, int offset, int length) {
            Thread self = Thread.currentThread();
            // Waits about 2 s at most, so a stuck command never blocks output for good. The host
            // thread is never held, or serially could not finish.
            for(int i = 0; i < 2000 && holding && self != hostThread; i++) {
               try {
                  Thread.sleep(1);
               } catch(InterruptedException e) {
               }
            }
            awaitQueuedScreen(self);
            out.write(b, offset, length);
            synchronized(log) {
               log.write(b, offset, length);
            }
         }
      }, true);
      // Standard error is included, so stack traces and exception names reach the log that
      // logged() searches.
      System.setOut(both);
      System.setErr(both);
      // A fresh home folder for each start, so RMS data from earlier tests never shows. It is set
      // before the emulator starts.
      System.setProperty("user.home", Files.createTempDirectory("phone").toString());
      org.microemu.app.Main.main(new String[] {"pack.SMSMessenger"});
      // An alert can be gone within milliseconds, so polling every 2 ms records each new one for
      // waitFor.
      Thread watcher = new Thread(() -> {
         for(Displayable last = null; ; ) {
            Displayable d = current();
            // Comparing with last records an alert once, not on every poll.
            if(d != last && d instanceof Alert) {
               synchronized(alerts) {
                  alerts.add(((Alert)d).getString());
               }
            }
            last = d;
            try {
               Thread.sleep(2);
            } catch(InterruptedException e) {
            }
         }
      });
      watcher.setDaemon(true);
      watcher.start();
      waitFor("SMS Messenger");
   }

   /** Exits the MIDlet (its Exit command) and starts it again, as a user restarts it. */
   static void restart() throws Exception {
      startAgain(exit());
   }

   /** Fires Exit and waits until the MIDlet has closed; returns the closed MIDlet. */
   static MIDlet exit() throws Exception {
      MIDlet old = midlet();
      command("Exit");
      // Waits up to 10 s for the emulator to drop the old MIDlet.
      for(int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == old; i++) {
         Thread.sleep(100);
      }
      return old;
   }

   /** Starts the MIDlet again after the old one closed. */
   static void startAgain(MIDlet old) throws Exception {
      // a start that fails waits in the host's error dialog: the test goes on and finds no screen
      Thread start = new Thread(() -> ((org.microemu.app.Common)MIDletBridge.getMicroEmulator()).initMIDlet(true));
      // A daemon thread, so a start stuck in an error dialog never keeps the JVM alive.
      start.setDaemon(true);
      start.start();
      // Waits up to 10 s until a new MIDlet instance is current.
      for(int i = 0; i < 100 && (midlet() == null || midlet() == old); i++) {
         Thread.sleep(100);
      }
   }

   /** Goes from the "N New message(s)!" screen to the main menu through the Inbox. */
   static void readThenBack() throws Exception {
      command("Read");
      waitFor("Messages");
      command("Back");
      waitFor("Select view");
      command("Back");
      waitFor("Write message");
   }

   /** The entry chosen in the choice group labelled label on the current form. */
   static String chosen(String label) {
      Form form = (Form)current();
      for(int i = 0; i < form.size(); i++) {
         if(form.get(i) instanceof ChoiceGroup && label.equals(form.get(i).getLabel())) {
            ChoiceGroup group = (ChoiceGroup)form.get(i);
            return group.getString(group.getSelectedIndex());
         }
      }
      throw new AssertionError("no choice " + label + " on " + screen());
   }

   /** Opens a page of Settings from the main menu, applies what set does to it, and goes back to the main menu. */
   static void setting(String page, Runnable set) throws Exception {
      waitFor("Write message");
      command("Settings");
      waitFor("Settings");
      select(page);
      waitFor("Settings:");
      set.run();
      command("Apply Settings");
      // Back from the page lands on the Settings list, recognised by its SMS Server row.
      command("Back");
      waitFor("SMS Server");
      command("Back");
      waitFor("Write message");
   }

   /**
    *  A screen set by a MIDlet thread waits in the host's queue, while an alert is shown at once: the
    *  thread waits at its next output line until the host has shown that screen, so that the alert it
    *  shows next is not replaced by it at once.
    */
   static void awaitQueuedScreen(Thread self) {
      MIDlet m = midlet();
      // The event thread runs the queue itself. Waiting in it would only stall until the 2 s
      // limit, since the queue cannot run meanwhile.
      if(m == null || self.getName().equals(EventDispatcher.EVENT_DISPATCHER_NAME)) {
         return;
      }
      try {
         Display display = Display.getDisplay(m);
         Object dispatcher = field(display, "eventDispatcher");
         boolean queued = false;
         synchronized(dispatcher) {
            for(Object e = field(dispatcher, "head"); e != null && !queued; e = field(e, "next")) {
               queued = e instanceof EventDispatcher.ShowNotifyEvent;
            }
         }
         if(queued) {
            awaitHost(display);
         }
      } catch(Exception e) {
      }
   }

   /** Waits (2 s at most) until the host has run what was in its queue before this call. */
   static void awaitHost(Display display) throws InterruptedException {
      java.util.concurrent.CountDownLatch shown = new java.util.concurrent.CountDownLatch(1);
      // callSerially runs after the events queued before it, so the latch drops once those have
      // run.
      display.callSerially(shown::countDown);
      // Gives up after 2 s without error, so a stuck host only slows the test.
      shown.await(2, java.util.concurrent.TimeUnit.SECONDS);
   }

   static MIDlet midlet() {
      return MIDletBridge.getCurrentMIDlet();
   }

   static Displayable current() {
      MIDlet m = midlet();
      // null while no MIDlet runs, for example between exit and the next start.
      return m == null ? null : Display.getDisplay(m).getCurrent();
   }

   /** Waits until the current screen's title or text holds what. */
   static Displayable waitFor(String what) throws Exception {
      // 300 polls of 50 ms each allow up to 15 s.
      for(int i = 0; i < 300; i++) {
         Displayable d = current();
         // A title must match whole, while the screen's text only needs to contain what.
         if(d != null && (what.equals(d.getTitle()) || text(d).contains(what))) {
            return d;
         }
         synchronized(alerts) {
            // An alert that was already replaced still matches, once, because it is removed when
            // matched.
            for(String alert : alerts) {
               if(alert.contains(what)) {
                  alerts.remove(alert);
                  // Returns the current screen, which may already be the one that followed the
                  // alert.
                  return d;
               }
            }
         }
         Thread.sleep(50);
      }
      Displayable d = current();
      throw new AssertionError("expected \"" + what + "\", shown: " + (d == null ? null : d.getTitle() + " " + text(d)));
   }

   /** All the strings the screen shows, one a line, white space made single: list items, form items, an alert's text. */
   static String text(Displayable d) {
      List<String> shown = new ArrayList<>();
      if(d instanceof javax.microedition.lcdui.List) {
         javax.microedition.lcdui.List list = (javax.microedition.lcdui.List)d;
         for(int i = 0; i < list.size(); i++) {
            shown.add(list.getString(i));
         }
      } else if(d instanceof Form) {
         Form form = (Form)d;
         for(int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if(item instanceof StringItem) {
               shown.add(((StringItem)item).getText());
            } else if(item instanceof TextField) {
               shown.add(item.getLabel() + ": " + ((TextField)item).getString());
            } else if(item != null && item.getLabel() != null) {
               shown.add(item.getLabel());
            }
         }
      } else if(d instanceof Alert) {
         shown.add(((Alert)d).getString());
      } else if(d instanceof TextBox) {
         shown.add(((TextBox)d).getString());
      }
      StringBuilder s = new StringBuilder();
      for(String line : shown) {
         // A null string counts as empty, and empty lines are dropped, so a screen with nothing to
         // show gives "".
         String single = line == null ? "" : line.replaceAll("\\s+", " ").trim();
         if(!single.isEmpty()) {
            s.append(single).append('\n');
         }
      }
      return s.toString();
   }

   /** The labels of the commands on the current screen. */
   static List<String> commands() throws Exception {
      List<String> labels = new ArrayList<>();
      // The commands are read through reflection from Displayable's own declared method.
      for(Object c : (Vector<?>)call(current(), Displayable.class, "getCommands")) {
         labels.add(((Command)c).getLabel());
      }
      return labels;
   }

   static String screen() {
      Displayable d = current();
      // Throws NullPointerException when no MIDlet runs.
      return d.getTitle() + "\n" + text(d);
   }

   /**
    *  Runs r in the host's event thread, so that no screen change of the host runs beside it, and
    *  waits until the host has shown what r put in its queue before the threads that r started go
    *  on, as on a phone whose network is slower than its screen.
    */
   static void serially(Runnable r) throws Exception {
      // an alert's timer dismisses whatever alert is current when it runs out: let pending ones run out first
      for(int i = 0; i < 100 && alertTimerPending(); i++) {
         Thread.sleep(50);
      }
      synchronized(alerts) {
         // Alerts seen before this key belong to the previous step. Clearing them keeps waitFor
         // from matching them.
         alerts.clear();
      }
      // Set before the event is queued, so the threads r starts hold their output until the host
      // has shown r's screen.
      holding = true;
      try {
         Throwable[] failed = new Throwable[1];
         java.util.concurrent.CountDownLatch ran = new java.util.concurrent.CountDownLatch(1);
         Display display = Display.getDisplay(midlet());
         display.callSerially(() -> {
            // Recorded so that this thread's own output is not held.
            hostThread = Thread.currentThread();
            try {
               r.run();
            } catch(Throwable t) {
               failed[0] = t;
            } finally {
               ran.countDown();
            }
         });
         // Waits up to 10 s for r. A timeout goes on without error.
         ran.await(10, java.util.concurrent.TimeUnit.SECONDS);
         if(failed[0] != null) {
            // A failure in r fails the test and names the screen it happened on.
            throw new AssertionError("the MIDlet failed on " + screen(), failed[0]);
         }
         // The screen r queued is shown before holding ends.
         awaitHost(display);
      } finally {
         // Always released, so the MIDlet's output never stays held after a failure.
         holding = false;
      }
   }

   static boolean alertTimerPending() {
      // A pending alert timer is recognised by its class in any thread's stack.
      for(StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
         for(StackTraceElement frame : stack) {
            if(frame.getClassName().equals("javax.microedition.lcdui.Display$AlertTimeout")) {
               return true;
            }
         }
      }
      return false;
   }

   static Object call(Object target, Class<?> type, String name) throws Exception {
      Method m = type.getDeclaredMethod(name);
      m.setAccessible(true);
      return m.invoke(target);
   }

   /** Fires the n-th command labelled label (0 = first) shown on the current screen. */
   static void command(String label, int n) throws Exception {
      Displayable d = current();
      Vector<?> commands = (Vector<?>)call(d, Displayable.class, "getCommands");
      for(Object o : commands) {
         Command c = (Command)o;
         // n-- runs only for matching labels, so n chooses among commands that share a label.
         if(c.getLabel().equals(label) && n-- == 0) {
            CommandListener listener = (CommandListener)call(d, Displayable.class, "getCommandListener");
            serially(() -> listener.commandAction(c, d));
            return;
         }
      }
      // An alert with no commands of its own still takes Dismiss, through the Alert class's
      // default listener.
      if(d instanceof Alert && label.equals(Alert.DISMISS_COMMAND.getLabel())) {
         CommandListener listener = (CommandListener)field(Alert.class, "defaultListener");
         serially(() -> listener.commandAction(Alert.DISMISS_COMMAND, d));
         return;
      }
      throw new AssertionError("no command " + label + " on " + screen());
   }

   static void command(String label) throws Exception {
      command(label, 0);
   }

   /** Chooses the command labelled label from the soft-key Menu, as the window does: Menu, its row, Select. */
   static void fromMenu(String label) throws Exception {
      // The menu key goes through the emulator's CommandManager, as a soft key press does.
      serially(() -> CommandManager.getInstance().commandAction(CommandManager.CMD_MENU));
      waitFor("Menu");
      mark(label);
      command("Select");
   }

   /** Dismisses the alert shown until the user dismisses it. */
   static void dismiss() throws Exception {
      command(Alert.DISMISS_COMMAND.getLabel());
   }

   /** Selects the list item that starts with what (spaces and line breaks aside), as the select key does. */
   static void select(String what) throws Exception {
      javax.microedition.lcdui.List list = (javax.microedition.lcdui.List)current();
      int index = indexOf(list, what);
      CommandListener listener = (CommandListener)call(list, Displayable.class, "getCommandListener");
      serially(() -> {
         // The selection is set first, so the listener reads the chosen index.
         list.setSelectedIndex(index, true);
         listener.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
      });
   }

   /** Marks the item (a MULTIPLE list) or moves the selection to it. */
   static void mark(String what) throws Exception {
      javax.microedition.lcdui.List list = (javax.microedition.lcdui.List)current();
      // Not run serially, because marking alone fires no command. Passing true marks the item and
      // never unmarks it.
      list.setSelectedIndex(indexOf(list, what), true);
   }

   static int indexOf(javax.microedition.lcdui.List list, String what) {
      for(int i = 0; i < list.size(); i++) {
         // The first match wins, so "Bob" picks an earlier "Bobby" row before a later "Bob".
         if(list.getString(i).replaceAll("\\s+", " ").trim().startsWith(what)) {
            return i;
         }
      }
      throw new AssertionError("no item " + what + " in " + screen());
   }

   /** Types value into the field labelled label on the current form (or the text box). */
   static void fill(String label, String value) {
      Displayable d = current();
      // A text box ignores label.
      if(d instanceof TextBox) {
         ((TextBox)d).setString(value);
         return;
      }
      Form form = (Form)d;
      for(int i = 0; i < form.size(); i++) {
         // Objects.equals lets a null label match an unlabelled field.
         if(form.get(i) instanceof TextField && java.util.Objects.equals(label, form.get(i).getLabel())) {
            ((TextField)form.get(i)).setString(value);
            return;
         }
      }
      throw new AssertionError("no field " + label + " on " + screen());
   }

   /** Chooses the index-th entry of the choice group labelled label on the current form. */
   static void choose(String label, int index) {
      Form form = (Form)current();
      for(int i = 0; i < form.size(); i++) {
         if(form.get(i) instanceof ChoiceGroup && label.equals(form.get(i).getLabel())) {
            ((ChoiceGroup)form.get(i)).setSelectedIndex(index, true);
            return;
         }
      }
      throw new AssertionError("no choice " + label + " on " + screen());
   }

   static boolean outboxHas(String what) throws Exception {
      // Waits up to 5 s for the server's line to arrive.
      for(int i = 0; i < 100; i++) {
         synchronized(outbox) {
            for(String line : outbox) {
               if(line.contains(what)) {
                  return true;
               }
            }
         }
         Thread.sleep(50);
      }
      return false;
   }

   /** Sends one request to the stub server, as a second phone does. */
   static String post(String body) throws Exception {
      // Each call opens a new connection. The body is sent as UTF-8, and the answer is read as
      // ISO-8859-1 so that every byte maps to one char.
      java.net.HttpURLConnection c = (java.net.HttpURLConnection)new java.net.URL(server()).openConnection();
      c.setDoOutput(true);
      c.getOutputStream().write(body.getBytes("UTF-8"));
      return new String(c.getInputStream().readAllBytes(), "ISO-8859-1");
   }

   /** Registers name with phone from the first-run menu and starts the MIDlet again: the main menu shows. */
   static void register(String name, String phone) throws Exception {
      pointAtServer();
      fill("Enter your name", name);
      fill("Phone number", phone);
      fill("E-mail", name.toLowerCase() + "@mail.example");
      fill("Password", "pw" + phone);
      fill("Confirm Password", "pw" + phone);
      command("Register");
      waitFor("Registration successful. Restart application please.");
      // The main menu appears only after the restart that registration asks for.
      restart();
      waitFor("Write");
   }

   static int count(String what) {
      synchronized(log) {
         // Limit -1 keeps trailing empty parts, so a match at the end counts. "xA" split on "A"
         // gives 2 parts, which is 1 match, where the default split gives 0.
         return log.toString().split(java.util.regex.Pattern.quote(what), -1).length - 1;
      }
   }

   /**
    *  Get SMS, until note shows and the ring tone has started: the tone's thread sets the command
    *  that the MIDlet's next thread reads, so the next key waits for it.
    */
   static void getSms(String note) throws Exception {
      // Counted before the key, so only lines from this Get SMS count.
      int tones = count("pack.SMSMessenger.run(");
      command("Get SMS");
      waitFor(note);
      // one line from the thread of Get SMS, one from the tone's
      for(int i = 0; i < 200 && count("pack.SMSMessenger.run(") < tones + 2; i++) {
         Thread.sleep(50);
      }
   }

   /** Waits until the MIDlet's output holds what. */
   static boolean logged(String what) throws Exception {
      // Waits up to 10 s. It returns false instead of failing, so callers assert on the result.
      for(int i = 0; i < 200; i++) {
         synchronized(log) {
            if(log.toString().contains(what)) {
               return true;
            }
         }
         Thread.sleep(50);
      }
      return false;
   }

   /** Fires the default command of the item labelled label on the current form, as its key does. */
   static void itemCommand(String label) throws Exception {
      Form form = (Form)current();
      for(int i = 0; i < form.size(); i++) {
         Item item = form.get(i);
         if(label.equals(item.getLabel())) {
            // The item's default command and its listener are read from its private fields.
            Command c = (Command)field(item, "defaultCommand");
            javax.microedition.lcdui.ItemCommandListener listener = (javax.microedition.lcdui.ItemCommandListener)field(item, "commandListener");
            serially(() -> listener.commandAction(c, item));
            return;
         }
      }
      throw new AssertionError("no item " + label + " on " + screen());
   }

   static Object field(Object target, String name) throws Exception {
      // A Class target reads a static field. Superclasses are searched for fields declared there.
      for(Class<?> type = target instanceof Class ? (Class<?>)target : target.getClass(); type != null; type = type.getSuperclass()) {
         try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
         } catch(NoSuchFieldException e) {
         }
      }
      throw new NoSuchFieldException(name);
   }

   /** Ann (5550101) registered on this phone, Bob (5550202, password pwb) registered with the server by his own phone. */
   static void registered() throws Exception {
      start();
      register("Ann", "5550101");
      // Bob registers straight on the server, with the password pwb that fromBob and the
      // IsNewMessage posts use.
      post("|Register|Bob|5550202|pwb|bob@mail.example|");
   }

   /** A message from Bob's phone to Ann, with a picture when png is not null. */
   static String fromBob(String subject, String text, byte[] png) throws Exception {
      // The length field is the length of the Base64 text, 0 with no picture.
      String picture = png == null ? "" : java.util.Base64.getEncoder().encodeToString(png);
      return post("|Message|5550202|pwb|5550101||" + subject + "|" + text + "|Notif|" + (png == null ? "" : "bob.png") + "|"
            + picture.length() + "|" + picture);
   }

   /** A white PNG of the given size, as a camera would send it. */
   static byte[] png(int width, int height) throws Exception {
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
      // The graphics of a new BufferedImage draw in white by default, so the whole picture is
      // white.
      image.getGraphics().fillRect(0, 0, width, height);
      javax.imageio.ImageIO.write(image, "png", out);
      return out.toByteArray();
   }

   /** Selects item on the main menu (after Back or on start). */
   static void menu(String item) throws Exception {
      // Waits for the main menu by the start of its first item.
      waitFor("Write");
      select(item);
   }

   /** From the first-run menu, points Settings > SMS Server (both fields) at the stub and comes back to the registration form. */
   static void pointAtServer() throws Exception {
      select("New user");
      waitFor("Register :");
      useServer(server());
   }

   /** Fills both fields of the Settings > SMS Server page with url. */
   static void fillServers(String url) {
      fill("SMS Server", url);
      fill("Back Up server", url);
   }

   /** From the registration form, points Settings > SMS Server (both fields) at url and comes back to the form. */
   static void useServer(String url) throws Exception {
      command("Settings");
      waitFor("Settings");
      select("SMS Server");
      waitFor("Settings:");
      fillServers(url);
      command("Apply Settings");
      command("Back");
      waitFor("Settings");
      command("Back");
      waitFor("Register :");
   }
}
