/*
 * Checks how LoopBuilder links particles for several dot-bracket structures, how attachParams
 * sizes each particle's policy, and Particle's point geometry and length rules. links renders each
 * particle as index=kind:parent:host, so a whole tree is compared as one string.
 */
package app.bandit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Point3d;

import org.junit.Test;

import unnamed.GarnPipeline;

public class ParticleTest
{
	static LoopBuilder builder(String structure, GarnPipeline params)
	{
		// replaceAll takes a regex, so "." matches every character and the sequence is all G, as
		// long as the structure.
		return new LoopBuilder("t", structure.replaceAll(".", "G"), structure, params);
	}

	// "kind:parent:host" for each particle, by index, in build order
	static String links(Particle[] loops)
	{
		String s = "";
		for (Particle p : loops)
			s += p.index + "=" + p.kind + ":" + (p.parent == null ? "-" : p.parent.index) + ":"
					+ (p.host == null ? "-" : p.host.index) + " ";
		return s.trim();
	}

	@Test
	public void buildLoopsLinksHairpinJunctionsAndSplitHelices()
	{
		GarnPipeline params = new GarnPipeline();

		assertEquals("0=0:-:1 1=1:0:-", links(builder("((((....))))", params).buildLoops("", true)));

		// Array order is build order, so the root particle 0 comes last here, and its parent 1 is
		// the first junction particle.
		assertEquals("1=3:0:2 2=3:1:3 3=0:2:4 4=1:3:- 5=0:1:6 6=1:5:- 0=0:1:-",
				links(builder("((((..((((....))))..((((....))))..))))", params).buildLoops("", true)));

		Particle[] clover = builder("(((((..((((....))))..((((....))))..((((....))))..)))))", params).buildLoops("", true);
		assertEquals("1=4:0:3 2=4:0:9 3=4:1:7 4=4:1:5 5=0:4:6 6=1:5:- 7=0:3:8 8=1:7:- 9=0:2:10 10=1:9:- 0=0:1:-",
				links(clover));
		assertTrue(clover[0].contacts.contains(clover[1]) && clover[1].contacts.contains(clover[0]));
		assertTrue(clover[2].contacts.contains(clover[3]) && clover[3].contacts.contains(clover[2]));

		// the last three slots of a five-way junction touch each other, none itself
		Particle[] five = builder("((..((....))..((....))..((....))..((....))..))", params).buildLoops("", true);
		String touches = "";
		for (Particle p : five)
			for (Particle q : p.contacts)
				touches += p.index + ">" + q.index + " ";
		// Particles 1 and 2 touch only each other, while 3, 4 and 5 each touch the other two,
		// which gives eight entries.
		assertEquals("1>2 2>1 3>4 3>5 4>3 4>5 5>3 5>4", touches.trim());

		// 26 helix positions are more than 2 * helixMax (12): copies with tiers 0, 1 and 2
		Particle[] stem = builder("(((((((((((((....)))))))))))))", params).buildLoops("", true);
		assertEquals("0=0:-:1 1=0:0:2 2=0:1:3 3=1:2:-", links(stem));
		for (int i = 0; i < 3; i++)
			assertEquals(i, stem[i].tier);
	}

	@Test
	public void attachParamsGivesTwelveArmsOrTheTableRow() throws Exception
	{
		Constructor<GarnPipeline> c = GarnPipeline.class.getDeclaredConstructor(int.class, int.class, double.class,
				int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class);
		// setAccessible lets the test call this eleven-argument constructor even if it is not
		// public.
		c.setAccessible(true);
		GarnPipeline refined = c.newInstance(1, 0, 10.0, 1, 1, 0, 1, 0, 0, 0, 1);

		// as in a game's second build, the root is the hairpin's last particle
		LoopBuilder hairpin = builder("((((....))))", refined);
		// Unlike the default hairpin build at the top, each particle here names the other as
		// parent and neither has a host.
		assertEquals("1=1:0:- 0=0:1:-", links(hairpin.buildLoops("", true)));

		for (Particle p : hairpin.attachParams(new GarnPipeline()))
			assertEquals(12, p.policy.armCount);
		for (Particle p : hairpin.attachParams(refined))
		{
			// With the refined settings the arm count is the length of the table row chosen by the
			// particle's variant.
			assertEquals(p.table[p.variant].length, p.armCount);
			assertEquals(p.armCount, p.policy.armCount);
			// Clearing the policy makes the next loop fail with a NullPointerException unless
			// attachParams sets a policy again.
			p.policy = null;
		}
		for (Particle p : hairpin.attachParams(refined))
			assertEquals(p.armCount, p.policy.armCount);
	}

	@Test
	public void stepPointMovesByTheLengthAndPairedIndexStepsBack()
	{
		Particle p = new Particle();
		Point3d start = new Point3d(1, 2, 3);
		for (int k = 0; k < 12; k++)
		{
			Point3d there = p.stepPoint(k, start, 2.5, 1);
			assertEquals(2.5, there.distance(start), 1e-12);
			// Stepping back along pairedIndex(k) from the reached point returns to the start, so
			// each of the 12 arms has an opposite arm.
			assertEquals(0.0, p.stepPoint(Molecule.pairedIndex(k), there, 2.5, 1).distance(start), 1e-12);
		}
	}

	@Test
	public void layoutVerticesStandApartAtTheLength()
	{
		Particle p = new Particle();
		Point3d start = new Point3d(1, 2, 3);
		ArrayList<Point3d> seen = new ArrayList<>();
		// Thirty vertices, 12 to 41, are checked: each lies exactly 3.0 from the start and none
		// coincides with an earlier one.
		for (int vertex = 12; vertex < 42; vertex++)
		{
			Point3d there = p.vertexPosition(vertex, start, 3.0);
			assertEquals(3.0, there.distance(start), 1e-9);
			for (Point3d other : seen)
				assertTrue("vertex " + vertex, there.distance(other) > 1e-9);
			seen.add(there);
		}
	}

	@Test
	public void helicesShorterThanTheSequenceLengthWeighOne()
	{
		Particle shortHelix = new Particle(new ArrayList(Arrays.asList(1, 2, 3, 4)), 0, 0, 0, 0, 0, 0, 0);
		Particle longHelix = new Particle(new ArrayList(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8)), 0, 0, 0, 0, 0, 0, 0);
		shortHelix.context = longHelix.context = new GarnPipeline();

		// Four positions give 5.6 and eight give 11.2, which is 1.4 per position in both cases.
		shortHelix.recalculateLength();
		longHelix.recalculateLength();
		assertEquals(5.6, shortHelix.length, 0);
		assertEquals(11.2, longHelix.length, 0);

		// a later copy of a split helix weighs one below tier * 10 + 5 positions
		longHelix.parent = shortHelix;
		longHelix.tier = 1;
		longHelix.recalculateLength();
		assertEquals(5.6, longHelix.length, 0);
	}
}
