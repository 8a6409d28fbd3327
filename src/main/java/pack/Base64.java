/*
 * Converts bytes to and from the standard Base64 alphabet, using two lookup tables that the static
 * initializer builds once. Encoding packs each 3-byte group into four 6-bit indices into
 * encodeTable, and pads a final one- or two-byte tail with '='. Decoding strips trailing '=',
 * sizes the output from the remaining length, then unpacks each 4-character group through
 * decodeTable.
 */
package pack;

public final class Base64 {

   public static byte[] encode(byte[] data) {
      int bitCount = data.length * 8;
      int remainderBits = bitCount % 24;
      int groupCount = bitCount / 24;
      byte[] encoded;
      // Partial groups still take a full 4-character block, so 5 input bytes (40 bits, one whole
      // group, 16 bits left over) give 8 output characters.
      if(remainderBits != 0) {
         encoded = new byte[(groupCount + 1) * 4];
      } else {
         encoded = new byte[groupCount * 4];
      }

      int group;
      for(group = 0; group < groupCount; ++group) {
         int dataIndex = group * 3;
         byte byte1 = data[dataIndex];
         byte byte2 = data[dataIndex + 1];
         byte byte3 = data[dataIndex + 2];
         byte low2 = (byte)(byte2 & 15);
         byte low1 = (byte)(byte1 & 3);
         int encodedIndex = group * 4;
         // Shifts right without carrying the sign bit in
         byte value1 = (byte1 & -128) == 0?(byte)(byte1 >> 2):(byte)(byte1 >> 2 ^ 192);
         byte value2 = (byte2 & -128) == 0?(byte)(byte2 >> 4):(byte)(byte2 >> 4 ^ 240);
         byte value3 = (byte3 & -128) == 0?(byte)(byte3 >> 6):(byte)(byte3 >> 6 ^ 252);
         // Tracing "Man" (77, 97, 110) gives the indices 19, 22, 5 and 46, which encode as "TWFu".
         encoded[encodedIndex] = encodeTable[value1];
         encoded[encodedIndex + 1] = encodeTable[value2 | low1 << 4];
         encoded[encodedIndex + 2] = encodeTable[low2 << 2 | value3];
         encoded[encodedIndex + 3] = encodeTable[byte3 & 63];
      }

      // The loop leaves group equal to groupCount, so these indices point at the leftover tail
      // bytes.
      int dataIndex = group * 3;
      int encodedIndex = group * 4;
      // One leftover byte gives 8 bits: 6 go in the first character and the low 2 are shifted into
      // the second, followed by two '=' padding characters.
      if(remainderBits == 8) {
         byte byte1 = data[dataIndex];
         byte low1 = (byte)(byte1 & 3);
         byte value1 = (byte1 & -128) == 0?(byte)(byte1 >> 2):(byte)(byte1 >> 2 ^ 192);
         encoded[encodedIndex] = encodeTable[value1];
         encoded[encodedIndex + 1] = encodeTable[low1 << 4];
         encoded[encodedIndex + 2] = 61;
         encoded[encodedIndex + 3] = 61;
      } else if(remainderBits == 16) {
         byte byte1 = data[dataIndex];
         byte byte2 = data[dataIndex + 1];
         byte low2 = (byte)(byte2 & 15);
         byte low1 = (byte)(byte1 & 3);
         byte value1 = (byte1 & -128) == 0?(byte)(byte1 >> 2):(byte)(byte1 >> 2 ^ 192);
         byte value2 = (byte2 & -128) == 0?(byte)(byte2 >> 4):(byte)(byte2 >> 4 ^ 240);
         encoded[encodedIndex] = encodeTable[value1];
         encoded[encodedIndex + 1] = encodeTable[value2 | low1 << 4];
         encoded[encodedIndex + 2] = encodeTable[low2 << 2];
         encoded[encodedIndex + 3] = 61;
      }

      return encoded;
   }

   /**
    * Empty input, or input that is all '=', returns an empty array.
    */
   public static byte[] decode(byte[] data) {
      if(data.length == 0) {
         return new byte[0];
      } else {
         // The group count is taken before padding is stripped, so padded groups are still visited
         // by the loop.
         int groupCount = data.length / 4;
         int length = data.length;

         // Strip the trailing padding characters
         while(data[length - 1] == 61) {
            if(--length == 0) {
               return new byte[0];
            }
         }

         // Each full group of 4 characters yields 3 bytes, and each '=' removes one byte. For
         // example, "TWE=" strips to length 3 with one group, giving 3 - 1 = 2 bytes.
         byte[] decoded = new byte[length - groupCount];
         int decodedIndex = 0;

         for(int group = 0; group < groupCount; ++group) {
            int dataIndex = group * 4;
            byte char3 = data[dataIndex + 2];
            byte char4 = data[dataIndex + 3];
            byte value1 = decodeTable[data[dataIndex]];
            byte value2 = decodeTable[data[dataIndex + 1]];
            if(char3 != 61 && char4 != 61) {
               byte value3 = decodeTable[char3];
               byte value4 = decodeTable[char4];
               decoded[decodedIndex] = (byte)(value1 << 2 | value2 >> 4);
               decoded[decodedIndex + 1] = (byte)((value2 & 15) << 4 | value3 >> 2 & 15);
               decoded[decodedIndex + 2] = (byte)(value3 << 6 | value4);
            } else if(char3 == 61) {
               decoded[decodedIndex] = (byte)(value1 << 2 | value2 >> 4);
            } else if(char4 == 61) {
               byte value3 = decodeTable[char3];
               decoded[decodedIndex] = (byte)(value1 << 2 | value2 >> 4);
               decoded[decodedIndex + 1] = (byte)((value2 & 15) << 4 | value3 >> 2 & 15);
            }

            decodedIndex += 3;
         }

         return decoded;
      }
   }

   private static byte[] decodeTable;
   private static byte[] encodeTable;

   static {
      // decodeTable maps the ASCII codes of the alphabet to their 6-bit values and marks every
      // other code with -1. encodeTable is its inverse, covering the 64 indices.
      decodeTable = new byte[255];

      for(int i = 0; i < 255; ++i) {
         decodeTable[i] = -1;
      }

      for(int i = 90; i >= 65; --i) {
         decodeTable[i] = (byte)(i - 65);
      }

      for(int i = 122; i >= 97; --i) {
         decodeTable[i] = (byte)(i - 97 + 26);
      }

      for(int i = 57; i >= 48; --i) {
         decodeTable[i] = (byte)(i - 48 + 52);
      }

      decodeTable[43] = 62;
      decodeTable[47] = 63;
      encodeTable = new byte[64];

      for(int i = 0; i <= 25; ++i) {
         encodeTable[i] = (byte)(65 + i);
      }

      for(int i = 26, offset = 0; i <= 51; ++i, ++offset) {
         encodeTable[i] = (byte)(97 + offset);
      }

      for(int i = 52, offset = 0; i <= 61; ++i, ++offset) {
         encodeTable[i] = (byte)(48 + offset);
      }

      encodeTable[62] = 43;
      encodeTable[63] = 47;
   }
}
