package unnamed;

import java.io.Reader;

/**
 * A Lisp interpreter for MIDP.
 */
public final class ScriptEngine {
  private Environment scope;

  /**
   * Returns the scope for a scope value: 100 for the engine's own scope,
   * 200 for its parent.
   */
  public final Scope getScope(int type) {
    switch (type) {
    case 100: return scope;
    case 200: return scope.getParent();
    default:
      throw new IllegalArgumentException("Invalid scope value.");
    }
  }
  
  /**
   * Evaluates an S-expression.
   *
   * @param program the script source code to evaluate
   * @param scope the scope in which the script should run
   * @return the result of the evaluation
   * @exception EvaluationException if an uncaught exception is thrown during execution
   */  
  public static Object eval(Reader program, Scope scope) {
    try {
      ExpressionReader input = new ExpressionReader(program);
      Value result;

      result = Value.EMPTY;

      try {
        Value s;

        // Evaluates each top-level expression in order and keeps only the last result. An empty
        // program returns the value of Value.EMPTY.
        while ((s = input.read()) != null) {
          result = s.apply((Environment) scope);
        }
      }
      finally {
        // The reader is closed even when evaluation throws.
        input.close();
      }

      return result.getValue();
    }
    catch (Condition c) {
      // A Condition's value is the script's EvaluationException. It is thrown as is rather than
      // wrapped again.
      throw (EvaluationException) c.getValue();
    }
    catch (Exception e) {
      throw new EvaluationException(e);
    }
  }

  /**
   * Invokes a function.
   *
   * @param procedure the name of the procedure
   * @param args the arguments to the procedure
   * @param scope the scope in which the procedure should run
   * @return the result of the invocation
   * @exception EvaluationException if an uncaught exception is thrown during execution
   */  
  public static Object invoke(String procedure, Object[] args, Scope scope) {
    try {
      ConsCellImpl call = new ConsCellImpl(NodeRegistry.getOrCreate(procedure));
    
      if (args != null) {
        for (int i = 0; i < args.length; i++) {
          call.push(Environment.toValue(args[i]));
        }
        
        // Pushed one by one, then reversed so the call's arguments follow the order of args.
        return call.reverse().apply((Environment) scope).getValue();
      }
      else {
        return call.apply((Environment) scope).getValue();
      }
    }
    /* Catch and re-throw Conditions so that they aren't
       wrapped by the generic catch-all block. */
    catch (Condition c) {
      throw (EvaluationException) c.getValue();
    }
    catch (Exception e) {
      throw new EvaluationException(e);
    }
  }

  public ScriptEngine(byte builtins) {
    this.scope = new BuiltinLibrary();
  }
  
  private ScriptEngine() {
  }

  /**
   * Computes the SHA-1 digest of a message.
   */
  public static byte[] digest(byte[] message) {
    return digestInto(message, new byte[20], 0);
  }
  
  /**
   * Computes the SHA-1 digest of a message and writes its 20 bytes into
   * digest, starting at offset.
   */
  public static byte[] digestInto(byte[] message, byte[] digest, int offset) {
    int[] scheduledWords;
    int wordCount;

    // preprocessing 

    wordCount = (((message.length + 8) >> 6) + 1) << 4;
    scheduledWords = new int[wordCount];

    for (int i = 0; i < message.length; i++) {
      // Big-endian packing: byte 5 goes into word 1 at shift 16.
      scheduledWords[i >> 2] |= (message[i] & 0xff) << (24 - ((i % 4) << 3));
    }

    // The 0x80 marker sits right after the last message byte.
    scheduledWords[message.length >> 2] |= 0x80 << (24 - ((message.length % 4) << 3));
    // The bit length goes in the last word only; the word before it stays zero.
    scheduledWords[wordCount - 1] = message.length << 3;

    // Hash blocks

    int[] a = new int[80];
    
    // The SHA-1 initial hash values, written as signed ints.
    int h0 = 1732584193;
    int h1 = -271733879;
    int h2 = -1732584194;
    int h3 = 271733878;
    int h4 = -1009589776;

    for (int i = 0; i < wordCount; i += 16) {
      // 1. for t = 0 to 15
      //      W[t] = M[(i * 16) + t]
      
      int t, A, B, C, D, E;

      // 2. for t = 16 to 79
      //      W[t] = S^1(W[t-3] XOR W[t-8] XOR W[t-14] XOR W[t-16])

      for (t = 0; t < 80; t++) {
        // Words 16 to 79 rotate the XOR of earlier words left by one bit.
        a[t] = t < 16 ? scheduledWords[i + t] : (a[t - 3] ^ a[t - 8] ^ a[t - 14] ^ a[t - 16]) << 1 | (a[t - 3] ^ a[t - 8] ^ a[t - 14] ^ a[t - 16]) >>> 31;
      }

      // 3. A = H0, B = H1, C = H2, D = H3, E = H4

      A = h0;
      B = h1;
      C = h2;
      D = h3;
      E = h4;

      // 4. for t = 0 to 79
      //      temp = S^5(A) + f(t;B,C,D) + E + W[t] + K(t);
      //      E = D; D = C; C = S^30(B); B = A; A = temp

      for (t = 0; t < 80; t++) {
        // The round constant and mixing function change every 20 rounds. Int addition wraps mod
        // 2^32, as SHA-1 requires.
        int temp = (A << 5 | A >>> 27) + E + a[t] +
          (t < 20 ? 1518500249 + ((B & C) | ((~B) & D)) : t < 40 ? 1859775393 + (B ^ C ^ D) :
            t < 60 ? -1894007588 + ((B & C) | (B & D) | (C & D)) : -899497514 + (B ^ C ^ D));
        E = D;
        D = C;
        C = B << 30 | B >>> 2;
        B = A;
        A = temp;
      }

      // 5. H0 = H0 + A, H1 = H1 + B, H2 = H2 + C, H3 = H3 + D, H4 = H4 + E

      h0 += A;
      h1 += B;
      h2 += C;
      h3 += D;
      h4 += E;
    }

    // 6. message digest = H0 append H1 append H2 append H3 append H4

    digest[offset] = (byte) (h0 >> 24);
    digest[offset + 1] = (byte) (h0 >>> 16);
    digest[offset + 2] = (byte) (h0 >>> 8);
    digest[offset + 3] = (byte) h0;
    digest[offset + 4] = (byte) (h1 >> 24);
    digest[offset + 5] = (byte) (h1 >>> 16);
    digest[offset + 6] = (byte) (h1 >>> 8);
    digest[offset + 7] = (byte) h1;
    digest[offset + 8] = (byte) (h2 >> 24);
    digest[offset + 9] = (byte) (h2 >>> 16);
    digest[offset + 10] = (byte) (h2 >>> 8);
    digest[offset + 11] = (byte) h2;
    digest[offset + 12] = (byte) (h3 >> 24);
    digest[offset + 13] = (byte) (h3 >>> 16);
    digest[offset + 14] = (byte) (h3 >>> 8);
    digest[offset + 15] = (byte) h3;
    digest[offset + 16] = (byte) (h4 >> 24);
    digest[offset + 17] = (byte) (h4 >>> 16);
    digest[offset + 18] = (byte) (h4 >>> 8);
    digest[offset + 19] = (byte) h4;
    
    // 7. Finish

    return digest;
  }
}
