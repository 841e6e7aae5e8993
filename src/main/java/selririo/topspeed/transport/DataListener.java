package selririo.topspeed.transport;

/**
 * Listener which reports new data.
 */
public interface DataListener {
    /**
     * The data which has been reported
     * @param data The data
     */
    public void onData(int[] data);
}
