package app.bandit;

import java.util.ArrayList;

import unnamed.GarnPipeline;

/**
 * Базовый класс игры.
 * Содержит общую логику ходов и обновления наград.
 */
public abstract class GameBase
{
	protected Particle[] nodes;

	protected GarnPipeline params;

	protected int stepCount = 0;
	protected int convergedCount = 0;
	
	protected int status = 1;
	protected String name;
	protected int budget = 0;
	protected String label;
	protected ArrayList candidates;
 
	/**
	 * Инициализация игры.
	 */
	protected final void startGame(Particle[] initial, GarnPipeline params, String game, LoopBuilder loops, String param)
	{
		this.name = game;
		this.params = params;
		// Step budget scales with node count, e.g. 50 nodes with threshold 40 give 2000 steps.
		budget = (int) (initial.length * this.params.getThreshold());
		this.label = param;
		nodes = initial;
		// The working nodes come from attachParams. The initial array only sizes the budget.
		nodes = loops.attachParams(this.params);
			
		System.out.println("Launch the game for " + this.name + ", game :" + this.params.getIndexLabel());
	}
	
	/** Resets the convergence count and rewards each node's current arm with its minimum score. */
	private void penalize(int step) {
		convergedCount = 0;
		
		for (Molecule node : nodes) {
			if (node.policy.player < 2) {
				// The score passed is scoreMin, which is also the minimum bound. Unless the bounds
				// are equal the reward is 0 and exp(0) leaves the weight unchanged.
				node.policy.updateWeight(node.scoreMin, node.arm, step, node.scoreMax, node.scoreMin);
			}
		}
	}

