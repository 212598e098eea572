/*
 * Writes semicolon-separated text files for a game: a node table ordered by index, key;value dumps
 * of an RMSD map and of a sorted map, and an appended summary row holding RMSD and the largest
 * pairwise distance. Both instance methods first reorder the nodes through orderByIndex, so row
 * order follows each node's index rather than its array position. Every method catches I/O and
 * null-pointer failures, prints a message and returns normally, so callers never see those
 * exceptions; writeResultFile still returns the name it tried to write.
 */
package app.bandit;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class CsvWriter
{

	public final String writeResultFile(String gameName, String timestamp, Particle[] nodes, String prefix)
	{
		Particle[] ordered = orderByIndex(nodes);
		// Strips dots and pdb/csv from prefix, so "GARN" gives "GARN_<game>". Without the
		// timestamp suffix the name has no .csv extension.
		String filename = (prefix.replace(".", "").replace("pdb", "").replace("csv", "").replace("PDB", "").replace("CSV", "")) + "_" + gameName;
		// A timestamp of "-1" means no suffix; otherwise prefix "GARN.pdb", game "g" and timestamp
		// "42" give "GARN_g_42.csv".
		if (!timestamp.equals("-1"))
			filename += "_" + timestamp + ".csv";

		try (PrintWriter outStream = new PrintWriter(new FileWriter(filename))) {
			// The first row is the node count. Each later row is tag;x;y;z;parent;. Tags are H for
			// kind 0, J otherwise, followed by the index, e.g. "H0;1.0;2.0;3.0;null;".
			outStream.print(ordered.length + ";\n");
			for (Particle node : ordered) {
				String nodeTag = "";
				String parentTag = "";
				nodeTag = (node.kind == 0) ? (nodeTag + "H") : (nodeTag + "J");
				nodeTag += node.index;
				if (node.parent != null)
					parentTag = (node.parent.kind == 0) ? (parentTag + "H" + node.parent.index)
							: (parentTag + "J" + node.parent.index);
				else
					parentTag = "null";
				outStream.print(nodeTag + ";" + node.position.getX() + ";"
						+ node.position.getY() + ";" + node.position.getZ()
						+ ";" + parentTag + ";\n");
			}

			outStream.flush();
			outStream.close();

			System.out.println("File created : " + filename);
		} catch (NullPointerException e) {
			System.out.println("Null pointer exception");
		} catch (IOException e) {
			System.out.println("IO Error on : " + filename);
		}
		return filename;
	}

	/**
	 * Writes one key;value row per entry in the map's iteration order, which for a HashMap follows
	 * no key order.
	 */
	public static void writeRmsdFile(String gameName, HashMap rmsdData) {
		String filename = "./" + gameName + "_rmsd.csv";

		try {
			PrintWriter outStream = new PrintWriter(new FileWriter(filename));

			for (Map.Entry<String, Object> entry : ((HashMap<String, Object>) rmsdData).entrySet()) {
				outStream.print(entry.getKey() + ";" + entry.getValue() + ";\n");
			}

			outStream.flush();
			outStream.close();

			System.out.println("RMSD file created : " + filename);
		} catch (NullPointerException e) {
			System.out.println("Null pointer exception");
		} catch (IOException e) {
			System.out.println("IO Error on : " + filename);
		}
	}

	/**
	 * Uses the same row format as writeRmsdFile, but a TreeMap iterates in ascending key order, so
	 * the rows come out sorted by key.
	 */
	public static void writeSortedFile(String gameName, TreeMap scores) {
		String filename = "./" + gameName + "_sort.csv";

		try {
			PrintWriter outStream = new PrintWriter(new FileWriter(filename));

			for (Map.Entry<String, Object> entry : ((TreeMap<String, Object>) scores).entrySet()) {
				
				outStream.print(entry.getKey() + ";" + entry.getValue() + ";\n");
			}

			outStream.flush();
			outStream.close();

			System.out.println("Sorting file created : " + filename);
		} catch (NullPointerException e) {
			System.out.println("Null pointer exception");
		} catch (IOException e) {
			System.out.println("IO Error on : " + filename);
		}
	}

	public final void appendRmsdSummary(String gameName, double rmsd, String timestamp, Particle[] nodes)
	{
		Particle[] ordered = orderByIndex(nodes);
		String filename = gameName + "_out.csv";

		// Opens the file in append mode, so each call adds one timestamp;rmsd;spread; row to the
		// game's _out.csv.
		try (PrintWriter outStream = new PrintWriter(new FileWriter(filename, true))) {

			String output = "";
			output += timestamp + ";";
			output += rmsd + ";";

			// Starts at 1.0, so a layout whose largest pairwise distance is below 1 reports 1.0.
			double spread = 1.0;
			// Compares every ordered pair, including each node with itself at distance 0, so n
			// nodes cost n² distance calls; nodes at x=0, 2 and 5 give a spread of 5.
			for (int i = 0; i < ordered.length; i++) {
				for (int j = 0; j < ordered.length; j++) {
					double distance = ordered[i].distance(ordered[i].position, ordered[j].position);
					if (distance > spread) {
						spread = distance;
					}
				}
			}

			output += spread + ";";
			// Turns every comma in the row, including any inside the timestamp, into a dot.
			String val = output.replace(",", ".");
			outStream.print(val + "\n");

			outStream.flush();
			outStream.close();

			System.out.println("RMSD saved in: " + filename);
		} catch (NullPointerException e) {
			System.out.println("Null pointer exception");
		} catch (IOException e) {
			System.out.println("IO Error on : " + filename);
		}
	}

	/**
	 * Puts the node whose index is i into slot i by a linear scan. Indices must be exactly 0..n-1:
	 * with duplicates the first match wins, and a missing index leaves a null slot that the
	 * writers then hit as a caught NullPointerException.
	 */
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
}
