/*
 * Base for pool items that hold a capacity and a slot number, with subclasses supplying the held
 * value.
 */
package pool;

public abstract class PooledItem {
    private final int capacity;
    private final int slot;


    public PooledItem(int capacity, int slot) {

        this.capacity = capacity;
        this.slot = slot;
    }

    public abstract Object value();
}
