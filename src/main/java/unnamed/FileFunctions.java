package unnamed;

import java.io.IOException;

/**
 * Provides file system access.
 */
public final class FileFunctions extends SpecialForm {
  /**
   * Case ids must match the ids these functions are registered under. IOExceptions become script
   * conditions.
   */
  protected final Value evaluate(Procedure form, Pair args,
      Environment caller, Environment dynamic) {
    try {
      switch (form.id) {
      case 0: {
        // Free file system space in bytes, capped at Integer.MAX_VALUE.

        long freeSize = FileManager.getFreeSize();

        // Sizes beyond Integer.MAX_VALUE, such as 5,000,000,000 bytes, are reported as
        // Integer.MAX_VALUE instead of wrapping negative.
        return new NumberValue((freeSize > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) freeSize);
      }
      case 1: {
        // Total file system size in bytes, capped at Integer.MAX_VALUE.
        
        long totalSize = FileManager.getTotalSize();

        return new NumberValue((totalSize > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) totalSize);
      }
      case 2: {
        // Whether a file or directory with the given name exists.

        String filename = toText(evalBody(args, caller)).text;

        return (FileManager.exists(filename) || FileManager.isDirectory(filename)) ? trueValue : nilValue;
      }
      case 3: {
        return glob(args, caller);
      }
      case 4: {
        return copyFile(args, caller);
      }
      case 5: {
        // Deletes the file with the given name, or else the directory.
        
        String filename = toText(evalBody(args, caller)).text;
        
        // The file check comes first, so a name that exists as a file is never passed to
        // removeDirectory.
        if (FileManager.exists(filename)) {
          return (FileManager.deleteFile(filename)) ? trueValue : nilValue;
        }
        else {
          return (FileManager.removeDirectory(filename)) ? trueValue : nilValue;
        }
      }
      }
    }
    catch (IOException e) {
      throw Condition.coerce(e);
    }
    
    throw undefinedFunction(form);
  }
  
  private static Value glob(Pair args, Environment caller) throws IOException {
    // Lists the files matching a pattern. A nil if-does-not-exist value
    // returns nil instead of throwing when nothing is found.
    
    String pattern = toText(evalBody(args, caller)).text;
    Pair cdr = args.getCdr();
    boolean failIfNoMatches = true;

    if (cdr != nilValue) {
      // The only accepted keyword is if-does-not-exist, and its value follows as the next
      // argument.
      String param = ((PlainNode) toKeyword(evalBody(cdr, caller))).name;

      cdr = cdr.getCdr();

      if (param.equals("if-does-not-exist")) {
        failIfNoMatches = evalBody(cdr, caller) != nilValue;
      }
      else {
        throw new IllegalArgumentException("Unknown keyword arg: " + param);
      }
    }

    try {
      String[] glob = FileManager.listFiles(pattern);
      
      // An empty listing returns nil whatever the keyword says. Only FileNotFoundException honors
      // the keyword.
      if (glob.length == 0) {
        return nilValue;
      }
      
      ConsCellImpl head;
      Pair last = head = new ConsCellImpl(new StringValue(glob[0]));
      
      for (int i = 1; i < glob.length; i++) {
        // Appends at the tail, so the list keeps the listing's order.
        last = last.setCdr(new ConsCellImpl(new StringValue(glob[i])));
      }

      return head;
    }
    catch (FileNotFoundException e) {
      if (failIfNoMatches) {
        throw e;
      }
      else {
        return nilValue;
      }
    }
  }

  private static Value copyFile(Pair args, Environment caller) {
    String sourceFilename = toText(evalBody(args, caller)).text;
    String targetFilename = toText(evalBody(args.getCdr(), caller)).text;
    boolean isAsyncOperation;
    
    // isAsyncOperation ends up true only when the platform was paused. The finally block then
    // unpauses exactly once, even if the copy throws.
    if (((isAsyncOperation = sourceFilename.startsWith("http://") ||
         sourceFilename.startsWith("https://")) &&
    // Pause only for URLs that have no fresh cache entry.
        !HttpCache.hasFreshEntry(new Uri(sourceFilename)))) {
      Platform.setPaused(true);
    }
    else {
      // Reset for URLs with a fresh cache entry, since those did not pause.
      isAsyncOperation = false;
    }
    
    try {
      FileManager.copyFile(sourceFilename, targetFilename);
    }
    finally {
      if (isAsyncOperation) {
        Platform.setPaused(false);
      }
    }
    
    return nilValue;
  }
}
