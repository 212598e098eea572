/*
 * Picks a placement direction, called an arm, for a particle's host and checks where it leads
 * against a list of moveable particles. findNextIndex samples arms from policy until isIndexValid
 * accepts one, recording rejected arms as strings in excludedArms, and fillValidIndices then adds
 * every other invalid arm to that same list. isIndexValid builds target points with stepPoint or
 * offsetPoint and hands them to isPlacementValid, which rejects crowded points, points lying on a
 * bond and paths that cross a bond. collectNeighbors reads the arm left by the last findNextIndex,
 * moves the host and sometimes the partner, and appends them and their contacts to the movable
 * list.
 */
package app.bandit;

import java.awt.geom.Line2D;
import java.util.ArrayList;

import javax.vecmath.Point3d;

public final class Particle extends Molecule implements Cloneable {

	/**
	 * The counts and rank go to the parent constructor with 'a', and span is then reset from the
	 * size of positions, so the span argument only reaches the parent constructor.
	 */
	public Particle(ArrayList positions, int countA, int countC, int countG, int countU, int span, int rank, int kind) {

		super('a', countA, countC, countG, countU, span, rank);
		this.positions = positions;
		this.span = this.positions.size();
		this.kind = kind;
	}

	public Particle(int in) {

		super(in);
	}

	public Particle() {

		super();
	}

	/**
	 * The parent's no-argument constructor runs implicitly, so only the position is set here.
	 */
	public Particle(Point3d pos) {

		setPosition(pos, true);
	}

	/**
	 * positions and partners are assigned, not copied, so both particles share those objects.
	 */
	public final void copyFrom(Particle src) {
		
		this.countA = src.countA;
		this.countC = src.countC;
		this.countU = src.countU;
		this.countG = src.countG;
		this.span = src.span;
		this.code = src.code;
		this.kind = src.kind;
		this.partners = src.partners;
		this.closed = src.closed;
		this.gaps = src.gaps;
		this.variant = src.variant;
		this.corner = src.corner;
		this.positions = src.positions;
		this.depth = src.depth;
	}

	// Tries indices until a valid one is found; rejected indices are collected in excludedArms.
	public final int findNextIndex(Particle layer[], int i, int openindex, ArrayList moveable) {

		// excludedArms is rebuilt on every call, so rejections from earlier searches do not carry
		// over; fillValidIndices adds to this same list afterwards.
		excludedArms = new ArrayList<>();

		boolean found = false;
		int t = 0;

		while (!found) {

			// Once armCount distinct rejections are collected, the search gives up and returns -1
			// instead of looping forever.
			if (excludedArms.size() >= armCount) {

				return -1;
			}

			// Without a host, arm 0 is chosen and isIndexValid accepts any arm, so the loop ends
			// on its first pass.
			if (this.host == null) {

				arm = 0;
			} else {

				arm = policy.sampleArm(excludedArms, i);

				// In mode 1 with a parent, computeDirection runs after each sample and before the
				// arm is validated.
				if (this.context.getMode() == 1 && this.parent != null) {

					computeDirection();
				}
			}

			t = arm;

			if (!isIndexValid(t, moveable)) {

				// Arms are stored as decimal strings, for example arm 4 as "4", which is the form
				// fillValidIndices looks up; an arm sampled twice is added twice, and each copy
				// counts toward armCount.
				excludedArms.add(String.valueOf(t));
			} else {
				found = true;
			}
		}

		arm = t;

		return arm;
	}

	private boolean isIndexValid(int r, ArrayList moveable) {

		Point3d targetPos = new Point3d();
		Point3d nextPos = new Point3d();

		if (this.host == null) {

			return true;
		} else {

			// Mode 0 steps from the current position along arm r; every other mode offsets along r
			// with no extra turn.
			targetPos = (this.context.getMode() == 0) ? stepPoint(r, position, -1, 1) : offsetPoint(r, position, 0);

			if (!isPlacementValid(targetPos, moveable)) {

				return false;
			}

			// When the host is kind 3, not corner 1, and is its own first node, the point one step
			// beyond the target must also be free.
			if ((this.host.kind == 3) && (this.host.corner != 1) && (this.host.index == this.host.group[0].index)) {

				nextPos = (this.context.getMode() == 0) ? stepPoint(r, targetPos, -1, 1) : offsetPoint(r, targetPos, 0);

				if (!isPlacementValid(nextPos, moveable)) {

					return false;
				}
			}

			// For the second node of a kind-3, variant-1 particle, the opposite position must
			// also be free: pairedIndex(r) in mode 0, or r turned by 180 in other modes.
			if ((this.kind == 3) && (this.variant == 1) && (this == this.group[1])) {

				nextPos = (this.context.getMode() == 0) ? stepPoint(pairedIndex(r), position, -1, 1)
						: offsetPoint(r, position, 180);

				if (!isPlacementValid(nextPos, moveable)) {

					return false;
				}
			}
		}

		return true;
	}

