/*
 * Shows an image on a canvas, drawn through an off-screen buffer at a scroll offset. Key actions
 * shift the offset one pixel at a time, and pointer drags shift it by the drag distance, both
 * bounded by the range from canvas size minus image size up to zero. Devices with key repeat
 * events use keyRepeated. On other devices a background thread re-applies the last pressed action
 * until that key is released. The event thread and that background thread both change the offsets,
 * and the thread is stopped on hide and replaced on show.
 */
package pack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Canvas that shows a picture which can be scrolled by keys or pointer.
 */
public final class PictureCanvas extends Canvas {

   /**
    * Centres the image at first. For example, a 240 wide canvas and a 400 wide image give offsetX
    * (240 - 400) / 2 = -80, within the scroll range -160 to 0. The repeat thread starts here, so
    * it runs before the canvas is first shown.
    */
   public PictureCanvas(Image picture, String text) {
      this.canvasWidth = this.getWidth();
      this.canvasHeight = this.getHeight();
      this.lastPointerX = 0;
      this.lastPointerY = 0;
      this.text = text;
      this.picture = picture;

      this.imageWidth = this.picture.getWidth();
      this.imageHeight = this.picture.getHeight();
      this.offsetX = (this.canvasWidth - this.imageWidth) / 2;
      this.offsetY = (this.canvasHeight - this.imageHeight) / 2;
      this.buffer = Image.createImage(this.canvasWidth, this.canvasHeight);
      this.bufferGraphics = this.buffer.getGraphics();
      // The buffer's colour is set only here, so every later fill of the buffer in paint clears it
      // to black.
      this.bufferGraphics.setColor(0, 0, 0);
      this.bufferGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
      this.keyThread = new KeyRepeatThread();
      this.keyThread.start();
   }

   /**
    * Clearing the buffer first stops earlier image positions from showing where the image has
    * moved away. The overlay text is drawn in white straight onto the screen, above the buffer.
    */
   public final void paint(Graphics g) {
      this.bufferGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
      this.bufferGraphics.drawImage(this.picture, this.offsetX, this.offsetY, Graphics.LEFT | Graphics.TOP);
      g.drawImage(this.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
      g.setColor(255, 255, 255);
      g.drawString(this.offsetX + " " + this.offsetY, 0, 0, Graphics.LEFT | Graphics.TOP);
      if(!this.text.equals("")) {
         g.drawString(this.text, 0, 12, Graphics.LEFT | Graphics.TOP);
         g.drawString("Can't display", 0, 24, Graphics.LEFT | Graphics.TOP);
         g.drawString("as Picture!", 0, 36, Graphics.LEFT | Graphics.TOP);
      } else {
         g.drawString(this.offsetX + " " + this.offsetY, 0, 0, Graphics.LEFT | Graphics.TOP);
      }

   }

   public final void keyRepeated(int keyCode) {
      if(this.hasRepeatEvents()) {
         this.moveByAction(this.getGameAction(keyCode));
      }

   }

   /**
    * The first step happens at once. On devices without repeat events the held action is also
    * handed to the repeat thread.
    */
   public final void keyPressed(int keyCode) {
      if(!this.hasRepeatEvents()) {
         this.keyThread.setAction(keyCode);
      }

      this.moveByAction(this.getGameAction(keyCode));
   }

   /**
    * The repeat thread only clears its action if this key maps to the action it is repeating, so
    * releasing some other key does not stop the scrolling.
    */
   public final void keyReleased(int keyCode) {
      if(!this.hasRepeatEvents()) {
         this.keyThread.releaseAction(keyCode);
      }

   }

   /**
    * RIGHT and DOWN decrease the offset, which moves the image left or up and shows more of its
    * right or lower part. Each step is allowed only while the offset stays inside the range. When
    * the image is smaller than the canvas, the centred offset is positive and no key moves it. Any
    * other action, including 0, only repaints.
    */
   private void moveByAction(int action) {
      switch(action) {
      case UP:
         if(this.offsetY < 0) {
            ++this.offsetY;
         }
         break;
      case LEFT:
         if(this.offsetX < 0) {
            ++this.offsetX;
         }
         break;
      case RIGHT:
         if(this.offsetX > this.canvasWidth - this.imageWidth) {
            --this.offsetX;
         }
         break;
      case DOWN:
         if(this.offsetY > this.canvasHeight - this.imageHeight) {
            --this.offsetY;
         }
      }

      this.repaint();
   }

   public final void pointerPressed(int x, int y) {
      if(this.hasPointerEvents()) {
         this.lastPointerX = x;
         this.lastPointerY = y;
      }

   }

   /**
    * The drag delta is measured from the previous pointer event, so each event moves the image by
    * the pointer's movement since then. The upper bound 0 is checked first, then the lower bound
    * canvas size minus image size.
    */
   public final void pointerDragged(int x, int y) {
      if(this.hasPointerMotionEvents()) {
         this.offsetY += y - this.lastPointerY;
         this.offsetX += x - this.lastPointerX;
         this.lastPointerX = x;
         this.lastPointerY = y;
         if(this.offsetY > 0) {
            this.offsetY = 0;
         } else if(this.offsetY < this.canvasHeight - this.imageHeight) {
            this.offsetY = this.canvasHeight - this.imageHeight;
         }

         if(this.offsetX > 0) {
            this.offsetX = 0;
         } else if(this.offsetX < this.canvasWidth - this.imageWidth) {
            this.offsetX = this.canvasWidth - this.imageWidth;
         }

         this.repaint();
      }

   }

   /**
    * A finished Thread cannot be started again, so a stopped one is replaced by a fresh instance.
    */
   protected final void showNotify() {
      if(this.keyThread.stopped) {
         this.keyThread = new KeyRepeatThread();
         this.keyThread.start();
      }

   }

   protected final void hideNotify() {
      this.keyThread.stopped = true;
   }

   /**
    *  Repeats the held key's action on devices without key repeat events.
    */
   private final class KeyRepeatThread extends Thread {
      /**
       * This flag is volatile because the UI thread sets it in hideNotify and the run loop reads
       * it.
       */
      private volatile boolean stopped = false;
      private int action;

      public final synchronized void setAction(int keyCode) {
         this.action = PictureCanvas.this.getGameAction(keyCode);
      }

      public final synchronized void releaseAction(int keyCode) {
         if(PictureCanvas.this.getGameAction(keyCode) == this.action) {
            this.action = 0;
         }

      }

      /**
       * The thread yields while no action is held. Otherwise it sleeps 10 ms while holding its own
       * lock, which makes setAction and releaseAction wait. It then applies whatever action is
       * current, which is 0 if the key was released during the sleep.
       */
      public final void run() {
         while(!this.stopped) {
            while(this.action == 0 && !this.stopped) {
               Thread.yield();
            }

            synchronized(this) {
               try {
                  Thread.sleep(10L);
               } catch (InterruptedException e) {
               }
            }

            PictureCanvas.this.moveByAction(this.action);
         }

      }
   }

   private int canvasWidth;
   private int canvasHeight;
   private Image picture;
   private Image buffer;
   private Graphics bufferGraphics;
   private int imageWidth;
   private int imageHeight;
   private int offsetX;
   private int offsetY;
   private int lastPointerX;
   private int lastPointerY;
   private KeyRepeatThread keyThread;
   private String text;
}
