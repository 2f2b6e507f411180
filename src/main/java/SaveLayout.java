/**
 * Byte offsets in record 1 of the "SampleApp" store: 0 to 4 the header, 5 to 16 the unlock flags,
 * then two bytes of best score and 13 bytes of gem record per level, and the 5 player stats.
 */
final class SaveLayout {

    static final int flagCount = 12;

    static final int scoreOffset = 17;
    static final int statsOffset = 41;
    static final int levelOffset = 46;

    // 46 + 12 levels x 13 bytes
    static final int recordSize = 202;
}
