/*
 * Callback through which code receives a single integer value.
 */
package app.listener;

public interface ValueListener {
    void onValue(int value);
}
