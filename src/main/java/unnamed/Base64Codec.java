/*
 * Converts between bytes and base64 text in the standard alphabet with '=' padding; the string
 * forms go through UTF-8 and fall back to the platform's default charset if UTF-8 is unsupported.
 * Encoding packs each group of up to three bytes into 24 bits and emits four characters; decoding
 * gathers 6-bit values until four of them make three bytes, then flushes a short last group.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Base64 encoding and decoding (RFC 4648), of bytes and of UTF-8 text.
 */
public final class Base64Codec
{
   /**
    * A character's index in this string is its 6-bit value, so encoding uses charAt and decoding
    * uses indexOf.
    */
   private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

   private Base64Codec()
   {
   }

   /** Encodes the UTF-8 bytes of the text. */
   public static String encodeString(String text)
   {
      return encodeBytes(utf8Bytes(text));
   }

   public static String encodeBytes(byte[] data)
   {
      // Each started group of three bytes becomes four characters, e.g. 4 bytes give (6 / 3) * 4 =
      // 8.
      StringBuffer buffer = new StringBuffer((data.length + 2) / 3 * 4);
      for (int i = 0; i < data.length; i += 3) {
         int remaining = data.length - i;
         // Missing second or third bytes stay zero in the 24-bit group, so the top sextets are
         // still right for a short final group.
         int bits = (data[i] & 0xff) << 16;
         if (remaining > 1) {
            bits |= (data[i + 1] & 0xff) << 8;
         }
         if (remaining > 2) {
            bits |= data[i + 2] & 0xff;
         }
         buffer.append(ALPHABET.charAt(bits >> 18 & 63));
         buffer.append(ALPHABET.charAt(bits >> 12 & 63));
         // One byte left gives two characters plus "==", and two bytes give three characters plus
         // "=".
         buffer.append(remaining > 1 ? ALPHABET.charAt(bits >> 6 & 63) : '=');
         buffer.append(remaining > 2 ? ALPHABET.charAt(bits & 63) : '=');
      }
      return buffer.toString();
   }

   /** Decodes base64 text to the UTF-8 text it holds. */
   public static String decodeString(String text)
   {
      byte[] data = decodeBytes(text);
      try {
         return new String(data, "UTF-8");
      }
      catch (UnsupportedEncodingException e) {
         return new String(data);
      }
   }

   /** Decodes base64 text; white space is skipped, decoding stops at the padding. */
   private static byte[] decodeBytes(String text)
   {
      // An upper bound, since every four characters give at most three bytes; padding and skipped
      // white space only make the result shorter.
      byte[] data = new byte[text.length() * 3 / 4];
      int length = 0;
      int bits = 0;
      int count = 0;
      for (int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         // Everything after the first '=' is ignored.
         if (c == '=') break;
         int value = ALPHABET.indexOf(c);
         if (value == -1) {
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') continue;
            throw new IllegalArgumentException(String.valueOf(new StringBuffer().append("Invalid base64 character: ").append(c)));
         }
         bits = bits << 6 | value;
         if (++count == 4) {
            data[length++] = (byte)(bits >> 16);
            data[length++] = (byte)(bits >> 8);
            data[length++] = (byte)bits;
            bits = 0;
            count = 0;
         }
      }
      // Three leftover sextets hold 18 bits, enough for two bytes with the low 2 bits dropped; two
      // sextets hold 12 bits, enough for one byte with the low 4 dropped.
      if (count == 3) {
         data[length++] = (byte)(bits >> 10);
         data[length++] = (byte)(bits >> 2);
      } else if (count == 2) {
         data[length++] = (byte)(bits >> 4);
      }
      // Trims the oversized buffer to the bytes actually decoded.
      byte[] result = new byte[length];
      System.arraycopy(data, 0, result, 0, length);
      return result;
   }

   private static byte[] utf8Bytes(String text)
   {
      try {
         return text.getBytes("UTF-8");
      }
      catch (UnsupportedEncodingException e) {
         return text.getBytes();
      }
   }
}
