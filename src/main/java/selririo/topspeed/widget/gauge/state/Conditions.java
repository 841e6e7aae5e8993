/*
 * Gives each condition its own bit, from 1 up to 1<<15, so several conditions combine into one int
 * mask by OR and are tested with AND.
 */
package selririo.topspeed.widget.gauge.state;

public enum Conditions
{
	STARTED(1),
	STABLE_START_LOCATION(1<<1),
	STABLE_ACC_FORCE(1<<2),
	ZERO_SPEED(1<<3),
	SATELITE_FIX(1<<4),
	MIN_SATELITE_ACCURACY(1<<5),
	
	ACC_LAUNCH_FORCE(1<<6),
	LAUNCHED(1<<7),
	STAGED(1<<8),
	PRESTAGED(1<<9),
	SPRINT_COMPLETE(1<<10),
	SPRINT_PRE_COMPLETE(1<<11),
	ERROR(1<<12),
	AMBIENTG(1<<13),
	AMBIENTLATG(1<<14),
	GREENLIGHT(1<<15);
	
	private int condition;
	
	private Conditions(int c)
	{
		this.condition = c;
	}
	
	public int val()
	{
		return this.condition;
	}
}
