/*
 * Enumerates the values of a circular linked list starting at the node after the given head and
 * stopping when the walk returns to the head, whose own value is never returned; a head linked to
 * itself yields no elements.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class ListEnumerator implements Enumeration {
    private LinkedNode head;
    private LinkedNode next;
    
    public ListEnumerator(final LinkedNode element) {
        head = element;
        next = element.next;
    }
    
    public final boolean hasMoreElements() {
        if (next != head)
            return true;
        return false;
    }
    
    public final Object nextElement() {
        if (!hasMoreElements())
            throw new NoSuchElementException();
        Object value;
        value = next.value;
        next = next.next;
        return value;
    }
}
