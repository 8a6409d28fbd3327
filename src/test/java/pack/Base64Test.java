package pack;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The Base64 that carries pictures to and from the server: each padding case round trips. */
public class Base64Test {

   @Test
   public void pictureRoundTripsWithEachPadding() throws Exception {
      byte[] png = Phone.png(20, 20);
      // Cutting 0, 1 and 2 bytes gives each remainder of the length mod 3 once, so every padding
      // case is encoded.
      for(int cut = 0; cut < 3; cut++) {
         byte[] data = Arrays.copyOf(png, png.length - cut);
         byte[] encoded = Base64.encode(data);
         // The output must match the JDK encoder character for character, padding included.
         assertEquals(java.util.Base64.getEncoder().encodeToString(data), new String(encoded, "US-ASCII"));
         assertArrayEquals(data, Base64.decode(encoded));
      }
   }
}
