package RenroNex;

/**
 * Callback receiving an event from a widget, dialogue or clip sequence: the sender's id and three
 * values whose meaning the sender sets.
 */
public  interface RegionListener
{
	public void onRegion(int id, int type, int detail, int source);
}
