package unnamed;

import java.util.Comparator;
import java.util.Map;

public final class ScoreComparator implements Comparator {
    // Classe utilitaire sert le tri des éléments en fonction des scores

    private Map scores;

    public ScoreComparator(Map scores) {
        this.scores = scores;
    }

    @Override
    public final int compare(Object inQuestion, Object challenger) {
        // Les clés sont les chemins des structures
        String questionName = (String) inQuestion;
        String challengerName = (String) challenger;
        // Puis c'est le score de comparaison
        double q_score = (double) scores.get(questionName);
        double c_score = (double) scores.get(challengerName);

        // Never returns 0, so paths with equal scores stay as separate TreeMap entries instead of
        // replacing each other.
        if (q_score <= c_score)
            return -1;
        else
            return 1;

    }

}
