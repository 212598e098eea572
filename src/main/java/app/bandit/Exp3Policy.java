/*
 * Keeps an EXP3 weight per arm for one player and turns the weights into a sampling distribution
 * that mixes normalized weights with a uniform share gamma. initWeights must run after the
 * constructor and before sampleArm or updateWeight, because only it creates the weights and sets
 * gamma. sampleArm refreshes the probabilities, and updateWeight then scales the played arm's
 * weight by its reward divided by that probability.
 */
package app.bandit;

import java.util.ArrayList;

/**
 * Классический EXP3 для одного игрока.
 */
public final class Exp3Policy 
{
	int player;
	int armCount;

	public double[] rewards;
	public int[] pulls;
	
	public double[] probabilities;
	public double[] cumulative;
	double[] weights;
	double gamma;

	// конструктор
	public Exp3Policy(int player, int armCount) 
	{
		this.player = player;
		this.armCount = armCount;

		this.pulls = new int[armCount];
		this.rewards = new double[armCount];

		for (int i = 0; i < armCount; i++) {
			this.pulls[i] = 1;
			this.rewards[i] = 0;
		}

		this.probabilities = new double[armCount];
		for (int i = 0; i < armCount; i++) {
			this.probabilities[i] = 1.0 / armCount;
		}
	}

	/**
	 * Needs at least one arm outside excluded, which holds arm numbers as strings, because it
	 * redraws until it lands on such an arm.
	 */
	public final int sampleArm(ArrayList excluded, int trial) 
	{
		int selected = -1;

		double sum = 0;
		for (int i = 0; i < armCount; i++)
			sum += weights[i];

		for (int i = 0; i < armCount; i++)
			probabilities[i] = (1.0 - gamma)
					* (weights[i] / sum) + (gamma / armCount);

		while (selected == -1 || excluded.contains(String.valueOf(selected)))
			selected = WeightedSampler.sampleIndex(probabilities);

		return selected;
	}

	public final int greedyArm(ArrayList excluded) 
	{
		int best = 0;
		double bestWeight = 0.0;

		for (int i = 0; i < armCount; i++) {
			// The >= test hands ties to the later arm; if every arm is excluded the result stays
			// 0.
			if (probabilities[i] >= bestWeight) {
				if (!excluded.contains(String.valueOf(i))) {
					bestWeight = probabilities[i];
					best = i;
				}
			}
		}
		return best;
	}

	public final double updateWeight(double score, int arm, int step,
			double scoreMax, double scoreMin) 
	{
		double reward;
		// Scales the score into the range 0 to 1, so a score of 5 with bounds 0 and 10 gives 0.5.
		if (scoreMin != scoreMax)
			reward = (score - scoreMin)
					/ (scoreMax - scoreMin);
		else
			reward = 0.99;

		if(Double.isInfinite(score))
			reward = 1.0;

		if(Double.isNaN(reward))
			reward = 0.0;

		pulls[arm]++;

		// Importance-weighted reward: with reward 0.5, p 0.25, gamma 0.04 and four arms, the
		// estimate is 2 and the weight factor is exp(0.02), about 1.02.
		double estimate = reward / probabilities[arm];
		weights[arm] *= Math.exp((gamma * estimate) / armCount);

		if (Double.isInfinite(weights[arm]))
			weights[arm] = Double.MAX_VALUE - armCount;

		return probabilities[arm];
	}

	public final void initWeights() 
	{
		weights = new double[armCount];
		cumulative = new double[armCount];
		for (int i = 0; i < armCount; i++) {
			weights[i] = 1.0;
			cumulative[i] = 0;
		}
		// For four arms gamma is about sqrt(5.545/3436.6), roughly 0.04; one arm gives 0 because
		// log 1 is 0.
		gamma = Math.min(1.0, Math.sqrt(armCount
				* Math.log(armCount) / ((Math.exp(1.0) - 1.0) * 2000)));
	}
}
