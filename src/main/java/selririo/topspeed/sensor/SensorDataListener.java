package selririo.topspeed.sensor;

/**
 * The interface for receiving sensor data
 * 
 */
public interface SensorDataListener {
	
	/**
	 * An array of requested datatypes
	 * @return An array of the data types
	 */
	public DataType[] getDataTypes();
	
	/**
	 * The data reported for a requested datatype
	 * @param type The type of data
	 * @param timestamp The time at which the data was reported
	 * @param values The values for the data
	 */
	public void onData(DataType type, long timestamp, float... values);
}
