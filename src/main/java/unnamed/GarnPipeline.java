package unnamed;

import app.align.PointCloudAligner;
import app.bandit.CsvWriter;
import app.bandit.Particle;
import app.bandit.GameSession;
import app.bandit.LoopBuilder;
import app.export.NucleoExporter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Holds the game parameters read by LoopBuilder and GameSession, plus one static entry point per
 * command-line mode.
 */
public class GarnPipeline {

    private int index = 0;

    // PARAMETRES DU JEU
    private int mode = 0;
    private double threshold = 0;
    private int category = 0;
    private int sampling = 0;
    private int refinement = 0;
    private int layer = 0;
    private int type = 0;
    private int offset = 0;
    private int phase = 0;
    private int step = 1;

    private int sequenceLength = 6;

    private int helixMin = 2;
    private int helixMax = 6;

    // CONVERSION DE STRUCTURE PDB -> GRAPH
    static String convertPdbToGarn(String inputName, String structurePath, String pdbPath) {

        // LECTURE DU FICHIER
        String[] structureFile = readStructureFile(structurePath);

        String sequence = structureFile[0];
        // The structure was already sanitized in readStructureFile; applying it again changes
        // nothing, since the result holds none of the replaced characters.
        String structure = sanitizeStructure(structureFile[1]);

        System.out.println("From PDB file to GARN file for " + inputName);

        new NucleoExporter(inputName, sequence, structure, pdbPath, structure);

        return inputName + "_GARN.csv";

    }

