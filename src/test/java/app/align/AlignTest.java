package app.align;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Point3d;

import org.junit.Test;

public class AlignTest
{
	@Test
	public void kabschRmsdOfAScaledCloudIsItsSpreadAndAnUnreadableFileIsEmpty()
	{
		double[][] xyz = { { 0, 0, 0 }, { 4, 0, 0 }, { 0, 3, 0 }, { 0, 0, 5 }, { 2, 2, 2 } };
		Point3d[] reference = new Point3d[xyz.length];
		Point3d[] doubled = new Point3d[xyz.length];
		for (int i = 0; i < xyz.length; i++)
		{
			reference[i] = new Point3d(xyz[i]);
			doubled[i] = new Point3d(2 * xyz[i][0] + 1, 2 * xyz[i][1], 2 * xyz[i][2] - 3);
		}

		KabschAligner aligner = new KabschAligner(reference, doubled);
		aligner.align();

		// The best rotation of a scaled copy is none; what is left is the cloud's own spread
		// around its centroid (1.2, 1.0, 1.4): sqrt(40 / 5).
		assertEquals(Math.sqrt(8), aligner.getRmsd(), 1e-9);

		assertEquals(0.0, new PointCloudAligner().maxDistance("no-such-cloud.csv"), 0.0);
	}
}
