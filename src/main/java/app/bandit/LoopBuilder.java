/*
 * Turns a sequence of A, C, G, U (or X) bases and its dot-bracket secondary structure into an
 * array of Particle nodes for loops, helix runs and multi-way junctions. It then readies them
 * either for Exp3Policy sampling or for coordinate extraction from a PDB file. buildLoops peels
 * hairpins from the structure with regular expressions, recording loop and helix segments, and
 * then runs linkLoops, allocate, linkNeighbors and linkPrevious in that order. linkLoops leaves
 * the total slot count in helixCount, and allocate uses that total as the array size. attachParams
 * and resetNodes then act on the finished loops array.
 */
package app.bandit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.vecmath.Point3d;

import unnamed.GarnPipeline;

/**
 * Owns the particle array and the parse state shared by its steps. buildLoops must run before
 * attachParams or resetNodes, because both index loops, which only buildLoops fills.
 */
public final class LoopBuilder extends Geometry {
    /**
     * Final particle array. allocate fills it with one slot per helix-run segment and junction
     * member; in sampling mode reorderChain swaps it for a reordered copy.
     */
    public Particle[] loops;
    /**
     * Copy of structure in which every consumed position is overwritten with 'a'. The 3' and
     * junction patterns in buildLoops match on it, and linkLoops uses its length as one past the
     * last valid position.
     */
    private String workingStructure;
    /**
     * Original dot-bracket text. buildLoops starts each run from it, and writeOutput compares
     * junction ends against its last index.
     */
    private String structure;
    /**
     * Set only when buildLoops receives a non-empty path; readPdb prints it in its file-not-found
     * message.
     */
    private String pdbPath;
    /**
     * Upper-cased sequence with one entry per structure position. Loop and helix base counts and
     * the wrap-around gap in computeGaps index it by structure positions, so it must be at least
     * as long as the structure.
     */
    public char[] bases;
    private String name;
    /**
     * Running total of the array slots allocate will create. buildLoops resets it, and linkLoops
     * raises it for each segment by the same rule allocate uses to expand that segment. If the two
     * fall out of step, the array is too short or is left with null slots.
     */
    private int helixCount;
    /**
     * Residue table text built by writeOutput in coordinate mode only.
     */
    public String output;
    /**
     * Counts base pairs peeled across every buildLoops call; it is not reset between calls.
     */
    private int closedPairs = 0;
    /**
     * Counts peel iterations across every buildLoops call; it is never reset.
     */
    private int loopCount = 0;
    private GarnPipeline params;
    /**
     * One AtomSite per residue in file order, filled by readPdb. Particle positions index into it
     * when atoms are attached.
     */
    private ArrayList residues;

    /**
     * Only stores its inputs; no parsing happens until buildLoops. Later code indexes bases with
     * structure positions, so seq is expected to be as long as structure.
     */
    public LoopBuilder(String name, String seq, String structure, GarnPipeline params) {

        this.name = name;

        // sequence characters
        bases = new char[seq.length()];

        for (int i = 0; i < bases.length; i++) {
            // Upper-casing lets lower-case input match the 'A', 'C', 'G', 'U' and 'X' cases used
            // when counting bases.
            bases[i] = seq.toUpperCase().charAt(i);
        }

        // secondary structure input
        this.structure = structure;
        this.params = params;
    }



    // extracts loops and helices from the secondary structure
    public final Particle[] buildLoops(String pdbPath, boolean p) {
        // if not empty, then initialize with full PDB / CIF file path
        if (!pdbPath.equals("")) {
            this.pdbPath = pdbPath;
        }

        // Collects loop and helix segments in the order they are peeled, innermost hairpins first.
        ArrayList<Particle> segments = new ArrayList<Particle>();

        // workingStructure marks consumed positions with 'a', while tempStructure marks them with
        // '.', so once a hairpin's inside is consumed its closing pair reads as a new hairpin on
        // tempStructure. Example: "((..))" first matches "(..)" at 1 to 4. The loop takes 2 and 3,
        // the helix takes pairs 1/4 and 0/5, and workingStructure becomes "aaaaaa", which ends the
        // loop through the all-'a' pattern.
        workingStructure = structure;
        String tempStructure = structure;
        helixCount = 0;
        // Innermost hairpin: an open bracket, one or more dots, then a close bracket. The empty
        // "()" pattern is tried only when no such hairpin remains.
        Pattern pattern = Pattern.compile("\\(\\.+\\)");
        Matcher matcher = pattern.matcher(workingStructure);
        ArrayList<Integer> loopSize = new ArrayList<Integer>();
        int index = 0;
        int stem = 0;
        boolean state = matcher.find();
        if (!state) {
            matcher = Pattern.compile("\\(\\)").matcher(tempStructure);
            state = matcher.find();
        }

        // take away each repeat
        while (state) {
            int aLoop = 0;
            int cLoop = 0;
            int gLoop = 0;
            int uLoop = 0;
            int xLoop = 0;
            ArrayList<Integer> loopPos = new ArrayList<Integer>();

            // update the strings
            int start = 0;
            // start is the first position scanned: one past the match start, except that a match
            // at position 0 starts at 0 so that a leading dot in the 5' junction patterns is
            // counted. index follows i, so loopPos gets absolute positions.
            start = matcher.start() + 1;
            if (start == 1) start = 0;
            int end = matcher.end();
            index = start;

            // Only '.' positions are taken; brackets and 'a' inside the match are skipped. A base
            // other than A, C, G, U or X still has its position recorded and consumed, but it adds
            // to no count.
            for (int i = start; i < end; i++) {
                if (workingStructure.charAt(i) == '.') {
                    switch (bases[i]) {
                        case 'A':
                            aLoop += 1;
                            break;
                        case 'C':
                            cLoop += 1;
                            break;
                        case 'G':
                            gLoop += 1;
                            break;
                        case 'U':
                            uLoop += 1;
                            break;
                        case 'X':
                            xLoop += 1;
                    }

                    // store position and remove base
                    loopPos.add(index);
                    // Both strings are rebuilt for each position, so the regex searches after this
                    // pass see the base as consumed.
                    char[] temp = workingStructure.toCharArray();
                    char[] t = tempStructure.toCharArray();

                    t[index] = '.';
                    temp[index] = 'a';

                    workingStructure = new String(temp);
                    tempStructure = new String(t);
                }
                // incrementing the position of bases that may be numbered in sections
                index++;
            }

            // increment loop count
            loopCount++;
            // load a loop
            int loopSum = aLoop + cLoop + gLoop + uLoop + xLoop;
            // A segment is created only if some counted base was found; otherwise the positions
            // are consumed with no segment. stem is even for loop segments and odd for helix
            // segments, because it advances once after each. The trailing 1 sets loop segments
            // apart from the helix segments made below with 0.
            if (loopSum > 0) {
                segments.add(new Particle(loopPos, aLoop, cLoop, gLoop, uLoop, loopSum, stem, 1));
            }
            stem++;

            // parse helices
            int l = 0;
            int r = 0;
            // In both cases l ends up at the match start, since start was shifted by one only when
            // the match did not begin at 0. r is the last matched character, which is the closing
            // bracket for a hairpin.
            if (matcher.start() == 0) {
                l = start;
                r = end - 1;
            } else {
                l = start - 1;
                r = end - 1;
            }


            int aHelix = 0;
            int uHelix = 0;
            int cHelix = 0;
            int gHelix = 0;
            ArrayList<Integer> positions = new ArrayList<Integer>();

            // Grows the helix outward while l and r still hold an open/close pair in
            // workingStructure. After a junction-pattern match, l points at a consumed 'a', so no
            // helix segment follows. Only A, C, G and U are counted here, so pairs of other bases
            // give positions without counts.
            while (workingStructure.charAt(l) == '(' && workingStructure.charAt(r) == ')') {
                // pull out the base at predicted positions
                switch (bases[l]) {
                    case 'A':
                        aHelix += 1;
                        break;
                    case 'C':
                        cHelix += 1;
                        break;
                    case 'G':
                        gHelix += 1;
                        break;
                    case 'U':
                        uHelix += 1;
                }
                positions.add(l);

                switch (bases[r]) {
                    case 'A':
                        aHelix += 1;
                        break;
                    case 'C':
                        cHelix += 1;
                        break;
                    case 'G':
                        gHelix += 1;
                        break;
                    case 'U':
                        uHelix += 1;
                }
                positions.add(r);

                // Counts each pair as it is consumed, across all passes of this call and earlier
                // calls.
                closedPairs++;

                // remove helix characters
                char[] temp = workingStructure.toCharArray();
                char[] t = tempStructure.toCharArray();

                temp[l] = 'a';
                temp[r] = 'a';

                workingStructure = new String(temp);

                t[l] = '.';
                t[r] = '.';

                tempStructure = new String(t);

                l--;
                r++;

                // Stops before l or r leaves the string; the pair already taken at the edge stays
                // in positions.
                if (r == workingStructure.length() || l < 0) {
                    break;
                }
            }

            // A run of pairs whose bases are all uncounted produces no helix segment, although its
            // positions are consumed.
            int helixSum = aHelix + cHelix + gHelix + uHelix;
            if (helixSum > 0) {
                segments.add(new Particle(positions, aHelix, cHelix, gHelix, uHelix, helixSum, stem, 0));
            }

            stem++;

            // The next hairpin search runs on tempStructure, where consumed positions read as
            // dots, so an enclosing pair whose inside is fully consumed now matches.
            matcher = pattern.matcher(tempStructure);
            state = matcher.find();
            if (!state) {
                matcher = Pattern.compile("\\(\\)").matcher(tempStructure);
                state = matcher.find();
            }

            // check for last remaining junctions at 3' end
            if (!state) {
                // With no bracket left, these checks on workingStructure pick up leftover unpaired
                // dots: a 5' run before consumed text, or a 3' run after a single 'a'.
                matcher = Pattern.compile("^\\.+a+$").matcher(workingStructure);
                state = matcher.find();
            }
            if (!state) {
                matcher = Pattern.compile("^a\\.+$").matcher(workingStructure);
                state = matcher.find();
            }
            if (!state) {
                // Every position consumed: state becomes true, but the loop is left at once, so no
                // empty pass runs.
                matcher = Pattern.compile("^a+$").matcher(workingStructure);
                if (state = matcher.find()) {
                    break;
                }
            }


            // check for any remaining junctions of any size, i.e interleaving..a..the..
            if (!state) {
                // Matches any mix of dots and 'a' that holds at least one 'a'. The match starts at
                // 0, so every remaining dot becomes one segment in the next pass.
                matcher = Pattern.compile("^\\.*(a+\\.*)+\\.*$").matcher(workingStructure);
                state = matcher.find();
            }
            // same as the pattern above, the '.' in the pattern needs to match at least 1 time
            if (!state) {
                matcher = Pattern.compile("^(a\\.*)+\\.+$").matcher(workingStructure);
                state = matcher.find();
            }
            if (!state) {
                matcher = Pattern.compile("^\\.+(a\\.*)+$").matcher(workingStructure);
                state = matcher.find();
            }
        }

        // reset context in loops
        setContext(segments);

        // join loops with neighboring loops and helices
        segments = linkLoops(segments);

        // allocate primary and secondary particles
        allocate(helixCount, segments);

        // load nearest neighbors and hosts / parents
        linkNeighbors();

        // compute sequential relationships as needed ( for normal non-loop particles )
        linkPrevious();

        // if no pdb path provided
        if (pdbPath.equals("")) {
            // Sampling mode only. reorderChain runs before assignTypes and assignSlots, so both
            // see the reordered array.
            markOpenEnds();

            // perform chain reorder
            reorderChain();

            // set variants sets for sampling policies for later construction
            assignTypes();

            // set secondary indices
            assignSlots();

            // fill out group data
            for (int i = 0; i < loops.length; i++) {
                // recalculateLength updates length, which the scale step below reads.
                // assignPartners runs only for particles that have a host.
                loops[i].recalculateLength();
                if (loops[i].host != null) {
                    loops[i].assignPartners(loops);
                }
            }


            // set needed weights
            for (int i = 0; i < loops.length; i++) {
                if (loops[i].host != null) {
                    // A length of 4 with a host of length 6 gives a scale of 5. With no host, half
                    // the parent's length is added if there is a parent.
                    loops[i].scale = loops[i].length/2.0 + loops[i].host.length/2.0;
                }
                else {
                    // With no host and no parent, a length of 3 gives a scale of 1.5.
                    loops[i].scale = loops[i].length/2.0;
                    if (loops[i].parent != null) {
                        loops[i].scale += loops[i].parent.length/2.0;
                    }
                }
            }


            // assign proper parameter set
            for (int i = 0; i < loops.length; i++) {
                // Only sampling mode calls createPolicy here; attachParams builds a new Exp3Policy
                // for every particle in either mode.
                loops[i].createPolicy(params.getMode());
            }
        }
        // in coordinate extraction mode, assign a variant type
        else {
            // read in pdb
            readPdb(pdbPath);
            writeOutput();
            assignTypes();
        }
        return loops;
    }

