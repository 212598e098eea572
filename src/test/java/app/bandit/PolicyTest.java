/*
 * Tests Exp3Policy weight updates and arm choice with excluded arms, WeightedSampler's check on
 * negative weights, and a playout in which no node has a valid arm.
 */
package app.bandit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import unnamed.GarnPipeline;

public class PolicyTest
{
	@Test
	public void updateWeightScalesTheScoreBetweenItsBounds()
	{
		Exp3Policy policy = new Exp3Policy(0, 4);
		policy.initWeights();
		double gamma = policy.gamma;

		// Each arm has probability 1/4, so the weight grows by exp(gamma * reward).
		policy.updateWeight(5, 0, 1, 10, 0);
		assertEquals(Math.exp(gamma * 0.5), policy.weights[0], 1e-12);
		// With equal bounds of 3 the reward is 0.99, and the infinite score below counts as a
		// reward of 1.
		policy.updateWeight(3, 1, 1, 3, 3);
		assertEquals(Math.exp(gamma * 0.99), policy.weights[1], 1e-12);
		policy.updateWeight(Double.POSITIVE_INFINITY, 2, 1, 10, 0);
		assertEquals(Math.exp(gamma), policy.weights[2], 1e-12);

		policy.probabilities[3] = 1e-300;
		policy.updateWeight(10, 3, 1, 10, 0);
		assertEquals(Double.MAX_VALUE - 4, policy.weights[3], 0);
	}

	@Test
	public void armChoicesKeepOutExcludedArms()
	{
		Exp3Policy policy = new Exp3Policy(0, 4);
		policy.initWeights();

		policy.probabilities = new double[] { 0.1, 0.4, 0.4, 0.1 };
		// Arms 1 and 2 tie at 0.4 and the later one wins; excluding "2", given as a string, leaves
		// arm 1.
		assertEquals(2, policy.greedyArm(new ArrayList()));
		assertEquals(1, policy.greedyArm(new ArrayList(Arrays.asList("2"))));

		ArrayList excluded = new ArrayList(Arrays.asList("0", "1", "3"));
		// With three of four arms excluded, every one of the 200 draws lands on arm 2.
		for (int i = 0; i < 200; i++)
			assertEquals(2, policy.sampleArm(excluded, i));

		try {
			WeightedSampler.sampleIndex(new double[] { 0.5, -0.1 });
			fail("a negative weight was taken");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("-0.1"));
		}
	}

	@Test
	public void aPlayoutWhoseNodesHaveNoFreeArmKeepsTheirArmsAndEnds()
	{
		LoopBuilder loops = ParticleTest.builder("((((....))))..((((....))))", new GarnPipeline());
		loops.buildLoops("", true);
		GameBase game = new GameBase() {};
		game.nodes = loops.attachParams(new GarnPipeline());
		// with no length every move lands on the root, so no arm is free
		for (Particle p : game.nodes)
		{
			p.length = p.scale = 0;
			p.arm = 5;
		}

		// runPlayout returns instead of looping, and leaves each preset arm of 5 unchanged.
		game.runPlayout();
		for (Particle p : game.nodes)
			assertEquals(5, p.arm);
	}
}
