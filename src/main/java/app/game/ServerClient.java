/*
 * Talks to a game server over HTTP POST. init reads the server host, application id and an enable
 * flag from the application properties, and run performs the operation chosen by state. Each
 * operation hands the caller-filled request buffer to exchange, which frames it, posts it, and
 * returns the framed reply body as a stream. A first reply byte of 0 means success; any other
 * value goes to handleReply, which copies it into status and, for some codes, keeps the remaining
 * bytes. Results are left in status and response for the caller to read.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

import z.playw.sudoku.GameMIDlet;

public final class ServerClient implements Runnable
{
  /**
   * Session byte sent with submit requests; replaced by the server's value on success and kept
   * across runs through the record helpers below.
   */
  private byte sessionId = ( byte )0x00;
  public static String appId;
  /**
   * Selects what run does: 0 submit, 1 ranking, 2 register name, 3 look up name; other values do
   * nothing.
   */
  public int state = 0;
  /**
   * Holds the reply payload, or after a caught failure a single negative byte telling which
   * operation failed.
   */
  public ByteArrayInputStream response;
  public ByteArrayOutputStream request;
  /**
   * Byte count of the framed reply body set by exchange; stays -1 when no frame header was found.
   */
  public long contentLength;
  // 0 = correcto, 6 = error
  public int status = 6;
  public static String serverUrl;
  public static boolean enabled;
  public static void init( MIDlet midlet )
  {
    appId = midlet.getAppProperty( "zedid" );
    serverUrl = midlet.getAppProperty( "pg_url" );

    // With a missing property the method returns and enabled keeps its earlier value.
    if ( appId == null || serverUrl == null )
    {
      return;
    }

    String sFlags = midlet.getAppProperty( "sflags" );

    if ( sFlags == null )
    {
      return;
    }
    // An empty sflags throws before enabled is set, and the exception is ignored.
    try
    {
      enabled = sFlags.charAt( 0 ) == '1';
      boolean platformRequest = sFlags.charAt( 1 ) == '1';
    }
    catch ( Exception ex )
    {
    }
  }


  private static String buildUrl( int pos )
  {
    StringBuffer url = new StringBuffer( "http://" );
    url.append( serverUrl );
    url.append( "/pg/" );
    switch ( pos )
    {
      case 0:
        url.append( "mi" );
        break;
      case 1:
        url.append( "gw" );
        break;
    }
    return url.toString();
  }


  public ServerClient( GameMIDlet midlet )
  {
  }


  public HttpConnection connection = null;


  /**
   * Define el proceso actual del cliente
   */
  public final void run()
  {
    // Runs on the calling thread; results appear only in status and response.
    switch ( state )
    {
      case 0:
        submitScores();
        break;
      case 1:
        fetchRanking();
        break;
      case 2:
        registerName();
        break;
      case 3:
        lookupName();
        break;
    }
  }

  /**
   * Command 2, sub-command 1; on success the contentLength minus one bytes after the leading 0
   * become response. A caught exception leaves response as the byte -1.
   */
  private void fetchRanking()
  {
    try
    {
      DataInputStream in = exchange( ( byte )2, 1, request );

      int next;
      if ( ( next = in.read() ) == 0 )
      {
        byte[] data = new byte[( int )contentLength - 1];
        for ( int i = 0; i < data.length; i++ )
        {
          data[i] = in.readByte();
        }
        response = new ByteArrayInputStream( data );
        status = 0;
      }
      else
      {
        handleReply( in, next );
      }
      in.close();
    }
    catch ( Exception ex )
    {
      status = 6;
      byte[] data = new byte[1];
      data[0] = -1;
      response = new ByteArrayInputStream( data );
    }
  }

  /**
   * Command 1 sends no sub-command bytes; success sets only status. The failure byte is -2.
   */
  private void registerName()
  {
    try
    {
      DataInputStream in = exchange( ( byte )1, 2, request );

      int next;
      if ( ( next = in.read() ) == 0 )
      {
        status = 0;
      }
      else
      {
        handleReply( in, next );
      }
      in.close();
    }
    catch ( Exception ex )
    {
      status = 6;
      byte[] data = new byte[1];
      data[0] = -2;
      response = new ByteArrayInputStream( data );
    }
  }


  /**
   * Command 3; reads the same payload shape as fetchRanking, with failure byte -3.
   */
  private void lookupName()
  {
    try
    {
      DataInputStream input = exchange( ( byte )3, 3, request );

      int next;
      if ( ( next = input.read() ) == 0 )
      {
        status = 0;
        byte[] data = new byte[( int )contentLength - 1];
        for ( int i = 0; i < data.length; i++ )
        {
          data[i] = input.readByte();
        }
        response = new ByteArrayInputStream( data );
      }
      else
      {
        handleReply( input, next );
      }
      input.close();
    }
    catch ( Exception ex )
    {
      status = 6;
      byte[] data = new byte[1];
      data[0] = -3;
      response = new ByteArrayInputStream( data );
    }
  }


  /**
   * Command 2, sub-command 0, which makes exchange attach the stored session byte. A good reply is
   * 0, a new session byte, then contentLength minus two payload bytes; the new session byte is
   * saved for the next submit. The failure byte is -4.
   */
  private void submitScores()
  {
    try
    {
      DataInputStream in = exchange( ( byte )2, 0, request );
      // The local shadows the field, so the payload is assigned through this.response.
      int response;
      if ( ( response = in.read() ) == 0 )
      {
        sessionId = in.readByte();
        byte[] data = new byte[( int )contentLength - 2];
        for ( int i = 0; i < data.length; i++ )
        {
          data[i] = in.readByte();
        }
        this.response = new ByteArrayInputStream( data );
        status = 0;
        saveSessionId();
      }
      else
      {
        handleReply( in, response );
      }
      in.close();
    }
    catch ( Exception ex )
    {
      status = 6;
      byte[] data = new byte[1];
      data[0] = -4;
      response = new ByteArrayInputStream( data );
    }
  }

  /**
   * Clears both MenuScreen buffers. Every received byte is appended to them, once as a number and
   * once as an uppercase char.
   */
  private DataInputStream exchange( byte command, int subCommand, ByteArrayOutputStream s )
  {
    MenuScreen.primaryLog.delete( 0, MenuScreen.primaryLog.length() );
    MenuScreen.secondaryLog.delete( 0, MenuScreen.secondaryLog.length() );
    MenuScreen.secondaryLog.append( "TXT: " );

    DataOutputStream out = null;
    DataInputStream response = null;
    byte[] dataBody = s.toByteArray();
    try
    {
      // Always posts to the position-0 URL; the last argument asks Connector for timeout
      // exceptions.
      connection = ( HttpConnection ) ( Connector.open( buildUrl( 0 ), Connector.READ_WRITE, true ) );
      connection.setRequestMethod( HttpConnection.POST );
      connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
      // Declared size is a 44 base, plus the flag byte and one or two sub-command bytes for
      // command 2, plus the payload. Command 2, sub-command 0 and a 10-byte payload give 44 + 1 +
      // 2 + 10 = 57 as Content-length, and 50 in the frame's length field.
      int size = 7 + 4 + 32 + 1;
      if ( command == 2 )
      {
        size++;//Logueo Flag
        if ( subCommand == 0 )
        {
          size += 2;
        }
        else if ( subCommand == 1 )
        {
          size++;
        }
      }
      size += dataBody.length;
      String componentSize = String.valueOf( size );
      connection.setRequestProperty( "Content-length", componentSize );

      //Arma el mensaje de Request
      ByteArrayOutputStream message = new ByteArrayOutputStream();
      out = new DataOutputStream( message );
      // The frame opens with three 0x05 bytes and a 4-byte length covering everything after those
      // seven bytes.
      out.writeByte( 0x05 );
      out.writeByte( 0x05 );
      out.writeByte( 0x05 );
      out.writeInt( size - 7 );
      out.writeByte( command );
      out.writeByte( 0 );
      out.write( appId.getBytes() );
      if ( command == 2 )
      {
        // Command 2 adds 'b', then 1 and the session byte for sub-command 0, or just 2 for
        // sub-command 1.
        out.writeByte( 'b' );
        if ( subCommand == 0 )
        {
          // Reloads the stored session byte so a value saved by an earlier run is sent.
          loadSessionId();
          out.writeByte( 1 );
          out.writeByte( sessionId );
        }
        else if ( subCommand == 1 )
        {
          out.writeByte( 2 );
        }
      }
      out.write( dataBody );

      OutputStream stream = connection.openDataOutputStream();
      byte[] contents = message.toByteArray();
      stream.write( contents, 0, contents.length );
      out.close();
      message.close();
      s.close();
      stream.flush();
      stream.close();
      int responseCode = connection.getResponseCode();
      // A non-200 reply becomes the stream {6, -8}: callers read 6 as a failure code, and
      // handleReply sets status 6 and keeps -8 as response.
      if ( responseCode != 200 )
      {
        status = 6;
        byte[] error = new byte[2];
        error[0] = 6;
        error[1] = -8;
        this.response = new ByteArrayInputStream( error );
        response = new DataInputStream( this.response );
        MenuScreen.primaryLog.append( "" + responseCode );
        return response;
      }
      else //conexion exitosa
      {
        contentLength = -1;
        InputStream r = connection.openInputStream();
        response = new DataInputStream( r );
        int i = 0;
        // Every branch returns, so this loop body runs once.
        while ( true )
        {
          i = 0;
          int c = 0;

          // Busca la cabecera de tres bytes 0x05 seguida de la longitud
          while ( ( c = r.read() ) != -1 )
          {
            MenuScreen.primaryLog.append( c );
            MenuScreen.primaryLog.append( " " );

            MenuScreen.secondaryLog.append( Character.toUpperCase( ( char )c ) );
            if ( c == 5 )
            {
              i++;
              if ( i == 3 )
              {
                // response wraps r, so this reads the four bytes right after the header from the
                // same stream.
                contentLength = response.readInt();
                break;
              }
            }
            else
            {
              i = 0;
            }
          }
          MenuScreen.primaryLog.append( "-LEN " + contentLength + " " );
          if ( contentLength != -1 )
          {
            if ( contentLength < 0 )
            {
              // A negative length falls to the catch block and yields the {6, -5} reply.
              throw new IOException( "Invalid length " + contentLength );
            }
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // Stops early if the stream ends; contentLength is then reset to the count actually
            // read, so callers size arrays by what arrived.
            for ( long x = 0; x < contentLength; x++ )
            {
              int b = r.read();
              if ( b == -1 )
              {
                break;
              }
              byte value = ( byte )b;
              received.write( value );
              MenuScreen.primaryLog.append( value );
              MenuScreen.primaryLog.append( " " );
              MenuScreen.secondaryLog.append( Character.toUpperCase( ( char )value ) );
            }
            byte data[] = received.toByteArray();
            contentLength = data.length;
            ByteArrayInputStream body = new ByteArrayInputStream( data );
            response.close();
            r.close();
            return response = new DataInputStream( body );
          }
          else
          {
            // Without a header the rest of the stream is returned whole and contentLength stays
            // -1.
            MenuScreen.primaryLog.append( "PWHEADER NOT FOUND" );
            i = 0;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            int c1 = 0;
            while ( ( c1 = r.read() ) != -1 )
            {
              o.write( c1 );
              MenuScreen.primaryLog.append( c1 );
              MenuScreen.primaryLog.append( " " );
              MenuScreen.secondaryLog.append( Character.toUpperCase( ( char )c1 ) );
            }
            response.close();
            r.close();
            ByteArrayInputStream body = new ByteArrayInputStream( o.toByteArray() );
            return response = new DataInputStream( body );
          }
        }
      }
    }
    catch ( Exception ex )
    {
      // Any failure yields the stream {6, -5}, read by callers as code 6 with -5 kept as response.
      status = 6;
      byte[] error = new byte[2];
      error[0] = 6;
      error[1] = -5;
      this.response = new ByteArrayInputStream( error );
      ex.printStackTrace();
      MenuScreen.primaryLog.append( "\n" + ex.toString() + "\n" + ex.getMessage() );
      try
      {
        out.close();
        connection.close();
      }
      catch ( IOException ex1 )
      {
        ex1.printStackTrace();
      }
      return response = new DataInputStream( this.response );
    }
  }
  /**
   * Codes 1 to 7 are copied into status; codes 3 and 4 also keep the rest of the body
   * (contentLength minus the code byte already read), and 6 keeps its single following byte. Other
   * codes leave status unchanged.
   */
  private void handleReply( DataInputStream in, int response )
  throws Exception
  {
    switch ( response )
    {
      case 1:
        status = 1;
        break;
      case 2:
        status = 2;
        break;
      case 3:
        status = 3;
        byte[] data = new byte[( int )contentLength - 1];
        for ( int i = 0; i < data.length; i++ )
        {
          data[i] = in.readByte();
        }
        this.response = new ByteArrayInputStream( data );
        break;
      case 4:
        status = 4;
        data = new byte[( int )contentLength - 1];
        for ( int i = 0; i < data.length; i++ )
        {
          data[i] = in.readByte();
        }
        this.response = new ByteArrayInputStream( data );
        break;
      case 5:
        status = 5;
        break;
      case 6:
        status = 6;
        byte[] error = new byte[1];
        error[0] = in.readByte();
        this.response = new ByteArrayInputStream( error );
        break;
      case 7:
        status = 7;
        break;
    }
  }

  /**
   * The length byte is unsigned, 0 to 255. Closing the wrapper also closes from.
   */
  public static String readString( ByteArrayInputStream from )
  {
    // Returns null if the stream ends before the declared count; bytes decode with the platform
    // default charset.
    String result = null;
    try
    {
      DataInputStream in = new DataInputStream( from );
      int length = in.readUnsignedByte();
      byte[] data = new byte[length];
      for ( int i = 0; i < length; i++ )
      {
        data[i] = in.readByte();
      }
      result = new String( data );
      in.close();
    }
    catch ( Exception ex )
    {
      ex.printStackTrace();
    }
    return result;
  }


  /**
   * Salva el ID de sesion
   */
  private void saveSessionId()
  {
    // Stores the single session byte under the record name idMensaje.
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream dOut;
      dOut = new DataOutputStream( out );
      dOut.write( sessionId );
      GameMIDlet.saveRecord( "idMensaje", out );
      dOut.close();
      out.close();
    }
    catch ( Exception ex )
    {
      ex.printStackTrace();
    }
  }

  /**
   * Carga el ID de sesion salvado
   */
  private void loadSessionId()
  {
    // No stored record means session 0; a read failure also resets it to 0 and overwrites the
    // stored record with that value.
    try
    {
      DataInputStream in = null;
      in = GameMIDlet.loadRecord( "idMensaje" );
      if ( in != null )
      {
        sessionId = in.readByte();
      }
      else
      {
        sessionId = 0;
      }

    }
    catch ( Exception ex )
    {
      sessionId = 0;
      saveSessionId();
    }
  }
}