	/**
	 * Calculates rewards using potentials and updates agent weights.
	 */
	protected final void updateRewards(int step) {
		
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i].host != null) {
				Particle node = nodes[i];
				double localMax = 0.0;

				node.score = 0;
				double energy = 0;

				for (int j = 0; j < nodes.length; j++) {
					if (nodes[j] != null && nodes[j] != node) {
						// Pairs closer than 0.02 in distance add no energy.
						if (node.distance(nodes[j].position, node.position) > 0.02) {
							if (node.context.getOffset() == 1 && node.kind == 0 && nodes[j].kind == 0) {							
								energy += 0;
							} else {
								// Offset 2 tracks the largest single pair energy. Other offsets
								// sum over all pairs.
								if (node.context.getOffset() == 2) {
									energy = new PairPotential().pairEnergy(node, nodes[j], node.context.getCategory());
									if (energy > localMax)
										localMax = energy;
								} else {
									energy += new PairPotential().pairEnergy(node, nodes[j], node.context.getCategory());
								}
							}
						}
					}
				}

				node.score = energy;

				if (node.context.getOffset() == 2)
					node.score = localMax;

				// For player 1 the score set above is negated.
				if (node.policy.player == 1) {
					node.score = -node.score;
				}

				// The bounds must absorb the current score before updateWeight so the normalized
				// reward stays within [0,1].
				nodes[i].scoreMax = Math.max(nodes[i].score, nodes[i].scoreMax);
				nodes[i].scoreMin = Math.min(nodes[i].score, nodes[i].scoreMin);
					
				nodes[i].policy.updateWeight(nodes[i].score, nodes[i].arm,
							step, nodes[i].scoreMax, nodes[i].scoreMin);

				// A node counts as converged once its current arm holds over 0.9 probability.
				if (nodes[i].policy.probabilities[nodes[i].arm] > 0.9) {
					convergedCount++;
				}
			}
		}
	}

	/**
	 * Builds the order: the root, its contacts, then each root child of a different kind that
	 * is not the root's host, plus its contacts. Also moves those children next to the root.
	 * at_root is 1 only while no collected node has the root as parent.
	 */
	protected final ArrayList collectOrder() {
		ArrayList indices = new ArrayList();
		int at_root;

		indices.add(nodes[0]);

		if (nodes[0].contacts.size() > 0) {
			for (Particle node : (ArrayList<Particle>) nodes[0].contacts) {
				indices.add(node);
			}
		}
		
		for (int i = 1; i < nodes.length; i++) {
			if (nodes[i].parent == nodes[0] && nodes[i].kind != nodes[0].kind && nodes[0].host != nodes[i]) {
				at_root = 1;
				for (Particle c : (ArrayList<Particle>) indices) {
					if (c.parent == nodes[0]) {
						at_root = 0;
						break;
					}
				}
							
				double rootDirectionOffset = nodes[i].computeSeparation(nodes[0], nodes[i]);
				nodes[i].setPosition(nodes[0].stepPoint(at_root, nodes[0].position, rootDirectionOffset, 1.0), true);
			
				indices.add(nodes[i]);
				for (Particle c : (ArrayList<Particle>) nodes[i].contacts) {
					indices.add(c);
				}
			}
		}
		
		return indices;
	}

	// plays one move for every hosted node; returns -1 as soon as a node finds no move
	protected final int playMove(ArrayList boundsIndices) {
		int found = 0;
		ArrayList indices = new ArrayList();
		int previousArm;
		int choose = 0;
		
		// Works on a copy so the caller's list object is not replaced.
		for (Particle c : (ArrayList<Particle>) boundsIndices) {
			indices.add(c);
		}

		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i].host == null)
				continue;
			
			Particle node = nodes[i];
			
			previousArm = nodes[i].arm;

			found = nodes[i].findNextIndex(nodes, stepCount, choose, indices);
			indices = nodes[i].collectNeighbors(indices, 0);

			if (found == -1) {
				penalize(stepCount);
				node.arm = previousArm;
				return -1;
			}
		}

		return 1;
	}

	/**
	 * A node with no free arm triggers penalize and keeps its current arm. Rewards update once at
	 * the end.
	 */
	protected final void runPlayout() {
		ArrayList boundsIndices = new ArrayList();

		boundsIndices.add(nodes[0]);

		int at_root;
		if (nodes[0].contacts.size() > 0) {
			for (Particle node : (ArrayList<Particle>) nodes[0].contacts) {
				boundsIndices.add(node);
			}
		}
		
		for (int i = 1; i < nodes.length; i++) {
			if (nodes[i].parent == nodes[0] && nodes[i].kind != nodes[0].kind && nodes[0].host != nodes[i]) {
				at_root = 1;
				for (Particle c : (ArrayList<Particle>) boundsIndices) {
					if (c.parent == nodes[0]) {
						at_root = 0;
						break;
					}
				}
							
				double rootDirectionOffset = nodes[i].computeSeparation(nodes[0], nodes[i]);
				nodes[i].setPosition(nodes[0].stepPoint(at_root, nodes[0].position, rootDirectionOffset, 1.0), true);
			
				boundsIndices.add(nodes[i]);
				for (Particle c : (ArrayList<Particle>) nodes[i].contacts) {
					boundsIndices.add(c);
				}
			}
		}

		int previousArm;
		int idx;
		int found = 0;

		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i].host == null)
				continue;
			
			Particle node = nodes[i];
			
			previousArm = nodes[i].arm;
			node.excludedArms = new ArrayList();
			
			if (node.parent != null)
				node.fillValidIndices(boundsIndices);

			int orig = node.arm;
			
			// the current arm is kept; -1 marks a node with no free arm left
			if (node.excludedArms.size() < node.armCount) {
				idx = node.policy.greedyArm(node.excludedArms);
				node.arm = idx;
				node.arm = orig;
				idx = node.arm;
			} else {
				idx = -1;
			}

			found = idx;
			boundsIndices = nodes[i].collectNeighbors(boundsIndices, 0);

			if (found == -1) {
				penalize(stepCount);
				node.arm = previousArm;
			} 
		}

		updateRewards(stepCount);
	}	
}
