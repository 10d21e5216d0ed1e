/*
 * Keeps a fixed set of items, all created up front by the factory, that move between two queues.
 * The lender hands out available items without blocking and accepts them back into a returned
 * queue. The reclaimer takes returned items, blocking when none are waiting, and restores them to
 * the available queue. returnAll moves every returned item back at once.
 */
package pool;

import java.util.concurrent.LinkedBlockingQueue;

public class ObjectPool {

    private final LinkedBlockingQueue<PooledItem> available = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<PooledItem> returned = new LinkedBlockingQueue<>();
    private final Lender lender = new Lender();
    private final Reclaimer reclaimer = new Reclaimer();
    private final int size;

    public class Lender {
        public PooledItem borrow() {
            // poll returns null when every item is out, rather than waiting.
            return available.poll();
        }
        public void giveBack(PooledItem item) {
            returned.add(item);
        }
    }

    public class Reclaimer {
        public PooledItem takeReturned() throws InterruptedException {
            return returned.take();
        }

        public PooledItem peekReturned() {
            return returned.peek();
        }

        public void restore(PooledItem returnedBuffer) {
            available.add(returnedBuffer);
        }
    }


    public ObjectPool(int size, ItemFactory factory) {
        this.size = size;
        for (int i = 0; i < size; i++) {
            available.add(factory.create());
        }
    }


    public Lender getLender() {
        return lender;
    }

    public void returnAll() {
        returned.drainTo(available);
    }

    public Reclaimer getReclaimer() {
        return reclaimer;
    }
}
