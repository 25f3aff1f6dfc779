package z.playw.sudoku;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.game.Display;
import app.game.FillScreen;
import app.game.GameCanvas;
import app.game.MenuScreen;
import app.game.ResourceLoader;
import app.game.Screen;
import app.game.ServerClient;
import app.game.SoundManager;
import app.game.SplashScreen;
import app.game.SudokuScreen;
import app.game.TextRenderer;
import app.game.Util;

/**
 * The MIDlet the phone starts. It sets up the canvas, reads settings, progress, texts and images,
 * then runs the splash, the menu and the game one after another on its own thread.
 */
public final class GameMIDlet extends MIDlet implements Runnable
{
  public static boolean soundEnabled = true;
  public static boolean musicEnabled = true;
  public static int optionIndex = 0;
  public static String version;

  public TextRenderer font;
  public String[] messages;
  public String[] results;
  public Image hudImage, hudIcon, selectionTile, selectionCap;
  public String playerName = "";
  // Per level: difficulty, status (0 new, 1 solved, 2 saved game), best seconds, best score
  public int[][] levels = new int[20][4];
  // 0 splash, 1 menu, 2 game
  public int state = 0;
  // Menu state the menu opens with when it comes back from a game
  public int pending = 0;
  public boolean running = true;
  public int gamesPlayed = 0;
  public int totalScore = 0, solvedCount = 0, statValue = 0;
  public long statTime = 0;
  public int submittedScore = 0, submittedStatValue = 0;
  public long submittedStatTime = 0;
  public boolean debugEnabled = false, showHints = false, autoNotes = false;
  private MenuScreen menu;
  private boolean started = false;

  protected void startApp()
  {
    if ( started )
    {
      return;
    }
    started = true;
    Screen.canvas = new GameCanvas();
    Screen.canvas.screen = new FillScreen();
    javax.microedition.lcdui.Display.getDisplay( this ).setCurrent( Screen.canvas );
    Display.screenWidth = Screen.canvas.getWidth();
    Display.screenHeight = Screen.canvas.getHeight();
    ServerClient.init( this );
    version = getAppProperty( "MIDlet-Version" );
    for ( int i = 0; i < levels.length; i++ )
    {
      levels[i][0] = i / 4;
    }
    loadSettings();
    loadProgress();
    // Only for the totals the menu compares with the last submitted ones.
    isRecord();
    ResourceLoader loader = ResourceLoader.getInstance();
    font = TextRenderer.create( loader.getBytes( "font.nfont" ) );
    hudImage = loader.createImage( "hud.png" );
    hudIcon = loader.createImage( "hudicon.png" );
    selectionTile = loader.createImage( "bar.png" );
    selectionCap = loader.createImage( "barcap.png" );
    Util.loadLines( "texts.data" );
    prepareTexts( Util.lines );
    messages = new String[16];
    System.arraycopy( Util.lines, 0, messages, 0, messages.length );
    results = new String[] { Util.lines[16] };
    new Thread( this ).start();
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp( boolean unconditional )
  {
    saveSettings();
    saveProgress();
  }

  public void run()
  {
    SplashScreen splash = new SplashScreen( this );
    splash.runSplash();
    splash.releaseImages();
    menu = new MenuScreen( this );
    // The menu can be painted before enterState gives it its items.
    menu.menuItems = new String[0];
    while ( running )
    {
      if ( state == 1 )
      {
        menu.loadResources();
        menu.enterState( pending );
        menu.runLoop();
        menu.unloadResources();
      }
      else if ( state == 2 )
      {
        SudokuScreen game = new SudokuScreen( this );
        game.loadResources();
        game.resetGame();
        game.musicOn = musicEnabled;
        // The menu asks to resume through exitRequested; a new level loses the saved game.
        if ( menu.exitRequested )
        {
          game.loadGame();
        }
        else
        {
          deleteRecord( "sudoku" );
          for ( int i = 0; i < levels.length; i++ )
          {
            if ( levels[i][1] == 2 )
            {
              levels[i][1] = solved( levels[i] ) ? 1 : 0;
            }
          }
          game.assistedMode = optionIndex == 1;
          game.loadLevel( menu.selectedLevel );
        }
        // loadResources drew the board before the cells were filled.
        game.paintGrid( game.boardGraphics );
        Screen.setScreen( game );
        game.runGameLoop();
        game.releaseImages();
      }
    }
    notifyDestroyed();
  }

  /**
   * A level counts as solved once it has a best time or score.
   */
  private static boolean solved( int[] level )
  {
    return level[2] > 0 || level[3] > 0;
  }

  /**
   * Recomputes the totals from levels. True when online play is on and the total beats the last
   * submitted one.
   */
  public boolean isRecord()
  {
    totalScore = solvedCount = 0;
    statTime = 0;
    for ( int i = 0; i < levels.length; i++ )
    {
      if ( solved( levels[i] ) )
      {
        solvedCount++;
        totalScore += levels[i][3];
        statTime += levels[i][2];
      }
    }
    statValue = solvedCount;
    return ServerClient.enabled && totalScore > submittedScore;
  }

  public void setMusic( boolean on )
  {
    musicEnabled = on;
    saveSettings();
  }

  public void saveSettings()
  {
    SoundManager.volume = soundEnabled ? 100 : 0;
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream( bytes );
      out.writeBoolean( soundEnabled );
      out.writeBoolean( musicEnabled );
      out.writeInt( optionIndex );
      out.writeUTF( playerName );
      saveRecord( "settings", bytes );
    }
    catch ( IOException ex )
    {
      ex.printStackTrace();
    }
  }

