/*
 * Shows an indeterminate progress screen: a label in a rounded box, a fixed bar, and a small knob
 * sliding back and forth inside it. The constructor makes it the current screen and starts a
 * maximum-priority thread whose run loop moves the knob 4 pixels every 20 ms and blocks on a
 * repaint each step. dispose clears running, waits for run to set finished, then flushes a final
 * repaint and restores the parent screen. The running and finished flags are the only link between
 * the two threads.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressBar extends Screen implements Runnable
{
  public int barX = 0;
  public Image image;
  public int barY = 0;
  public int offset = 0;
  public int knobWidth = 10;
  public Thread worker;
  /**
   * Knob step per frame in pixels; run flips it between 4 and -4 at the bar ends.
   */
  public int speed = 0;
  public Screen parentScreen;
  public String label = "";
  public TextRenderer font;
  public boolean running = true;
  public boolean finished = false;

  public ProgressBar( Screen parent, int x, int y, String title, TextRenderer fnt )
  {
    parentScreen = parent;
    barX = x;
    barY = y;
    speed = 4;
    label = title;
    Screen.setScreen( this );
    worker = new Thread( this );
    worker.setPriority( Thread.MAX_PRIORITY );
    worker.start();
    font = fnt;
  }

  public final void paint( Graphics g )
  {

    if ( image != null )
    {
      g.drawImage( image, Display.screenWidth >> 1, Display.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
    }
    g.setColor( 0x000000 );
    if ( label != null && font != null )
    {
      // The box is the label width plus 5 pixels each side, centred; for a 240-wide screen and a
      // 100-pixel label it starts at x 65 and is 110 wide.
      g.fillRoundRect( ( ( Display.screenWidth - font.charsWidth( label.toCharArray() ) ) >> 1 ) - 5, barY - font.lineHeight - 5, font.charsWidth( label.toCharArray() ) + 10, font.lineHeight + 10, 8, 8 );


      g.setClip( 0, 0, Display.screenWidth, Display.screenHeight );
      font.drawString( g, label, Display.screenWidth >> 1, barY - font.lineHeight - 2, Graphics.HCENTER | Graphics.TOP );
      g.setClip( 0, 0, Display.screenWidth, Display.screenHeight );

    }
    // Marco y sombra de la barra
    g.setColor( 0x000000 );
    // The bar keeps equal margins, so its width is screenWidth minus twice barX; barX 20 on 240
    // gives 200.
    g.drawRect( barX - 1, barY - 1, Display.screenWidth - ( barX << 1 ) + 1, 5 + 1 );
    g.setColor( 0x000000 );
    g.fillRect( barX + 2, barY + 2, Display.screenWidth - ( barX << 1 ), 5 );

    g.setColor( 0xDBB793 );
    g.fillRect( barX, barY, Display.screenWidth - ( barX << 1 ), 5 );

    // Extremos de la barra con degradado
    g.setColor( 0xAE7439 );
    g.fillRect( barX, barY, 5, 5 );
    g.fillRect( barX + Display.screenWidth - ( barX << 1 ) - 5, barY, 5, 5 );
    g.setColor( 0xCB955F );
    g.fillRect( barX + 5, barY, 4, 5 );
    g.fillRect( barX + Display.screenWidth - ( barX << 1 ) - 9, barY, 4, 5 );
    g.setColor( 0xD5A97D );
    g.fillRect( barX + 9, barY, 3, 5 );
    g.fillRect( barX + Display.screenWidth - ( barX << 1 ) - 12, barY, 3, 5 );

    // Indicador que se desplaza dentro de la barra
    g.setColor( 0x663300 );
    // Clipping to the bar hides the parts of the knob that run past either end.
    g.setClip( barX, barY, Display.screenWidth - ( barX << 1 ), 5 );
    if ( running )
    {
      // The knob is drawn only while running, so the repaint in dispose shows an empty bar.
      g.fillRect( barX + 1 + offset, barY + 1, knobWidth, 3 );
    }

    g.setClip( 0, 0, Display.screenWidth, Display.screenHeight );
  }

  public final void run()
  {
    while ( running )
    {
      offset += speed;

      // With barX 20 on a 240-wide screen, the knob reverses once offset passes 185, and again
      // once it drops below -25.
      if ( barX + offset > Display.screenWidth - ( barX << 1 ) + 5 )
      {
        speed = -4;
      }
      if ( barX + offset + 5 < 0 )
      {
        speed = 4;
      }
      //		Repintar bien
      requestRepaint();
      // Waiting for the paint to finish paces the loop to roughly one frame per 20 ms sleep.
      Screen.canvas.serviceRepaints();
      try
      {
        Thread.sleep( 20 );
      }
      catch ( Exception ex )
      {
        ex.printStackTrace();
      }
    }
    finished = true;
  }
  public final void dispose()
  {
    try
    {
      running = false;
      // Polls until run has left its loop, so no repaint from the worker races the screen switch
      // below.
      while ( !finished )
      {
        try
        {
          Thread.sleep( 5 );
        }
        catch ( Exception ex )
        {
          ex.printStackTrace();
        }
      }
      Screen.canvas.serviceRepaints();
      Screen.setScreen( parentScreen );
      image = null;

      label = null;
      System.gc();
    }
    catch ( Exception ex )
    {
      ex.printStackTrace();
    }
  }
}
