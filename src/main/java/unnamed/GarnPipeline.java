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
    static String convertPdbToGarn(String inputName, String inputPath, String outputPath) {

        // LECTURE DU FICHIER
        String[] currentPDB = readPdbFile(inputPath);

        String currentInput = currentPDB[0];
        // The name was already sanitized in readPdbFile; applying it again changes nothing, since
        // the result holds none of the replaced characters.
        String currentName = sanitizeName(currentPDB[1]);

        String graphFileName = "";
        System.out.println("From PDB file to GARN file for " + inputName);

        NucleoExporter currentParser = new NucleoExporter(inputName, currentInput, currentName, outputPath,
                currentName);

        graphFileName = inputName + "_GARN.csv";

        return graphFileName;

    }

    // EXECUTE L'ALGORITHME GAME
    static void runGame(String inputName, String inputPath, int globalIndex, String refPdbName) {

        // LECTURE DU FICHIER
        String[] currentPDB = readPdbFile(inputPath);
        String currentInput = currentPDB[0];
        String currentName = sanitizeName(currentPDB[1]);

        GarnPipeline baseParams = new GarnPipeline();

        LoopBuilder suiteLoopBuild, baseLoopBuild;
        Particle[] currentLoopsNA;
        int totalStem, globalStem, globalLoop, nAnchorLi;

        // This first pass uses default parameters and only supplies loop counts for choosing the
        // real parameters below.
        suiteLoopBuild = new LoopBuilder(inputName, currentInput, currentName, baseParams);
        currentLoopsNA = suiteLoopBuild.buildLoops("", true);

        new GarnPipeline();
        // Les statistiques portent sur les boucles deja construites
        baseLoopBuild = suiteLoopBuild;

        totalStem = 0;
        globalStem = 0;
        globalLoop = 0;

        nAnchorLi = 0;
        // Loops of kind 2 and kind above 2 are counted separately; kind 0 loops count by tier 1 or
        // 0, and other tiers are ignored.
        for (Particle currentLoop : baseLoopBuild.loops) {

            if (currentLoop.kind == 2)
                globalStem++;
            else if (currentLoop.kind > 2)
                totalStem++;
            else if (currentLoop.kind == 0) {
                if (currentLoop.tier == 1)
                    nAnchorLi++;
                if (currentLoop.tier == 0)
                    globalLoop++;

            }

        }

        // On a des valeurs. On va effectuer les calculs pour tout savoir
        double[] valeurCaracteristique = new double[5];

        valeurCaracteristique[0] = 0.;
        if (totalStem > 0)
            valeurCaracteristique[0] = (double) (baseLoopBuild.loops.length) / (double) totalStem;

        valeurCaracteristique[1] = totalStem;

        valeurCaracteristique[2] = (double) baseLoopBuild.bases.length / (double) globalLoop;

        valeurCaracteristique[3] = globalStem;

        valeurCaracteristique[4] = (double) (baseLoopBuild.loops.length) / (double) nAnchorLi;

        // Les parametres que je decide de choisir en fonction du ratio. Commencons par
        // la base
        boolean restFul = true;
        int tab = 0; // type

        int hairpinThres = 5;
        // Layer is 0 while there are fewer than 5 loops per loop of kind above 2, and with no such
        // loops the ratio is 0.
        restFul = (valeurCaracteristique[0] < hairpinThres);

        double ponc_table_1 = 1;
        double ponc_table_3 = 13;

        // Type 2 needs at least one loop of kind above 2 and fewer than 13 bases per tier-0 loop
        // of kind 0.
        if ((valeurCaracteristique[1] >= ponc_table_1) && (valeurCaracteristique[2] < ponc_table_3)) {
            tab = 2;
        }

        int gogoLoopMax = 7;
        int retreatLoopMax = 20;

        int rules = 0;

        // Example: 3 kind-2 loops and a loop-per-anchor ratio of 10 give rules 4; a ratio of 7 or
        // less gives 1, and 20 or more gives 3.
        if (valeurCaracteristique[3] >= gogoLoopMax) {
            rules = 2;
        } else {
            if (valeurCaracteristique[4] <= gogoLoopMax) {
                rules = 1;
            } else {
                if (valeurCaracteristique[4] < retreatLoopMax)
                    rules = 4;
                else
                    rules = 3;
            }

        }

        // Structures with more than 300 loops get a threshold of 10 instead of 500.
        double limitex = 500;
        if (suiteLoopBuild.loops.length > 300)
            limitex = 10;

        // INITIALISATION DE GARN
        GarnPipeline currentParams = new GarnPipeline(1, 0, limitex, rules, 1, 0, 1, tab, restFul ? 0 : 1, 0, 1);

        // The private constructor ignores its threshold argument, so the threshold has to be set
        // here. Only the rule, type and layer arguments are kept; the other fields are fixed
        // there.
        currentParams.setThreshold(limitex);

        LoopBuilder currentLoopBuild = new LoopBuilder(inputName, currentInput, currentName, currentParams);
        // The row length comes from the first pass, but each row is replaced whole by the result
        // of play().
        Particle[][] loopsResults = new Particle[globalIndex][currentLoopsNA.length];
        ArrayList allLoops = new ArrayList();

        for (int i = 0; i < globalIndex; i++) {

            // Loops are rebuilt with the chosen parameters for every game, and the index is set so
            // that getIndexLabel names this run.
            currentLoopsNA = currentLoopBuild.buildLoops("", true);
            currentParams.setIndex(i);

            // Node state is reset after the loops are built and before the game gets the builder.
            currentLoopBuild.resetNodes();

            GameSession currentGame = new GameSession(inputName, currentParams, currentLoopsNA, currentLoopBuild,
                    refPdbName);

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

    // LECTURE D'UN PDB INTELLIGENTE
    private static String[] readPdbFile(String pdbPath) {

        String currentName = "";
        String nextLine = "";

        String currentInput = "";

        String pdb_id = "";

        int counter = 0;

        try (BufferedReader reader = new BufferedReader(new FileReader(pdbPath))) {

            // Reading stops at the end of input or right after the third line: line one is the id,
            // line two the input, line three the name.
            while (reader.ready()) {

                if (counter == 0) {

                    pdb_id = reader.readLine();

                } else {

                    if (counter == 1) {

                        currentInput += reader.readLine();

                    } else {

                        currentName += reader.readLine();
                        break;

                    }
                }
                counter++;

            }
            currentName = sanitizeName(currentName);
        } catch (NullPointerException npe) {

            throw npe;

        } catch (IOException ioe) {

            // On a read error the path is printed and the run stops, as there is no structure to
            // work on.
            System.out.println("IO Error on: ");
            System.out.println(pdbPath);
            throw new UncheckedIOException(ioe);

        }

        // TABLEAU DE REPONSE
        String currentInputs[] = new String[3];

        currentInputs[0] = currentInput;
        currentInputs[1] = currentName;
        currentInputs[2] = pdb_id;

        return currentInputs;
    }

    // PURE FONCTION -> NETTOYAGE DES CARACTERES SPECIAUX
    private static String sanitizeName(String currentName) {

        String currentSanitized = "";

        // Brackets, braces and hyphens become dots, and quote characters are dropped; for example
        // "A-[B]'" becomes "A..B.".
        currentSanitized = currentName.replace("[", ".");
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

    private GarnPipeline(int modeType, int thresButton, double thresValue, int ruleButton, int tempButton,
            int symmButton, int offsetButton, int typeButton, int bcrButton, int phaseButton, int inortButton) {
        // Nouvelles valeurs par défaut ici
        this.mode = 0;
        this.category = ruleButton;
        this.sampling = 1;
        this.refinement = 1;
        this.type = typeButton;
        this.layer = bcrButton;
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
