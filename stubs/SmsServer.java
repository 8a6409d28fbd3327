// Stand-in for the SMS server that SMS Messenger talks to (the real one can't be had).
// Plain JDK, in memory: users, messages waiting for IsNewMessage, business cards,
// a contact book per user. Mail and SMS to the outside go to the outbox: a line each
// on standard output. The protocol is the one SMSMessenger speaks (sendPost, parseResponse).
// Start: java stubs/SmsServer.java PORT   (listens on localhost, prints its URL)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SmsServer {

   // a '|' typed into a subject or text arrives as "#|#"; it is kept as ESCAPED while fields are split
   private static final String ESCAPED = "\u0001";
   // and handed on to the phone as a broken bar, which does not split its fields
   private static final String HANDED_ON = "\u00a6";

   private static final class User {
      int id;
      String name, phone, password, email;
      boolean toEmail;
      final List<String> waiting = new ArrayList<>();
      final Map<String, String> handed = new LinkedHashMap<>();
      final Map<Integer, String[]> contacts = new LinkedHashMap<>();
   }

   private final Map<String, User> users = new LinkedHashMap<>();
   private int lastUserId, lastContactId;
   // message ids are the server's time in ms, as the phone's own are: none is a prefix of another
   private long lastMessageId;

   public static void main(String[] args) throws IOException {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
      HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      SmsServer server = new SmsServer();
      http.createContext("/", server::handle);
      http.start();
      System.out.println("SMS server stand-in listening on http://localhost:" + http.getAddress().getPort() + "/");
   }

   private void handle(HttpExchange exchange) throws IOException {
      InputStream in = exchange.getRequestBody();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for(int n; (n = in.read(buffer)) > 0; ) {
         body.write(buffer, 0, n);
      }
      String reply;
      synchronized(this) {
         reply = answer(body.toString(StandardCharsets.UTF_8));
      }
      byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
      exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
      exchange.sendResponseHeaders(200, bytes.length);
      try(OutputStream out = exchange.getResponseBody()) {
         out.write(bytes);
      }
   }

   String answer(String request) {
      String[] f = request.replace("#|#", ESCAPED).split("\\|", -1);
      int at = f[0].isEmpty() ? 1 : 0;
      String command = f.length > at ? f[at] : "";
      String[] a = Arrays.copyOfRange(f, Math.min(at + 1, f.length), f.length);
      if(command.equals("Register")) {
         return register(a);
      }
      User user = a.length >= 2 ? users.get(a[0]) : null;
      if(user != null && !user.password.equals(a[1])) {
         user = null;
      }
      switch(command) {
      case "ChangeUserDet":
         if(user == null || a.length < 5) {
            return "|ChangeUserDet|Wrong phone number or password.";
         }
         user.password = a[2];
         user.name = a[3];
         user.email = a[4];
         return "|ChangeUserDet|User information changed.";
      case "Message":
         return user == null || a.length < 9 ? "|DeliveryMsg||Wrong phone number or password.|" : message(user, a);
      case "IsNewMessage":
         if(user == null || user.waiting.isEmpty()) {
            return "|NoMessage|";
         }
         String waiting = "|" + String.join("|", user.waiting) + "|";
         user.waiting.clear();
         return waiting;
      case "Settings":
         if(user == null || a.length < 3) {
            return "|Settings|Wrong phone number or password.";
         }
         user.toEmail = a[2].equals("Email");
         return "|Settings|Setting send successfully";
      case "SendEmail":
         if(user == null) {
            return "SendEmail|False";
         }
         for(int i = 2; i < a.length; i++) {
            String handed = user.handed.get(a[i].trim());
            if(handed != null) {
               outbox(user.email, handed);
            }
         }
         return "SendEmail|True";
      case "Sendinvitation":
         if(user == null || a.length < 4 || a[2].isEmpty()) {
            return "|InvitationSent|False";
         }
         outbox(a[2], "Invitation to SMS Messenger from " + a[3] + " (" + user.phone + ")");
         return "|InvitationSent|True";
      case "businesscard":
         if(user == null || a.length < 6 || !users.containsKey(a[4])) {
            return "businesscard|False";
         }
         String card = "BUSINESSCARD$" + user.phone + "$" + a[2] + "$" + a[3] + "$" + user.id + "$"
               + (a.length > 5 && a[5].equalsIgnoreCase("true") ? "True" : "False");
         deliver(user, users.get(a[4]), "$COMMAND$", card, null, null);
         return "businesscard|True";
      case "getallcontacts":
         if(user == null || user.contacts.isEmpty()) {
            return "|NoContact|";
         }
         List<String> contacts = new ArrayList<>();
         for(Map.Entry<Integer, String[]> c : user.contacts.entrySet()) {
            String[] v = c.getValue();
            contacts.add("Contact|" + c.getKey() + "|" + v[1] + "|" + v[2] + "|" + v[3] + "|" + v[0]);
         }
         return "|" + String.join("|", contacts) + "|";
      case "addNewContact":
         if(user == null || a.length < 6) {
            return "|ContactAdded|0";
         }
         user.contacts.put(++lastContactId, Arrays.copyOfRange(a, 2, 6));
         return "|ContactAdded|" + lastContactId;
      case "updateContact":
         int id = a.length < 7 ? 0 : toInt(a[6]);
         if(user == null || !user.contacts.containsKey(id)) {
            return "|ContactUpdated|False";
         }
         user.contacts.put(id, Arrays.copyOfRange(a, 2, 6));
         return "|ContactUpdated|True";
      case "deleteContact":
         boolean deleted = user != null && a.length > 2 && user.contacts.remove(toInt(a[2])) != null;
         return "|ContactDeleted|" + (deleted ? "True" : "False");
      default:
         return "|Error|Unknown request|";
      }
   }

   private String register(String[] a) {
      if(a.length < 4 || a[0].isEmpty() || a[1].isEmpty() || a[2].isEmpty()) {
         return "|RegisterID|0|Please fill all fields.";
      }
      if(users.containsKey(a[1])) {
         return "|RegisterID|0|This phone number is already registered.";
      }
      User user = new User();
      user.id = ++lastUserId;
      user.name = a[0];
      user.phone = a[1];
      user.password = a[2];
      user.email = a[3];
      users.put(user.phone, user);
      return "|RegisterID|" + user.id + "|Registration successful. Restart application please.";
   }

   private String message(User sender, String[] a) {
      String subject = a[4], text = a[5], fileName = a[7], picture = a.length > 9 ? a[9] : "";
      if(picture.isEmpty()) {
         fileName = null;
      }
      List<String> to = new ArrayList<>();
      if(!a[2].isEmpty()) {
         to.add(a[2]);
      }
      if(!a[3].isEmpty()) {
         to.addAll(Arrays.asList(a[3].split("\\$")));
      }
      List<String> names = new ArrayList<>();
      for(String recipient : to) {
         User user = users.get(recipient);
         if(user != null) {
            deliver(sender, user, subject, text, fileName, picture);
            names.add(user.name);
         } else {
            outbox(recipient, mail(subject, text, fileName));
            names.add(recipient);
         }
      }
      if(names.isEmpty()) {
         return "|DeliveryMsg||No recipient.|";
      }
      String named = String.join(", ", names);
      return "|DeliveryMsg|" + named + "|Message sent to " + named + ".|";
   }

   private void deliver(User sender, User to, String subject, String text, String fileName, String picture) {
      long id = lastMessageId = Math.max(System.currentTimeMillis(), lastMessageId + 1);
      String time = new SimpleDateFormat("d/M/yyyy HH:mm:ss").format(new Date());
      String message = "Message|" + id + "|" + sender.phone + "|" + sender.name + "|" + time + "|"
            + subject.replace(ESCAPED, HANDED_ON) + "|" + text.replace(ESCAPED, HANDED_ON) + "|"
            + (fileName == null ? "'Filename'" : fileName + "|" + picture.length() + "|" + picture);
      if(to.toEmail) {
         outbox(to.email, "From " + sender.name + ": " + mail(subject, text, fileName));
      } else {
         to.waiting.add(message);
      }
      to.handed.put(String.valueOf(id), mail(subject, text, fileName));
   }

   /** A message as it leaves the server: subject, text and the picture's name. */
   private static String mail(String subject, String text, String fileName) {
      return subject + ": " + text + (fileName == null ? "" : " [" + fileName + "]");
   }

   private static void outbox(String to, String content) {
      System.out.println("OUTBOX to=" + to + " | " + content.replace(ESCAPED, "|"));
   }

   private static int toInt(String value) {
      try {
         return Integer.parseInt(value.trim());
      } catch(NumberFormatException e) {
         return 0;
      }
   }
}
