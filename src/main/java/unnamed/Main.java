/*
 * Dispatches a command-line run, on its first argument, to one of the static GarnPipeline
 * operations PDBTOGARN, GAME, RMSD or SORT. Each branch reads fixed positional arguments that must
 * be present, makes one call and returns. VISU returns without work, and any other mode falls
 * through to the usage line.
 */
package unnamed;

import java.util.ArrayList;

/**
 * RNA folding : Main class
 * 
 */
public class Main {

    /**
     * Main function.
     * 
     */
    public static void main(String[] args) {

        // GARN
        System.out.println("GARN: Game Algorithms for RNa folding, START");

        if (args.length == 0) {
            System.out.println("Use ./GARN.jar [GAME/RMSD/PDBTOGARN/SORT] (see manual)");
            return;
        }

        String OP_MODE = "";

        // Recuperation du mode d'utilisation
        OP_MODE = args[0];

        // PDB -> GRAPH
        if (OP_MODE.equals("PDBTOGARN")) {

            // PDBTOGARN takes three more arguments in order: the structure name, the structure
            // file path and the PDB file path.
            GarnPipeline.convertPdbToGarn(args[1], args[2], args[3]);
            return;
        }

        // GAME
        if (OP_MODE.equals("GAME")) {

            String PDBName = args[1];
            String structurePath = args[2];

            // parseInt throws NumberFormatException on a non-integer count; the count sets how
            // many games runGame plays, each tagged with its loop index.
            int gameCount = Integer.parseInt(args[3]);

            // STRUCTURE DE REFERENCE POSSIBLE
            String refStructure = "";
            // The reference path is optional; when absent the empty string is passed on.
            if (args.length > 4)
                refStructure = args[4];

            GarnPipeline.runGame(PDBName, structurePath, gameCount, refStructure);
            return;
        }

        // RMSD
        if (OP_MODE.equals("RMSD")) {
            String PDBName = args[1];
            String refStructure = args[2];

            ArrayList structurePathList = new ArrayList();
            // Every argument after the reference is a structure to compare; with none, an empty
            // map is written.
            for (int i = 3; i < args.length; i++) {

                structurePathList.add(args[i]);

            }

            GarnPipeline.computeRmsd(PDBName, refStructure, structurePathList);
            return;
        }

        // SORT
        if (OP_MODE.equals("SORT")) {

            String PDBName = args[1];

            ArrayList structurePathList = new ArrayList();
            // Every argument from the third on is a structure path; a repeated path keeps one
            // score-map entry.
            for (int i = 2; i < args.length; i++) {

                structurePathList.add(args[i]);

            }

            GarnPipeline.sortStructures(PDBName, structurePathList);
            return;
        }

        // VISUALISATION
        if (OP_MODE.equals("VISU")) {
            return;
        }

        System.out.println("Use ./GARN.jar [GAME/RMSD/PDBTOGARN/SORT] (see manual)");
    }
}
