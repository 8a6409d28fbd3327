package pack;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The gallery of received pictures: thumbnails, a picture full size and scrolled, Edit, SEND, Send to Email, Insert Picture, Delete File. */
public class GalleryTest {

   /** Selects the picture in the sub gallery, or fires command on it, and waits for its full-size canvas. */
   static Canvas openPicture(String name, String command) throws Exception {
      if(command == null) {
         Phone.select(name);
      } else {
         Phone.mark(name);
         Phone.command(command);
      }
      // Allows up to 5 s for the canvas. The cast below fails if another screen is still shown.
      for(int i = 0; i < 100 && !(Phone.current() instanceof Canvas); i++) {
         Thread.sleep(50);
      }
      return (Canvas)Phone.current();
   }

   /** A key or the pointer on the picture's canvas, or a paint of it: its method event with args. */
   static void press(Canvas canvas, String event, Object... args) throws Exception {
      // getMethod needs exact parameter types. A Graphics argument maps to Graphics, and every
      // other argument must be an int key code or coordinate.
      Class<?>[] types = new Class<?>[args.length];
      for(int i = 0; i < args.length; i++) {
         types[i] = args[i] instanceof Graphics ? Graphics.class : int.class;
      }
      java.lang.reflect.Method m = canvas.getClass().getMethod(event, types);
      // Runs in the host's event thread, where the emulator delivers key and pointer events.
      Phone.serially(() -> {
         try {
            m.invoke(canvas, args);
         } catch(Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   /** Paints the canvas as the host does when it is shown. */
   static void paint(Canvas canvas) throws Exception {
      // An off-screen image the size of the canvas stands in for the screen.
      press(canvas, "paint", Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
   }

   @Test
   public void galleryShowsEditsSendsAndDeletesPictures() throws Exception {
      Phone.registered();
      Phone.post("|addNewContact|5550101|pw5550101|Friends|Bob|5550202|bob@mail.example");
      // Larger than the emulator's screen, so keys and drags scroll it.
      byte[] picture = Phone.png(400, 400);
      Phone.fromBob("Photo", "Big one", picture);
      Phone.getSms("1 New message(s)!");
      Phone.readThenBack();

      Phone.menu("Gallery");
      Phone.waitFor("Inbox ( 1 ");
      Phone.select("Inbox");
      // The list shows the file name with its size in bytes.
      Phone.waitFor("bob.png (" + picture.length + " [Bytes])");
      Canvas canvas = openPicture("bob.png", null);
      int x = (Integer)Phone.field(canvas, "offsetX"), y = (Integer)Phone.field(canvas, "offsetY");
      // The picture starts centred at offset (screen width - 400) / 2, which is negative when the
      // picture is wider than the screen.
      assertEquals((canvas.getWidth() - 400) / 2, x);
      press(canvas, "keyPressed", canvas.getKeyCode(Canvas.RIGHT));
      // The key is held for 100 ms so the key thread has time to move the picture.
      Thread.sleep(100);
      press(canvas, "keyReleased", canvas.getKeyCode(Canvas.RIGHT));
      assertTrue((Integer)Phone.field(canvas, "offsetX") < x);
      press(canvas, "pointerPressed", 50, 50);
      press(canvas, "pointerDragged", 50, 40);
      // Dragging 10 pixels up moves the picture up by exactly 10.
      assertEquals(y - 10, Phone.field(canvas, "offsetY"));

      // the picture left, its key thread ends
      Phone.command("Back");
      Phone.waitFor("Sub Gallery");
      Thread keys = (Thread)Phone.field(canvas, "keyThread");
      // Waits at most 2 s. The thread must end once the canvas is left.
      keys.join(2000);
      assertFalse(keys.isAlive());

      // SEND the picture to a contact
      openPicture("bob.png", null);
      Phone.command("SEND");
      Phone.waitFor("Bob");
      Phone.mark("Bob");
      Phone.command("SEND");
      Phone.waitFor("Message sent to Bob.");
      String base64 = java.util.Base64.getEncoder().encodeToString(picture);
      // Bob's message ends with the file name, the length of the Base64 text and the text itself,
      // each followed by |.
      assertTrue(Phone.post("|IsNewMessage|5550202|pwb").endsWith("|bob.png|" + base64.length() + "|" + base64 + "|"));

      // Edit its name and gallery
      Phone.menu("Gallery");
      Phone.waitFor("Inbox ( 1 ");
      Phone.select("Inbox");
      Phone.waitFor("Sub Gallery");
      Phone.mark("bob.png");
      Phone.command("Edit");
      Phone.waitFor("Edit Properies:");
      Phone.fill("File name", "tower.png");
      Phone.fill("Gallery", "Trips");
      Phone.command("Save");
      Phone.command("Back");
      // Saved into Trips, the picture leaves Inbox, which is now empty.
      Phone.waitFor("No pictures available");
      Phone.waitFor("Sub Gallery");
      Phone.command("Back");
      Phone.waitFor("Trips ( 1 ");
      Phone.command("Back");
      // A second picture from Bob, again named bob.png, fills Inbox again.
      Phone.fromBob("Photo", "Small one", Phone.png(20, 20));
      Phone.getSms("1 New message(s)!");
      Phone.readThenBack();

      // Open image on the picture of the second gallery, and Send to Email, as Insert Picture reaches it from a message
      Phone.menu("Write message");
      Phone.waitFor("Write Message");
      Phone.fill(null, "Our trip");
      Phone.command("Insert Picture");
      Phone.waitFor("Inbox ( 1 ");
      assertEquals("Trips ( 1 image )\nInbox ( 1 image )\n", Phone.text(Phone.current()));
      Phone.select("Inbox");
      Phone.waitFor("bob.png");
      canvas = openPicture("bob.png", "Open image");
      // dragged, a picture smaller than the screen goes to the corner and leaves nothing where it was
      int middleX = (Integer)Phone.field(canvas, "offsetX") + 10, middleY = (Integer)Phone.field(canvas, "offsetY") + 10;
      // Painted once before the drag, so the buffer holds the picture at its old place.
      paint(canvas);
      press(canvas, "pointerPressed", 50, 50);
      press(canvas, "pointerDragged", 49, 49);
      paint(canvas);
      int[] pixel = new int[1];
      ((Image)Phone.field(canvas, "buffer")).getRGB(pixel, 0, 1, middleX, middleY, 1, 1);
      // The white picture's old middle is now black, so the old image was cleared before the new
      // paint.
      assertEquals(0, pixel[0] & 0xffffff);
      Phone.command("Send to Email");
      Phone.waitFor("Bob");
      Phone.mark("Bob");
      Phone.command("SEND");
      Phone.waitFor("Message sent to bob@mail.example.");
      // The server's mail to Bob carries the message text and the file name.
      assertTrue(Phone.outboxHas("to=bob@mail.example | : Our trip [bob.png]"));

      Phone.menu("Gallery");
      Phone.waitFor("Trips ( 1 ");
      Phone.select("Trips");
      Phone.waitFor("tower.png");
      Phone.mark("tower.png");
      Phone.command("Delete File");
      Phone.waitFor("Note:");
      Phone.command("Yes");
      Phone.waitFor("Inbox ( 1 ");
      // Trips held only tower.png, so deleting that file removes the gallery.
      assertFalse(Phone.screen().contains("Trips"));
   }
}
