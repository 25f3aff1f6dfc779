package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.sudoku.GameMIDlet;

/**
 * Shows the splash for about three seconds, then sets midlet.state to 1 and paints a last
 * black frame; runSplash blocks the calling thread until then.
 */
public final class SplashScreen
  extends Screen
{
  public GameMIDlet midlet;
  public Image logoImage;
  public boolean running = false;
  public static long elapsedTime;
  public long lastTime = 0;

  public int logoX;
  public int logoY;
  public int logoBoxWidth;
  public int logoBoxHeight;
  public int logoDrawX;
  public int logoDrawY;
  public Image zedLogo;
  public long startTime = 0;

  private boolean finished;

  public SplashScreen( GameMIDlet midlet )
  {
    this.midlet = midlet;

    layout();

    Screen.setScreen( this );
    startTime = System.currentTimeMillis();
  }

  /**
   * Carga y ajusta las imagenes del splash
   */
  private void layout()
  {
    logoImage = ResourceLoader.getInstance().createImage( "logo.png" );
    zedLogo = ResourceLoader.getInstance().createImage( "logo_zed.png" );
    // Layout is scaled from a 176x208 reference; at 240 px wide, logoX = -19*240/176 = -25 and
    // logoBoxWidth = 181*240/176 = 246, so the box overhangs both sides.
    logoX = -19 * Display.screenWidth / 176;
    logoY = 48 * Display.screenHeight / 208;
    // The top logo is drawn at y = 0, so the box is pushed 4 px below it when the scaled position
    // would overlap.
    if ( logoY < zedLogo.getHeight() )
    {
      logoY = zedLogo.getHeight() + 4;
    }
    logoBoxWidth = 181 * Display.screenWidth / 176;
    logoBoxHeight = 129 * Display.screenHeight / 208;
    // Centres the logo in the box; the left edge is clamped to 0, the top edge is not.
    logoDrawX = logoX + ( logoBoxWidth - logoImage.getWidth() ) / 2;
    if ( logoDrawX < 0 )
    {
      logoDrawX = 0;
    }
    logoDrawY = logoY + ( logoBoxHeight - logoImage.getHeight() ) / 2;
  }

  /**
   * Libera las imagenes para ahorrar memoria
   */
  public final void releaseImages()
  {
    logoImage = null;

    zedLogo = null;
    System.gc();
  }

  public final void paint( Graphics g )
  {
    // Set by runSplash only after its loop ends; from then on only a black screen is drawn.
    if ( !finished )
    {
      // Fondo del splash
      g.setColor( 0x99CC00 );
      g.fillRect( 0, 0, Display.screenWidth, Display.screenHeight );
      if ( zedLogo != null )
      {
        g.drawImage( zedLogo, 17 * Display.screenWidth / 176, 0, Graphics.TOP | Graphics.LEFT );
      }

      g.setColor( 0x000000 );
      g.fillRoundRect( logoX, logoY, logoBoxWidth, logoBoxHeight, 19, 19 );
      if ( logoImage != null )
      {
        g.drawImage( logoImage, logoDrawX, logoDrawY, Graphics.TOP | Graphics.LEFT );
      }
    }
    else
    {
      g.setColor( 0x000000 );
      g.fillRect( 0, 0, Display.screenWidth, Display.screenHeight );
    }
  }

  private void checkTimeout()
  {
    //Muestra splash durantes 3 segundos
    if ( System.currentTimeMillis() - startTime > 3000 )
    {
      midlet.state = 1;
      running = false;
    }

  }

  public final void runSplash()
  {
    try
    {
      this.running = true;
      while ( running )
      {
        long currentTime = System.currentTimeMillis() - lastTime; // Obtiene el diferencial del tiempo entre la marca de tiempo actual y la marca previa de tiempo
        // Fixed 20 ms steps; a backlog over 60 ms is cut by moving lastTime forward. Example: a
        // 200 ms gap drops 140 ms and runs 3 steps.
        if ( currentTime - elapsedTime > 60 )
        { // Si el diferencial pasa el umbral maximo de un frame, entonces lo fuerza como coincidente
          lastTime += ( currentTime - elapsedTime ) - 60;
          currentTime -= ( currentTime - elapsedTime ) - 60;
        }
        while ( elapsedTime < currentTime && running )
        {
          elapsedTime += 20; // Cada unidad de tiempo con la misma velocidad
          checkTimeout();
        }
        requestRepaint();
        Screen.canvas.serviceRepaints();

        try
        {
          Thread.sleep( 10 );
        }
        catch ( InterruptedException ex )
        {
        }

      }
      finished = true;
      requestRepaint();
      Screen.canvas.serviceRepaints();

    }
    catch ( Exception e )
    {
    }
  }


}
