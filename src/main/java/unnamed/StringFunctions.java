/*
 * Supplies the interpreter's string built-ins: registerFunctions binds each name to a numeric id,
 * and evaluate dispatches on that id to inline code or a private helper. Each built-in gets its
 * argument list unevaluated and evaluates arguments in order as it reads them. Optional
 * keyword/value pairs follow the positional arguments, and an unknown keyword throws
 * IllegalArgumentException. Text results come back as new StringValue objects, tests as trueValue
 * or nilValue, and positions as NumberValue. readText is also visible in the package and decodes
 * HTML character entities while scanning up to a delimiter.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class StringFunctions extends SpecialForm
{
   /**
    * Looked up by index in readText, which takes the decoded character from a string at the same
    * position, so a new name must be added together with its character.
    */
   private static final String[] ENTITY_NAMES = {"quot", "amp", "apos", "lt", "gt", "nbsp", "agrave", "auml", "acirc", "ccedil",
         "egrave", "eacute", "euml", "ecirc", "iuml", "icirc", "ouml", "ocirc", "uacute", "uuml", "ucirc"};

   /**
    * The ids here are the case labels in evaluate, so a new name needs a matching case there, or
    * it reaches undefinedFunction.
    */
   public final void registerFunctions(SystemContext interpreter)
   {
      this.defineSpecial(interpreter, "substring", 0);
      this.defineSpecial(interpreter, "string-replace", 1);
      this.defineSpecial(interpreter, "index-of", 2);
      this.defineSpecial(interpreter, "concatenate", 3);
      this.defineSpecial(interpreter, "string-upcase", 4);
      this.defineSpecial(interpreter, "string-downcase", 5);
      this.defineSpecial(interpreter, "string-capitalize", 6);
      this.defineSpecial(interpreter, "string-equal", 7);
      this.defineSpecial(interpreter, "string=", 8);
      this.defineSpecial(interpreter, "string<", 9);
      this.defineSpecial(interpreter, "string-lessp", 10);
      this.defineSpecial(interpreter, "stringp", 11);
      this.defineSpecial(interpreter, "string-format", 12);
      this.defineSpecial(interpreter, "base64-encode", 13);
      this.defineSpecial(interpreter, "base64-decode", 14);
      this.defineSpecial(interpreter, "purge-html", 15);
      this.defineSpecial(interpreter, "md5", 16);
      this.defineSpecial(interpreter, "sha1", 17);
      this.defineSpecial(interpreter, "hmac-sha1", 18);
   }

   /**
    * args holds the unevaluated argument forms, and each case evaluates them left to right. An id
    * with no case throws the error from undefinedFunction.
    */
   protected final Value evaluate(Procedure procedure, Pair args, Environment env, Environment outerEnv)
   {
      int id = procedure.id;
      switch (id)
      {
         case 0: 
         {
            Value textValue = SpecialForm.evalBody(args, env);
            String text = SpecialForm.toText(textValue).text;
            Pair rest = args.getCdr();
            int start = SpecialForm.toInteger(SpecialForm.evalBody(rest, env)).value;
            Pair endArg = rest.getCdr();
            // end defaults to the full length; start or end out of range makes String.substring
            // throw StringIndexOutOfBoundsException.
            int end = text.length();
            Value endValue = SpecialForm.evalBody(endArg, env);
            if (endValue != SpecialForm.nilValue) {
               end = SpecialForm.toInteger(endValue).value;
            }
            return new StringValue(text.substring(start, end));
         }
         case 1: 
         {
            Value oldValue = SpecialForm.evalBody(args, env);
            String oldText = SpecialForm.toText(oldValue).text;
            Pair rest = args.getCdr();
            String newText = SpecialForm.toText(SpecialForm.evalBody(rest, env)).text;
            Pair textArg = rest.getCdr();
            String text = SpecialForm.toText(SpecialForm.evalBody(textArg, env)).text;
            Pair options = textArg.getCdr();
            // count -1 means replace every occurrence; from-end only matters once a count is
            // given.
            boolean fromStart = true;
            int count = -1;
            while (options != SpecialForm.nilValue) {
                Pair valueArg;
                // keywords are read literally, their values are evaluated
                String keyword = SpecialForm.toSymbol(SpecialForm.bodyOf(options)).getName();
                Value value = SpecialForm.evalBody(valueArg = options.getCdr(), env);
                options = valueArg.getCdr();
                if (keyword.equals("from-end")) {
                    // Any non-nil value for from-end switches to counting from the end.
                    fromStart = value == SpecialForm.nilValue;
                    continue;
                }
                if (keyword.equals("count")) {
                    // A nil count keeps the current limit, and a negative count becomes -1,
                    // meaning no limit.
                    if (value == SpecialForm.nilValue) continue;
                    count = SpecialForm.toInteger(value).value;
                    if (count >= 0) continue;
                    count = -1;
                    continue;
                }
                throw new IllegalArgumentException(String.valueOf(new StringBuffer().append("Unknown keyword: ").append(keyword)));
            }
            String result = StringFunctions.replaceOccurrences(text, oldText, newText, fromStart, count);
            return new StringValue(result);
         }
         case 2: 
         {
            // The needle comes first and the string searched second.
            Value needleValue = SpecialForm.evalBody(args, env);
            String needle = SpecialForm.toText(needleValue).text;
            Pair rest = args.getCdr();
            String haystack = SpecialForm.toText(SpecialForm.evalBody(rest, env)).text;
            Pair startArg = rest.getCdr();
            int start = 0;
            Value startValue = SpecialForm.evalBody(startArg, env);
            if (startValue != SpecialForm.nilValue) {
               start = SpecialForm.toInteger(startValue).value;
            }
            // String.indexOf returns -1 for a start past the end and treats a negative start as 0,
            // so neither throws.
            int index = haystack.indexOf(needle, start);
            if (index == -1) {
               return SpecialForm.nilValue;
            }
            return new NumberValue(index);
         }
         case 3: 
         {
            return StringFunctions.concatenate(args, env);
         }
         case 4: 
         case 5: 
         case 6: 
         {
            // Maps ids 4, 5 and 6 to modes 0 (upper), 1 (lower) and 2 (capitalize words).
            return StringFunctions.changeCase(args, env, id - 4);
         }
         case 7: 
         case 8: 
         {
            // Id 7 (string-equal) ignores case, and id 8 (string=) compares exactly.
            return StringFunctions.regionEquals(args, env, id == 7);
         }
         case 9: 
         case 10: 
         {
            // Id 10 (string-lessp) ignores case, and id 9 (string<) compares exactly.
            return StringFunctions.compareStrings(args, env, id == 10);
         }
         case 11: 
         {
            if (SpecialForm.evalBody(args, env) instanceof StringValue) {
                return SpecialForm.trueValue;
            }
            return SpecialForm.nilValue;
         }
         case 12: 
         {
            return StringFunctions.formatString(args, env);
         }
         case 13: 
         case 14: 
         {
            return StringFunctions.base64Transform(args, env, id == 14);
         }
         case 15: 
         {
            return StringFunctions.purgeHtml(args, env);
         }
         case 16: 
         {
            return StringFunctions.md5Hash(args, env);
         }
         case 17: 
         {
            return StringFunctions.sha1Hash(args, env);
         }
         case 18: 
         {
            return StringFunctions.hmacSha1(args, env);
         }
      }
      throw SpecialForm.undefinedFunction(procedure);
   }

   private static Value concatenate(Pair args, Environment env)
   {
      StringBuffer buffer = new StringBuffer();
      while (args != SpecialForm.nilValue) {
         Value value = SpecialForm.evalBody(args, env);
         args = args.getCdr();
         // Strings add their raw text; any other value adds its toString form.
         if (value instanceof StringValue) {
             buffer.append(SpecialForm.toText(value).text);
             continue;
         }
         buffer.append(value.toString());
      }
      return new StringValue(buffer.toString());
   }

   private static Value changeCase(Pair args, Environment env, int mode)
   {
      Value textValue = SpecialForm.evalBody(args, env);
      String text = SpecialForm.toText(textValue).text;
      Pair options = args.getCdr();
      int start = 0;
      int length;
      int end = length = text.length();
      while (options != SpecialForm.nilValue) {
          Pair valueArg;
          // Unlike string-replace, keywords here are evaluated before the name is read.
          String keyword = SpecialForm.toSymbol(SpecialForm.evalBody(options, env)).getName();
          Value value = SpecialForm.evalBody(valueArg = options.getCdr(), env);
          options = valueArg.getCdr();
          if (keyword.equals("start")) {
              start = SpecialForm.toInteger(value).value;
              continue;
          }
          if (keyword.equals("end")) {
              // A non-number end, such as nil, is skipped and leaves end at the full length.
              if (!(value instanceof NumberValue)) continue;
              end = SpecialForm.toInteger(value).value;
              continue;
          }
          throw new IllegalArgumentException(String.valueOf(new StringBuffer().append("Unknown keyword: ").append(keyword)));
      }
      // With the default range the whole string is converted directly; other modes yield nil,
      // though evaluate only passes 0 to 2.
      if (start == 0 && end == length) {
          switch (mode) {
              case 0: {
                  return new StringValue(text.toUpperCase());
              }
              case 1: {
                  return new StringValue(text.toLowerCase());
              }
              case 2: {
                  return new StringValue(TextUtils.capitalizeWords(text));
              }
          }
          return SpecialForm.nilValue;
      }
      // Rebuilds the text as prefix, converted slice and suffix; for "hello" with start 1, end 3
      // and mode 0 the result is "h" + "EL" + "lo" = "hELlo".
      StringBuffer buffer = new StringBuffer(text.substring(0, start));
      switch (mode) {
          case 0: {
              buffer.append(text.substring(start, end).toUpperCase());
              break;
          }
          case 1: {
              buffer.append(text.substring(start, end).toLowerCase());
              break;
          }
          case 2: {
              buffer.append(TextUtils.capitalizeWords(text.substring(start, end)));
          }
      }
      buffer.append(text.substring(end));
      return new StringValue(buffer.toString());
   }

   /**
    * Compares the region [start1, end1) of the first string with [start2, end2) of the second.
    */
   private static Value regionEquals(Pair args, Environment env, boolean ignoreCase)
   {
      Pair valueArg;
      Value firstValue = SpecialForm.evalBody(args, env);
      String first = SpecialForm.toText(firstValue).text;
      Pair rest = args.getCdr();
      String second = SpecialForm.toText(SpecialForm.evalBody(rest, env)).text;
      Pair options = rest.getCdr();
      int start2 = 0;
      int start1 = 0;
      int end1 = first.length();
      int end2 = second.length();
      while (options != SpecialForm.nilValue) {
          String keyword = SpecialForm.toSymbol(SpecialForm.evalBody(options, env)).getName();
          Value value = SpecialForm.evalBody(valueArg = options.getCdr(), env);
          options = valueArg.getCdr();
          if (keyword.equals("start1") && value != SpecialForm.nilValue) {
              start1 = SpecialForm.toInteger(value).value;
              continue;
          }
          if (keyword.equals("start2") && value != SpecialForm.nilValue) {
              start2 = SpecialForm.toInteger(value).value;
              continue;
          }
          if (keyword.equals("end1") && value != SpecialForm.nilValue) {
              end1 = SpecialForm.toInteger(value).value;
              continue;
          }
          if (keyword.equals("end2") && value != SpecialForm.nilValue) {
              end2 = SpecialForm.toInteger(value).value;
              continue;
          }
          throw new IllegalArgumentException(String.valueOf(new StringBuffer().append("Unknown keyword: ").append(keyword)));
      }
      int length1 = end1 - start1;
      int length2 = end2 - start2;
      // Regions of different lengths are unequal without looking at characters; for "abc" with
      // start1 1 against "bc", both lengths are 2 and regionMatches compares "bc" with "bc",
      // giving true.
      if (length1 != length2) {
          return SpecialForm.nilValue;
      }
      if (first.regionMatches(ignoreCase, start1, second, start2, length1)) {
          return SpecialForm.trueValue;
      }
      return SpecialForm.nilValue;
   }

   /**
    * Returns the index in the first string where its region first sorts below the second, end1
    * when the first region is a proper prefix of the second, and nil otherwise, equal regions
    * included.
    */
   private static Value compareStrings(Pair args, Environment env, boolean ignoreCase)
   {
      Pair valueArg;
      Value firstValue = SpecialForm.evalBody(args, env);
      String first = SpecialForm.toText(firstValue).text;
      Pair rest = args.getCdr();
      String second = SpecialForm.toText(SpecialForm.evalBody(rest, env)).text;
      Pair options = rest.getCdr();
      int start2 = 0;
      int start1 = 0;
      int end1 = first.length();
      int end2 = second.length();
      while (options != SpecialForm.nilValue) {
          String keyword = SpecialForm.toSymbol(SpecialForm.evalBody(options, env)).getName();
          Value value = SpecialForm.evalBody(valueArg = options.getCdr(), env);
          options = valueArg.getCdr();
          if (keyword.equals("start1") && value != SpecialForm.nilValue) {
              start1 = SpecialForm.toInteger(value).value;
              continue;
          }
          if (keyword.equals("start2") && value != SpecialForm.nilValue) {
              start2 = SpecialForm.toInteger(value).value;
              continue;
          }
          if (keyword.equals("end1") && value != SpecialForm.nilValue) {
              end1 = SpecialForm.toInteger(value).value;
              continue;
          }
          if (keyword.equals("end2") && value != SpecialForm.nilValue) {
              end2 = SpecialForm.toInteger(value).value;
              continue;
          }
          throw new IllegalArgumentException(String.valueOf(new StringBuffer().append("Unknown keyword: ").append(keyword)));
      }
      // Only the shorter region's length is scanned, so charAt stays inside both regions.
      int count = Math.min(end1 - start1, end2 - start2);
      int mismatch = -1;
      int less = 0;
      int offset = 0;
      while (offset < count) {
          char c1 = first.charAt(start1 + offset);
          char c2 = second.charAt(start2 + offset);
          if (ignoreCase) {
              c1 = Character.toLowerCase(c1);
              c2 = Character.toLowerCase(c2);
          }
          // Chars are compared as UTF-16 code-unit values, not by locale; "abc" against "abd"
          // stops at offset 2 with c below d, so mismatch is 2 and the result is 2.
          if (c1 - c2 != 0) {
              mismatch = start1 + offset;
              less = c1 - c2 < 0 ? 1 : 0;
              break;
          }
          ++offset;
      }
      // a proper prefix is less than the longer string
      if (mismatch == -1 && end1 - start1 < end2 - start2) {
          return new NumberValue(end1);
      }
      // When the first string's character is greater, as in "abd" against "abc", less stays 0 and
      // the result is nil.
      if (less != 0) {
          return new NumberValue(mismatch);
      }
      return SpecialForm.nilValue;
   }

   /**
    * Each argument after the format is evaluated through its car's apply and replaces placeholders
    * in turn; "{0}-{1}" with "x" and "y" becomes "x-{1}" and then "x-y".
    */
   private static Value formatString(Pair args, Environment env)
   {
      StringBuffer buffer = new StringBuffer();
      Value formatValue = SpecialForm.evalBody(args, env);
      String format = SpecialForm.toText(formatValue).text;
      Pair rest = args.getCdr();
      int index = 0;
      while (rest != SpecialForm.nilValue) {
         String placeholder;
         String replacement;
         Value value = rest.getCar().apply(env);
         if (value instanceof StringValue) {
            replacement = SpecialForm.toText(value).text;
         } else {
             replacement = value.toString();
         }
          // replaces every "{index}" with the argument at that position
          placeholder = new StringBuffer().append("{").append(index).append("}").toString();
          int last = 0;
          int found = format.indexOf(placeholder);
          while (found >= 0) {
              buffer.append(format.substring(last, found));
              buffer.append(replacement);
              last = found + placeholder.length();
              found = format.indexOf(placeholder, last);
          }
          // last is above zero only when a placeholder was found; otherwise format stays as it was
          // and the empty buffer is reused. Because format is rewritten after each argument, a
          // replacement containing a later "{n}" is itself replaced.
          if (last > 0) {
              buffer.append(format.substring(last, format.length()));
              format = buffer.toString();
              buffer = new StringBuffer();
          }
          ++index;
          rest = rest.getCdr();
      }
      return new StringValue(format);
   }

   private static Value base64Transform(Pair args, Environment env, boolean decode)
   {
      Value textValue = SpecialForm.evalBody(args, env);
      String text = SpecialForm.toText(textValue).text;
      // Id 14 decodes and id 13 encodes, both through Base64Codec.
      return new StringValue(decode ? Base64Codec.decodeString(text) : Base64Codec.encodeString(text));
   }

   /**
    * The optional second argument names the charset, with UTF-8 as the default; the digest is
    * returned as hex text.
    */
   private static Value md5Hash(Pair args, Environment env)
   {
      Value textValue = SpecialForm.evalBody(args, env);
      String text = SpecialForm.toText(textValue).text;
      Pair rest = args.getCdr();
      String encoding = "UTF-8";
      if (rest != SpecialForm.nilValue) {
         encoding = SpecialForm.toText(SpecialForm.evalBody(rest, env)).text;
      }
      try {
         Md5 digest = new Md5();
         digest.update(text, encoding);
         return new StringValue(Md5.toHex(digest.digest()));
      }
      catch (UnsupportedEncodingException e) {
         // An unknown charset name becomes an unchecked RuntimeException that includes the name.
         throw new RuntimeException(String.valueOf(new StringBuffer().append("Unsupported encoding (").append(encoding).append(")")));
      }
   }

   /**
    * Takes the same optional charset argument as md5, hashes the bytes with ScriptEngine.digest
    * and hex-encodes the result.
    */
   private static Value sha1Hash(Pair args, Environment env)
   {
      Value textValue = SpecialForm.evalBody(args, env);
      String text = SpecialForm.toText(textValue).text;
      Pair rest = args.getCdr();
      String encoding = "UTF-8";
      if (rest != SpecialForm.nilValue) {
         encoding = SpecialForm.toText(SpecialForm.evalBody(rest, env)).text;
      }
      try {
         byte[] hash = ScriptEngine.digest(text.getBytes(encoding));
         return new StringValue(Md5.toHex(hash));
      }
      catch (UnsupportedEncodingException e) {
         throw new RuntimeException(String.valueOf(new StringBuffer().append("Unsupported encoding (").append(encoding).append(")")));
      }
   }

   /**
    * Follows the HMAC layout with a 64-byte block, inner pad byte 54 (0x36) and outer pad byte 92
    * (0x5c); the result is returned as Base64, not hex.
    */
   private static Value hmacSha1(Pair args, Environment env)
   {
      Value keyValue = SpecialForm.evalBody(args, env);
      String key = SpecialForm.toText(keyValue).text;
      Pair rest = args.getCdr();
      String message = SpecialForm.toText(SpecialForm.evalBody(rest, env)).text;
      Pair encodingArg = rest.getCdr();
      String encoding = "UTF-8";
      if (encodingArg != SpecialForm.nilValue) {
         encoding = SpecialForm.toText(SpecialForm.evalBody(encodingArg, env)).text;
      }
      try {
         byte[] keyBytes = key.getBytes(encoding);
         // A key longer than the 64-byte block is first replaced by its digest.
         if (keyBytes.length > 64) {
            keyBytes = ScriptEngine.digest(keyBytes);
         }
         byte[] messageBytes = message.getBytes(encoding);
         // outer block holds the opad key followed by the 20-byte inner hash
         byte[] outer = new byte[84];
         byte[] inner = new byte[64 + messageBytes.length];
         int i = 0;
         while (i < keyBytes.length) {
            outer[i] = (byte)(keyBytes[i] ^ 92);
            inner[i] = (byte)(keyBytes[i] ^ 54);
            ++i;
         }
         // Padding past the key is the pad byte itself, which equals a zero byte XORed with it; a
         // 1-byte key fills indexes 1 to 63 this way.
         i = keyBytes.length;
         while (i < 64) {
            outer[i] = 92;
            inner[i] = 54;
            ++i;
         }
         // The inner block is the padded key followed by the message bytes.
         System.arraycopy(messageBytes, 0, inner, 64, messageBytes.length);
         byte[] hash = ScriptEngine.digest(ScriptEngine.digestInto(inner, outer, 64));
         return new StringValue(Base64Codec.encodeBytes(hash));
      }
      catch (UnsupportedEncodingException e) {
         throw new RuntimeException(String.valueOf(new StringBuffer().append("Unsupported encoding (").append(encoding).append(")")));
      }
   }

   /**
    * Alternates between keeping text up to '<', with entities decoded, and dropping a tag up to
    * '>'; "a<b>c&amp;" becomes "ac&".
    */
   private static Value purgeHtml(Pair args, Environment env)
   {
      StringBuffer buffer = new StringBuffer();
      StringCharReader reader = new StringCharReader(SpecialForm.toText(SpecialForm.evalBody(args, env)).text);
      try {
         while (reader.ready()) {
            buffer.append(StringFunctions.readText(reader, '<', true));
            StringFunctions.readText(reader, '>', false);
         }
      }
      catch (Exception e) {}
      return new StringValue(buffer.toString());
   }

   /**
    * Reads until the delimiter, which is consumed and not returned, or until end of input.
    */
   static String readText(StringCharReader reader, char delimiter, boolean decodeEntities)
   {
      StringBuffer buffer = new StringBuffer();
      int read;
      while ((read = reader.read()) != -1) {
         char c = (char)read;
         if (delimiter == c) break;
         if (decodeEntities && c == '&') {
            // The entity name is read up to ';' without decoding, so a '&' with no later ';'
            // consumes the rest of the input.
            String entity = StringFunctions.readText(reader, ';', false);
            if (entity.startsWith("#")) {
               try {
                  // "&#x41;" is parsed as hex and "&#65;" as decimal, both giving 'A'; digits that
                  // fail to parse give '?'.
                  if (entity.startsWith("#x")) {
                     c = (char)Integer.parseInt(entity.substring(2), 16);
                  } else {
                      c = (char)Integer.parseInt(entity.substring(1));
                  }
               }
               catch (NumberFormatException e) {
                   c = '?';
               }
            } else {
               int index = ArrayUtils.indexOf(ENTITY_NAMES, entity);
               if (index != -1) {
                  // characters in the same order as ENTITY_NAMES
                  c = "\"&'<> \u00e0\u00e4\u00e2\u00e7\u00e8\u00e9\u00eb\u00ea\u00ef\u00ee\u00f6\u00f4\u00fa\u00fc\u00fb".charAt(index);
               }
               else {
                  // A name not in ENTITY_NAMES decodes to '?'.
                  c = '?';
               }
            }
         }
         buffer.append(c);
      }
      return buffer.toString();
   }

   /**
    * Replaces non-overlapping occurrences of oldstr, scanning left to right; count -1 replaces
    * all, and a non-negative count replaces at most that many.
    */
   private static String replaceOccurrences(String text, String oldstr, String newstr, boolean fromStart, int count)
   {
      int length = text.length();
      int oldLength = oldstr.length();
      if (count == -1) {
         fromStart = true;
      }
      int index = text.indexOf(oldstr);
      // An empty oldstr returns the text unchanged, which also keeps the division below from
      // dividing by zero.
      if (length < oldLength || index == -1 || oldLength == 0) {
         return text;
      }
      // length / oldLength + 1 is enough slots, since matches cannot overlap.
      int[] positions = new int[length / oldLength + 1];
      int found = 0;
      while (index != -1) {
         positions[found++] = index;
         index = text.indexOf(oldstr, index + oldLength);
      }
      StringBuffer buffer = new StringBuffer();
      int last = 0;
      int i = 0;
      // when counting from the end, skip the leading occurrences
      if (!fromStart && count != -1 && count <= found) {
         i = found - count;
      }
      // A count of 0 makes no replacements.
      while (i < found && count != 0) {
         buffer.append(text.substring(last, positions[i]));
         buffer.append(newstr);
         last = positions[i] + oldLength;
         ++i;
         --count;
      }
      buffer.append(text.substring(last, length));
      return buffer.toString();
   }
}