    /**
     * Rebinds every particle to new parameters and restarts its sampling state. With refinement 0
     * each particle gets 12 arms; otherwise the arm count is the length of the particle's table
     * row for its current variant, so variant must be a valid row index.
     */
    public final Particle[] attachParams(GarnPipeline pluggableParams) {
        for (int i = 0; i < loops.length; i++) {
            Particle loop = loops[i];
            loop.context = pluggableParams;
            if (loop.context.getRefinement() == 0) {
                loop.armCount = 12;
                if (loop.policy == null) {
                    loop.policy = new Exp3Policy(loop.context.getMode(), loop.armCount);
                }
                loop.policy.armCount = loop.armCount;
            }
            else {
                loop.armCount = loop.table[loop.variant].length;
                if (loop.policy != null)
                    loop.policy.armCount = loop.armCount;
            }
            // Whatever policy existed before, a new Exp3Policy of armCount arms with fresh weights
            // ends up on the particle, and visits, history and all three scores return to zero.
            loop.policy = new Exp3Policy(loop.context.getMode(), loop.armCount);
            loop.policy.initWeights();
            loop.visits = 0;
            loop.history = new ArrayList<Integer>();
            loop.score = 0;
            loop.scoreMin = 0;
            loop.scoreMax = 0;
        }
        return loops;
    }

