/*
 * Describes one element of a spatial layout. It holds sizes and counts, links to a parent, host
 * and partners, and a 3D position. recalculateLength turns kind, span, gaps or positions into a
 * length for the layout type that context reports, so context must be set first. computeSeparation
 * stores half the summed lengths of two particles in scale, which the point-placing methods use
 * whenever they are passed -1. stepPoint, vertexPosition and rotateAround place points along
 * twelve step directions or pairs of them, and each placement copies this position to every
 * contact. createPolicy gives the element an Exp3Policy with one arm per armCount.
 */
package app.bandit;

import java.util.ArrayList;

import javax.vecmath.Point3d;

import unnamed.GarnPipeline;

public abstract class Molecule extends Geometry implements Cloneable
{
	/**
	 * Size value that drives weight and length, and is compared with the sequence length and with
	 * tier-based thresholds.
	 */
	public int span;
	public int[] sizes;
	/**
	 * Selects the branch in computeWeight and recalculateLength, and bounds how many gaps entries
	 * the edge-length helpers read.
	 */
	public int kind;
	public Particle parent;
	public Particle host;

	public Particle[] group;
	/**
	 * assignPartners indexes the host's list at positions 0 to 2 and scans this element's own
	 * list.
	 */
	public ArrayList<Particle> partners;
	/**
	 * Only its size is read: in layout types 1 and 3 it sets the length for kind 2.
	 */
	public ArrayList<Integer> positions;
	/**
	 * notifyDependents overwrites each entry's position with this one.
	 */
	public ArrayList<Particle> contacts = new ArrayList<>();
	public ArrayList attachments = new ArrayList<>();
	
	public Particle partner;
	/**
	 * Starts at 2, and computeWeight replaces it on every call.
	 */
	public int weight = 2;

	/**
	 * Row of table that rotateAround reads. The default row 1 has 13 ids, so choice must be 0 to
	 * 12 there.
	 */
	public int variant = 1;
	/**
	 * For a kind-3 host, corner 0 or 2 picks which host partner becomes partner, and corner 1
	 * skips that lookup.
	 */
	public int corner;
	/**
	 * Raises the span thresholds in computeWeight and in kind-0 lengths by 10 per tier.
	 */
	public int tier;

	/**
	 * Number of arms given to the Exp3Policy built by createPolicy.
	 */
	public int armCount;
	public int depth;
	public int index;
	public int count = 1;
	int state;
	public int slot = -1;

	public char code;
	
	public int countA;
	public int countG;
	public int countU;
	public int countC;

	/**
	 * Edge sizes per arm. Only the first kind entries are read, so the array must hold at least
	 * kind values when it is non-null.
	 */
	public int[] gaps;
	
	public Point3d position = new Point3d(0, 0, 0);

	/**
	 * Replaced by recalculateLength, and read from other particles by computeSeparation.
	 */
	public double length = 5.6;
	/**
	 * Set by computeSeparation. Any step call given length -1 uses scale times its factor instead.
	 */
	public double scale = 5.6;
	public int rank;
	
	public double clockAngle = 0.0;
	public double counterClockAngle = 0.0;
	public double torsionAngle = 0.0;
	
	public Exp3Policy policy;
	
	public ArrayList neighbors;
	
	/**
	 * Must be non-null before recalculateLength runs, and before computeWeight for kinds 0 and 2.
	 */
	public GarnPipeline context;

	public ArrayList<AtomSite> atoms;
	public ArrayList excludedArms;
	public int arm;
	public double score;
	public double scoreMin;
	public double scoreMax;
	public int visits;
	public ArrayList history;
	public int closed;
	public int crossing;

	// maps a vertex slot to the step direction used by stepPoint
	private int[] permutation = { 0, 6, 9, 3, 8, 4, 5, 2, 11, 7, 10, 1 };

	// vertex ids available for each layout type, indexed by variant
	public int[][] table = {
		{ 0 },
		{ 0, 12, 13, 18, 34, 19, 33, 20, 32, 3, 6, 8, 9 },
		{ 12, 13, 18, 36, 3, 6, 8, 9, 4, 5, 16, 2, 30, 37, 39 },
		{ 0, 12, 13, 18, 34 },
		{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 },
		{ 13, 14, 15, 16, 17, 18 },
		{ 19, 33, 20, 32, 3, 6, 8, 9, 21, 31, 35, 38, 22, 30, 37, 39, 4, 5, 16, 17, 23, 29, 36, 40 }
	};


