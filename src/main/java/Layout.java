/**
 * Screen positions GameScreen names, chosen for 240 x 320.
 */
final class Layout {

    // top of the menu titles
    static final int titleY = 40;

    // the title logo, 220 px wide, drawn at x 10
    static final int logoY = 60;

    // the loading bar, 160 px wide at full
    static final int barX = 40;
    static final int barY = 240;

    // status bar: the animated icon, the score sign and the box the score number is cleared in
    static final int hudIconX = 150;
    static final int hudScoreX = 178;
    static final int scoreBoxX = 190;

    // the coin and stone popups below the status bar
    static final int popupX = 96;
    static final int popupY = 24;

    // results: the title row, then icon, count, "X", multiplier, "=" and product columns
    static final int resultsY = 60;
    static final int[] scoreColumns = {30, 64, 110, 130, 172, 226};

    // help text
    static final int textWidth = 210;
    static final int pausedTextY = 110;
    static final int pageY = 284;
    static final int pageYPaused = 270;
}
