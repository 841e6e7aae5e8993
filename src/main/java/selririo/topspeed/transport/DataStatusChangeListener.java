package selririo.topspeed.transport;

/**
 * Listener reporting changes in status of data from a remote source
 */
public interface DataStatusChangeListener {
	/**
	 * Report that the status of data has changed for a source.
	 * @param type The source
	 * @param status The new data status for the source
	 */
	public void onDataStatusChange(SourceType type, DataStatus status);
}