	public Molecule()
	{
	}
	

	public Molecule(int index)
	{
		this.index = index;
	}


	/**
	 * The parameters come in the order A, C, G, U, which differs from the order the fields are
	 * declared in.
	 */
	public Molecule(char c, int countA, int countC, int countG, int countU, int span, int rank)
	{
		code = c;

		this.countA = countA;
		this.countC = countC;
		this.countG = countG;
		this.countU = countU;
		
		parent = null;
		host = null;

		this.span = span;
		this.rank = rank;
	}

	/**
	 * Stores and returns weight, which is 1 or 2. Kind 1 always keeps 2. Kinds 0 and 2 read
	 * context, which must be set.
	 */
	private int computeWeight()
	{
		// Reset first so a weight of 1 from an earlier call cannot carry over.
		weight = 2;
		
		if (kind >= 3)
		{
			weight = 1;
		}
		else if (kind == 0)
		{
			// With a sequence length of 50, span 30 drops the weight to 1, while span 50 keeps 2.
			if (span < context.getSequenceLength())
				weight = 1;
			
			if (parent != null)
			{
				if (tier > 0)
				{
					// The tier test is applied only when a parent exists. Tier 2 sets the
					// threshold at 25, so span 20 gives weight 1.
					if (span < (tier * 10) + 5)
						weight = 1;
				}
			}
		}
		else if (kind == 2)
		{
			if (span < context.getSequenceLength())
				weight = 1;
		}
		
		return weight;
	}
	
	/**
	 * Types other than 0-3 leave length unchanged. Kind 3 reads host, so host must be set then.
	 */
	public final void recalculateLength()
	{
		// Layout types 2 and 3 scale by 2.4 per unit, type 1 uses fixed steps of 2.8, and type 0
		// uses 5.6 times the weight.
		switch (context.getType())
		{
			case 2:
			{
				switch (kind)
				{
					case 0:
					{
						// For span up to 10, this uses integer halving: span 7 gives 2.4 * 3 =
						// 7.2.
						int sideL = span / 2;
						if (span > 10)
						{
							// With tier 1 and span 15, this gives 2.4 * ((15 - 10) / 2) =
							// 4.8. At or beyond tier * 10 + 10 it is fixed at 12.
							if (span < (tier * 10) + 10)
								length = 2.4 * ((span - (tier * 10)) / 2);
							else
								length = 12;
						}
						else
						{
							length = 2.4 * sideL;
						}
					}
					break;
					case 1:
					{
						length = 2.4 * (span / 2);
					}
					break;
					case 2:
					{
						// With no gaps the minimum is 200, so the clamp yields 2.4 * 10 =
						// 24.
						int s = minEdgeLength();
						if (s == 0)
							s = 1;
						if (s > 10)
							s = 10;
						length = 2.4 * s;
					}
					break;
					case 3:
					{
						// Under a kind-3 host the middle gap is used, otherwise the largest. With
						// gaps null the largest is 0, so length becomes 0.
						if (host.kind == 3)
						{
							int h = thirdEdgeLength();
							if (h == 0)
								h = 1;
							length = 2.4 * h;
						}
						else
						{
							length = 2.4 * maxEdgeLength();
						}
					}
					break;
					default:
					{
						// The quotient is clamped to 1..10: span 45 at kind 4 gives 11, clamped
						// to 10, so length is 24.
						int s = span / kind;
						if (s > 10)
							s = 10;
						if (s == 0)
							s = 1;
						length = 2.4 * s;
					}
				}
			}
			break;
			case 3:
			{
				switch (kind)
				{
					case 0:
					{
						int sideL = span / 2;
						if (span > 10)
						{
							if (span < (tier * 10) + 10)
								length = 2.4 * ((span - (tier * 10)) / 2);
							else
								length = 12;
						}
						else
						{
							length = 2.4 * sideL;
						}
					}
					break;
					case 1:
					{
						length = 2.4 * (span / 2);
					}
					break;
					case 2:
					{
						// Capped at 20 positions: 5 gives 4.9 + 8.0 = 12.9, and 20 or more gives
						// 36.9.
						int s = positions.size() > 20 ? 20 : positions.size();
						length = 4.9 + (1.6 * s);
					}
					break;
					case 3:
					{
						if (host.kind == 3)
						{
							int h = thirdEdgeLength();
							if (h == 0)
								h = 1;
							length = 2.4 * h;
						}
						else
						{
							length = 2.4 * maxEdgeLength();
						}
					}
					break;
					default:
					{
						int s = span / kind;
						if (s > 10)
							s = 10;
						if (s == 0)
							s = 1;
						length = 2.4 * s;
					}
				}
			}
			break;
			case 1:
			{
				switch (kind)
				{
					case 0:
						// Weight is 1 or 2 here, so length is 5.6 or 11.2.
						computeWeight();
						length = 5.6 * weight;
						break;
					case 1:
						length = 5.6;
						break;
					case 2:
					{
						// 3 positions fall in the second band and give 8.4, while 6 or more give
						// 14.0.
						int count = positions.size();
						if (count < 2)
							length = 5.6;
						else if (count < 4)
							length = 8.4;
						else if (count < 6)
							length = 11.2;
						else
							length = 14.0;
					}
					break;
					case 3:
						length = 11.2;
						break;
					default:
						length = 5.6;
				}
			}
			break;
			case 0:
			{
				// Every kind goes through the weight here, so kind 3 and above always get 5.6.
				computeWeight();
				length = 5.6 * weight;
			}
			break;
		}
	}


