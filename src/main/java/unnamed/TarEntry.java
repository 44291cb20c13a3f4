/*
 * Describes one tar archive entry by its name, directory flag and size.
 */
package unnamed;

public class TarEntry {
    
    public String name;
    
    public boolean directory;
    
    public long size;
    
    public TarEntry() {
        
    }
    
    public TarEntry(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        
        // The limit matches the 100-byte tar name field; a null name is rejected above.
        if (name.length() > 100) {
            throw new IllegalArgumentException("entry name too long");
        }
        
        this.name = name;
    }
    
    public final void setSize(long size) {
        // The upper bound is 2^36 - 1, the largest value that twelve octal digits can hold.
        if (size < 0 || size > 68719476735L) {
            throw new IllegalArgumentException("Invalid entry size");
        }
        
        this.size = size;
    }
    
    public final String toString() {
        return this.name;
    }
    
    /**
     * Uses the name only, so an entry built with the no-argument constructor needs a name before
     * it is hashed.
     */
    public final int hashCode() {
        return this.name.hashCode();
    }
}
