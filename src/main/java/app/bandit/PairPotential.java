/*
 * Computes an energy for a pair of particles from their distance and integer variant types.
 * pairEnergy turns a potential type 0–6 into a (potential, term) pair, termEnergy picks an energy
 * form from that pair, and the private static helpers evaluate fixed-coefficient forms: a per-pair
 * 12-6 form, a three-class 12-6 form, and sums of Gaussians. Every form depends only on r and the
 * two variants, and each table is symmetric in the two particles, so swapping i and j gives the
 * same energy. The class holds no state.
 */
package app.bandit;

import javax.vecmath.Point3d;

/**
 * Extends Geometry to use its instance distance method.
 */
public final class PairPotential extends Geometry {

    /**
     * Maps the potential type to a (potential, term) pair and evaluates it.
     */
    public final double pairEnergy(Particle i, Particle j,
            int potentialType) {
        double result = 0;
        // Every energy form below takes r as this distance.
        double r = distance(i.position, j.position);
        // Types map to (potential, term) as 0→(2,1), 1→(1,1), 2→(3,1), 3→(2,2), 4→(1,2), 5→(3,2),
        // 6→(1,3); any other type hits default and returns 0. Type 6 selects term 3, which ignores
        // the potential value.
        switch (potentialType) {
            case 0:
                result = termEnergy(i, j, r, 2, 1);
                break;
            case 1:
                result = termEnergy(i, j, r, 1, 1);
                break;
            case 2:
                result = termEnergy(i, j, r, 3, 1);
                break;
            case 3:
                result = termEnergy(i, j, r, 2, 2);
                break;
            case 4:
                result = termEnergy(i, j, r, 1, 2);
                break;
            case 5:
                result = termEnergy(i, j, r, 3, 2);
                break;
            case 6:
                result = termEnergy(i, j, r, 1, 3);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     *
     * @param i - particle 1
     * @param j - particle 2
     * @param r - distance between particles
     * @param potential - selects the energy function within the term
     * @param term - selects the group of energy functions
     * @return pair energy
     */
    private double termEnergy(Particle i, Particle j, double r, int potential, int term) {
        double result = 0;
        // Term 1 prefers per-pair tables when both variants are below 4 and falls back to the
        // three-class forms otherwise; term 2 always uses the three-class forms; term 3 is a
        // two-Gaussian form chosen by variant alone. A term or potential outside these cases
        // returns 0.
        switch (term) {
            case 1:
                switch (potential) {
                    case 1:
                        // The per-pair table covers variants 0–3 only, so a pair with any variant
                        // of 4 or more uses the three-class standardLjEnergy instead.
                        if (i.variant < 4 && j.variant < 4) {
                            result = lennardJonesEnergy(i.variant, j.variant, r);
                        } else {
                            result = standardLjEnergy(i.variant, j.variant, r);
                        }
                        break;
                    case 2:
                        if (i.variant < 4 && j.variant < 4) {
                            result = lennardJonesEnergy(i.variant, j.variant, r);
                        } else {
                            result = standardLjEnergy(i.variant, j.variant, r);
                        }
                        // Potential 2 keeps only the non-negative part. lennardJonesEnergy is
                        // negative where (sigma/r)^6 > 2, that is r below about 0.891·sigma; for
                        // the 0,0 pair (sigma 22) that is r under about 19.6, where this returns
                        // 0.
                        if (result < 0) {
                            result = 0;
                        }
                        break;
                    case 3:
                        if (i.variant < 4 && j.variant < 4) {
                            double e1 = 0;
                            int t1, t2;
                            double a1, b1, e2, a2, b2,
                                    e3, a3, b3, e4, a4, b4,
                                    e5, a5, b5, e6, a6, b6,
                                    e7, a7, b7, e8, a8, b8;
                            // Sorting the variants lets one branch serve both orders: i with
                            // variant 2 and j with variant 0 give t1 = 0, t2 = 2 and use that
                            // table.
                            t1 = Math.min(i.variant, j.variant);
                            t2 = Math.max(i.variant, j.variant);

                            // The ten branches below cover every pair with both variants in 0–3,
                            // so the final else is reached only when the smaller variant is
                            // negative.
                            if (t1 == 0 && t2 == 0) {
                                e1 = 0.006849;
                                a1 = 26.12;
                                b1 = 2.163;
                                e2 = 0.007119;
                                a2 = 29.49;
                                b2 = 1.668;
                                e3 = 0.006311;
                                a3 = 21.84;
                                b3 = 5.225;
                                e4 = 0.002277;
                                a4 = 33.51;
                                b4 = 3.374;
                                e5 = -0.1021;
                                a5 = 44.84;
                                b5 = 0.02767;
                                e6 = 0.007074;
                                a6 = 22.00;
                                b6 = 7.576;
                                e7 = 0.009894;
                                a7 = 12.41;
                                b7 = 4.094;
                                e8 = 0.01662;
                                a8 = 42.39;
                                b8 = 23.85;
                            } else if (t1 == 0 && t2 == 1) {
                                e1 = 0.006998;
                                a1 = 60.97;
                                b1 = 22.67;
                                e2 = 0.00871;
                                a2 = 21.32;
                                b2 = 1.89;
                                e3 = -0.003504;
                                a3 = 36.85;
                                b3 = 0.6547;
                                e4 = 0.003825;
                                a4 = 28.88;
                                b4 = 0.7123;
                                e5 = 0.0218;
                                a5 = 28.31;
                                b5 = 13.7;
                                e6 = 0.005099;
                                a6 = 47.71;
                                b6 = 1.298;
                                e7 = 0.006113;
                                a7 = 54.78;
                                b7 = 5.927;
                                e8 = 0.007661;
                                a8 = 42.17;
                                b8 = 4.236;
                            } else if (t1 == 0 && t2 == 2) {
                                e1 = 0.005938;
                                a1 = 24.94;
                                b1 = 1.897;
                                e2 = 0.012;
                                a2 = 27.82;
                                b2 = 3.785;
                                e3 = 0.007582;
                                a3 = 20.13;
                                b3 = 2.244;
                                e4 = 0.007453;
                                a4 = 34.54;
                                b4 = 5.873;
                                e5 = 0.0;
                                a5 = 41.60;
                                b5 = 0.00001197;
                                e6 = 0.01151;
                                a6 = 17.36;
                                b6 = 6.389;
                                e7 = 0.01596;
                                a7 = 44.62;
                                b7 = 23.11;
                                e8 = -0.006663;
                                a8 = 45.59;
                                b8 = 0.4189;
                            } else if (t1 == 0 && t2 == 3) {
                                e1 = 0.01562;
                                a1 = 22.25;
                                b1 = 1.557;
                                e2 = 0.1646;
                                a2 = 40.50;
                                b2 = 4.429;
                                e3 = -0.0008523;
                                a3 = 27.66;
                                b3 = 1.274;
                                e4 = 0.006673;
                                a4 = 31.77;
                                b4 = 1.522;
                                e5 = -0.1639;
                                a5 = 40.52;
                                b5 = 4.703;
                                e6 = 0.01572;
                                a6 = 27.65;
                                b6 = 4.955;
                                e7 = 0.01995;
                                a7 = 41.39;
                                b7 = 20.98;
                                e8 = 0.01053;
                                a8 = 15.73;
                                b8 = 5.73;
                            } else if (t1 == 1 && t2 == 1) {
                                e1 = -1.403;
                                a1 = 40.09;
                                b1 = 3.408;
                                e2 = 0.02595;
                                a2 = 47.52;
                                b2 = 1.822;
                                e3 = 0.02110;
                                a3 = 26.22;
                                b3 = 3.537;
                                e4 = 1.404;
                                a4 = 40.08;
                                b4 = 3.472;
                                e5 = 0.010990;
                                a5 = 33.59;
                                b5 = 2.474;
                                e6 = 0.02165;
                                a6 = 51.93;
                                b6 = 2.847;
                                e7 = 0.03621;
                                a7 = 40.60;
                                b7 = 1.916;
                                e8 = 0.00866;
                                a8 = 69.49;
                                b8 = 11.86;
                            } else if (t1 == 1 && t2 == 2) {
                                e1 = 0.01740;
                                a1 = 23.98;
                                b1 = 1.843;
                                e2 = 0.02266;
                                a2 = 29.49;
                                b2 = 1.597;
                                e3 = 0.01976;
                                a3 = 19.31;
                                b3 = 5.239;
                                e4 = 0.01544;
                                a4 = 40.55;
                                b4 = 2.008;
                                e5 = 0.01674;
                                a5 = 35.13;
                                b5 = 3.006;
                                e6 = 0.01130;
                                a6 = 54.44;
                                b6 = 1.478;
                                e7 = 0.005284;
                                a7 = 8.937;
                                b7 = 2.977;
                                e8 = 0.009562;
                                a8 = 55.03;
                                b8 = 29.89;
                            } else if (t1 == 1 && t2 == 3) {
                                e1 = 0.01514;
                                a1 = 22.50;
                                b1 = 1.988;
                                e2 = 0.012890;
                                a2 = 33.17;
                                b2 = 1.386;
                                e3 = 0.01795;
                                a3 = 36.63;
                                b3 = 2.757;
                                e4 = 0.021030;
                                a4 = 56.58;
                                b4 = 4.870;
                                e5 = 0.009226;
                                a5 = 29.92;
                                b5 = 1.395;
                                e6 = 0.017290;
                                a6 = 42.55;
                                b6 = 1.460;
                                e7 = 0.01630;
                                a7 = 65.27;
                                b7 = 3.850;
                                e8 = 0.016170;
                                a8 = 23.98;
                                b8 = 15.60;
                            } else if (t1 == 2 && t2 == 2) {
                                e1 = 0.030230;
                                a1 = 15.52;
                                b1 = 7.342;
                                e2 = 0.080380;
                                a2 = 20.14;
                                b2 = 4.286;
                                e3 = 0.012080;
                                a3 = 38.48;
                                b3 = 2.499;
                                e4 = 0.020730;
                                a4 = 29.56;
                                b4 = 4.881;
                                e5 = -0.07034;
                                a5 = 19.52;
                                b5 = 5.144;
                                e6 = -0.1662;
                                a6 = 41.92;
                                b6 = 20.39;
                                e7 = -0.002976;
                                a7 = 50.16;
                                b7 = 1.786;
                                e8 = 0.1803;
                                a8 = 42.43;
                                b8 = 20.07;
                            } else if (t1 == 2 && t2 == 3) {
                                e1 = 0.0001742;
                                a1 = 32.16;
                                b1 = 0.9225;
                                e2 = 0.013540;
                                a2 = 26.44;
                                b2 = 1.053;
                                e3 = 0.017170;
                                a3 = 31.55;
                                b3 = 1.269;
                                e4 = 0.019810;
                                a4 = 39.40;
                                b4 = 1.539;
                                e5 = 0.026530;
                                a5 = 34.22;
                                b5 = 2.413;
                                e6 = 0.005118;
                                a6 = 22.49;
                                b6 = 0.1310;
                                e7 = 0.029760;
                                a7 = 22.14;
                                b7 = 7.880;
                                e8 = 0.018050;
                                a8 = 44.89;
                                b8 = 6.609;
                            } else if (t1 == 3 && t2 == 3) {
                                e1 = 0.079150;
                                a1 = 25.70;
                                b1 = 2.438;
                                e2 = 0.042940;
                                a2 = 41.35;
                                b2 = 1.364;
                                e3 = -2.267;
                                a3 = 29.92;
                                b3 = 1.550;
                                e4 = -0.024470;
                                a4 = 23.70;
                                b4 = 1.504;
                                e5 = 0.02566;
                                a5 = 37.73;
                                b5 = 2.819;
                                e6 = 0.02794;
                                a6 = 70.18;
                                b6 = 2.512;
                                e7 = 0.01732;
                                a7 = 52.72;
                                b7 = 9.092;
                                e8 = 2.284;
                                a8 = 29.92;
                                b8 = 1.563;
                            } else {
                                e1 = 0.014890;
                                a1 = 26.62;
                                b1 = 3.023;
                                e2 = 0.015810;
                                a2 = 21.53;
                                b2 = 4.093;
                                e3 = 0.007594;
                                a3 = 29.44;
                                b3 = 2.577;
                                e4 = 0.012310;
                                a4 = 34.18;
                                b4 = 4.954;
                                e5 = 0.005191;
                                a5 = 41.03;
                                b5 = 2.474;
                                e6 = 0.012730;
                                a6 = 14.58;
                                b6 = 6.746;
                                e7 = 0.0008815;
                                a7 = 45.85;
                                b7 = 0.8440;
                                e8 = 0.013850;
                                a8 = 48.46;
                                b8 = 18.67;
                            }
                            // Sum of eight Gaussians, each e_k·exp(-((r - a_k)/b_k)^2): term k
                            // peaks at r = a_k with height e_k and falls to about 37% of e_k at r
                            // = a_k ± b_k. A negative e_k makes a well instead of a bump.
                            result = e1 * Math.exp(-Math.pow((r - a1) / b1, 2)) + e2 * Math.exp(-Math.pow((r - a2) / b2, 2)) + e3 * Math.exp(-Math.pow((r - a3) / b3, 2)) + e4 * Math.exp(-Math.pow((r - a4) / b4, 2)) + e5 * Math.exp(-Math.pow((r - a5) / b5, 2)) + e6 * Math.exp(-Math.pow((r - a6) / b6, 2)) + e7 * Math.exp(-Math.pow((r - a7) / b7, 2)) + e8 * Math.exp(-Math.pow((r - a8) / b8, 2));
                        } else {
                            // With a variant of 4 or more, the three-Gaussian three-class form
                            // replaces the per-pair table.
                            result = gaussianEnergy(i.variant, j.variant, r);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (potential) {
                    case 1:
                        // Term 2 ignores the per-pair tables and uses only the zero/nonzero class
                        // of each variant.
                        result = standardLjEnergy(i.variant, j.variant, r);
                        break;
                    case 2:
                        result = standardLjEnergy(i.variant, j.variant, r);
                        // standardLjEnergy is negative exactly where (sigma/r)^12 > (sigma/r)^6,
                        // that is r < sigma, so this clamp zeroes every distance inside sigma and
                        // leaves the energy at r ≥ sigma unchanged.
                        if (result < 0) {
                            result = 0;
                        }
                        break;
                    case 3:
                        result = gaussianEnergy(i.variant, j.variant, r);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Term 3 uses two Gaussians per class: both variants 0, exactly one 0, or both
                // positive. If the smaller variant is negative no branch matches, every
                // coefficient stays 0, and each term is 0·exp(-(r/0)^2) = 0 for r > 0.
                double e1 = 0, a1 = 0, b1 = 0, e2 = 0, a2 = 0, b2 = 0;
                int t1, t2;
                t1 = Math.min(i.variant, j.variant);
                t2 = Math.max(i.variant, j.variant);
                if (t1 == 0 && t2 == 0) {
                    e1 = -0.0003454;
                    a1 = 90.59;
                    b1 = 16.61;
                    e2 = 0.01187;
                    a2 = 76.57;
                    b2 = 48.84;
                } else if (t1 == 0 && t2 > 0) {
                    e1 = 0.01192;
                    a1 = 74.19;
                    b1 = 47.17;
                    e2 = 0.0006191;
                    a2 = 121.5;
                    b2 = 12.89;
                } else if (t1 > 0 && t2 > 0) {
                    e1 = 0.01158;
                    a1 = 80.78;
                    b1 = 42.41;
                    e2 = 0.003096;
                    a2 = 42.94;
                    b2 = 23.93;
                }
                // Example for the 0,0 pair at r = 90.59: the first term is -0.0003454·exp(0) and
                // the second 0.01187·exp(-((90.59 - 76.57)/48.84)^2) = 0.01187·exp(-0.0824) ≈
                // 0.01093, for a total of about 0.01059.
                result = e1 * Math.exp(-Math.pow((r - a1) / b1, 2)) + e2 * Math.exp(-Math.pow((r - a2) / b2, 2));
            default:
                break;
        }
        return result;
    }

    /**
     * Three-Gaussian form keyed only by whether each variant is 0: both 0, exactly one 0, or both
     * positive; the middle test checks both orders, so argument order does not matter. A negative
     * variant matches no branch, leaving all coefficients 0 and the result 0 for r > 0.
     */
    private static double gaussianEnergy(int t1, int t2, double r) {
        double e1 = 0, a1 = 0, b1 = 0;
        double e2 = 0, a2 = 0, b2 = 0;
        double e3 = 0, a3 = 0, b3 = 0;

        if (t1 == 0 && t2 == 0) {
            e1 = 0.01201;
            a1 = 23.69;
            b1 = 11.85;
            e2 = 0.006858;
            a2 = 11.82;
            b2 = 6.31;
            e3 = 0.0143;
            a3 = 42.52;
            b3 = 26.38;
        } else if (t1 == 0 && t2 > 0 || t1 > 0 && t2 == 0) {
            // In this class the third center a3 is negative, so over r ≥ 0 that term only decays:
            // at r = 0 it is -0.004623·exp(-(2.761/6.38)^2) ≈ -0.00383.
            e1 = 0.01908;
            a1 = 21.02;
            b1 = 20.64;
            e2 = 0.008361;
            a2 = 49.75;
            b2 = 24.48;
            e3 = -0.004623;
            a3 = -2.761;
            b3 = 6.38;
        } else if (t1 > 0 && t2 > 0) {
            e1 = 0.001354;
            a1 = 22.45;
            b1 = 3.089;
            e2 = -0.1328;
            a2 = 35.41;
            b2 = 18.77;
            e3 = 0.1527;
            a3 = 34.75;
            b3 = 19.94;
        }
        double result = e1 * Math.exp(-Math.pow((r - a1) / b1, 2)) + e2 * Math.exp(-Math.pow((r - a2) / b2, 2)) + e3 * Math.exp(-Math.pow((r - a3) / b3, 2));

        return result;
    }

    /**
     * Per-pair 12-6 form for variants 0–3, with each unordered pair tested in both orders. The
     * result is -epsilon·((sigma/r)^12 - 2(sigma/r)^6), so it equals +epsilon at r = sigma, stays
     * positive and decays toward 0 at long range, and turns negative and steep at short range.
     */
    private static double lennardJonesEnergy(int t1, int t2, double r) {
        double epsilon = 0;
        double sigma = 0;
        if (t1 == 0 && t2 == 0) {
            epsilon = 0.04;
            sigma = 22;
        } else if (t1 == 0 && t2 == 1 || t1 == 1 && t2 == 0) {
            epsilon = 0.04;
            sigma = 26;
        } else if (t1 == 0 && t2 == 2 || t1 == 2 && t2 == 0) {
            epsilon = 0.04;
            sigma = 20;
        } else if (t1 == 0 && t2 == 3 || t1 == 3 && t2 == 0) {
            epsilon = 0.06;
            sigma = 21;
        } else if (t1 == 1 && t2 == 1) {
            epsilon = 0.06;
            sigma = 41;
        } else if (t1 == 1 && t2 == 2 || t1 == 2 && t2 == 1) {
            epsilon = 0.035;
            sigma = 25;
        } else if (t1 == 1 && t2 == 3 || t1 == 3 && t2 == 1) {
            epsilon = 0.05;
            sigma = 21;
        } else if (t1 == 2 && t2 == 2) {
            epsilon = 0.07;
            sigma = 18;
        } else if (t1 == 2 && t2 == 3 || t1 == 3 && t2 == 2) {
            epsilon = 0.08;
            sigma = 20;
        } else if (t1 == 3 && t2 == 3) {
            epsilon = 0.06;
            sigma = 26;
        } else {
            // Any other pair, reached from termEnergy only with a negative variant, uses these
            // fallback values.
            epsilon = 0.03;
            sigma = 24.5;
        }
        // For the 0,0 pair (epsilon 0.04, sigma 22): r = 22 gives -0.04·(1 - 2) = 0.04; r = 11
        // gives -0.04·(4096 - 128) = -158.72.
        double result = -epsilon * (Math.pow(sigma / r, 12) - 2 * Math.pow(sigma / r, 6));
        return result;
    }

    /**
     * Lennard-Jones style energy
     *
     * @param t1 atom type 1
     * @param t2 atom type 2
     * @param r distance between atoms
     * @return potential energy
     */
    private static double standardLjEnergy(int t1, int t2, double r) {
        double epsilon = 0;
        double sigma = 0;
        // Three classes by zero/nonzero variant, all with epsilon 0.15; only sigma differs (23,
        // 21, 19). A negative variant matches no class, leaving epsilon and sigma 0 and the result
        // 0 for r > 0.
        if (t1 == 0 && t2 == 0) {
            epsilon = 0.15;
            sigma = 23;
        } else if (t1 == 0 && t2 > 0 || t1 > 0 && t2 == 0) {
            epsilon = 0.15;
            sigma = 21;
        } else if (t1 > 0 && t2 > 0) {
            epsilon = 0.15;
            sigma = 19;
        }
        // With no factor 2 on the sixth-power term, the zero crossing is at r = sigma: for 0,0 at
        // r = 23 the result is -0.15·(1 - 1) = 0; at r = 46 it is -0.15·(1/4096 - 1/64) ≈ 0.00231;
        // below sigma it is negative.
        double result = -epsilon * (Math.pow(sigma / r, 12) - Math.pow(sigma / r, 6));
        return result;
    }

}
