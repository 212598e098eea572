/*
 * Holds one site: a one-character kind, an integer index and a 3D position.
 */
package app.bandit;

import javax.vecmath.Point3d;

public final class AtomSite 
{
	char kind;
	public int index;
	public Point3d position;
	
	public AtomSite(char kind, int index, Point3d position)
	{
		this.kind = kind;
		this.index = index;
		this.position = position;
	}
}
