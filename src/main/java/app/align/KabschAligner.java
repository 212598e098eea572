package app.align;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

import javax.vecmath.Point3d;

/**
 * Finds the rotation that best superimposes moving onto reference and reports the RMSD; align
 * centers both input arrays in place.
 */
public final class KabschAligner
{
	private         int     atomCount;
	/**
	 * Stays -1 until align has run.
	 */
	private         double  rmsdValue    = -1.0;
	private         Point3d centroidA; //centriod of one point set
	private         Point3d centroidB; //centroid of other point set
	private         double[] weights;
	private         double[] weightsA;
	private         double[] weightsB;
	private         double[][] rotation;
	
	public          Point3d[]   reference;
	public          Point3d[]   moving;
	public          Point3d[]   aligned;
	
	
	private static double[] uniformWeights(Point3d [] pts)
	{
		double[] weights = new double[pts.length];
		for(int i = 0; i < pts.length; i++)
		{
			weights[i] = 1;
		}
		
		return weights;
	}

	//weighted average of points
	private static Point3d weightedCentroid(Point3d[] pts, double[] weights)
	{
		double totalWeight = 0.0;
		double totalX = 0.0;
		double totalY = 0.0;
		double totalZ = 0.0;

		for(int i = 0; i < pts.length; i++)
		{
			totalX += weights[i] * pts[i].x;
			totalY += weights[i] * pts[i].y;
			totalZ += weights[i] * pts[i].z;
			totalWeight += weights[i];
		}
		

		// get centroid
		double x = totalX / totalWeight;
		double y = totalY / totalWeight;
		double z = totalZ / totalWeight;

		Point3d centroid = new Point3d(x, y, z);

		return centroid;
	}

	
	public KabschAligner(Point3d[] reference,Point3d[] moving)
	{
		if(reference.length != moving.length)
		{
			throw new IllegalArgumentException("The Atom[]'s being aligned must have the same numebr of atoms");
		}
		
		atomCount = reference.length;

		this.reference = reference;
		this.moving    = moving;
		
		weights = new double[atomCount];
		
		weightsA = uniformWeights(reference);
		weightsB = uniformWeights(moving);
		
		for ( int i = 0; i < atomCount; i++)
		{
			weights[i] = 1.0;
		}
	
	}
	
