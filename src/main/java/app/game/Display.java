/*
 * Holds shared screen dimensions and maps key codes to characters through a replaceable mapping.
 */
package app.game;

public final class Display
{
  public static KeyMapping charSource = new KeyCodeMapper();
  public static int screenWidth = 240;
  public static int screenHeight = 320;

  public static char charAt( int code )
  {
    return charSource.mapKey( code );
  }

}
