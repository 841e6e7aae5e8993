package selririo.topspeed.transport;

/**
 * The type of data source.
 */
public enum SourceType {
	/**
	 * Identifies which remote source a data status change refers to.
	 */
	GPS,
	MOTOR_CONTROLLER
}