    // EXECUTE L'ALGORITHME GAME
    static void runGame(String inputName, String structurePath, int gameCount, String referencePath) {

        // LECTURE DU FICHIER
        String[] structureFile = readStructureFile(structurePath);
        String sequence = structureFile[0];
        String structure = sanitizeStructure(structureFile[1]);

        GarnPipeline baseParams = new GarnPipeline();

        LoopBuilder firstBuild;
        Particle[] currentLoopsNA;
        int multiwayCount, twoWayCount, firstTierCount, secondTierCount;

        // This first pass uses default parameters and only supplies loop counts for choosing the
        // real parameters below.
        firstBuild = new LoopBuilder(inputName, sequence, structure, baseParams);
        currentLoopsNA = firstBuild.buildLoops("", true);

        // Les statistiques portent sur les boucles deja construites
        multiwayCount = 0;
        twoWayCount = 0;
        firstTierCount = 0;

        secondTierCount = 0;
        // Loops of kind 2 and kind above 2 are counted separately; kind 0 loops count by tier 1 or
        // 0, and other tiers are ignored.
        for (Particle currentLoop : firstBuild.loops) {

            if (currentLoop.kind == 2)
                twoWayCount++;
            else if (currentLoop.kind > 2)
                multiwayCount++;
            else if (currentLoop.kind == 0) {
                if (currentLoop.tier == 1)
                    secondTierCount++;
                if (currentLoop.tier == 0)
                    firstTierCount++;

            }

        }

        // On a des valeurs. On va effectuer les calculs pour tout savoir
        double[] valeurCaracteristique = new double[5];

        valeurCaracteristique[0] = 0.;
        if (multiwayCount > 0)
            valeurCaracteristique[0] = (double) firstBuild.loops.length / multiwayCount;

        valeurCaracteristique[1] = multiwayCount;

        valeurCaracteristique[2] = (double) firstBuild.bases.length / firstTierCount;

        valeurCaracteristique[3] = twoWayCount;

        valeurCaracteristique[4] = (double) firstBuild.loops.length / secondTierCount;

        // Les parametres que je decide de choisir en fonction du ratio. Commencons par
        // la base
        boolean fewLoopsPerJunction = true;
        int type = 0;

        int hairpinThres = 5;
        // Layer is 0 while there are fewer than 5 loops per loop of kind above 2, and with no such
        // loops the ratio is 0.
        fewLoopsPerJunction = (valeurCaracteristique[0] < hairpinThres);

        double multiwayMin = 1;
        double basesPerHelixMax = 13;

        // Type 2 needs at least one loop of kind above 2 and fewer than 13 bases per tier-0 loop
        // of kind 0.
        if ((valeurCaracteristique[1] >= multiwayMin) && (valeurCaracteristique[2] < basesPerHelixMax)) {
            type = 2;
        }

        int lowLoopMax = 7;
        int highLoopMax = 20;

        int rules = 0;

        // Example: 3 kind-2 loops and a loop-per-anchor ratio of 10 give rules 4; a ratio of 7 or
        // less gives 1, and 20 or more gives 3.
        if (valeurCaracteristique[3] >= lowLoopMax) {
            rules = 2;
        } else {
            if (valeurCaracteristique[4] <= lowLoopMax) {
                rules = 1;
            } else {
                if (valeurCaracteristique[4] < highLoopMax)
                    rules = 4;
                else
                    rules = 3;
            }

        }

        // Structures with more than 300 loops get a threshold of 10 instead of 500.
        double threshold = 500;
        if (firstBuild.loops.length > 300)
            threshold = 10;

        // INITIALISATION DE GARN
        GarnPipeline currentParams = new GarnPipeline(1, 0, threshold, rules, 1, 0, 1, type, fewLoopsPerJunction ? 0 : 1, 0, 1);

        // The private constructor ignores its threshold argument, so the threshold has to be set
        // here. Only the category, type and layer arguments are kept; the other fields are fixed
        // there.
        currentParams.setThreshold(threshold);

        LoopBuilder currentLoopBuild = new LoopBuilder(inputName, sequence, structure, currentParams);
        // The row length comes from the first pass, but each row is replaced whole by the result
        // of play().
        Particle[][] loopsResults = new Particle[gameCount][currentLoopsNA.length];
        ArrayList allLoops = new ArrayList();

        for (int i = 0; i < gameCount; i++) {

            // Loops are rebuilt with the chosen parameters for every game, and the index is set so
            // that getIndexLabel names this run.
            currentLoopsNA = currentLoopBuild.buildLoops("", true);
            currentParams.setIndex(i);

            // Node state is reset after the loops are built and before the game gets the builder.
            currentLoopBuild.resetNodes();

            GameSession currentGame = new GameSession(inputName, currentParams, currentLoopsNA, currentLoopBuild,
                    referencePath);

            loopsResults[i] = currentGame.play();
            allLoops.add(loopsResults[i]);

        }

    }

    // CALCUL DU RMSD POUR N STRUCTURES PAR RAPPORT A LA REFERENCE
    static void computeRmsd(String pdbName, String refStructurePath, ArrayList structurePathList) {

        // LOGS
        System.out.println("Compute RMSD compared to " + refStructurePath);

        // Keyed by path, so a repeated path keeps only its last value, although each one is still
        // printed.
        HashMap rmsdList = new HashMap();

        PointCloudAligner tempAligner;

        for (String structure : (ArrayList<String>) structurePathList) {

            tempAligner = new PointCloudAligner(refStructurePath, structure);

            System.out.println(structure + ";" + tempAligner.rmsd);

            rmsdList.put(structure, tempAligner.rmsd);

        }

        // ECRITURE
        CsvWriter rmsdFile = new CsvWriter();
        rmsdFile.writeRmsdFile(pdbName, rmsdList);

    }

    // TRI DE STRUCTURES PAR SCORE
    static void sortStructures(String PDBName, ArrayList structurePaths) {

        // LOGS
        System.out.println("Sorting structures for : " + PDBName);

        // Score de chaque structure, puis tri par score croissant
        HashMap maxComp = new HashMap();
        double temp;
        // The comparator reads maxComp by reference, so it sees the scores stored in the loop
        // below.
        ScoreComparator bvc = new ScoreComparator(maxComp);

        PointCloudAligner aligner = new PointCloudAligner();
        for (String structure : (ArrayList<String>) structurePaths) {

            temp = aligner.maxDistance(structure);

            maxComp.put(structure, temp);

        }

        // Ordered by ascending score, not by path, which requires every key to have a score in
        // maxComp before putAll.
        TreeMap maxCompSorted = new TreeMap(bvc);
        maxCompSorted.putAll(maxComp);

        // ECRITURE
        CsvWriter maxCompFile = new CsvWriter();
        maxCompFile.writeSortedFile(PDBName, maxCompSorted);

    }

