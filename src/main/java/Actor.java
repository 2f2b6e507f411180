// SKELETON (issue 4)
final class Actor {

    static Actor player;
    static Actor companion;
    static int[] stats = new int[5];
    static boolean bonusCollected;
    static int bonusCount;
    static int extraPoints;
    static int cameraX;
    static int cameraY;
    static Object background;
    static byte[] collisionMap;
    static Actor[] actors;
    static Actor[] activeActors;
    static Actor[] triggers;
    static Actor[] objects;
    static Actor[] projectiles;
    static Actor[] effects;
    static Actor[] enemies;
    static int actorCount;
    static int triggerCount;
    static int spawnCounter;
    static int updateFlags;
    static int drawFlags;

    int posX;
    int posY;
    int[] bounds = new int[4];
    short[] definition;
    int id;
    int target;
    int health;
    int moveState;

    static void initLevel(boolean restored) {
    }

    static void setupLevel() {
    }

    static void updateAll() {
    }

    static void paintWorld(int layer) {
    }

    static void paintActors(int from, int to) {
    }

    static void snapCamera(Actor actor, boolean now) {
    }

    static Actor spawn(int id, boolean create) {
        return null;
    }

    static short[] findDef(int id) {
        return null;
    }

    static Actor createCompanion() {
        return null;
    }

    static int spriteIndexOf(short[] def) {
        return 0;
    }

    static long spriteMask(int sheet) {
        return 1L << sheet;
    }

    static void unloadGraphics() {
    }

    boolean hasFlag(int flag) {
        return false;
    }

    int[] getTouchRect(int[] margins) {
        return new int[4];
    }

    void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    void setAnimation(int anim, int flags) {
    }

    void stopMoving() {
    }

    void activate() {
    }
}