	public final void align()
	{
	
		centroidA = new Point3d();
		centroidB = new Point3d();
		
		int i;
		centroidA = weightedCentroid(reference, weightsA);
		centroidB = weightedCentroid(moving, weightsB);
		
		// step 0: center the points on the origin
		for(i = 0; i < atomCount; i++)
		{
			// This changes the caller's Point3d objects, not copies of them.
			reference[i].x -= centroidA.x;
			reference[i].y -= centroidA.y;
			reference[i].z -= centroidA.z;
			
			moving[i].x -= centroidB.x;
			moving[i].y -= centroidB.y;
			moving[i].z -= centroidB.z;
		}
		
		double[][] covariance = new double[3][3];
		
		//set weights to 1
		for ( i = 0; i < atomCount; i++)
		{
			weights[i] = 1.0;
		}
	
		
		// build the covariance matrix
		for ( i = 0; i < atomCount; i++)
		{
			// Entry [a][b] sums reference coordinate a times moving coordinate b.
			covariance[0][0] += reference[i].x * moving[i].x * weights[i];
			covariance[0][1] += reference[i].x * moving[i].y * weights[i];
			covariance[0][2] += reference[i].x * moving[i].z * weights[i];
			covariance[1][0] += reference[i].y * moving[i].x * weights[i];
			covariance[1][1] += reference[i].y * moving[i].y * weights[i];
			covariance[1][2] += reference[i].y * moving[i].z * weights[i];
			covariance[2][0] += reference[i].z * moving[i].x * weights[i];
			covariance[2][1] += reference[i].z * moving[i].y * weights[i];
			covariance[2][2] += reference[i].z * moving[i].z * weights[i];
		}
		
		
		
		// do an eigenvector analysis on the matrix
		// N = K * K^T
		Matrix aijmatrix = new Matrix(covariance);
		
		double[][] transpose = aijmatrix.transpose().getArray();
		
		// N is symmetric, so its eigenvalues are real and non-negative.
		double[][] nmatrix = aijmatrix.times(new Matrix(transpose)).getArray();
		double eval[];
		double evec[][];
		
		// note that eigenvalues are in increasing order and the eigenvectors are arrange accordingly.
		EigenvalueDecomposition edecomp = new Matrix(nmatrix).eig();
		eval = edecomp.getRealEigenvalues();
		evec = edecomp.getV().getArray();
		
		
		// rearrange the ev so its in decreasing order
		double temp = eval[2];
		// Swapping entries 0 and 2 turns ascending order into descending; the middle value stays
		// where it is.
		eval[2] = eval[0];
		eval[0] = temp;
		
		//now rearrange the eigenvectors
		for(i = 0; i < 3; i++)
		{
			temp = evec[i][2];
			evec[i][2] = evec[i][0];
			evec[i][0] = temp;
		}
		
		// final step for the vectors
		evec[0][2] = evec[1][0] * evec[2][1] - evec[1][1] * evec[2][0];
		evec[1][2] = evec[0][1] * evec[2][0] - evec[0][0] * evec[2][1];
		evec[2][2] = evec[0][0] * evec[1][1] - evec[0][1] * evec[1][0];

		//generate the u Matrix
		double[][] umatrix = new double[3][3];
		for(i= 0; i< 3; i++)
		{
			for(int j = 0; j < 3; j++)
			{
				for(int k = 0; k < 3; k++)
				{
					umatrix[i][j] += transpose[i][k]*evec[k][j];
				}
				// A zero eigenvalue, as with coplanar points, makes this column NaN or infinite;
				// the third column is replaced below either way.
				umatrix[i][j] = umatrix[i][j]/Math.sqrt(eval[j]);
			}
		}
		
		// normalize the first two columns of U
		double normg0 = 0;
		double normg1 = 0;
		for(i = 0; i < 3; i++)
		{
			normg0 += umatrix[i][0]*umatrix[i][0];
			normg1 += umatrix[i][1]*umatrix[i][1];    
		}
		
		normg0 = Math.sqrt(normg0);
		normg1 = Math.sqrt(normg1);
		
		for ( i = 0 ; i < 3; i++)
		{
			umatrix[i][0] = umatrix[i][0]/normg0;
			umatrix[i][1] = umatrix[i][1]/normg1;
		}
		
		// create the last vector in the U matrix
		umatrix[0][2] = umatrix[1][0] * umatrix[2][1] - umatrix[1][1]*umatrix[2][0];
		umatrix[1][2] = umatrix[0][1] * umatrix[2][0] - umatrix[0][0]*umatrix[2][1];
		umatrix[2][2] = umatrix[0][0] * umatrix[1][1] - umatrix[0][1]*umatrix[1][0];
		
		// solve for the unitary matrix
		
		double [][] unitMatrix = new double[3][3];
		for ( i= 0; i< 3; i++)
		{
			for ( int j = 0; j < 3; j++)
			{
				for(int k = 0; k < 3; k++)
				{
					// This forms U times V transposed, because evec[j][k] is entry [k][j] of V
					// transposed.
					unitMatrix[i][j] += umatrix[i][k]*evec[j][k];
				}
			}
		}
		
		// transpose the rotation matrix and put it in the global
		this.rotation = new double[3][3];
		
		for ( i = 0; i < 3; i++)
		{
			for ( int j = 0; j < 3; j++)
			{
				rotation[i][j] = unitMatrix[j][i];
			}
		}
		
		// make the aligned value
		aligned = new Point3d[atomCount];
		for ( i = 0; i < atomCount; i ++)
		{
			// Aligned holds new points, rotation times the centered moving coordinates; moving
			// itself is left centered but not rotated.
			aligned[i] = new Point3d(rotation[0][0]*moving[i].x + rotation[0][1]*moving[i].y + rotation[0][2]*moving[i].z,
									 rotation[1][0]*moving[i].x + rotation[1][1]*moving[i].y + rotation[1][2]*moving[i].z,
									 rotation[2][0]*moving[i].x + rotation[2][1]*moving[i].y + rotation[2][2]*moving[i].z );
		}
		
		//and solve for the rmsd between aligned and the original coordinates
		
		double msd = 0.0;
		
		for ( i = 0; i < atomCount; i ++)
		{
			msd+= (reference[i].x - aligned[i].x)*(reference[i].x - aligned[i].x) +
				  (reference[i].y - aligned[i].y)*(reference[i].y - aligned[i].y) +
				  (reference[i].z - aligned[i].z)*(reference[i].z - aligned[i].z);
		}
		
		// RMSD is the square root of the mean squared distance, e.g. two points off by 3 and 4
		// give sqrt((9+16)/2), about 3.54.
		rmsdValue = msd/atomCount;
		
		rmsdValue = Math.sqrt(rmsdValue);
	
	}
	
	/**
	 * Returns -1 if align has not been called.
	 */
	public final double getRmsd()
	{
		return rmsdValue;
	}
	

}