    // FONCTIONS UTILITAIRES

    // LECTURE DU FICHIER DE STRUCTURE
    private static String[] readStructureFile(String structurePath) {

        String structure = "";
        String nextLine = "";

        String sequence = "";

        String id = "";

        int counter = 0;

        try (BufferedReader reader = new BufferedReader(new FileReader(structurePath))) {

            // Reading stops at the end of input or right after the third line: line one is the id,
            // line two the sequence, line three the structure.
            while (reader.ready()) {

                if (counter == 0) {

                    id = reader.readLine();

                } else {

                    if (counter == 1) {

                        sequence += reader.readLine();

                    } else {

                        structure += reader.readLine();
                        break;

                    }
                }
                counter++;

            }
            structure = sanitizeStructure(structure);
        } catch (NullPointerException npe) {

            throw npe;

        } catch (IOException ioe) {

            // On a read error the path is printed and the run stops, as there is no structure to
            // work on.
            System.out.println("IO Error on: ");
            System.out.println(structurePath);
            throw new UncheckedIOException(ioe);

        }

        // TABLEAU DE REPONSE
        String currentInputs[] = new String[3];

        currentInputs[0] = sequence;
        currentInputs[1] = structure;
        currentInputs[2] = id;

        return currentInputs;
    }

    // PURE FONCTION -> NETTOYAGE DES CARACTERES SPECIAUX
    private static String sanitizeStructure(String structure) {

        String currentSanitized = "";

        // Brackets, braces and hyphens become dots, and quote characters are dropped; for example
        // "A-[B]'" becomes "A..B.".
        currentSanitized = structure.replace("[", ".");
        currentSanitized = currentSanitized.replace("]", ".");
        currentSanitized = currentSanitized.replace("{", ".");
        currentSanitized = currentSanitized.replace("}", ".");
        currentSanitized = currentSanitized.replace("-", ".");
        currentSanitized = currentSanitized.replace("\"", "");
        currentSanitized = currentSanitized.replace("'", "");
        currentSanitized = currentSanitized.replace("`", "");

        return currentSanitized;

    }

    // CONSTRUCTEURS
    public GarnPipeline() {
    }

    private GarnPipeline(int mode, int thresButton, double threshold, int category, int tempButton,
            int symmButton, int offset, int type, int layer, int phase, int step) {
        // Nouvelles valeurs par défaut ici
        this.mode = 0;
        this.category = category;
        this.sampling = 1;
        this.refinement = 1;
        this.type = type;
        this.layer = layer;
        this.offset = 0;
        this.phase = 1;

    }

    /**
     * The index is returned as a decimal string, for example 3 becomes "3".
     */
    public String getIndexLabel() {
        String label = "";

        label += index;

        return label;
    }

    public void setIndex(int newIndex) {
        this.index = newIndex;

    }

    public int getMode() {
        return mode;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double x) {
        this.threshold = x;
    }

    public int getCategory() {
        return category;
    }

    public int getSampling() {
        return sampling;
    }

    public int getRefinement() {
        return refinement;
    }

    public int getLayer() {
        return layer;
    }

    public int getType() {
        return type;
    }

    public int getOffset() {
        return offset;
    }

    public int getSequenceLength() {
        return sequenceLength;
    }

    public int getHelixMin() {
        return helixMin;
    }

    public int getHelixMax() {
        return helixMax;
    }

    public int getPhase() {
        return phase;
    }
}
