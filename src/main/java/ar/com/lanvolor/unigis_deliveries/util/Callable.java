package ar.com.lanvolor.unigis_deliveries.util;

/**
 * Callback from an adapter to its screen: execute(position) for a row, execute() without one.
 */
public interface Callable {
    void execute(int position);

    void execute();
}
