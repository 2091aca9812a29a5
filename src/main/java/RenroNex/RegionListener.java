package RenroNex;

/**
 * Callback receiving a rectangle as origin and size.
 */
public  interface RegionListener
{
	public void onRegion(int sx, int sy, int width, int height);
}