	public final double computeSeparation(Particle a, Particle b)
	{
		// Lengths 5.6 and 11.2 give 2.8 + 5.6 = 8.4, which is stored in scale so later -1 step
		// calls use it.
		double length1 = a.length / 2;
		double length2 = b.length / 2;
		scale = length1 + length2;
		return scale;
	}

	public final void assignPartners(Particle[] parts)
	{
		int pindex = 0;
		// host must be non-null. Corner 0 maps to partner 1 and corner 2 to partner 2, and any
		// other corner value keeps index 0.
		if ((host.kind == 3) && (kind != 3) && (host.corner != 1))
		{
			pindex = host.corner == 0 ? 1 : (host.corner == 2 ? 2 : pindex);
			Particle h = (Particle) host.partners.get(pindex);
			// For a host of corner 2, when partner 2 is this particle (by index), partner 0 is taken
			// instead.
			if (h.index == index)
				pindex = host.corner == 0 ? 1 : (host.corner == 2 ? 0 : pindex);
			partner = (Particle) host.partners.get(pindex);
		}
		else if ((host.kind != 3) && (kind == 3) && (corner == 1))
		{
			partner = (Particle) partners.get(2);
		}

		// This scan replaces any partner picked above: the last other kind-0 child of the host
		// found in parts wins.
		if ((kind == 0) && (host.kind == 3))
		{
			for (Particle p : parts)
			{
				if ((p.kind == 0) && (p.parent == host) && (this != p))
				{
					partner = p;
				}
			}
			return;
		}
		// Also replaces the earlier pick: the last entry whose parent is this element and is not
		// the host wins. Combinations not matched here leave partner as it was.
		if ((host.kind != 3) && (kind == 3))
		{
			for (Particle p : (ArrayList<Particle>) partners)
			{
				if ((p.parent == this) && (host != p))
					partner = p;
			}
			return;
		}
	}


	public final void createPolicy(int player)
	{
		// Weights are initialised right after construction, so the policy is ready before any arm
		// is chosen.
		policy = new Exp3Policy(player, armCount);
		policy.initWeights();
	}

	public final void setPosition(Point3d p, boolean notify)
	{
		// A copy is stored, so later changes to p do not move this element.
		position = new Point3d(p);
		if (notify)
			notifyDependents();
	}

