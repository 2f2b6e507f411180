/**
 * The phone screen GameScreen draws on: the large device gives a full-screen Canvas 240 x 320.
 */
final class Screen {

    static final int width = 240;
    static final int height = 320;

    static final int centerX = 120;
    static final int centerY = 160;

    static final int areaWidth = 240;
    static final int areaHeight = 320;
}