	private boolean isPlacementValid(Point3d targetPos, ArrayList moveable) {

		Particle closestMember = null;

		// Any close particle is enough to reject the target; keeping the last one found does not
		// change the result.
		for (Object j : moveable) {

			Particle cursor = (Particle) j;

			// Any moveable within distance 2 of the target blocks it, unless that moveable's
			// contacts contain null.
			if (Math.abs(distance(cursor.position, targetPos)) < 2
					&& !cursor.contacts.contains(null)) {

				closestMember = cursor;
			}
		}

		if (closestMember != null) {

			return false;
		}

		
		// Each moveable p with a parent defines a bond segment from p to that parent.
		for (Object i : moveable) {

			Particle p = (Particle) i;

			if (p.parent != null) {

				// Together with the next test, this rejects a target lying between p and its
				// parent whenever p is not a contact, whether or not the parent is one.
				if (!this.contacts.contains(p) && this.contacts.contains(p.parent) == false) {

					if (isBetween(targetPos, p.position, p.parent.position)) {

						return false;
					}
				}

				if (this.contacts.contains(p) == false && this.contacts.contains(p.parent) == true) {

					if (isBetween(targetPos, p.position, p.parent.position)) {

						return false;
					}
				}

				// Rejects a target whose path from the current position passes over p; the 0.01
				// check skips a p sitting at this particle's own position.
				if (this.contacts.contains(p) == false) {

					if (distance(p.position, this.position) > 0.01) {

						if (isBetween(p.position, this.position, targetPos) && (p != this)) {

							return false;
						}
					}
				}
			}

			// Tests whether the move path, from the target back to the current position, crosses
			// the bond from p to its parent, but only when neither end is this particle, a
			// contact, or at this particle's position.
			if (this.contacts.contains(p) == false && p.parent != null && p != this && p.parent != this
					&& this.contacts.contains(p) == false && this.contacts.contains(p.parent) == false) {

				if (distance(p.position, this.position) > 0.01) {

					if (distance(p.parent.position, this.position) > 0.01) {

						Point3d a = targetPos;
						Point3d b = this.position;
						Point3d c = p.position;
						Point3d d = p.parent.position;

						boolean intersects = false;

						// 100 marks segments that do not come close to each other
						double separation = 0;

						// When all four points share x to five places, the segments lie in a y-z
						// plane and Line2D decides exactly whether they cross: a crossing gives
						// separation 0, otherwise 100.
						if (Geometry.roundTo5Places(a.x) == Geometry.roundTo5Places(b.x) && Geometry.roundTo5Places(b.x) == Geometry.roundTo5Places(c.x) && Geometry.roundTo5Places(c.x) == Geometry.roundTo5Places(d.x)) {

							intersects = Line2D.linesIntersect(a.y, a.z, b.y, b.z, c.y, c.z, d.y, d.z);
							separation = (intersects == true) ? 0: 100;
						} else if (Geometry.roundTo5Places(a.y) == Geometry.roundTo5Places(b.y) && Geometry.roundTo5Places(b.y) == Geometry.roundTo5Places(c.y) && Geometry.roundTo5Places(c.y) == Geometry.roundTo5Places(d.y)) {

							intersects = Line2D.linesIntersect(a.x, a.z, b.x, b.z, c.x, c.z, d.x, d.z);
							separation = (intersects == true) ? 0: 100;
						} else if (Geometry.roundTo5Places(a.z) == Geometry.roundTo5Places(b.z) && Geometry.roundTo5Places(b.z) == Geometry.roundTo5Places(c.z) && Geometry.roundTo5Places(c.z) == Geometry.roundTo5Places(d.z)) {

							intersects = Line2D.linesIntersect(a.x, a.y, b.x, b.y, c.x, c.y, d.x, d.y);
							separation = (intersects == true) ? 0: 100;
						} else {

							// In the general case, r runs from a to b, s from c to d, and their
							// cross product gives the direction normal to both lines.
							double sx = d.x - c.x;
							double sy = d.y - c.y;
							double sz = d.z - c.z;
							double ux = c.x - b.x;
							double uy = c.y - b.y;
							double uz = c.z - b.z;
							double rx = b.x - a.x;
							double ry = b.y - a.y;
							double rz = b.z - a.z;
							double crossX = ry * sz - rz * sy;
							double crossY = rz * sx - rx * sz;
							double crossZ = rx * sy - ry * sx;
							double crossLength = Math.sqrt(crossX * crossX + crossY * crossY + crossZ * crossZ);
							double normalX = crossX / crossLength;
							double normalY = crossY / crossLength;
							double normalZ = crossZ / crossLength;
							// Projecting c minus b onto the unit normal gives the gap between the
							// lines along that normal, and r2p0 is b shifted by that gap.
							double normalOffset = ux * normalX + uy * normalY + uz * normalZ;
							double r2p0x = normalOffset * normalX + b.x;
							double r2p0y = normalOffset * normalY + b.y;
							double r2p0z = normalOffset * normalZ + b.z;
							// t1 and the values after it build a candidate point on each line:
							// p1intersept for line c-d, and p2intersept for line a-b, taken from
							// the shifted coordinates.
							double t1 = (sx * (r2p0z * rx - rz * r2p0x) - rx * (c.z * sx - sz * c.x))
									/ (rx * sz - sx * rz);
							double r1pz = sz * (t1 - c.x) / sx + c.z;
							double r1py = sy * (t1 - c.x) / sx + c.y;
							double shiftedX = t1 + b.x;
							double shiftedY = r1py + b.y;
							double shiftedZ = r1pz + b.z;
							shiftedX = shiftedX - r2p0x;
							shiftedY = shiftedY - r2p0y;
							shiftedZ = shiftedZ - r2p0z;
							Point3d p2intersept = new Point3d(shiftedX, shiftedY, shiftedZ);
							Point3d p1intersept = new Point3d(t1, r1py, r1pz);
							// A point lies on segment a-b only if the two distances through it add
							// up to the segment length within 0.01; a point off either segment
							// leaves the separation at 100.
							double distline1 = Math.abs(distance(a, b) - (distance(a, p2intersept) + distance(p2intersept, b)));

							if (distline1 > 0.01) {

								separation = 100;
							} else {
								double line2 = Math.abs(distance(c, d) - (distance(c, p1intersept) + distance(p1intersept, d)));

								if (line2 > 0.01) {

									separation = 100;
								} else {
									separation = distance(p2intersept, p1intersept);
								}
							}
						}

						// Below 3 counts as a crossing: a separation of 2.5 rejects the target,
						// while 3.0 or the 100 marker lets it pass.
						boolean vectorsIntersect = separation < 3;

						if (vectorsIntersect) {

							return false;
						}
					}
				}
			}
		}

		return true;
	}

