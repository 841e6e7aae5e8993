/*
 * getGaugeDetails() returns the constant itself, so a gauge's details and its type are the same
 * object. getDataTypes() hands out the enum's own array, so a write into it changes what every
 * gauge of that type subscribes to.
 */
package selririo.topspeed.widget.gauge;

import selririo.topspeed.sensor.DataType;

/**
 * The gauges the app shows; each type holds its own details: its style and the data it reads.
 */
public enum GaugeType {
	SPEED_MPH(GaugeStyle.DIAL, DataType.LOCATION),
	SPEED_KPH(GaugeStyle.DIAL, DataType.LOCATION),
	XMASTREE(GaugeStyle.XMASTREE, DataType.LOCATION, DataType.SATELLITE_COUNT,
			DataType.SATELLITE_ACCURACY, DataType.GFORCES);

	private final GaugeStyle gaugeStyle;
	private final DataType[] dataTypes;

	private GaugeType(GaugeStyle gaugeStyle, DataType... dataTypes) {
		this.gaugeStyle = gaugeStyle;
		this.dataTypes = dataTypes;
	}

	public GaugeType getGaugeDetails() {
		return this;
	}

	public GaugeStyle getGaugeStyle() {
		return gaugeStyle;
	}

	public DataType[] getDataTypes() {
		return dataTypes;
	}
}
