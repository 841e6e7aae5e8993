/*
 * Declares a class with no fields, constructors or methods.
 */
package selririo.topspeed.widget.gauge.state;

public class StateMachine
{
}