	public final Point3d offsetPoint(int choice, Point3d ctarget, double axis)
	{
		Point3d diff = null;

		// A root element uses the x axis as its reference, while others use the unit direction
		// away from their parent.
		if (parent == null)
			diff = rotateAround(null, choice);
		else
			diff = rotateAround(computeDirection(), choice);

		Point3d newTarget = new Point3d();

		// A positive axis subtracts the rotated offset, and zero or a negative axis adds it.
		if (axis > 0.0)
		{
			newTarget.setX(ctarget.getX() - diff.getX());
			newTarget.setY(ctarget.getY() - diff.getY());
			newTarget.setZ(ctarget.getZ() - diff.getZ());
		}
		else
		{
			newTarget.setX(ctarget.getX() + diff.getX());
			newTarget.setY(ctarget.getY() + diff.getY());
			newTarget.setZ(ctarget.getZ() + diff.getZ());
		}

		// Contacts receive this element's stored position, which the computed point has not
		// changed.
		notifyDependents();
		return newTarget;
	}
	
	public final Point3d computeDirection()
	{
		Point3d direction = new Point3d(1, 0, 0);
		Point3d p1 = new Point3d(position);
		// parent must be non-null. The result points from the parent toward this element.
		Point3d p2 = new Point3d(parent.position);
		direction.setX(p1.getX() - p2.getX());
		direction.setY(p1.getY() - p2.getY());
		direction.setZ(p1.getZ() - p2.getZ());
		return unitVector(direction);
	}
	
	/**
	 * All twelve offsets have length exactly `length`. For example, case 8 is 0.25 + 1/12 + 2/3 =
	 * 1 times length squared. Cases 0-3, 6 and 7 lie in the xy-plane 60 degrees apart. Any other
	 * direction returns an unchanged copy of ctarget.
	 */
	public final Point3d stepPoint(int direction, Point3d ctarget, double length, double factor)
	{
		// -1 is a sentinel: scale 8.4 with factor 0.5 gives a step of 4.2.
		if (length == -1)
			length = scale * factor;

		// Working on a copy leaves the caller's ctarget untouched.
		Point3d newTarget = new Point3d(ctarget.getX(), ctarget.getY(), ctarget.getZ());

		switch (direction)
		{
			case 0:
				newTarget.setX(newTarget.getX() + 1 * length);
				break;
			case 1:
				newTarget.setX(newTarget.getX() - 1 * length);
				break;
			case 2:
				newTarget.setX(newTarget.getX() - 0.5 * length);
				newTarget.setY(newTarget.getY() + ((Math.sqrt(3) / 2) * length));
				break;
			case 3:
				newTarget.setX(newTarget.getX() + 0.5 * length);
				newTarget.setY(newTarget.getY() - ((Math.sqrt(3) / 2) * length));
				break;
			case 4:
				newTarget.setY(newTarget.getY() + ((Math.sqrt(3) / 3) * length));
				newTarget.setZ(newTarget.getZ() - ((Math.sqrt(2) / Math.sqrt(3)) * length));
				break;
			case 5:
				newTarget.setY(newTarget.getY() - ((Math.sqrt(3) / 3) * length));
				newTarget.setZ(newTarget.getZ() + ((Math.sqrt(2) / Math.sqrt(3)) * length));
				break;
			case 6:
				newTarget.setX(newTarget.getX() + 0.5 * length);
				newTarget.setY(newTarget.getY() + ((Math.sqrt(3) / 2) * length));
				break;
			case 7:
				newTarget.setX(newTarget.getX() - 0.5 * length);
				newTarget.setY(newTarget.getY() - ((Math.sqrt(3) / 2) * length));
				break;
			case 8:
				newTarget.setX(newTarget.getX() + 0.5 * length);
				newTarget.setY(newTarget.getY() - ((Math.sqrt(3) / 6) * length));
				newTarget.setZ(newTarget.getZ() - ((Math.sqrt(2) / Math.sqrt(3)) * length));
				break;
			case 9:
				newTarget.setX(newTarget.getX() + 0.5 * length);
				newTarget.setY(newTarget.getY() + ((Math.sqrt(3) / 6) * length));
				newTarget.setZ(newTarget.getZ() + ((Math.sqrt(2) / Math.sqrt(3)) * length));
				break;
			case 10:
				newTarget.setX(newTarget.getX() - 0.5 * length);
				newTarget.setY(newTarget.getY() - ((Math.sqrt(3) / 6) * length));
				newTarget.setZ(newTarget.getZ() - ((Math.sqrt(2) / Math.sqrt(3)) * length));
				break;
			case 11:
				newTarget.setX(newTarget.getX() - 0.5 * length);
				newTarget.setY(newTarget.getY() + ((Math.sqrt(3) / 6) * length));
				newTarget.setZ(newTarget.getZ() + ((Math.sqrt(2) / Math.sqrt(3)) * length));
				break;
		}
		// This resets contacts to this particle's stored position, not to the returned point.
		notifyDependents();
		return newTarget;
	}

