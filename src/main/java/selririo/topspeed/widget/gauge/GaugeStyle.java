package selririo.topspeed.widget.gauge;

/**
 * The styles for drawing a gauge
 */
public enum GaugeStyle {
    /**
     * Each value selects one style for drawing a gauge.
     */
    DIAL, TEXT, XMASTREE
}
