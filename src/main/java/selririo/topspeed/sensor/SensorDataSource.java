package selririo.topspeed.sensor;

/**
 * A source reporting sensor data
 */
public interface SensorDataSource {
	/**
	 * Start the reporting of data.
	 */
	public void start();
	
	/**
	 * Stop the reporting of data.
	 */
	public void stop();
	
	/**
	 * Register a data listener.
	 * @param listener The listener
	 */
	public void registerSensorDataListener(SensorDataListener listener);
	
	/**
	 * Unregister a listener so that it no longer receives data.
	 */
	public void unregisterSensorDataListener(SensorDataListener listener);
}
