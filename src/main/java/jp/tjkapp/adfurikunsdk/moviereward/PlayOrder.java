/*
 * Maps the numeric play-order codes 1 and 2 to an enum; fromCode reads every code except 2 as
 * WATERFALL.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

enum PlayOrder {
    WATERFALL(1),
    RANDOM(2);

    private int code;

    PlayOrder(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }

    static PlayOrder fromCode(int code) {
        if (code == RANDOM.getCode()) {
            return RANDOM;
        } else {
            return WATERFALL;
        }
    }
}