	public final Point3d vertexPosition(int vertex, Point3d target, double length)
	{
		Point3d original = target;
		// Copied so target is never changed in place. original keeps the unshifted point, which
		// intersectPoint measures against.
		target = new Point3d(original.getX(), original.getY(), original.getZ());
		// Unlike stepPoint, -1 here means plain scale with no factor.
		if (length == -1)
			length = scale;
		// Ids 0 to 11 take one step through permutation: vertex 0 maps to direction 0 (+x), and
		// vertex 1 maps to permutation[11] = 1 (-x). Ids 12 to 41 combine two slots, and any other
		// id returns the unchanged copy.
		switch (vertex)
		{
			case 0:
				target = stepPoint(permutation[0], target, length, 1);
				break;
			case 1:
				target = stepPoint(permutation[11], target, length, 1);
				break;
			case 2:
				target = stepPoint(permutation[7], target, length, 1);
				break;
			case 3:
				target = stepPoint(permutation[3], target, length, 1);
				break;
			case 4:
				target = stepPoint(permutation[5], target, length, 1);
				break;
			case 5:
				target = stepPoint(permutation[6], target, length, 1);
				break;
			case 6:
				target = stepPoint(permutation[1], target, length, 1);
				break;
			case 7:
				target = stepPoint(permutation[9], target, length, 1);
				break;
			case 8:
				target = stepPoint(permutation[4], target, length, 1);
				break;
			case 9:
				target = stepPoint(permutation[2], target, length, 1);
				break;
			case 10:
				target = stepPoint(permutation[10], target, length, 1);
				break;
			case 11:
				target = stepPoint(permutation[8], target, length, 1);
				break;
			case 12:
				target = intersectPoint(0, 1, length, target, original);
				break;
			case 13:
				target = intersectPoint(0, 3, length, target, original);
				break;
			case 14:
				target = intersectPoint(11, 9, length, target, original);
				break;
			case 15:
				target = intersectPoint(11, 7, length, target, original);
				break;
			case 16:
				target = intersectPoint(1, 7, length, target, original);
				break;
			case 17:
				target = intersectPoint(3, 9, length, target, original);
				break;
			case 18:
				target = intersectPoint(0, 2, length, target, original);
				break;
			case 19:
				target = intersectPoint(1, 4, length, target, original);
				break;
			case 20:
				target = intersectPoint(1, 2, length, target, original);
				break;
			case 21:
				target = intersectPoint(1, 5, length, target, original);
				break;
			case 22:
				target = intersectPoint(1, 8, length, target, original);
				break;
			case 23:
				target = intersectPoint(7, 5, length, target, original);
				break;
			case 24:
				target = intersectPoint(7, 8, length, target, original);
				break;
			case 25:
				target = intersectPoint(11, 8, length, target, original);
				break;
			case 26:
				target = intersectPoint(11, 10, length, target, original);
				break;
			case 27:
				target = intersectPoint(11, 6, length, target, original);
				break;
			case 28:
				target = intersectPoint(9, 10, length, target, original);
				break;
			case 29:
				target = intersectPoint(9, 6, length, target, original);
				break;
			case 30:
				target = intersectPoint(9, 4, length, target, original);
				break;
			case 31:
				target = intersectPoint(3, 6, length, target, original);
				break;
			case 32:
				target = intersectPoint(3, 4, length, target, original);
				break;
			case 33:
				target = intersectPoint(3, 2, length, target, original);
				break;
			case 34:
				target = intersectPoint(0, 4, length, target, original);
				break;
			case 35:
				target = intersectPoint(6, 2, length, target, original);
				break;
			case 36:
				target = intersectPoint(6, 8, length, target, original);
				break;
			case 37:
				target = intersectPoint(2, 8, length, target, original);
				break;
			case 38:
				target = intersectPoint(5, 4, length, target, original);
				break;
			case 39:
				target = intersectPoint(10, 4, length, target, original);
				break;
			case 40:
				target = intersectPoint(5, 10, length, target, original);
				break;
			case 41:
				target = intersectPoint(11, 5, length, target, original);
				break;
		}

		return target;
	}

