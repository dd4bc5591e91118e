/*
 * A callback interface with one argument-less method, onEvent, that returns nothing.
 */
package app.secure;

public interface Notifier {

    void onEvent();
}