  private void loadSettings()
  {
    DataInputStream in = loadRecord( "settings" );
    try
    {
      if ( in != null )
      {
        soundEnabled = in.readBoolean();
        musicEnabled = in.readBoolean();
        optionIndex = in.readInt();
        playerName = in.readUTF();
      }
    }
    catch ( IOException ex )
    {
      ex.printStackTrace();
    }
    SoundManager.volume = soundEnabled ? 100 : 0;
  }

  public void saveProgress()
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream( bytes );
      for ( int i = 0; i < levels.length; i++ )
      {
        for ( int j = 0; j < levels[i].length; j++ )
        {
          out.writeInt( levels[i][j] );
        }
      }
      out.writeInt( gamesPlayed );
      out.writeInt( submittedScore );
      out.writeInt( submittedStatValue );
      out.writeLong( submittedStatTime );
      saveRecord( "progress", bytes );
    }
    catch ( IOException ex )
    {
      ex.printStackTrace();
    }
  }

  public void loadProgress()
  {
    DataInputStream in = loadRecord( "progress" );
    try
    {
      if ( in != null )
      {
        for ( int i = 0; i < levels.length; i++ )
        {
          for ( int j = 0; j < levels[i].length; j++ )
          {
            levels[i][j] = in.readInt();
          }
        }
        gamesPlayed = in.readInt();
        submittedScore = in.readInt();
        submittedStatValue = in.readInt();
        submittedStatTime = in.readLong();
      }
    }
    catch ( IOException ex )
    {
      ex.printStackTrace();
    }
  }

  /**
   * Each record lives alone in a record store of its own name.
   */
  public static void saveRecord( String name, ByteArrayOutputStream data )
  {
    try
    {
      deleteRecord( name );
      RecordStore store = RecordStore.openRecordStore( name, true );
      byte[] bytes = data.toByteArray();
      store.addRecord( bytes, 0, bytes.length );
      store.closeRecordStore();
    }
    catch ( Exception ex )
    {
      ex.printStackTrace();
    }
  }

  /**
   * Returns null when the record is absent.
   */
  public static DataInputStream loadRecord( String name )
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore( name, false );
      byte[] bytes = store.getRecord( 1 );
      store.closeRecordStore();
      return new DataInputStream( new ByteArrayInputStream( bytes ) );
    }
    catch ( Exception ex )
    {
      return null;
    }
  }

  public static void deleteRecord( String name )
  {
    if ( recordExists( name ) )
    {
      try
      {
        RecordStore.deleteRecordStore( name );
      }
      catch ( Exception ex )
      {
        ex.printStackTrace();
      }
    }
  }

  public static boolean recordExists( String name )
  {
    String[] names = RecordStore.listRecordStores();
    for ( int i = 0; names != null && i < names.length; i++ )
    {
      if ( names[i].equals( name ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Each '¬' in a text stands for a line break.
   */
  public static void prepareTexts( String[] texts )
  {
    for ( int i = 0; i < texts.length; i++ )
    {
      texts[i] = Util.replace( texts[i], "¬", "\n" );
    }
  }

  /**
   * A two-pixel frame around the box; withHud adds the HUD image centred at its top.
   */
  public void drawFrame( Graphics g, int x, int y, int w, int h, boolean withHud )
  {
    g.setColor( 0x663300 );
    g.drawRect( x, y, w - 1, h - 1 );
    g.drawRect( x + 1, y + 1, w - 3, h - 3 );
    if ( withHud )
    {
      g.drawImage( hudImage, x + ( w >> 1 ), y, Graphics.TOP | Graphics.HCENTER );
    }
  }
}
