package selririo.topspeed.widget.gauge;

/**
 * A size a gauge may be given; the app passes none, so each gauge keeps the size of its art.
 */
public enum GaugeSize {
}