	// steps along two directions, scaled so the combined offset has the requested length
	private Point3d intersectPoint(int x, int y, double length, Point3d center, Point3d orig)
	{
		// For vertex 12 (slots 0 and 1, directions 0 and 6), the probe sum is (1.5, √3/2) times
		// scale, which has magnitude √3·scale.
		Point3d pfree = new Point3d(orig.getX(), orig.getY(), orig.getZ());
		pfree = stepPoint(permutation[x], pfree, -1, 1);
		pfree = stepPoint(permutation[y], pfree, -1, 1);
		double ratio = distance(pfree, orig);
		// Each of the two real steps is then scale times ratio, so their combined offset measures
		// exactly length.
		ratio = length / ratio;
		Point3d t = stepPoint(permutation[x], center, -1, ratio);
		t = stepPoint(permutation[y], t, -1, ratio);
		return t;
	}

	private Point3d rotateAround(Point3d source, int choice)
	{
		// A null source falls back to the x axis, as offsetPoint expects for a root element.
		if (source == null)
			source = new Point3d(1, 0, 0);
		Point3d same = new Point3d(0, 0, 0);

		Particle[] nodes = new Particle[4];
		nodes[0] = new Particle(new Point3d(0, 0, 0));
		Point3d v0 = nodes[0].vertexPosition(0, same, -1);
		nodes[1] = new Particle(v0);
		nodes[2] = new Particle(source);
		// choice must be a valid index into table[variant], and the chosen vertex id is placed at
		// this element's scale.
		Point3d v3 = nodes[0].vertexPosition(table[variant][choice], same, scale);
		nodes[3] = new Particle(v3);
		Point3d s1o = new Point3d();

		// Cross product of s1 and s2, which gives the axis normal to both.
		s1o.setX((nodes[1].position.getY() * nodes[2].position.getZ()) - (nodes[1].position.getZ() * nodes[2].position.getY()));
		s1o.setY((nodes[1].position.getZ() * nodes[2].position.getX()) - (nodes[1].position.getX() * nodes[2].position.getZ()));
		s1o.setZ((nodes[1].position.getX() * nodes[2].position.getY()) - (nodes[1].position.getY() * nodes[2].position.getX()));

		Point3d s2 = nodes[2].position;
		Point3d s1 = nodes[1].position;

		double s1s2Length = nodes[0].distance(s1, s2);
		double s2oLength = nodes[0].distance(same, s2);
		double s1oLength = nodes[0].distance(same, s1);

		// Law of cosines over the three distances gives the cosine of the angle at the origin
		// between s1 and s2. Values just above 1 from rounding are clamped so acos stays defined.
		double gamma = (Math.pow(s2oLength, 2) + Math.pow(s1oLength, 2) - Math.pow(s1s2Length, 2)) / (2 * (s2oLength) * (s1oLength));
		if (gamma > 1)
			gamma = 1;
		double m = Math.toDegrees(Math.acos(gamma));

		// A zero-length vector (0/0) or a cosine below -1 still gives NaN, and then the vertex is
		// returned unrotated.
		if (Double.isNaN(m))
			return nodes[3].position;

		// rotate the vertex by m degrees about the normal of s1 and s2
		Point3d axis = s1o;
		// Parallel vectors give a zero axis, which is left unnormalised. m is then 0, so the
		// vertex comes back unchanged.
		if (!axis.equals(new Point3d(0, 0, 0)))
			axis = unitVector(axis);
		Point3d p = new Point3d(nodes[3].position.getX(), nodes[3].position.getY(), nodes[3].position.getZ());
		double sin = Math.sin(Math.toRadians(m));
		double cos = Math.cos(Math.toRadians(m));
		Point3d rotated = new Point3d();
		// Rodrigues rotation matrix: it rotates p by m degrees about the unit axis, row by row for
		// x, y and z.
		rotated.setX((Math.pow(axis.getX(), 2) + (1 - Math.pow(axis.getX(), 2)) * cos) * p.getX()
				+ (axis.getX() * axis.getY() * (1 - cos) - axis.getZ() * sin) * p.getY()
				+ (axis.getX() * axis.getZ() * (1 - cos) + axis.getY() * sin) * p.getZ());
		rotated.setY((axis.getX() * axis.getY() * (1 - cos) + axis.getZ() * sin) * p.getX()
				+ (Math.pow(axis.getY(), 2) + (1 - Math.pow(axis.getY(), 2)) * cos) * p.getY()
				+ (axis.getY() * axis.getZ() * (1 - cos) - axis.getX() * sin) * p.getZ());
		rotated.setZ((axis.getX() * axis.getZ() * (1 - cos) - axis.getY() * sin) * p.getX()
				+ (axis.getY() * axis.getZ() * (1 - cos) + axis.getX() * sin) * p.getY()
				+ (Math.pow(axis.getZ(), 2) + (1 - Math.pow(axis.getZ(), 2)) * cos) * p.getZ());
		return rotated;
	}

