package app.game;

/**
 * Turns a device key code into the character or action code the input queues use.
 */
public abstract class KeyMapping {
    public abstract char mapKey(int keyCode);
}
