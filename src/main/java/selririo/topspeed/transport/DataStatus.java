package selririo.topspeed.transport;

/**
 * The status of data which is being received.
 */
public enum DataStatus {
	/**
	 * The status is unknown
	 */
	UNKNOWN,
	/**
	 * The system is waiting for data to arrive.
	 */
	WAITING,
	/**
	 * The system has begun receiving data.
	 */
	RECEIVING,
	/**
	 * The system has stopped receiving data.
	 */
	STOPPED;
}
