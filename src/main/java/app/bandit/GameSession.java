/*
 * Runs one game: it orders the nodes once, then repeats a move and a reward update until the step
 * budget runs out, 90% of the nodes converge, or the step count passes ten times the initial
 * budget. A game that ends normally gets a final playout and returns its nodes; the last case
 * returns null. Either way a result file is written, and an RMSD summary row is appended whenever
 * a reference path is given.
 */
package app.bandit;

import app.align.PointCloudAligner;
import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.GarnPipeline;

/**
 * Управление игровой сессией.
 */
public final class GameSession extends GameBase
{
	private String reference;

	public GameSession(String game, GarnPipeline params, 
		Particle[] modelNodes, LoopBuilder loops, String reference)
	{
		startGame(modelNodes, params, game, loops, this.label);
		this.reference = reference;
	}

	public final Particle[] play()
	{
		int choose = 0;
		int attempts = 0;
		// Stays at the initial budget, so the budget increments after failed moves never raise the
		// hard cap of ten times this value.
		int warnBudget = (int)budget;

		int result = 0;
		candidates = collectOrder();
		
		while (status == 1) {
			if(stepCount % 1000 == 0){
				// The division is done on integers before widening, so 1500 steps of 4000 prints
				// 37.0; a zero budget fails here on step 0.
				double percent = stepCount * 100 / budget;
				System.out.println("Game : " + percent + "%");
			}

			stepCount++;
			convergedCount = 0;
			
			choose = playMove(candidates);
			if(choose == -1) {
				attempts++;
				budget++;
				if(attempts == 30){
					convergedCount = 0;
					attempts =0;
				}
			} else {
				updateRewards(stepCount);
			}
			if (stepCount >= budget)
				status = 0;			
			if (convergedCount >= nodes.length * 0.9)
				status = 0;
			if (stepCount > warnBudget*10){
				status = -1;
			}
		}
		if (status != -1){
			runPlayout();
			result = 1;
		} else {
			result = -1;
		}
		if (result == 1) {
			System.out.println("End for " + name);
			saveResults(System.currentTimeMillis(), reference);
			return nodes;
		} else {
			saveResults(-1, reference);
			return null;
		}
	}

	private static Particle[] orderByIndex(Particle[] unsorted) {
		Particle[] sorted = new Particle[unsorted.length];

		for (int i = 0; i < sorted.length; i++) {
			for (int j = 0; j < unsorted.length; j++) {
				if (unsorted[j].index == i) {
					sorted[i] = unsorted[j];
					break;
				}
			}
		}
		
		return sorted;
	}

	private String saveResults(long duration, String referenceFile) {
		Date d = new Date();
		SimpleDateFormat format = new SimpleDateFormat("hhmmss");

		String game_file = "";
		game_file = ("J" + format.format(d) + "" + StampGenerator.next());		

		String stamp = StampGenerator.next();
								
		CsvWriter exporter = new CsvWriter();
		Particle[] export_list = orderByIndex(nodes);
	
		exporter.writeResultFile(name, stamp, nodes, "GARN");
			
		// An empty reference path skips alignment and the summary row.
		if(!"".equals(referenceFile)){
			PointCloudAligner alignment = new PointCloudAligner(referenceFile, export_list);
			exporter.appendRmsdSummary(name, alignment.rmsd, stamp, nodes);
		}
		
		return "_JEU_" + stamp;
	}
}
