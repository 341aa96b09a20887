/*
 * Pairs a score with a limit. The level is derived from the score through UrlCategory.fromCode at
 * construction, and no getter shown returns it.
 */
package app.browsing;

public class UrlScore {
    private final UrlCategory level;
    private int score;
    private final int limit;

    protected UrlScore(int score, int limit) {
        this.score = score;
        this.limit = limit;
        this.level = UrlCategory.fromCode(score);
    }

    public int getScore() {
        return this.score;
    }

    public int getLimit() {
        return this.limit;
    }
}