    // Assembles loops:
    //  regions can be joined into loops if positions in one loop neighbor those another
    //  loops adjacent to helices can absorb helices via positions
    private ArrayList linkLoops(ArrayList<Particle> loops) {
        ArrayList<Particle> mergedLoops = new ArrayList<Particle>();
        Particle addedLoop = null;

        for (Particle loop : loops) {
            // Sorting first makes the first and last entries of each list the 5'-most and 3'-most
            // positions, which the boundary and centre checks below rely on.
            Collections.sort(loop.positions);
        }

        for (Particle loop : loops) {
            ArrayList<Particle> neighbors = new ArrayList<Particle>();
            int[] arr = new int[loop.positions.size()];
            ArrayList<Integer> pos = loop.positions;
            for (int i = 0; i < arr.length; i++) {
                arr[i] = pos.get(i);
            }

            for (int i = 0; i < arr.length; i++) {
                int index = arr[i];
                Particle A = null;
                Particle B = null;
                Particle C = null;
                Particle D = null;

                // check outside boundry
                if (arr[i] > 0) {
                    // A and B are the segments holding the positions just 5' and 3' of this one.
                    // The bounds checks keep both lookups inside 0 to length-1.
                    A = findByPosition(arr[i] - 1, loops);
                }

                // check 5' to 3' boundries to the side
                if (A != null) {
                    if (A != loop && !neighbors.contains(A) && A.kind != loop.kind) {
                        neighbors.add(A);
                    }
                }

                // check 3' end outside boundry
                if (arr[i] < workingStructure.length() -1) {
                    B = findByPosition(arr[i] + 1, loops);
                }

                // check for neighbors
                if (B != null) {
                    if (B != loop && !neighbors.contains(B) && B.kind != loop.kind) {
                            neighbors.add(B);
                    }

                    if (addedLoop == null) {
                        // Applies to the segment at position 0 whose 3' neighbor B has its own
                        // kind. If B, then C just past B's last position, then D just past C's,
                        // all share that kind, and the position past D leads back here, one 4-way
                        // particle is built. It holds this position, the first and last positions
                        // of B, C and D, and the position after D. Only one such particle is made
                        // per call.
                        if (loop.positions.contains(0) && B != loop && !neighbors.contains(B) && (B.kind == loop.kind)) {
                            // find last 3 positions in final helix A
                            Collections.sort(B.positions);
                            if ((C = findByPosition(B.positions.get(B.positions.size() - 1) + 1, loops)) != loop && !neighbors.contains(C) && C.kind == loop.kind) {
                                Collections.sort(C.positions);
                                if ((D = findByPosition(C.positions.get(C.positions.size() - 1) + 1, loops)) != loop && !neighbors.contains(D) && D.kind == loop.kind) {
                                    Collections.sort(D.positions);
                                    if ((findByPosition(D.positions.get(D.positions.size() - 1) + 1, loops)) == loop) {
                                        // assemble new particle
                                        ArrayList<Integer> positions = new ArrayList<Integer>();
                                        positions.add(index);

                                        positions.add(B.positions.get(0));
                                        positions.add(B.positions.get(B.positions.size() - 1));
                                        positions.add(C.positions.get(0));
                                        positions.add(C.positions.get(C.positions.size() - 1));
                                        positions.add(D.positions.get(0));
                                        positions.add(D.positions.get(D.positions.size() - 1));

                                        // closing lies one past D's 3' end, the position the test
                                        // above found inside this segment.
                                        int closing = D.positions.get(D.positions.size() - 1) + 1;
                                        positions.add(closing);

                                        // Built with zero base counts and this segment's index, so
                                        // insertLoop later places it just before this segment. Its
                                        // kind is set to 4 only after the scan.
                                        addedLoop = new Particle(positions, 0, 0, 0, 0, 0, loop.index, 1);
                                        addedLoop.partners = new ArrayList<Particle>();
                                        addedLoop.partners.add(loop);
                                        addedLoop.partners.add(B);
                                        addedLoop.partners.add(C);
                                        addedLoop.partners.add(D);
                                        neighbors.add(addedLoop);

                                        // Back-links make B, C and D list the new particle among
                                        // their partners. When one of them is scanned later, its
                                        // partners are appended to its neighbors.
                                        if (B.partners == null) {
                                            B.partners = new ArrayList<Particle>();
                                        }

                                        B.partners.add(addedLoop);

                                        if (C.partners == null) {
                                            C.partners = new ArrayList<Particle>();
                                        }

                                        C.partners.add(addedLoop);


                                        if (D.partners == null) {
                                            D.partners = new ArrayList<Particle>();
                                        }

                                        D.partners.add(addedLoop);
                                    }
                                }
                            }
                        }
                    }
                }


                // if single length particle between two other particles, then it may need to be chained into helix declaration
                Particle f;
                // For a helix whose first position follows helix A and whose last position
                // precedes helix f, a non-helix segment near A takes this helix as a partner. That
                // is the segment before A's 5' end, or, when that one is also a helix, the segment
                // before A's last position.
                if (index == arr[0] && (f = findByPosition(arr[arr.length - 1] + 1, loops)) != null && A != null) {
                    // handle singly linked inner particle and fix
                    // check terminal ends of bounding helices
                    if (A.kind == f.kind && A.kind == loop.kind && loop.kind == 0) {
                        // loop cancels itself out and should be expunged from all it's neighbors that aren't A and F
                        if (A != f && A != loop && loop != f) {
                            Particle adjacent = null;
                            adjacent = findByPosition(A.positions.get(0) - 1, loops);
                            if (adjacent.kind != loop.kind) {
                                if (adjacent.partners == null) {
                                    adjacent.partners = new ArrayList<Particle>();
                                }

                                if (adjacent.kind != loop.kind && !adjacent.partners.contains(loop)) {
                                    adjacent.partners.add(loop);
                                    neighbors.add(adjacent);
                                }
                            }
                            else {
                                adjacent = findByPosition(A.positions.get(A.positions.size() - 1) - 1, loops);

                                if (adjacent.kind != loop.kind) {
                                    if (adjacent.partners == null) {
                                        adjacent.partners = new ArrayList<Particle>();
                                    }

                                    if (adjacent.kind != loop.kind && !adjacent.partners.contains(loop)) {
                                        adjacent.partners.add(loop);
                                        neighbors.add(adjacent);
                                    }
                                }
                            }
                        }
                    }
                }


                // check center of helices
                if (arr.length > 1 && index == arr[arr.length / 2 - 1]) {
                    B = findByPosition(arr[arr.length / 2] - 1, loops);
                        if ((C = findByPosition(arr[arr.length / 2 - 1] + 1, loops)) != null) {
                            if (B != null) {
                                // assuming that when cancelling everything out that the halves must be equal in helical type
                                if (B.kind != C.kind || B.kind != loop.kind || loop.kind != 0) {
                                    // continue skips only the rest of this position's checks and
                                    // moves on to the next entry of arr.
                                    continue;
                                }

                                // loop cancels itself out and should be expunged from all it's neighbors that aren't A and C
                                if (B == C || B == loop || loop == C) {
                                    continue;
                                }


                                Particle adjacent = findByPosition(B.positions.get(0) - 1, loops);

                                boolean newLoop = false;

                                if (adjacent.kind != loop.kind) {
                                    if (adjacent.partners == null) {
                                        adjacent.partners = new ArrayList<Particle>();
                                        newLoop = true;
                                    }

                                    if (adjacent.kind != loop.kind && !adjacent.partners.contains(loop)) {
                                        adjacent.partners.add(loop);
                                        neighbors.add(adjacent);
                                        // If adjacent already had partners, its earlier slot
                                        // contribution is taken out (2 for kind 3, 1 for kind 2),
                                        // and the contribution for its new partner count is added
                                        // back by the usual rule. Example: kind 2 becoming 3 gives
                                        // -1, then +3 and -1, a net gain of one slot.
                                        if (!newLoop) {
                                            adjacent.partners = reorder(adjacent.partners, loops);

                                            // readjust ktype
                                            if (adjacent.kind == 3) {
                                                helixCount -= 2;
                                            }

                                            if (adjacent.kind == 2) {
                                                helixCount--;
                                            }
                                            adjacent.kind = adjacent.partners.size();
                                            helixCount += adjacent.kind;

                                            // readjust ktype
                                            if (adjacent.kind == 3) {
                                                helixCount--;
                                            }

                                            if (adjacent.kind == 2) {
                                                helixCount--;
                                            }
                                        }
                                    }
                                }
                                else {
                                    // Same steps as the branch above, using the segment before B's
                                    // 3'-most position.
                                    adjacent = findByPosition(B.positions.get(B.positions.size() - 1) - 1, loops);

                                    newLoop = false;

                                    if (adjacent.kind != loop.kind) {
                                        if (adjacent.partners == null) {
                                            adjacent.partners = new ArrayList<Particle>();
                                            newLoop = true;
                                        }

                                        if (adjacent.kind != loop.kind && !adjacent.partners.contains(loop)) {
                                            adjacent.partners.add(loop);
                                            neighbors.add(adjacent);
                                            if (!newLoop) {
                                                adjacent.partners = reorder(adjacent.partners, loops);

                                                // readjust ktype
                                                if (adjacent.kind == 3) {
                                                    helixCount -= 2;
                                                }

                                                if (adjacent.kind == 2) {
                                                    helixCount--;
                                                }
                                                adjacent.kind = adjacent.partners.size();
                                                helixCount += adjacent.kind;

                                                // readjust ktype
                                                if (adjacent.kind == 3) {
                                                    helixCount--;
                                                }

                                                if (adjacent.kind == 2) {
                                                    helixCount--;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                }
            }

            // Partners attached earlier, for instance by the 4-way or helix-centre cases, count as
            // neighbors. They are appended without a duplicate check, so a partner found both ways
            // counts twice.
            if (loop.partners != null) {
                // append partners
                for (Particle partner : loop.partners) {
                    neighbors.add(partner);
                }
            }
            // reorder returns the neighbors sorted by their 5'-most position.
            loop.partners = reorder(neighbors, loops);

            // non-helix particle, kind becomes the number of neighbors
            if (loop.kind != 0) {
                // Example: a hairpin loop next to its closing helix only has one neighbor and
                // stays kind 1, adding one slot. A loop between two helices becomes kind 2 and
                // also adds one slot.
                loop.kind = neighbors.size();
                helixCount += loop.kind;
                // readjust ktype
                if (loop.kind == 3) {
                    helixCount--;
                }

                if (loop.kind == 2) {
                    helixCount--;
                }
            }
            else if (loop.kind == 0) {
                // measure number of helices in region
                int helixCount = loop.span / (2 * params.getHelixMax());
                this.helixCount += helixCount;
                this.helixCount++;
            }

            loop.partners = reorder(neighbors, loops);

            // Adds the extra linking slots allocate inserts for junctions above kind 4: kind 6
            // adds 1, for 7 slots in all, while kind 5 adds 0.
            if (loop.kind > 4) {
                // adds additional helices to count for junction loops spanning > 4 total
                this.helixCount += (loop.kind / 2) - 2;
            }
        }

        // The 4-way particle joins the list only after the scan, so it is never scanned itself;
        // its four slots are counted here directly.
        if (addedLoop != null) {
            // single loop linked helix
            addedLoop.kind = 4;
            helixCount += 4;
            loops = insertLoop(loops, addedLoop);
        }

        // computeGaps needs the final kinds and sorted partner lists, so it runs last.
        computeGaps(loops);
        return loops;
    }

    /**
     * Returns a new list with addedLoop placed before each segment that carries the same index;
     * the input list is left as it was.
     */
    private static ArrayList insertLoop(ArrayList<Particle> loops, Particle addedLoop) {
        ArrayList<Particle> list = new ArrayList<Particle>();

        for (Particle loop : loops) {
            if (loop.index == addedLoop.index) {
                list.add(addedLoop);
            }
            list.add(loop);
        }

        return list;
    }

    /**
     * Sorts each neighbor's positions in place, collects their first positions in ascending order
     * and maps each back through findByPosition. The result has one entry per neighbor, duplicates
     * included, ordered 5' to 3' by start.
     */
    private ArrayList reorder(ArrayList<Particle> neighbors, ArrayList<Particle> loops) {
        ArrayList<Particle> parts = new ArrayList<Particle>();
        ArrayList<Integer> index = new ArrayList<Integer>();
        int k = neighbors.size();
        for (Particle N : neighbors) {
            Collections.sort(N.positions);
            index.add(N.positions.get(0));
        }
        Collections.sort(index);

        for (int i = 0; i < k; i++) {
            parts.add(findByPosition(index.get(i), loops));
        }

        return parts;
    }

    // interleave for finding distances later on
    private static ArrayList interleave(ArrayList<Integer> array) {
        ArrayList<Integer> interleaved = new ArrayList<Integer>();
        for (int i = 0; i < array.size() / 2; i++) {
            interleaved.add(array.get(i));
            interleaved.add(array.get(array.size() - 1 - i));
        }
        return interleaved;
    }

    /**
     * For each junction of kind 2 or more, gaps[i] is the number of unpaired positions between one
     * partner's end and the next partner's start, walking partners in order and wrapping back to
     * the first. Example with enclosing helix [1,2,3,20,21,22] and inner helix [5,6,7,12,13,14]:
     * gap 0 is 5-3-1 = 1 and gap 1 is 20-14-1 = 5.
     */
    private void computeGaps(ArrayList<Particle> loops) {

        // find matching indices of neighbors based on hosts

        for (Particle N : loops) {
            // compute only if the current loop is a real junction greater than 1
            if (N.kind > 1) {
                int[] gaps = new int[N.kind];
                // Used as the second partner when partners.size() differs from kind; its
                // interleaved positions are [0, last+1].
                Particle dummy = new Particle(-1);
                dummy.positions = new ArrayList<Integer>();
                // substitute neighboring strand or running pointer identifier for final
                dummy.positions.add(0);
                dummy.positions.add(N.positions.get(N.positions.size() - 1) + 1);

                // start current is A, F will be dummy particle so ignore
                Particle current = N.partners.get(0);
                Particle finish;
                // not an apical loop
                if (N.partners.size() == N.kind) {
                    finish = N.partners.get(1);
                }
                else {
                    finish = dummy;
                }
                ArrayList<Integer> currentPositions = interleave(current.positions);
                ArrayList<Integer> finishPositions = interleave(finish.positions);

                // pointer is the partner index of finish, inner indexes currentPositions and
                // runner indexes finishPositions. inner starts at size-2, the innermost 5'-strand
                // base of the first partner after interleaving, and later becomes 1, the outermost
                // 3'-strand base of each following partner.
                int pointer = 1;
                int inner = currentPositions.size() - 2;
                int runner = 0;
                for (int i = 0; i < N.kind; i++) {
                    int iterator = 0;
                    // The absolute difference minus one counts the positions strictly between the
                    // two bases, so adjacent bases give 0.
                    if (currentPositions.get(inner)>finishPositions.get(runner)) {
                        iterator = currentPositions.get(inner) - finishPositions.get(runner) - 1;
                    }
                    else {
                        iterator = finishPositions.get(runner) - currentPositions.get(inner) - 1;
                    }

                    // For a junction that starts at position 0, the gap is taken between current's
                    // outermost 3' base and finish's outermost 5' base. Above 15 it becomes the
                    // distance that wraps past the sequence end: finish[0] + bases.length -
                    // current[1].
                    if (N.positions.get(0) == 0) {
                        if (currentPositions.get(1) > finishPositions.get(0)) {
                            iterator = currentPositions.get(1) - finishPositions.get(0) - 1;
                        }
                        else {
                            iterator = finishPositions.get(0) - currentPositions.get(1) - 1;
                        }
                        if (iterator > 15) {
                            // closure distance
                            iterator = finishPositions.get(0) + (bases.length - currentPositions.get(1));
                        }
                    }

                    gaps[i] = iterator;
                    current = finish;
                    currentPositions = interleave(current.positions);

                    // cycle A
                    inner = 1;
                    // After the next-to-last gap, or once every partner has been used, the walk
                    // wraps to the first partner and measures to its last interleaved entry, the
                    // innermost 3'-strand base.
                    if (pointer == N.partners.size() - 1 || i >= N.kind - 2) {
                        finish = N.partners.get(0);
                        finishPositions = interleave(finish.positions);
                        runner = finishPositions.size() - 1;
                    }
                    else {
                        pointer++;
                        finish = N.partners.get(pointer);
                        finishPositions = interleave(finish.positions);
                        runner = 0;
                    }
                }

                N.gaps = gaps;
                // corner is the index of the smallest of the three gaps, with the lowest index
                // winning ties. linkNeighbors and writeOutput both branch on it.
                if (N.kind == 3) {
                    // find corner
                    int min = Math.min(Math.min(N.gaps[0], N.gaps[1]), N.gaps[2]);
                    if (N.gaps[0] == min) {
                        N.corner = 0;
                    }
                    else if (N.gaps[1] == min) {
                        N.corner = 1;
                    }
                    else if (N.gaps[2] == min) {
                        N.corner = 2;
                    }
                }

            }
        }
    }

    // assign dimension of secondary inputs
    private void assignSlots() {
        // For each junction above kind 3, the head gets gap 0 and group member j gets gap kind-j,
        // clamped to 0 when the group is longer than kind. Example: kind 4 gives members 1, 2, 3
        // gaps 3, 2, 1; kind 6, with 7 members, gives member 6 gap 0. Members are read by array
        // offset from the head.
        for (int i = 0; i < loops.length; i++) {
            Particle N = loops[i];
            if (N.kind > 3) {
                N.sizes = new int[1];
                N.sizes[0] = N.gaps[0];
                for (int j = 1; j < N.group.length; j++) {
                    loops[i + j].sizes = new int[1];
                    int index = N.kind - j;
                    if (index < 0) {
                        index = 0;
                    }
                    loops[i + j].sizes[0] = N.gaps[index];
                }
                // Moves i past the group before the loop's own increment.
                i += N.group.length;
            }
        }
    }

    /**
     * Every particle gets a variant. With sampling 0, a 2-way junction takes 1 when its smaller
     * gap is below helixMin, else 4. Otherwise helices take 0 under layer 1, else 3 for the first
     * tier and 1 for the rest. 2-way junctions take 6 with no free side, else 1, and all other
     * kinds take 4. Needs gaps, so computeGaps must have run.
     */
    private void assignTypes() {
        for (int i = 0; i < loops.length; i++) {
            // Binds each particle to this builder's parameters, replacing any context set earlier.
            loops[i].context = this.params;
            if (loops[i].context.getSampling() == 0 & loops[i].kind == 2) {
                // Junction
                if (loops[i].kind == 2) {
                    // branching needed for helix distance checking
                    int min = Math.min(loops[i].gaps[0], loops[i].gaps[1]);
                    // Example: gaps {2, 7} with helixMin 3 give a minimum of 2, so variant 1; gaps
                    // {4, 7} give variant 4.
                    if (min < loops[i].context.getHelixMin()) {
                        loops[i].variant = 1;
                    }
                    else {
                        loops[i].variant = 4;
                    }
                }
            }
            else {
                // set special types based on neighbors
                switch (loops[i].kind) {
                    case 0:
                        // marked based on location
                        if (loops[i].tier == 0) {
                            // Both tiers take variant 0 under layer 1, so only other layers tell
                            // the first helix slot apart from the rest.
                            if (loops[i].context.getLayer() == 1) {
                                loops[i].variant = 0;
                            }
                            else {
                                loops[i].variant = 3;
                            }
                        }
                        else {
                            if (loops[i].context.getLayer() == 1) {
                                loops[i].variant = 0;
                            }
                            else {
                                loops[i].variant = 1;
                            }
                        }
                        break;
                    case 2:
                        // branching needed to handle free ends

                        if (loops[i].minEdgeLength() == 0) {
                            loops[i].variant = 6;
                        }
                        else {
                            loops[i].variant = 1;
                        }
                        break;
                    default:
                        loops[i].variant = 4;
                }
            }
        }
    }

    /**
     * Binds every segment to the builder's parameters before linking starts.
     */
    private void setContext(ArrayList<Particle> loops) {
        for (int i = 0; i < loops.size(); i++) {
            loops.get(i).context = params;
        }
    }

    /**
     * Fills loops from the segment list taken last to first, so the segments peeled last come
     * first. Each segment takes as many consecutive slots as linkLoops counted for it, and extra
     * slots are new Particles filled by copyFrom from the first. The helixCount parameter sizes
     * the array and is then reused as a per-helix slot count.
     */
    private void allocate(int helixCount, ArrayList<Particle> tempParticles) {
        loops = new Particle[helixCount];
        // i walks the segment list backwards, once per filled run, while l counts array slots.
        int i = tempParticles.size() - 1;
        for (int l = 0; l < loops.length; l++) {
            Particle p = tempParticles.get(i);
            i--;
            // some of these particles can still be helices, if they are considered non terminal helices and variants will be set accordingly
            // primary loop type
            if (p.kind == 1) {
                loops[l] = p;
                loops[l].index = l;
            }
            // helix, determine termini by parameters and scale later
            else {
                if (p.kind == 0) {
                    loops[l] = p;
                    loops[l].index = l;
                    // set first helix
                    loops[l].variant = 0;
                    loops[l].tier = 0;
                    // measure number of helices in region
                    helixCount = (loops[l].span / (2 * params.getHelixMax())) + 1;

                    // allocate
                    for (int j = 1; j < helixCount; j++) {
                        loops[l + j] = new Particle(l + j);
                        loops[l + j].copyFrom(loops[l]);
                        loops[l + j].variant = 1;
                        loops[l + j].tier = j;
                    }
                    // l skips the extra helix slots; the loop's own step then moves past the run.
                    l += helixCount - 1;
                }

                // 2-way junction
                else if (p.kind == 2) {
                    loops[l] = p;
                    loops[l].index = l;
                }
                // 3-way junction
                else if (p.kind == 3) {
                    loops[l] = p;
                    loops[l].index = l;
                    // Two slots share one three-entry group array whose third entry stays null.
                    loops[l + 1] = new Particle(l + 1);
                    loops[l + 1].copyFrom(loops[l]);

                    // added special junction segments, shared group
                    Particle[] group = new Particle[3];
                    group[0] = loops[l];
                    group[1] = loops[l + 1];

                    loops[l + 1].group = group;
                    loops[l].group = group;

                    // Together with the loop's step, this moves l past both junction slots.
                    l++;
                }
                // 4-way junction
                else if (p.kind == 4) {
                    // Four slots share copies of one group list, and contacts pair slot 0 with 1
                    // and slot 2 with 3.
                    loops[l] = p;
                    loops[l].index = l;
                    // additional segment needed
                    for (int j = 1; j < p.kind; j++) {
                        loops[l+j] = new Particle(l + j);
                        loops[l+j].copyFrom(loops[l]);
                    }

                    // added special junction segments
                    ArrayList<Particle> group = new ArrayList<Particle>();
                    for (int j = 0; j < p.kind; j++) {
                        group.add(loops[l + j]);
                    }
                    // assign group
                    for (int j = 0; j < p.kind; j++) {
                        loops[l + j].group = new Particle[group.size()];
                        // assign group
                        for (int k1 = 0; k1 < group.size(); k1++) {
                            loops[l + j].group[k1] = group.get(k1);
                        }
                    }

                    loops[l].contacts.add(loops[l + 1]);
                    loops[l + 1].contacts.add(loops[l]);
                    loops[l + 2].contacts.add(loops[l + 3]);
                    loops[l + 3].contacts.add(loops[l + 2]);

                    l += p.kind - 1;
                }

                // 5+ way junction, for every 2 additional positions, insert additional hexagon linking particle
                else {
                    loops[l] = p;
                    loops[l].index = l;
                    // hexagons is the number of extra linking slots; kind 6 gives 1, so 7 slots in
                    // all.
                    int hexagons = (p.kind / 2) - 2;
                    int alloc = p.kind + hexagons;

                    // additional segment needed
                    for (int j = 1; j < alloc; j++) {
                        loops[l+j] = new Particle(l + j);
                        loops[l+j].copyFrom(loops[l]);
                    }

                    // added special junction segments
                    ArrayList<Particle> group = new ArrayList<Particle>();
                    for (int j = 0; j < alloc; j++) {
                        group.add(loops[l + j]);
                    }

                    // assign group
                    for (int j = 0; j < alloc; j++) {
                        loops[l + j].group = new Particle[group.size()];
                        // assign group
                        for (int k1 = 0; k1 < group.size(); k1++) {
                            loops[l + j].group[k1] = group.get(k1);
                        }
                    }

                    // set dummy contacts for already linked
                    for (int j = 0; j < alloc; j++) {
                        // simulate crossing positions
                        if (j == 0) {
                            // link outermost helix
                            loops[l].contacts.add(loops[l+j+1]);
                            // At j 0 the first two slots pair up; the extra j++ plus the loop's
                            // own step moves j to 2.
                            loops[l+j + 1].contacts.add(loops[l]);
                            j++;
                        }
                        else if (j < alloc - 3) {
                            // link other helix positions with a contact
                            loops[l+j].contacts.add(loops[l+j + 1]);
                            loops[l+j].contacts.add(loops[l+j + 2]);
                            // Each triple of consecutive slots is linked all-to-all and marked
                            // crossing, which linkNeighbors reads. Example: kind 6 with 7 slots
                            // gives pair 0-1, crossing triple 2-3-4, then pair 5-6.
                            loops[l+j].crossing = 1;

                            loops[l+j + 1].contacts.add(loops[l+j]);
                            loops[l+j + 1].contacts.add(loops[l+j + 2]);
                            loops[l+j + 1].crossing = 1;

                            loops[l+j + 2].contacts.add(loops[l+j]);
                            loops[l+j + 2].contacts.add(loops[l+j + 1]);
                            loops[l+j + 2].crossing = 1;
                            j += 2;
                        }
                        else {
                            // pair up inner helix and connect when the overall amount of helices is even,
                            // otherwise link the last three segments together
                            if (p.kind % 2 == 0) {
                                // Even kinds end with one contact pair once j reaches alloc-3.
                                loops[l+j].contacts.add(loops[l+j + 1]);
                                loops[l+j + 1].contacts.add(loops[l+j]);
                                j++;
                            }
                            else {
                                // Odd kinds end with a triple not marked crossing. Kind 7 with 8
                                // slots gives 0-1, crossing 2-3-4, then 5-6-7; kind 5 with 5 slots
                                // gives only 0-1 and 2-3-4.
                                loops[l+j].contacts.add(loops[l+j + 1]);
                                loops[l+j].contacts.add(loops[l+j + 2]);
                                loops[l+j + 1].contacts.add(loops[l+j]);
                                loops[l+j + 1].contacts.add(loops[l+j + 2]);
                                loops[l+j + 2].contacts.add(loops[l+j]);
                                loops[l+j + 2].contacts.add(loops[l+j + 1]);
                                j += 2;
                            }
                        }
                    }

                    // Moves l to the group's last slot so the loop's step reaches the next
                    // segment.
                    l += alloc - 1;
                }
            }
        }
    }

    // link them next to each other in helices, link junctions to their partners
    private void linkNeighbors() {
        // Sets parent, the slot before along the chain, and host, the slot after, stepping over
        // the extra slots of helix runs and junction groups. A partner helix is reached through
        // indexOf's result plus the run's extra slot count, so links attach to that run's later
        // slot rather than its first.
        for (int i = 0; i < loops.length; i++) {
            // contiguous linking allocation
            if (loops[i].kind == 0) {
                // allocate responsibilities if > 0
                if ((loops[i].span / (2 * params.getHelixMax()) > 0)) {
                    // link first and last helix if contiguous
                    for (int j = 0; j < loops[i].span / (2 * params.getHelixMax()); j++) {
                        // link in steric order
                        loops[i + j].host = loops[i + j + 1];
                        // Consecutive slots of one helix run link to each other: slot j hosts j+1,
                        // and j+1's parent is j. i then skips the run.
                        loops[i + j + 1].parent = loops[i + j];
                    }
                    i += loops[i].span / (2 * params.getHelixMax());
                }
            }
            // linking terminal loop ends
            else if (loops[i].kind == 1) {
                // first partner becomes host
                if (i == 0) {
                    // A loop in slot 0 hosts its first partner, which takes the loop as parent.
                    loops[i].host = loops[i].partners.get(0);
                    loops[i].partners.get(0).parent = loops[i];
                }
                else {
                    // exception for 3' junction dovetail
                    if (loops[i].partners.get(0).kind == 0 && loops[i].partners.get(0).span / (2 * params.getHelixMax()) <= 0) {
                        // A partner helix with a single slot, where span/(2*helixMax) is 0, links
                        // directly.
                        loops[i].parent = loops[i].partners.get(0);
                        loops[i].partners.get(0).host = loops[i];
                    }

                    else {
                        // link 5' end
                        int index = indexOf(loops, loops[i].partners.get(0)) + loops[i].partners.get(0).span / (2 * params.getHelixMax());
                        loops[i].parent = loops[index];
                        loops[index].host = loops[i];
                    }
                }
            }

            // two way junction linking
            else if (loops[i].kind == 2) {

                if (loops[i].index == 0) {
                    // exception for free end so that loop is properly set
                    loops[i].partners.get(0).parent = loops[i];
                    loops[i].partners.get(1).parent = loops[i];
                    loops[i].parent = null;
                    // At slot 0 the junction has no parent; both partners take it as parent, and
                    // partner 1 is its host.
                    loops[i].host = loops[i].partners.get(1);
                }
                // normal linking procedure
                else {
                    // manual linking for excluded, already linked dovetail junction especially if it's helix pair is greater than 0

                    if (loops[i].partners.get(0).kind == 0 && loops[i].partners.get(0).span / (2 * params.getHelixMax()) <= 0) {
                        loops[i].parent = loops[i].partners.get(0);
                        loops[i].partners.get(0).host = loops[i];
                    }

                    else {
                        // link 5' end to next segment
                        int index = indexOf(loops, loops[i].partners.get(0)) + loops[i].partners.get(0).span / (2 * params.getHelixMax());
                        loops[i].parent = loops[index];
                        loops[index].host = loops[i];
                    }

                    // link 3' end to next segment
                    loops[i].host = loops[i].partners.get(1);
                    loops[i].partners.get(1).parent = loops[i];
                }
            }

            // three way junction linking
            // go by corner index
            else if (loops[i].kind == 3) {

                // At slot 0 both slots are roots with no parent, hosting partners 1 and 2, and
                // they list each other as contacts.
                if (loops[i].index == 0) {
                    // exception for free end with 3 way junctions
                    loops[i].parent = null;
                    loops[i].host = loops[i].partners.get(1);

                    loops[i+1].parent = null;
                    loops[i+1].host = loops[i].partners.get(2);

                    loops[i].contacts.add(loops[i+1]);
                    loops[i + 1].contacts.add(loops[i]);

                    loops[i].partners.get(0).parent = loops[i];
                    loops[i].partners.get(1).parent = loops[i];
                    loops[i].partners.get(2).parent = loops[i + 1];
                }

                else {
                    // find 5' neighbor
                    Particle b = null;
                    // exception for dovetail
                    if (loops[i].partners.get(0).kind == 0 && loops[i].partners.get(0).span / (2 * params.getHelixMax()) <= 0) {
                        b = loops[i].partners.get(0);
                    }

                    else {
                        // link 5' end to next segment
                        int index = indexOf(loops, loops[i].partners.get(0)) + loops[i].partners.get(0).span / (2 * params.getHelixMax());
                        b = loops[index];
                    }
                    // link corner to 5' / 3'
                    if (loops[i].corner == 0) {
                        // Corner 0 sends partner 1 to the first slot and partner 2 to the second.
                        // Corners 1 and 2 send partner 1 to the second slot; partner 2 goes to the
                        // second slot for corner 1 and to the first slot for corner 2.
                        loops[i].parent = b;
                        b.host = loops[i];
                        loops[i].parent = b;
                        loops[i].host = loops[i+1];
                        loops[i].partners.get(1).parent = loops[i];
                        loops[i+1].parent = loops[i];

                        loops[i+1].host = loops[i].partners.get(2);
                        loops[i].partners.get(2).parent = loops[i + 1];
                    }
                    else if (loops[i].corner == 1) {
                            loops[i].parent = b;
                            b.host = loops[i];
                            loops[i].parent = b;
                            loops[i].host = loops[i+1];
                            loops[i].partners.get(1).parent = loops[i+1];
                            loops[i+1].parent = loops[i];

                            loops[i+1].host = loops[i].partners.get(1);
                            loops[i].partners.get(1).parent = loops[i+1];
                            loops[i].partners.get(2).parent = loops[i + 1];
                    }

                    else {
                        loops[i].parent = b;
                        b.host = loops[i];
                        loops[i].parent = b;
                        loops[i].host = loops[i+1];
                        loops[i].partners.get(1).parent = loops[i+1];
                        loops[i+1].parent = loops[i];

                        loops[i+1].host = loops[i].partners.get(1);
                        loops[i].partners.get(1).parent = loops[i+1];
                        loops[i].partners.get(2).parent = loops[i];
                    }
                }
                // increment by 1 since stored in a group
                i++;
            }
            // linking four way junction
            else if (loops[i].kind == 4) {

                // exception for 5'
                if (loops[i].positions.get(0) == 0) {
                    loops[i].parent = null;
                }

                // exception for dovetail
                else if (loops[i].partners.get(0).kind == 0 && loops[i].partners.get(0).span / (2 * params.getHelixMax()) <= 0) {
                    loops[i].parent = loops[i].partners.get(0);
                    loops[i].partners.get(0).host = loops[i];
                }

                else {
                    // link 5' end to next segment
                    int index = indexOf(loops, loops[i].partners.get(0)) + loops[i].partners.get(0).span / (2 * params.getHelixMax());
                    loops[i].parent = loops[index];
                    loops[index].host = loops[i];
                }

                // find index
                if (loops[i].group[0] == loops[i]) {
                    // Head slot: slots i and i+1 both take the 5' partner b as parent. i hosts
                    // i+2, i+1 hosts partner 1, i+2 hosts partner 2 and i+3 hosts partner 3, with
                    // i+2 and i+3 parented on i. Contacts i/i+1 and i+2/i+3 are added on top of
                    // those allocate set.
                    loops[i].partners.get(0);

                    // link group A
                    Particle b = null;
                    // exception for dovetail
                    if (loops[i].partners.get(0).kind == 0 && loops[i].partners.get(0).span / (2 * params.getHelixMax()) <= 0) {
                        b = loops[i].partners.get(0);
                    }

                    else {
                        // link 5' end to next segment
                        int index = indexOf(loops, loops[i].partners.get(0)) + loops[i].partners.get(0).span / (2 * params.getHelixMax());
                        b = loops[index];
                    }

                    loops[i].parent = b;
                    loops[i].host = loops[i + 2];

                    // connect contiguous host with contact for group A
                    loops[i].contacts.add(loops[i + 1]);

                    loops[i + 1].parent = b;
                    loops[i+1].host = loops[i].partners.get(1);
                    // reciprocate
                    loops[i + 1].contacts.add(loops[i]);

                    // handle linking to outside hosts first
                    loops[i].partners.get(1).parent = loops[i+1];
                    loops[i + 2].parent = loops[i];
                    loops[i + 2].host = loops[i].partners.get(2);
                    loops[i + 2].contacts.add(loops[i + 3]);

                    loops[i].partners.get(2).parent = loops[i + 2];
                    loops[i].partners.get(2).parent = loops[i + 2];

                    // link LHS of predicted host
                    loops[i + 3].parent = loops[i];
                    loops[i+3].host = loops[i].partners.get(3);
                    loops[i + 3].contacts.add(loops[i+2]);
                    loops[i].partners.get(3).parent = loops[i + 3];


                    // link 5': manually point at next index if i == 0
                    if (i == 0) {
                        b.parent = loops[i];
                    }
                    // increment just like above method of linking hexagonal bases
                    i += loops[i].kind - 1;
                }
            }
            // Free length already increments rings
            else if (loops[i].kind >= 5) {
                if (loops[i].positions.get(0) == 0) {
                    loops[i].parent = null;
                }
                // exception for dovetail
                else if (loops[i].partners.get(0).kind == 0 && loops[i].partners.get(0).span / (2 * params.getHelixMax()) <= 0) {
                    loops[i].parent = loops[i].partners.get(0);
                    loops[i].partners.get(0).host = loops[i];
                }
                else {
                    // link 5' end to next segment
                    int index = indexOf(loops, loops[i].partners.get(0)) + loops[i].partners.get(0).span / (2 * params.getHelixMax());

                    loops[i].parent = loops[index];
                    loops[index].host = loops[i];
                }
                // link group
                if (loops[i].group[0] == loops[i]) {
                    loops[i].partners.get(0);

                    // link group A
                    Particle b = null;
                    // exception for dovetail
                    if (loops[i].partners.get(0).kind == 0 && loops[i].partners.get(0).span / (2 * params.getHelixMax()) <= 0) {
                        b = loops[i].partners.get(0);
                    }
                    else {
                        // link 5' end to next segment
                        int index = indexOf(loops, loops[i].partners.get(0)) + loops[i].partners.get(0).span / (2 * params.getHelixMax());
                        b = loops[index];
                    }
                    loops[i].parent = b;
                    loops[i].host = loops[i + 2];
                    loops[i + 1].parent = b;
                    loops[i+1].host = loops[i].partners.get(1);
                    loops[i].partners.get(1).parent = loops[i+1];
                    // counter walks partners from both ends. A crossing triple at j makes j host
                    // j+3, j+1 host partners[counter+2] and j+2 host partners[size-1-counter], all
                    // parented on slot i + max(j-3, 0). A plain slot at j is parented on j-1 and
                    // hosts partners[counter+2].
                    int counter = 0;
                    // search for all helices except single helix on left side of particle
                    for (int j = 2; j < loops[i].group.length; j++) {
                        // modify index skip accordingly based on location
                        if (loops[i + j].crossing == 1) {
                            int skip = j - 3;
                            if (skip < 0) {
                                skip = 0;
                            }
                            loops[i + j].parent = loops[i + skip];
                            loops[i + j].host = loops[i + j + 3];
                            loops[i + j + 1].parent = loops[i + skip];
                            loops[i + j + 1].host = loops[i].partners.get(counter + 2);
                            loops[i].partners.get(counter + 2).parent = loops[i + j + 1];
                            loops[i + j + 2].parent = loops[i + skip];
                            loops[i + j + 2].host = loops[i].partners.get(loops[i].partners.size() - 1 - counter);
                            loops[i].partners.get(loops[i].partners.size() - 1 - counter).parent = loops[i+j+2];
                            // counter increases by single junction tie, but index increases by 3, starts aligning again
                            counter++;
                            j += 2;
                            skip = j-3 < 0 ? 0 : j-3;
                        }
                        else {
                            loops[i + j].parent = loops[i + j - 1];
                            loops[i + j].host = loops[i].partners.get(counter + 2);
                            loops[i].partners.get(counter + 2).parent = loops[i + j];
                            counter++;
                        }
                    }
                    // link 5': manually point at next index if i == 0
                    if (i == 0) {
                        b.parent = loops[i];
                    }
                    // increment just like above method of linking hexagonal bases
                    i += loops[i].group.length - 1;
                }
            }
        }
    }

    /**
     * Gives helix slots variant 0 when they have no parent and 1 otherwise. It is called after
     * linkPrevious, so only slot 0 can still lack a parent.
     */
    private void markOpenEnds() {
        // series particles asserted by previous parameters
        for (int i = 0; i < loops.length; i++) {
            Particle p = loops[i];
            if (p.kind == 0) {
                p.variant = 0;
                if (p.parent != null) {
                    p.variant = 1;
                }
            }
        }
    }

    // check a set of nodes to see if a node exists
    private static boolean containsNode(Particle[] arr, Particle N) {
        // Identity search. Unfilled entries of the array being built are null and never match a
        // particle.
        for (int i = 0; i < arr.length; i++) {
            if (N == arr[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every slot after the first that still has no parent takes the slot before it, filling the
     * gaps linkNeighbors left in series order.
     */
    private void linkPrevious() {
        // series particles asserted by previous parameters
        for (int i = 1; i < loops.length; i++) {
            Particle p = loops[i];
            if (p.parent == null) {
                p.parent = loops[i-1];
            }
        }
    }

    // needs to know root and starting index tie
    private void reorderChain() {
        // Builds a new order from a root junction. Phase 0 picks the first slot with the largest
        // kind above 1. Any other phase also accepts kind 1 and breaks kind ties by larger span.
        // Both fall back to slot 0. reordered is filled by a forward run from the root, a backward
        // walk that swaps host and parent, queued branch walks from junction contacts, then any
        // slot not yet placed.
        int maxPartners = 1;
        int index = 0;
        int distance = 0;

        ArrayList<Integer> references = new ArrayList<Integer>();

        // initialize with loops that have the most junctions connected to them
        if (params.getPhase() == 0) {
            for (int i = 0; i < loops.length; i++) {
                if (loops[i].kind > maxPartners) {
                    maxPartners = loops[i].kind;
                    index = i;
                }
            }
        }

        // target loops that span the largest distance among those with the most partners
        else {
            for (int i = 0; i < loops.length; i++) {
                if (loops[i].kind >= maxPartners) {
                    if (loops[i].kind == maxPartners && loops[i].span > distance) {
                        index = i;
                        maxPartners = loops[i].kind;
                        distance = loops[i].span;
                    }
                    else if (loops[i].kind > maxPartners) {
                        index = i;
                        maxPartners = loops[i].kind;
                        distance = loops[i].span;
                    }
                }
            }
        }

        // allocate new array
        Particle[] reordered = new Particle[loops.length];

        // set/check visible junctions
        ArrayList<Integer> visible = new ArrayList<Integer>();

        // select visible host as parent, and it's contact as the next host
        reordered[0] = loops[index];
        references.add(index);

        // Forward run: copies the slots after the root in array order, stopping at the first slot
        // whose parent has not been placed yet.
        Particle A = (index + 1 >= loops.length) ? null : loops[index + 1];
        // if children have any other parents
        visible.add(index);
        // h is the next write position in reordered.
        int h = 1;
        while (A != null) {
            // traverse along parent, append in order
            reordered[h] = A;
            references.add(A.index);

            visible.add(A.index);
            h += 1;

            if (index + h >= loops.length) {
                A = null;
            }
            else {
                A = loops[index + h];
            }
            // stop at a particle whose parent has not been visited yet
            if (A != null && A.parent != null) {

                if (!visible.contains(A.parent.index)) {
                    break;
                }
            }
        }

        // walk backwards from the start
        Particle B = null;
        if (index < loops.length + 1 && index > 0) {
            B = loops[index - 1];
        }

        Particle cancel = null;
        ArrayList<Particle> branches = new ArrayList<Particle>();

        // Walks from the slot before the root along host links. While cancel is unset, each slot's
        // host and parent are swapped and its weight is copied from its old parent, so links point
        // back toward the root.
        while (B != null) {
            // process first layer junctions
            Particle k = B.parent;
            // swap to host control, parent tether
            Particle l = B.host;

            Particle store = null;
            if (cancel == null) {
                // reset host to parent link
                B.host = k;
                B.parent = l;

                // place as tether reference in the parent slot for propagation directions
                store = k;
                if (k != null) {
                    B.weight = k.weight;
                }
            }
            // tie in next link
            if (!containsNode(reordered, B)) {
                reordered[h] = B;
                references.add(B.index);
            }

            if (B.kind == 3) {
                // For the second slot of a 3-way junction, the first slot is placed too. For
                // corner 0 or 2, the walk continues into the partner picked by corner, while
                // cancel keeps the first slot's parent to resume from when that branch ends.
                if (B.group[0] != B) {

                    if (!containsNode(reordered, B.group[0])) {
                        h++;
                        reordered[h] = B.group[0];
                        references.add(B.group[0].index);
                    }

                    if (B.corner == 2) {
                        store = (Particle) B.group[0].partners.get(2);
                        cancel = B.group[0].parent;
                    }
                    else if (B.corner == 0) {
                        store = (Particle) B.group[0].partners.get(1);
                        cancel = B.group[0].parent;
                    }

                    // reverse on return to original parent

                    k = reordered[h].parent;
                    // swap to host control, parent tether
                    l = reordered[h].host;

                    // reset host to parent link
                    reordered[h].host = k;
                    reordered[h].parent = l;

                    // place as tether reference in the parent slot for propagation directions
                    if (k != null) {
                        reordered[h].weight = k.weight;
                    }

                    B = store;
                }
                else {
                    // invert connections and store the second segment's host for later traversal
                    if (!containsNode(reordered, B.group[1])) {
                        // For the first slot, the second slot is placed, the first is repointed at
                        // partner 1 and the second slot, and the second slot's host is queued as a
                        // branch.
                        B.parent = (Particle) B.partners.get(1);
                        B.host = B.group[1];

                        h++;

                        reordered[h] = B.group[1];

                        B.group[0].parent = B.group[0];


                        branches.add(B.group[1].host);

                        references.add(B.group[1].index);
                    }

                    B = store;
                }
            }
            else if (B.kind > 3) {
                // check contacts for double links
                ArrayList<Particle> c = B.contacts;

                // Contacts of a larger junction that are not yet placed take the junction's
                // parent, and their hosts are queued as branches.
                for (Particle C : c) {
                    if (!containsNode(reordered, C)) {
                        h++;

                        C.parent = B.parent;
                        branches.add(C.host);
                        reordered[h] = C;

                        references.add(C.index);
                    }
                }
                // check parents for distal links
                if (B.host != null) {
                    B = B.host;
                }
                else {
                    // With no host left, the walk resumes from the saved cancel slot and clears
                    // it; a null cancel ends the walk.
                    B = cancel;
                    cancel = null;
                }
            }
            else {
                if (B.host != null) {
                    B = B.host;
                }
                else {
                    B = cancel;
                    cancel = null;
                }
            }
            h++;
        }


        // Each queued start is walked along host links without swapping links, placing unseen
        // slots and queuing further junction contacts, until a null host with no pending cancel
        // ends it.
        while (branches.size() > 0) {
            // perform traversals starting from all junction connections
            Particle s = branches.get(0);

            Particle C = branches.get(0);

            while (C != null) {
                // process each segment pulling in outlying contacts
                if (!containsNode(reordered, C)) {
                    reordered[h] = C;
                    references.add(C.index);
                }

                // extra functionality needed to attach distal ends
                if (C.kind == 3) {
                    if (C.group[0] != C) {
                        if (!containsNode(reordered, C.group[0])) {
                            h++;
                            reordered[h] = C.group[0];
                            references.add(C.group[0].index);
                        }

                        if (C.corner == 2) {
                            cancel = C.group[0].parent;
                        }
                        else if (C.corner == 0) {
                            cancel = C.group[0].parent;
                        }
                    } else {
                        if (!containsNode(reordered, C.group[1])) {
                            h++;

                            reordered[h] = C.group[1];
                            references.add(C.group[1].index);
                        }
                    }
                }
                else if (C.kind > 3) {
                    ArrayList<Particle> contacts = C.contacts;

                    for (Particle contact : contacts) {
                        if (!containsNode(reordered, contact)) {
                            h++;
                            contact.parent = C.parent;
                            branches.add(contact.host);
                            reordered[h] = contact;

                            references.add(contact.index);
                        }
                    }

                    // traverse hosts until we reach free end again
                    if (C.host != null) {
                        C = C.host;
                    } else {
                        C = cancel;
                        cancel = null;
                    }
                }
                else {
                    // simply follow hosts until there are no more
                    if (C.host != null) {
                        C = C.host;
                    }
                    else {
                        C = cancel;
                        cancel = null;
                    }
                }
                h++;
            }
            // remove drops the first occurrence of that start, so a start queued twice is walked
            // twice.
            branches.remove(s);
        }

        // a 2-way junction at index 0 placed last gets its host from position 0
        if (reordered[h - 1].index == 0 && reordered[h - 1].kind == 2) {
            reordered[h - 1].host = findPartner(0, loops);
        }

        // append any particles not reached by the traversal
        if (reordered.length != references.size()) {
            for (int i = 0; i < loops.length; i++) {
                if (!references.contains(i)) {
                    reordered[h] = loops[i];
                    h++;
                }
            }
        }

        // purge and reallocate old array
        loops = reordered;
    }

    /**
     * Reads fixed-column ATOM and HETATM records and averages each residue's atom coordinates into
     * one AtomSite. It then gives every particle the AtomSites at its positions. The first line of
     * the file is discarded before the search for the first atom record.
     */
    private void readPdb(String fileName) {
        ArrayList<Point3d> atoms = new ArrayList<Point3d>();
        int index = 0;
        char chainId = 0;

        String line;
        residues = new ArrayList<AtomSite>();

        FileReader fileReader = null;
        File file = null;

        try {
            // FileNotFoundException and IOException are reported on standard output and end
            // reading. The atom attachment below still runs over whatever residues were stored.
            file = new File(fileName);
            fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            line = bufferedReader.readLine();

            // ignore title and pymol info
            while (!(line = bufferedReader.readLine()).subSequence(0, 3).toString().equals("ATO") && !(line).subSequence(0, 3).toString().equals("HET")) {
            }
            // hetatoms are also added to indexing
            int currentNumber = Integer.parseInt(line.subSequence(22, 28).toString().trim());
            // Substring ranges are fixed columns: 22 to 28 for the residue number, 19 to 20 for
            // the character stored as AtomSite kind, and 29 to 38, 38 to 46 and 46 to 54 for x, y
            // and z. Lines starting with ANIS are read past but add no atom.
            while (((line).subSequence(0, 4).toString().equals("ATOM") || line.subSequence(0, 4).toString().equals("HETA") || line.subSequence(0, 4).toString().equals("ANIS"))) {
                // ignore anisotropic lines
                if (!line.subSequence(0, 4).toString().equals("ANIS")) {

                    currentNumber = Integer.parseInt(line.subSequence(22, 28).toString().trim());
                    chainId = line.subSequence(19, 20).toString().charAt(0);

                    String x = line.subSequence(29, 38).toString().trim();
                    String y = line.subSequence(38, 46).toString().trim();
                    String z = line.subSequence(46, 54).toString().trim();
                    // update file
                    atoms.add(new Point3d(Double.valueOf(x), Double.valueOf(y), Double.valueOf(z)));
                }

                // add section
                line = bufferedReader.readLine();
                // Reading ends at a TER once every base has a residue, as soon as bases.length-1
                // residues are stored, or at an END line. The atoms gathered so far become the
                // final residue.
                if ((line.subSequence(0, 3).equals("TER") && residues.size() == bases.length) || residues.size() == bases.length-1 || line.subSequence(0, 3).equals("END")) {
                    // take centroid sum of all values and init new residue, discard x, y, z values each time
                    Point3d centroid = centroid(atoms);
                    // index equals the number of residue slots stored before, so AtomSite indexes
                    // count from 0 in file order, gap fillers included.
                    AtomSite residue = new AtomSite(chainId, index, centroid);
                    residues.add(residue);
                    break;
                }
                else if (line.subSequence(0, 3).equals("TER")) {
                    // A TER inside the file closes the current residue, and the next one starts
                    // from the following line.
                    Point3d centroid = centroid(atoms);
                    AtomSite residue = new AtomSite(chainId, index, centroid);
                    residues.add(residue);
                    index += 1;
                    atoms = new ArrayList<Point3d>();
                    line = bufferedReader.readLine();
                    continue;
                }

                // Residue numbers are read here from columns 22 to 27, one column narrower than
                // above; any change closes the current residue.
                int value = Integer.parseInt(line.subSequence(22, 27).toString().trim());
                // sync numbering
                if (value != currentNumber) {
                    // factor for gap numbering
                    if (value != currentNumber + 1 && !"1mme".equals(name)) {
                        // fill in predicted nodes
                        for (int i = 1; i < value - currentNumber + 1; i++) {
                            Point3d centroid = centroid(atoms);
                            AtomSite residue = new AtomSite('X', index, centroid);
                            residues.add(residue);
                            index++;
                        }
                        atoms = new ArrayList<Point3d>();
                        continue;
                    }
                    // A step of one stores the finished residue; index advances either way.
                    if (!line.subSequence(0, 4).toString().equals("ANIS")) {
                        Point3d centroid = centroid(atoms);
                        AtomSite residue = new AtomSite(chainId, index, centroid);
                        residues.add(residue);
                    }
                    index += 1;
                    atoms = new ArrayList<Point3d>();
                    continue;
                }
            }

            bufferedReader.close();
            fileReader.close();
        }
        catch (FileNotFoundException ex) {
            System.out.println("File not found : " + pdbPath);
        }
        catch (IOException ex) {
            System.out.println("IO error on : " + ex.getMessage());
        }
        finally {
            // After a normal close, FileReader's second close has no further effect.
            try {
                if (fileReader != null)
                    fileReader.close();
            }
            catch (IOException ex) {
            }
        }

        // initialize atom collections here for each particle
        for (int i = 0; i < loops.length; i++) {
            // Positions past the last stored residue are skipped, so a short file leaves particles
            // with fewer atoms. Any 'X' residue sets closed to 0.
            loops[i].atoms = new ArrayList<AtomSite>();
            for (Integer N : loops[i].positions) {
                if (N < residues.size()) {
                    loops[i].atoms.add((AtomSite) residues.get(N));
                    if (((AtomSite) residues.get(N)).kind == 'X') {
                        loops[i].closed = 0;
                    }
                }
            }
        }
    }

    /**
     * Arithmetic mean of the points. An empty list divides 0.0 by 0 and gives NaN coordinates.
     */
    private static Point3d centroid(ArrayList<Point3d> P) {
        double x = 0;
        double y = 0;
        double z = 0;
        for (int i = 0; i < P.size(); i++) {
            x += P.get(i).x;
            y += P.get(i).y;
            z += P.get(i).z;
        }
        x /= P.size();
        y /= P.size();
        z /= P.size();

        return new Point3d(x, y, z);
    }

    // centroid of set of residues
    private static Point3d centroidOfResidues(ArrayList<AtomSite> residues) {
        // Takes the same mean as centroid, computed over each AtomSite's position.
        ArrayList<Point3d> P = new ArrayList<Point3d>();
        for (AtomSite residue : residues) {
            P.add(residue.position);
        }

        double x = 0;
        double y = 0;
        double z = 0;
        for (int i = 0; i < P.size(); i++) {
            x += P.get(i).x;
            y += P.get(i).y;
            z += P.get(i).z;
        }
        x /= P.size();
        y /= P.size();
        z /= P.size();

        return new Point3d(x, y, z);
    }

    // set particle positions from residues and write the residue table
    private void writeOutput() {
        // output starts with the slot count, then one line per written slot: H for a helix or J
        // otherwise, the slot index, then 1-based residue numbers, each followed by ';'. Example:
        // a single-slot helix in slot 2 over residues 0, 1, 9 and 10 gives "H2;1;2;10;11;".
        output = "";
        output += this.loops.length + ";\n";
        for (int i = 0; i < loops.length; i++) {

            for (AtomSite residue : loops[i].atoms) {
                // Any gap-filled residue marks the particle with closed 0, as readPdb already
                // does.
                if (residue.kind == 'X') {
                    loops[i].closed = 0;
                }
            }

            // two centers a and b
            if (loops[i].kind == 0) {
                // single center position b identical to a
                if (loops[i].span / (2 * params.getHelixMax()) <= 0) {
                        // average positions in pdb class
                        Point3d centroid = centroidOfResidues(loops[i].atoms);
                        loops[i].setPosition(centroid, true);
                        String label = "";
                        if (loops[i].kind == 0) {
                            label += "H";
                        } else {
                            label += "J";
                        }
                        label += loops[i].index;
                        output += label + ";";
                        // print all residue positions
                        for (AtomSite residue : loops[i].atoms) {
                            output += (residue.index + 1) + ";";
                        }
                        output += "\n";
                } else {
                    // set two first

                    ArrayList<AtomSite> binding = new ArrayList<AtomSite>();
                    ArrayList<Integer> indices = new ArrayList<Integer>();

                    int jndex = 0;
                    int lndex = loops[i].atoms.size() - 1;

                    // compute number of helices and create proper centroid points
                    int helixCount = (loops[i].span / (2 * params.getHelixMax())) + 1;

                    // Each slot but the last takes helixMax-1 pairs from the outside in, pairing
                    // atom k with atom last-k. Example with 16 atoms, helixMax 4 and 2 slots: slot
                    // one takes pairs (0,15), (1,14) and (2,13), and the last slot gets atoms 3 to
                    // 12.
                    for (int j = 0; j < helixCount -1; j++) {
                        int k;
                        for (k = jndex; k < jndex + params.getHelixMax() - 1; k++) {
                            binding.add(loops[i].atoms.get(k));
                            indices.add(loops[i].atoms.get(k).index);
                            binding.add(loops[i].atoms.get(lndex - k));
                            indices.add(loops[i].atoms.get(lndex - k).index);
                        }

                        Point3d b = centroidOfResidues(binding);
                        // Slot i+j takes the centroid of this chunk's pairs, and its line lists
                        // the paired indices in ascending order.
                        loops[i + j].setPosition(b, true);

                        Collections.sort(indices);

                        // print out
                        String label = "";
                        if (loops[i + j].kind == 0) {
                            label += "H";
                        } else {
                            label += "J";
                        }
                        label += loops[i + j].index;
                        output += label + ";";
                        // print all residue positions
                        for (Integer N : indices) {
                            // add offset
                            output += (N + 1) + ";";
                        }
                        output += "\n";
                        // k is at end
                        jndex = k;
                        binding = new ArrayList<AtomSite>();
                    }

                    // lndex becomes the mirror of jndex, so the final slot takes the central atoms
                    // left over.
                    lndex = lndex - jndex;

                    // collect positions at end if remaining
                    for (int k = jndex; k <= lndex; k++) {
                        binding.add(loops[i].atoms.get(k));
                    }

                    String label = "";
                    if (loops[i + helixCount - 1].kind == 0) {
                        label += "H";
                    } else {
                        label += "J";
                    }
                    label += loops[i + helixCount - 1].index;
                    output += label + ";";
                    // print all residue positions
                    for (AtomSite residue : binding) {
                        // add offset
                        output += (residue.index + 1) + ";";
                    }
                    output += "\n";

                    // set central helices to center of square
                    Point3d center = centroidOfResidues(binding);
                    loops[i + helixCount - 1].setPosition(center, true);
                    // update helix range and centroid
                    i = i + helixCount - 1;
                }
            }

            // centroid of own residues plus the neighboring helix ends
            else if (loops[i].kind == 1 || loops[i].kind == 2) {
                // residues is the particle's own atoms list, so the parent and host residues added
                // here stay in it and are printed on the particle's line below.
                ArrayList<AtomSite> residues = loops[i].atoms;

                if (loops[i].parent != null) {
                    // size/2 and size/2-1 are the two middle atoms: the innermost pair for a helix
                    // whose atoms hold only paired positions in ascending order. Atoms 0 and last
                    // are its outermost pair.
                    residues.add(loops[i].parent.atoms.get(loops[i].parent.atoms.size() / 2));
                    residues.add(loops[i].parent.atoms.get(loops[i].parent.atoms.size() / 2 - 1));
                }

                if (loops[i].host != null) {

                    residues.add(loops[i].host.atoms.get(0));
                    residues.add(loops[i].host.atoms.get(loops[i].host.atoms.size() - 1));
                }
                Point3d p = centroidOfResidues(residues);
                loops[i].setPosition(p, true);
                String label = "";
                if (loops[i].kind == 0) {
                    label += "H";
                } else {
                    label += "J";
                }
                label += loops[i].index;
                output += label + ";";
                // print all residue positions
                for (AtomSite residue : loops[i].atoms) {
                    output += (residue.index + 1) + ";";
                }
                output += "\n";
            }
            // three way corner  node
            if (loops[i].kind == 3) {
                // At slot 0 both slots take the midpoint between the junction's own centroid and
                // the centroid of its partners' end residues. No lines are added to output for
                // them.
                if (loops[i].index == 0) {
                    ArrayList<AtomSite> binding = new ArrayList<AtomSite>();
                    Point3d junction = centroidOfResidues(loops[i].atoms);

                    for (Particle partner : loops[i].partners) {
                        binding.add(partner.atoms.get(0));
                        binding.add(partner.atoms.get(partner.atoms.size() - 1));
                    }
                    Point3d minor = centroidOfResidues(binding);

                    // set center of minor bond as centroid to relocate both slight outwards
                    ArrayList<Point3d> centers = new ArrayList<Point3d>();
                    centers.add(junction);
                    centers.add(minor);

                    Point3d cpoint = centroid(centers);

                    loops[i].setPosition(cpoint ,true);
                    loops[i + 1].setPosition(cpoint, true);
                }
                else {
                    Point3d junction = centroidOfResidues(loops[i].atoms);
                    // if ends are terminal
                    if (loops[i].positions.get(0) == 0 || loops[i].positions.get(loops[i].positions.size() - 1) == structure.length() - 1) {
                        loops[i].variant = 4;
                        loops[i].setPosition(junction, true);
                        String label = "";
                        if (loops[i].kind == 0) {
                            label += "H";
                        } else {
                            label += "J";
                        }
                        label += loops[i].index;
                        output += label + ";";
                        // print all residue positions
                        for (AtomSite residue : loops[i].atoms) {
                            output += (residue.index + 1) + ";";
                        }
                        output += "\n";
                        // branched free end
                        // assign extra coordinates for junction

                        ArrayList<AtomSite> angles = collectResidues(loops[i]);

                        loops[i+1].setPosition(centroidOfResidues(angles), true);
                        label = "";
                        if (loops[i+1].kind == 0) {
                            label += "H";
                        } else {
                            label += "J";
                        }
                        label += loops[i+1].index;
                        output += label + ";";
                        // print all residue positions
                        for (AtomSite residue : angles) {
                            output += (residue.index + 1) + ";";
                        }
                        output += "\n";
                    }
                    else if (loops[i].corner == 0 || loops[i].corner == 2) {
                        // Corner 0 or 2 is copied into variant so that collectResidues picks the
                        // matching branch. The first slot gets that centroid and the second the
                        // junction centroid, although the second slot's line lists the first
                        // slot's atoms.
                        loops[i].variant = loops[i].corner;
                        // mark inner and outer helices by angular position and take nearest centroid
                        ArrayList<AtomSite> angles = collectResidues(loops[i]);
                        // assign first coordinates directly
                        loops[i].setPosition(centroidOfResidues(angles), true);
                        String label = "";
                        if (loops[i].kind == 0) {
                            label += "H";
                        } else {
                            label += "J";
                        }
                        label += loops[i].index;
                        output += label + ";";
                        // print all residue positions
                        for (AtomSite residue : angles) {
                            output += (residue.index + 1) + ";";
                        }
                        output += "\n";

                        // assign predicted coordinates for second centroid
                        loops[i+1].setPosition(junction, true);
                        label = "";
                        if (loops[i+1].kind == 0) {
                            label += "H";
                        } else {
                            label += "J";
                        }
                        label += loops[i+1].index;
                        output += label + ";";
                        // print all residue positions
                        for (AtomSite residue : loops[i].atoms) {
                            // add offset
                            output += (residue.index + 1) + ";";
                        }
                        output += "\n";
                    }
                    else {
                        // For corner 1, the first slot sits at its own centroid and the second at
                        // the centroid collectResidues returns for the current variant.
                        Point3d p = centroidOfResidues(loops[i].atoms);
                        loops[i].setPosition(p, true);
                        String label = "";
                        if (loops[i].kind == 0) {
                            label += "H";
                        }
                        else {
                            label += "J";
                        }
                        label += loops[i].index;
                        output += label + ";";
                        // print all residue positions
                        for (AtomSite residue : loops[i].atoms) {
                            output += (residue.index + 1) + ";";
                        }
                        output += "\n";

                        // select boundry residue positions into ArrayList and take centroid for final vector
                        // assign two shared centers for this junction
                        ArrayList<AtomSite> binding = collectResidues(loops[i]);

                        loops[i+1].setPosition(centroidOfResidues(binding), true);
                        label = "";
                        if (loops[i+1].kind == 0) {
                            label += "H";
                        }
                        else {
                            label += "J";
                        }
                        label += loops[i+1].index;
                        output += label + ";";
                        // print all residue positions
                        for (AtomSite residue : binding) {
                            // add offset
                            output += (residue.index + 1) + ";";
                        }
                        output += "\n";

                    }
                }
                // increment for concurrently set center
                i += 1;
            }
            // ring linker
            else if (loops[i].kind >= 4) {
                // For each cluster made of a slot and its contacts, binding gathers the end
                // residues of helix hosts, or the middle pair of a helix parent when the host is
                // not a helix. The slot and its contacts all move to the midpoint of that centroid
                // and the junction's own centroid. No output lines are written for these slots.
                Point3d junction = centroidOfResidues(loops[i].atoms);
                // collect appropriate helix positions
                ArrayList<AtomSite> binding;
                ArrayList<ArrayList<AtomSite>> junctions = new ArrayList<ArrayList<AtomSite>>();

                // h advances by one plus the slot's contact count, so contacts already positioned
                // with their slot are not visited again.
                for (int h = 0; h < loops[i].group.length; h += loops[i+h].contacts.size() + 1) {

                    binding = new ArrayList<AtomSite>();
                    if (loops[i + h].host.kind > 0) {
                        if (loops[i + h].parent.kind == 0) {
                            Particle H = loops[i + h].parent;
                            binding.add(H.atoms.get(H.atoms.size() / 2));
                            binding.add(H.atoms.get(H.atoms.size() / 2 - 1));
                        }
                    }
                    else {
                        Particle H = loops[i + h].host;

                        // connect to last helix link
                        binding.add(H.atoms.get(0));
                        binding.add(H.atoms.get(H.atoms.size() - 1));
                    }

                    // connect centers if there are contacts
                    for (Particle C : loops[i + h].contacts) {
                        if (C.host.kind > 0) {
                            if (C.parent.kind == 0) {
                                Particle H = C.parent;
                                binding.add(H.atoms.get(H.atoms.size() / 2));
                                binding.add(H.atoms.get(H.atoms.size() / 2 - 1));
                            }
                        } else {
                            Particle H = C.host;
                            binding.add(H.atoms.get(0));
                            binding.add(H.atoms.get(H.atoms.size() - 1));
                        }
                    }

                    Point3d b = centroidOfResidues(binding);

                    // mix both B and junction points
                    ArrayList<Point3d> centers = new ArrayList<Point3d>();
                    centers.add(b);
                    centers.add(junction);

                    Point3d cpoint = centroid(centers);
                    loops[i+h].setPosition(cpoint, true);
                    // set center of center for contacts
                    for (Particle f : loops[i+h].contacts) {
                        f.setPosition(cpoint, true);
                    }
                }
                // increment loop N dimensions for crossing positions
                i += loops[i].group.length - 1;
            }
        }
    }


    // collect outer facing residues
    private static ArrayList<AtomSite> collectResidues(Particle node) {
        // Returns four residues chosen by variant. Variant 0 takes the parent's middle pair and
        // partner 1's end pair; 2 takes the parent's middle pair and partner 2's end pair; 1 takes
        // partner 1's middle pair and partner 2's end pair. Any other variant takes partner 1's
        // middle pair and partner 0's end pair.
        ArrayList<AtomSite> residues = new ArrayList<AtomSite>();
        if (node.variant == 0) {
            // join linked helix center to adjacent M minor groove
            Particle H = node.parent;
            residues.add(H.atoms.get(H.atoms.size() / 2));
            residues.add(H.atoms.get(H.atoms.size() / 2 - 1));
            Particle M = node.partners.get(1);
            // include M points
            residues.add(M.atoms.get(M.atoms.size() - 1));
            residues.add(M.atoms.get(0));
        }
        else if (node.variant == 2) {
            Particle H = node.parent;
            residues.add(H.atoms.get(H.atoms.size() / 2));
            residues.add(H.atoms.get(H.atoms.size() / 2 - 1));

            // accept outward P free end and tie
            Particle P = node.partners.get(2);
            residues.add(P.atoms.get(P.atoms.size() - 1));
            residues.add(P.atoms.get(0));
        }

        else if (node.variant == 1) {
            Particle M = node.partners.get(1);
            residues.add(M.atoms.get(M.atoms.size() / 2));
            residues.add(M.atoms.get(M.atoms.size() / 2 - 1));

            // accept outward P free end and tie
            Particle P = node.partners.get(2);
            residues.add(P.atoms.get(P.atoms.size() - 1));
            residues.add(P.atoms.get(0));
        }
        // no free ends
        else {
            // find pairs on both sides
            Particle M = node.partners.get(1);
            residues.add(M.atoms.get(M.atoms.size() / 2));
            residues.add(M.atoms.get(M.atoms.size() / 2 - 1));

            // check inside helix
            Particle P = node.partners.get(0);
            residues.add(P.atoms.get(P.atoms.size() - 1));
            residues.add(P.atoms.get(0));
        }

        return residues;
    }

    // reset all particle sampling state
    public final void resetNodes() {
        // Restarts each policy in place with its current armCount: pulls all set to 1, uniform
        // probabilities, weights from initWeights, rewards and cumulative left null, and gamma 0.
        // Unlike attachParams, it keeps visits, history and score, and every particle must already
        // hold a policy.
        for (int i = 0; i < loops.length; i++) {
            loops[i].policy.rewards = null;

            loops[i].policy.pulls = null;
            loops[i].policy.probabilities = null;
            loops[i].policy.cumulative = null;
            loops[i].policy.weights = null;
            loops[i].policy.gamma = 0;

            loops[i].policy.pulls = new int[loops[i].policy.armCount];
            for (int j = 0; j < loops[i].policy.armCount; j++) {
                loops[i].policy.pulls[j] = 1;
            }

            loops[i].policy.probabilities = new double[loops[i].policy.armCount];
            for (int j = 0; j < loops[i].policy.armCount; j++) {
                // The cast happens before the division so the result is fractional; 12 arms give
                // about 0.0833 each instead of integer 0.
                loops[i].policy.probabilities[j] = (double) 1/loops[i].policy.armCount;
            }
            loops[i].policy.initWeights();
            loops[i].scoreMax = 0;
            loops[i].scoreMin = 0;
        }
    }
}
