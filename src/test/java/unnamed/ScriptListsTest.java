/*
 * Checks list functions by their printed results: accessors, constructors, mapping, searching with
 * :key, :test, :count, :from-end and :end, sorting, and the place-changing push, pop and remf. One
 * test calls Pair.delete from Java to see that deleting the first element returns the rest without
 * changing the list's head.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.Scripts.show;

import org.junit.Test;

/** The list functions of ListOpEvaluator. */
public class ScriptListsTest {

    @Test
    public void accessors() {
        assertEquals("1", show("(car '(1 2 3))"));
        assertEquals("(2 3)", show("(cdr '(1 2 3))"));
        assertEquals("1", show("(first '(1 2))"));
        assertEquals("(2)", show("(rest '(1 2))"));
        assertEquals("3", show("(elt '(1 2 3) 2)"));
        assertEquals("(3)", show("(last '(1 2 3))"));
        // With a count, last returns that many trailing elements.
        assertEquals("(2 3)", show("(last '(1 2 3) 2)"));
        assertEquals("3", show("(length '(1 2 3))"));
        assertEquals("(2 3)", show("(nthcdr 1 '(1 2 3))"));
        assertEquals("t", show("(listp nil)"));
        assertEquals("2", show("(getf '(:a 1 :b 2) :b)"));
        // The third argument is the default returned when the key is missing.
        assertEquals("0", show("(getf '(:a 1) :z 0)"));
    }

    @Test
    public void constructors() {
        assertEquals("(1 2 3)", show("(list 1 (+ 1 1) 3)"));
        // An empty list is nil, so eval returns null.
        assertNull(Scripts.eval("(list)"));
        assertEquals("(0 1 2)", show("(cons 0 '(1 2))"));
        assertEquals("(1 2 3)", show("(append nil '(1) '(2) '(3))"));
        // nconc appends destructively onto a's last cons, so a itself shows all three.
        assertEquals("(1 2 3)", show("(setf a (list 1)) (nconc a (list 2) (list 3)) a"));
        assertEquals("(1 2 3)", show("(copy-list '(1 2 3))"));
        assertEquals("(3 2 1)", show("(reverse '(1 2 3))"));
        assertEquals("(3 2 1)", show("(nreverse (list 1 2 3))"));
    }

    @Test
    public void mapping() {
        // mapcar stops at the shorter list: the 4 has no partner, so there are three sums.
        assertEquals("(2 4 6)", show("(mapcar '+ '(1 2 3) '(1 2 3 4))"));
        // mapc runs for its effect: s sums to 6, and l is unchanged.
        assertEquals("(6 (1 2 3))", show("(let ((s 0) (l '(1 2 3))) (list (progn (mapc (lambda (x) (setf s (+ s x))) l) s) l))"));
    }

    @Test
    public void searching() {
        assertEquals("(2 3)", show("(member 2 '(1 2 3))"));
        // :key car compares b with each element's car, so member returns the tail that starts at
        // (b 2).
        assertEquals("((b 2))", show("(member 'b '((a 1) (b 2)) :key 'car)"));
        assertEquals("(1 3)", show("(remove 2 '(1 2 3 2))"));
        // :count 1 removes only the first 2 and keeps the later one.
        assertEquals("(1 3 2)", show("(remove 2 '(1 2 3 2) :count 1)"));
        assertEquals("2", show("(position 3 '(1 2 3))"));
        assertEquals("3", show("(find 3 '(1 2 3))"));
        assertEquals("(b 2)", show("(defun snd (x) (car (cdr x))) (find 2 '((a 1) (b 2)) :key 'snd :test 'eql)"));
    }

    @Test
    public void fromEndSearchKeepsToTheGivenEnd() {
        // :end 2 limits the search to (1 2), so 3 is not found even when searching from the end.
        assertNull(Scripts.eval("(position 3 '(1 2 3 4) :from-end t :end 2)"));
        // Only (1 2 4) is in range, so its one 4 goes; the fourth element lies past :end and is
        // kept.
        assertEquals("(1 2 4)", show("(remove 4 '(1 2 4 4) :from-end t :end 3)"));
    }

    @Test
    public void fromEndPositionOfAMissingItemIsNil() {
        assertNull(Scripts.eval("(position 9 '(1 2 3) :from-end t)"));
    }

    @Test
    public void deleteLeavesTheListHeadAsItWas() {
        Pair list = (Pair) Scripts.eval("(list 1 2 3)");
        // Deleting the head returns the list from the second element on; the next check shows that
        // the original first cons still holds 1 and still links to the rest.
        assertEquals("(2 3)", list.delete(new NumberValue(1), null, null, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, null).toString());
        assertEquals("(1 2 3)", list.toString());
    }

    @Test
    public void sortingAndShuffling() {
        assertEquals("(1 2 3)", show("(sort (list 3 1 2) '<)"));
        assertEquals("((a 1) (b 2))", show("(defun snd (x) (car (cdr x))) (sort (list '(b 2) '(a 1)) '< :key 'snd)"));
        // shuffle's order is random, so only sorting it back is checked.
        assertEquals("(1 2 3 4)", show("(sort (shuffle (list 1 2 3 4)) '<)"));
    }

    @Test
    public void pushPopAndRemf() {
        assertEquals("(0 1 2)", show("(setf l (list 1 2)) (push 0 l) l"));
        assertEquals("(1 (2))", show("(setf l (list 1 2)) (list (pop l) l)"));
        // push onto the place (car l) changes the first element from (9) to (0 9).
        assertEquals("((0 9) 9)", show("(setf l (list (list 9) 9)) (push 0 (car l)) l"));
        assertEquals("(:b 2)", show("(setf p (list :a 1 :b 2)) (remf p :a) p"));
        // Removing the last pair cuts it off the list, while removing the first pair (above) moves
        // p past it.
        assertEquals("(:a 1)", show("(setf p (list :a 1 :b 2)) (remf p :b) p"));
    }
}