	public final void fillValidIndices(ArrayList moveable) {

		// excludedArms must already exist, so findNextIndex has to run first.
		for (int i = 0; i < armCount; i++) {

			// Arms already excluded are not tested again; each remaining arm from 0 to armCount
			// minus 1 that fails validation is appended.
			if (!excludedArms.contains(String.valueOf(i)) && !isIndexValid(i, moveable)) {

				excludedArms.add(String.valueOf(i));
			}
		}
	}

	public final ArrayList collectNeighbors(ArrayList movables, int startindex) {

		if (this.host != null) {
			// The host is placed one step from this particle along the stored arm; here mode 1
			// uses offsetPoint and every other mode uses stepPoint.
			int li = arm;

			Point3d newPos = (this.context.getMode() == 1) ? offsetPoint(li, position, 0) : stepPoint(li, position, -1, 1);
			this.host.setPosition(newPos, true);

			Object dependent = (this.host.contacts.size() > 0) ? this.host.contacts.get(0) : null;

			// The moved host goes in first, then each of its contacts; nothing checks for
			// particles already in the list.
			movables.add(this.host);

			if (this.host.contacts.size() > 0) {

				for (Object j : this.host.contacts) {

					Particle dep = (Particle) j;
					movables.add(dep);
				}
			}

			int linkindex = 0;

			// For a non-kind-3 particle whose kind-3 host is not at corner 1, the partner is
			// placed one more step along the same arm from the host's new position.
			if (this.host.kind == 3 && this.kind != 3 && this.host.corner != 1) {

				// corner 0 selects link 1, corner 2 selects link 2, and any other corner keeps link 0.
				linkindex = (this.host.corner == 0) ? 1 : (this.host.corner == 2) ? 2 : linkindex;

				dependent = this.host.partners.get(linkindex);

				newPos = (this.context.getMode() == 1) ? offsetPoint(li, this.host.position, 0)
						: stepPoint(li, this.host.position, -1, 1);
				this.partner.setPosition(newPos, true);

				movables.add(this.partner);

				if (this.partner.contacts.size() > 0) {

					for (Object j : this.partner.contacts) {

						Particle dep1 = (Particle) j;
						movables.add(dep1);
					}
				} else {
					return movables;
				}
			} else if (this.host.kind != 3 && this.kind == 3 && this.partner != null) {
				newPos = (this.context.getMode() == 1) ? offsetPoint(li, position, 180)
						: stepPoint(pairedIndex(li), position, -1, 1);
				this.partner.setPosition(newPos, true);

				// partners.get(2) is added to the list without being moved, before the partner.
				movables.add((Particle) this.partners.get(2));
				movables.add(this.partner);

				if (this.partner.contacts.size() > 0) {

					for (Object j : this.partner.contacts) {

						Particle dep1 = (Particle) j;
						movables.add(dep1);
					}
				} else {
					return movables;
				}
			}
		}

		return movables;
	}
}