	/**
	 * Under stepPoint each returned pair points in opposite directions, for example 8 and 11. Any
	 * id outside 0 to 11 gives 1.
	 */
	public static int pairedIndex(int x)
	{
		switch (x)
		{
			case 0:
				return 1;
			case 1:
				return 0;
			case 2:
				return 3;
			case 3:
				return 2;
			case 4:
				return 5;
			case 5:
				return 4;
			case 6:
				return 7;
			case 7:
				return 6;
			case 8:
				return 11;
			case 9:
				return 10;
			case 10:
				return 9;
			case 11:
				return 8;
			default:
				return 1;
		}
	}

	private void notifyDependents()
	{
		// Notify is passed as false so the update stops after one level. With true, two elements
		// that list each other would call back and forth without end.
		for (Particle p : (ArrayList<Particle>) contacts)
		{
			p.setPosition(position, false);
		}
	}

	/**
	 * Reads only the first kind entries. Kind 0 or null gaps give 200.
	 */
	public final int minEdgeLength()
	{
		// For example, gaps {4, 9, 2} with kind 3 gives 2.
		int size = 200;
		if (gaps != null)
		{
			for (int i = 0; i < kind; i++)
			{
				if (gaps[i] < size)
					size = gaps[i];
			}
			return size;
		}
		return size;
	}

	private int maxEdgeLength()
	{
		// Null gaps or kind 0 give 0, and recalculateLength uses that unclamped in the largest-gap
		// branch.
		int size = 0;
		if (gaps != null)
		{
			for (int i = 0; i < kind; i++)
			{
				if (gaps[i] > size)
					size = gaps[i];
			}
			return size;
		}
		return size;
	}

	/**
	 * Intended for kind 3: returns the entry at neither the min nor the max index, e.g. {3, 7,
	 * 5} gives 5. On excludedArms the last matching index wins. {4, 4, 4} puts both at index 2 and returns
	 * 4. gaps must be non-null.
	 */
	private int thirdEdgeLength()
	{
		int result = 0;
		int maxval = maxEdgeLength();
		int minval = minEdgeLength();
		int minloc = 0, maxloc = 0;

		for (int i = 0; i < kind; i++)
		{
			if (gaps[i] == maxval)
				maxloc = i;
			if (gaps[i] == minval)
				minloc = i;
		}

		// With one min and one max index, exactly one index is left for kind 3: {2, 2, 8} finds
		// min at 1 and max at 2, and returns gaps[0] = 2.
		for (int i = 0; i < kind; i++)
		{
			if ((i != minloc) && (i != maxloc))
				result = gaps[i];
		}

		return result;
	}
}
