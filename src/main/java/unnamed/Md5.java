/*
 * Computes an MD5 digest incrementally. Each byte passes through update into a 64-byte block, and
 * each full block runs transform, which folds it into the four-word state. digest feeds the
 * padding and bit length through the same byte path, then emits the state words least significant
 * byte first. Because the padding changes the shared state, an instance hashes one message.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * MD5 message digest (RFC 1321); CLDC has no MessageDigest.
 */
public final class Md5
{
   private static final int[] SHIFTS = {
         7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
         5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
         4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
         6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21};

   // floor(abs(sin(i + 1)) * 2^32)
   private static final int[] SINES = {
         0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
         0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
         0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
         0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
         0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
         0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
         0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
         0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391};

   private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

   private final int[] state = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
   private final byte[] block = new byte[64];
   private final int[] words = new int[16];
   private long length = 0;

   /** Adds the text, encoded in the given character encoding, to the message. */
   public final void update(String text, String encoding) throws UnsupportedEncodingException
   {
      update(text.getBytes(encoding));
   }

   private void update(byte[] data)
   {
      for (int i = 0; i < data.length; ++i) {
         update(data[i]);
      }
   }

   private void update(byte b)
   {
      // Example: after 130 bytes, length & 63 is 2, so the byte goes to block[2]; the byte stored
      // at index 63 completes a block.
      int index = (int)(length & 63);
      block[index] = b;
      ++length;
      if (index == 63) {
         transform();
      }
   }

   /** Pads the message and returns its 16-byte digest. */
   public final byte[] digest()
   {
      // The bit length is taken before padding, because the padding bytes also pass through update
      // and raise length.
      long bits = length << 3;
      update((byte)0x80);
      // Padding to 56 mod 64 makes the 8 length bytes end exactly at a block boundary and trigger
      // the last transform; a 56-byte message puts 0x80 at index 56 and needs a whole second
      // block.
      while ((length & 63) != 56) {
         update((byte)0);
      }
      for (int i = 0; i < 8; ++i) {
         update((byte)(bits >>> (8 * i)));
      }
      byte[] result = new byte[16];
      for (int i = 0; i < 16; ++i) {
         // i >> 2 picks the state word and i & 3 picks its byte, least significant first.
         result[i] = (byte)(state[i >> 2] >>> (8 * (i & 3)));
      }
      return result;
   }

   private void transform()
   {
      for (int i = 0; i < 16; ++i) {
         // The mask stops sign extension of negative bytes when building the little-endian words.
         words[i] = (block[4 * i] & 0xff) | (block[4 * i + 1] & 0xff) << 8
               | (block[4 * i + 2] & 0xff) << 16 | (block[4 * i + 3] & 0xff) << 24;
      }
      int a = state[0];
      int b = state[1];
      int c = state[2];
      int d = state[3];
      for (int i = 0; i < 64; ++i) {
         int f;
         int g;
         if (i < 16) {
            f = (b & c) | (~b & d);
            g = i;
         } else if (i < 32) {
            f = (d & b) | (~d & c);
            // g picks the message word for the round: for i = 16, 5*16+1 = 81, and 81 & 15 = 1.
            g = (5 * i + 1) & 15;
         } else if (i < 48) {
            f = b ^ c ^ d;
            g = (3 * i + 5) & 15;
         } else {
            f = c ^ (b | ~d);
            g = (7 * i) & 15;
         }
         int sum = a + f + SINES[i] + words[g];
         a = d;
         d = c;
         c = b;
         // Only b takes the rotated sum while a, c and d shift along one place; after 64 rounds
         // the four are added back into state.
         b += sum << SHIFTS[i] | sum >>> (32 - SHIFTS[i]);
      }
      state[0] += a;
      state[1] += b;
      state[2] += c;
      state[3] += d;
   }

   /** Returns the bytes as lower-case hexadecimal digits. */
   public static String toHex(byte[] bytes)
   {
      StringBuffer buffer = new StringBuffer(bytes.length * 2);
      for (int i = 0; i < bytes.length; ++i) {
         // The mask is needed because the shift keeps the sign: byte 0xab is -85, -85 >> 4 is -6,
         // and -6 & 15 is 10, giving 'a'.
         buffer.append(HEX_DIGITS[(bytes[i] >> 4) & 15]);
         buffer.append(HEX_DIGITS[bytes[i] & 15]);
      }
      return buffer.toString();
   }
}
