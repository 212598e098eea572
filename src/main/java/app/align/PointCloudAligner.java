package app.align;

import app.bandit.Particle;
import app.bandit.Geometry;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import javax.vecmath.Point3d;

/** This class compares 2 different point Cloud with the same number of particles
 */
public final class PointCloudAligner extends Geometry
{

	/** the RMSD **/
	public double rmsd;
	
    /** the Kabsch aligner aligning the two x,y,z clouds **/
	private KabschAligner aligner;
	
	/**Point3d cloud 1 **/
	private Point3d[] points1;
	
	/**Point3d cloud 2 **/
	private Point3d[] points2;
	
	/** upper cutoff to check the difference of neighbours **/
	private double upperCutoff = 45;
	
	/** lower cutoff to check the difference of neighbours **/
	private double lowerCutoff = 16;
	
	public PointCloudAligner() {}
	
	/**
	 * Both files must hold the same number of points; the second cloud is aligned onto the first
	 * and the RMSD kept.
	 */
	public PointCloudAligner(String referenceFile, String movingFile)
	{
		this.points1 	= readPoints(referenceFile);
		this.points2  	= readPoints(movingFile);
		
		this.aligner = new KabschAligner(points1, points2);
		
		// The aligner holds these same arrays and centers them in place during align, so
		// afterwards points1 and points2 hold centered coordinates.
		this.points1 = this.aligner.reference;
		this.points2 = this.aligner.moving;
		
		this.aligner.align();
		this.rmsd = aligner.getRmsd();
	}
	
	
	//The maximal distance between two particles
	public final double maxDistance(String fileName)
	{
		this.points1 	= readPoints(fileName);
		double max = 0;
		for(int i = 0; i<points1.length; i++)
		{
			for(int j = 0; j<points1.length; j++)
			{
				double dist = 0;
				if((dist=this.distance(points1[i],points1[j])) > max)
					max=dist;
			}
		}
		return max;
	}	
	
	//The distance between two points
	@Override
	public final double distance(Point3d p1, Point3d p2)
	{
		return Math.sqrt(Math.pow(Math.abs(p1.x-p2.x),2)+Math.pow(Math.abs(p1.y-p2.y),2)+Math.pow(Math.abs(p1.z-p2.z),2));

	}
	
	public PointCloudAligner(String referenceFile, Particle[] particles)
	{
		this.points1 	= readPoints(referenceFile);		
		
		//convert the particles to Point3d
		Point3d[] coord = new Point3d[particles.length];
		for(int i=0; i<particles.length; i++)
		{
			Particle particle = particles[i];
			// The particles' own Point3d objects are shared, not copied, so align also shifts the
			// particle positions onto their centroid.
			coord[i] = particle.position;
		}		
		
		this.points2  	= coord;
		
		this.aligner = new KabschAligner(points1, points2);
		
		this.points1 = this.aligner.reference;
		this.points2 = this.aligner.moving;
		
		this.aligner.align();
		this.rmsd = aligner.getRmsd();
		
		//Now take the rotated results
		this.points1 = this.aligner.reference;
		this.points2 = this.aligner.aligned;
		
		//Classify the pairwise distances of cloud 1
		int[][] close1 = new int[this.points1.length][this.points1.length];
		//Go through cloud 1
		for (int i = 1; i < this.points1.length; i++)
		{
			for(int j = 0; j < i; j++)
			{
				// Code 2 means strictly between 16 and 45, 1 means 45 or more, and 0 means 16 or
				// less; only the lower triangle j < i is filled.
				if(this.points1[i].distance(this.points1[j])<this.upperCutoff && this.points1[i].distance(this.points1[j])>this.lowerCutoff)
					close1[i][j] = 2;
				else if(this.points1[i].distance(this.points1[j])>this.lowerCutoff)
					close1[i][j] = 1;
			}
		}
		
		//Pairwise distances of cloud 2 (results are not used)
		for (int i = 1; i < this.points2.length; i++)
		{
			for(int j = 0; j < i; j++)
			{
				this.points2[i].distance(this.points2[j]);
			}
		}
		
	}
	
		
	
	// reads a point cloud from a ';'-separated file: the first line holds the count,
	// every further line one point with its coordinates in columns 1 to 3
	private static Point3d[] readPoints(String fileName)
	{
		// An unreadable file leaves this empty array.
		Point3d[] points = new Point3d[0];
		
		try (BufferedReader ld = new BufferedReader(new FileReader(fileName)))
		{
			int ind = 0;
			int cpt = 0;
			while(ld.ready())
			{
				if(cpt == 0)
				{
					String line = ld.readLine();
					String[] data = line.split(";");
					// The first field of the first line sets the array size; if fewer data lines
					// follow, the remaining entries stay null.
					points = new Point3d[Integer.valueOf(data[0]).intValue()];				}
				else
				{
					String line = ld.readLine();
					String[] data = line.split(";");
		        	// Column 0 is skipped; x, y and z are read from columns 1 to 3.
		        	points[ind] = new Point3d(Double.valueOf(data[1]).doubleValue(),
                            						Double.valueOf(data[2]).doubleValue(),
													Double.valueOf(data[3]).doubleValue());
		        	ind++;
				}
				cpt++;
			}
			ld.close();
		}catch(NullPointerException npe)
		{System.out.println("Erreur : pointeur null");
		}catch(IOException ioe)
		{System.out.println("Probleme d'IO sur : "+fileName);
		}
		
		return points;
	}
}
