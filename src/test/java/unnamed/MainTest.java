/*
 * Copies resource files into the working directory, runs one Main mode on them and compares the
 * files written with expected rows. Other tests cover a missing structure file, the usage line for
 * no or an unknown mode, and ties in ScoreComparator. Stale outputs are deleted first where a test
 * counts files or lines.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

/**
 * Each mode through Main.main. The build runs the tests in target/test-run, where the program
 * writes its files.
 */
public class MainTest {

    static Path copy(String name) throws IOException {
        // Any copy left by an earlier run is replaced; a missing resource gives a null stream and
        // the copy throws.
        try (InputStream in = MainTest.class.getResourceAsStream("/" + name)) {
            Files.copy(in, Paths.get(name), StandardCopyOption.REPLACE_EXISTING);
        }
        return Paths.get(name);
    }

    static List<String> lines(String name) throws IOException {
        return Files.readAllLines(Paths.get(name));
    }

    @Test
    public void pdbToGarnPlacesParticlesAtResidueCentroids() throws IOException {
        copy("hp.txt");
        copy("hp.pdb");

        Main.main(new String[] { "PDBTOGARN", "hp", "hp.txt", "hp.pdb" });

        // After the count line, each GARN row holds tag, x, y, z and parent tag.
        assertEquals(Arrays.asList("2;", "H0;19.5;3.0;1.3125;null;", "J1;19.5;2.3333333333333335;1.5;H0;"),
                lines("hp_GARN.csv"));
        assertEquals(Arrays.asList("2;", "H0;1;2;3;4;9;10;11;12;", "J1;5;6;7;8;9;4;"), lines("hp_listNucleo.csv"));

        // a z coordinate that fills all eight of its columns
        List<String> far = new ArrayList<>();
        for (String line : lines("hp.pdb"))
            far.add(line.startsWith("ATOM") ? line.substring(0, 46) + "-123.500" + line.substring(54) : line);
        Files.write(Paths.get("far.pdb"), far);

        Main.main(new String[] { "PDBTOGARN", "far", "hp.txt", "far.pdb" });

        // Every atom now has z -123.5, so both centroid rows read -123.5 in field 3 with no digits
        // lost.
        for (String row : lines("far_GARN.csv").subList(1, 3))
            assertEquals(row, "-123.5", row.split(";")[3]);
    }

    @Test
    public void aMissingStructureFileStopsTheRun() {
        assertThrows(UncheckedIOException.class, () -> Main.main(new String[] { "GAME", "none", "none.txt", "1" }));
    }

    @Test
    public void gamePlaysEachGameAndComparesItWithTheReference() throws IOException {
        copy("two.txt");
        copy("two_ref.csv");
        // Old summaries and result files are removed so that the counts below come from this run
        // alone.
        Files.deleteIfExists(Paths.get("two_out.csv"));
        for (File f : new File(".").listFiles((d, n) -> n.startsWith("GARN_two_")))
            f.delete();

        Main.main(new String[] { "GAME", "two", "two.txt", "2", "two_ref.csv" });

        File[] results = new File(".").listFiles((d, n) -> n.startsWith("GARN_two_") && n.endsWith(".csv"));
        assertEquals(2, results.length);
        for (File f : results)
            assertEquals("5;", lines(f.getName()).get(0));
        List<String> summary = lines("two_out.csv");
        assertEquals(2, summary.size());
        for (String line : summary)
            assertTrue(line, Double.isFinite(Double.parseDouble(line.split(";")[1])));

        // an empty reference made at run time is no reference either
        Files.deleteIfExists(Paths.get("lone_out.csv"));
        // new String() is empty but not the same object as the literal "", so the reference must
        // be judged by content.
        GarnPipeline.runGame("lone", "two.txt", 1, new String());
        assertFalse(Files.exists(Paths.get("lone_out.csv")));
    }

    @Test
    public void rmsdOfARotatedAndShiftedCopyIsAboutZero() throws IOException {
        copy("cloud.csv");
        copy("cloud_moved.csv");

        Main.main(new String[] { "RMSD", "moved", "cloud.csv", "cloud_moved.csv" });

        String[] row = lines("moved_rmsd.csv").get(0).split(";");
        assertEquals("cloud_moved.csv", row[0]);
        // A rotated and shifted copy aligns back onto the cloud, so its RMSD is about zero.
        assertEquals(0.0, Double.parseDouble(row[1]), 1e-4);
    }

    @Test
    public void sortListsTheSmallestStructureFirst() throws IOException {
        copy("cloud.csv");
        copy("two_ref.csv");

        Main.main(new String[] { "SORT", "sorted", "two_ref.csv", "cloud.csv" });

        List<String> rows = lines("sorted_sort.csv");
        // Rows are sorted by ascending score, and cloud.csv's score is exactly sqrt(41).
        assertEquals("cloud.csv;" + Math.sqrt(41) + ";", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("two_ref.csv;"));
    }

    @Test
    public void noModeOrAnUnknownModePrintsTheUsageLine() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Output is captured with autoflush and restored in finally, so a failing call does not
        // leave System.out redirected.
        System.setOut(new PrintStream(buffer, true));
        try {
            Main.main(new String[0]);
            Main.main(new String[] { "FOLD" });
        } finally {
            System.setOut(out);
        }
        String usage = "Use ./GARN.jar [GAME/RMSD/PDBTOGARN/SORT] (see manual)";
        String[] printed = buffer.toString().split("\\R");
        // Each call prints one line before the usage line, so the usage appears at indexes 1 and
        // 3.
        assertEquals(usage, printed[1]);
        assertEquals(usage, printed[3]);
    }

    @Test
    public void equalScoresStayAsTwoEntriesInScoreOrder() {
        HashMap scores = new HashMap();
        scores.put("b.csv", 2.0);
        scores.put("a.csv", 2.0);
        scores.put("c.csv", 1.0);
        // TreeMap merges keys its comparator ranks as equal, so a size of 3 shows tied a.csv and
        // b.csv stay apart; the lowest score comes first.
        TreeMap sorted = new TreeMap(new ScoreComparator(scores));
        sorted.putAll(scores);

        assertEquals(3, sorted.size());
        assertEquals("c.csv", sorted.firstKey());
    }
}
