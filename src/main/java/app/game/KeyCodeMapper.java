/*
 * Turns the eight negative device key codes -1 to -8 into action numbers 0 to 6 and 9 through one
 * switch. Every other code, positive ones included, falls to the default.
 */
package app.game;

// maps device key codes to action codes; 8 means no action
public final class KeyCodeMapper extends KeyMapping {
    public final char mapKey(int keyCode) {
        char mapped;

        // For example, -5 gives 2 and -8 gives 9. No key code yields 7.
        switch (keyCode) {
            case -8:
                mapped = 9;
                break;
            case -7:
                mapped = 1;
                break;
            case -6:
                mapped = 0;
                break;
            case -5:
                mapped = 2;
                break;
            case -4:
                mapped = 4;
                break;
            case -3:
                mapped = 3;
                break;
            case -2:
                mapped = 6;
                break;
            case -1:
                mapped = 5;
                break;
            default:
                mapped = 8;
        }

        return mapped;
    }
}
