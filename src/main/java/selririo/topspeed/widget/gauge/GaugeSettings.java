/*
 * Holds a fixed gauge type plus a position and a size that stay package-visible for the gauge
 * package to read; size is null until setSize is called.
 */
package selririo.topspeed.widget.gauge;

/**
 * What a gauge is made from: its type, where it was placed and its size.
 */
public class GaugeSettings {
	private final GaugeType gaugeType;
	int x, y;
	GaugeSize size;

	public GaugeSettings(GaugeType gaugeType) {
		this.gaugeType = gaugeType;
	}

	public GaugeType getGaugeType() {
		return gaugeType;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setSize(GaugeSize size) {
		this.size = size;
	}
}
