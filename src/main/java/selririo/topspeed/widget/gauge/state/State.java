/*
 * Lists the gauge states, each with an optional mask of required Conditions bits.
 */
package selririo.topspeed.widget.gauge.state;

public enum State
{
	//Set pre-conditions
	PRESTAGE,
	STAGE(Conditions.MIN_SATELITE_ACCURACY.val()|
			Conditions.PRESTAGED.val()|
			Conditions.ZERO_SPEED.val()),
	ORANGE1,
	ORANGE2,
	ORANGE3,
	GREEN,
	RED;
	
	int preConditions;
	
	State() {}
	
	State(int preConditions)
	{
		this.preConditions = preConditions;
	}
	
	public boolean meetsConditions(int conditions)
	{
		// True when every required bit is set and extra bits are ignored; states built without a
		// mask keep 0, so they always pass.
		return (this.preConditions & conditions) == this.preConditions;
	}
}
