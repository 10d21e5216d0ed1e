/*
 * Supplies new pooled items; ObjectPool calls create once per slot when it is built.
 */
package pool;

public interface ItemFactory {
    PooledItem create();
}
