/*
 * Checks that PairPotential is symmetric in its two particles, never negative for types 0 and 3
 * and zero for type 7, and that CsvWriter names, orders and appends its result files.
 */
package app.bandit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.vecmath.Point3d;

import org.junit.Test;

public class ScoreAndFileTest
{
	@Test
	public void pairEnergyIsSymmetricClampedAndZeroForUnknownTypes()
	{
		PairPotential potential = new PairPotential();
		Particle a = new Particle(new Point3d(0, 0, 0));
		Particle b = new Particle(new Point3d(0, 0, 0));
		// Each pair of variants 0 to 5 is tried at five distances along the x axis, for types 0 to
		// 6.
		for (double r : new double[] { 3, 15, 22, 30, 60 })
		{
			b.setPosition(new Point3d(r, 0, 0), false);
			for (a.variant = 0; a.variant < 6; a.variant++)
			{
				for (b.variant = 0; b.variant < 6; b.variant++)
				{
					for (int type = 0; type < 7; type++)
						assertEquals(potential.pairEnergy(a, b, type), potential.pairEnergy(b, a, type), 0);
					assertTrue(potential.pairEnergy(a, b, 0) >= 0);
					assertTrue(potential.pairEnergy(a, b, 3) >= 0);
					assertEquals(0.0, potential.pairEnergy(a, b, 7), 0);
				}
			}
		}
	}

	@Test
	public void csvWriterTagsOrdersAndAppends() throws IOException
	{
		Particle helix = new Particle(new Point3d(3, 4, 0));
		helix.index = 1;
		helix.kind = 0;
		Particle loop = new Particle(new Point3d(0, 0, 0));
		loop.index = 0;
		loop.kind = 1;
		helix.parent = loop;
		Particle[] nodes = { helix, loop };
		CsvWriter writer = new CsvWriter();

		// A "-1" stamp gives a name with no extension; rows come in index order, so loop J0
		// precedes helix H1 though it is second in the array.
		assertEquals("out_csvtest", writer.writeResultFile("csvtest", "-1", nodes, "out.pdb"));
		assertEquals(Arrays.asList("2;", "J0;0.0;0.0;0.0;null;", "H1;3.0;4.0;0.0;J0;"),
				Files.readAllLines(Paths.get("out_csvtest")));
		assertEquals("out_csvtest_7.csv", writer.writeResultFile("csvtest", "7", nodes, "out"));

		// Deleting the summary first makes both appended lines come from this run; 5.0 equals the
		// distance between the two nodes.
		Files.deleteIfExists(Paths.get("csvtest_out.csv"));
		writer.appendRmsdSummary("csvtest", 1.5, "7", nodes);
		writer.appendRmsdSummary("csvtest", 2.5, "8", nodes);
		assertEquals(Arrays.asList("7;1.5;5.0;", "8;2.5;5.0;"), Files.readAllLines(Paths.get("csvtest_out.csv")));
	}
}
