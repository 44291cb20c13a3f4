/*
 * Runnable subtype for work items, implemented by ComponentTask.
 */
package unnamed;

public interface Task extends Runnable {
}
