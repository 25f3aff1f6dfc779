/*
 * Serves named binary resources packed into numbered archives /resource.1, /resource.2 and so on,
 * stopping at the first missing number. Each archive starts with an index of entries (UTF key,
 * 16-bit offset, 16-bit size) ended by the key *EOF*; offsets count from the start of the archive.
 * getInstance builds the combined index once, and lookups by key read the bytes at the recorded
 * offset or return a preloaded copy. preload fills the cache for chosen keys, and release drops
 * one cached entry.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
  private static ResourceLoader instance;
  /**
   * keys, resourceIds, offsets, sizes and cache are parallel arrays indexed by entry position
   * across all archives.
   */
  public String[] keys;
  private short[] resourceIds;
  /**
   * char works as an unsigned 16-bit value here, so offsets and sizes range from 0 to 65535.
   */
  private char[] offsets;
  private char[] sizes;
  /**
   * Number of the last archive found, so archives 1 to resourceCount exist.
   */
  private int resourceCount = 0;
  private int entryCount;
  private byte[][] cache;


  public static ResourceLoader getInstance()
  {
    if ( instance == null )
    {
      instance = new ResourceLoader();
      // The index is loaded only on the first call.
      instance.loadIndex();
    }
    return instance;
  }

  /**
   * Carga el archivo indice de recursos
   */
  private void loadIndex()
  {
    entryCount = 0;
    InputStream stream = null;
    short resourceId = 1;
    DataInputStream in;
    // Capacity is fixed at 200 entries across all archives.
    this.keys = new String[200];
    this.resourceIds = new short[200];
    this.offsets = new char[200];
    this.sizes = new char[200];
    this.cache = new byte[200][];
    stream = getClass().getResourceAsStream( "/resource." + 1 );

    while ( stream != null )
    {
      resourceCount = resourceId;
      in = new DataInputStream( stream );
      // The empty body repeats readEntry until it returns false at the *EOF* key or on a read
      // error.
      do
      {
      }
      while ( readEntry( resourceId, in ) );
      try
      {
        in.close();
      }
      catch ( IOException ex1 )
      {
      }

      resourceId++;
      stream = getClass().getResourceAsStream( "/resource." + resourceId );

    }
    // Counts leading non-null keys; the last archive's *EOF* key stays in slot entryCount, so a
    // normal load counts one more than entryCount.
    int count = 0;
    while ( count < keys.length && keys[count] != null )
    {
      count++;
    }
    // Only the id, offset and size arrays are shrunk; keys and cache keep their 200 slots.
    short[] tKeys = new short[count];
    char[] tOffset = new char[count];
    char[] tSize = new char[count];
    for ( int i = 0; i < tKeys.length; i++ )
    {
      tKeys[i] = resourceIds[i];
      tOffset[i] = offsets[i];
      tSize[i] = sizes[i];
    }
    this.resourceIds = tKeys;
    this.offsets = tOffset;
    this.sizes = tSize;

  }

  private boolean readEntry( short resourceId, DataInputStream in )
  {
    try
    {
      // The slot is filled before the marker check, so the marker's slot is reused by the next
      // archive: an archive of 3 entries fills slots 0 to 2, its *EOF* lands in slot 3, and the
      // next archive starts at slot 3.
      resourceIds[entryCount] = resourceId;
      keys[entryCount] = in.readUTF();
      if ( keys[entryCount].equals( "*EOF*" ) )
      {
        return false;
      }
      offsets[entryCount] = in.readChar();
      sizes[entryCount] = in.readChar();
      entryCount++;
      return true;
    }
    catch ( IOException ex )
    {
      // A read error ends this archive like the marker does, keeping the entries read before it.
      ex.printStackTrace();
    }
    return false;

  }

  /**
   * Returns null for an unknown key.
   */
  private byte[] loadBytes( String key )
  {
    int index = indexOf( key );
    if ( index == -1 )
    {
      return null;
    }
    return readData( index );
  }



  /**
   * Streams each archive once from its first entry's offset, reading entries in index order and
   * caching only the listed keys, so an archive's entries are expected to lie back to back.
   */
  public final void preload( String[] keysToPreload )
  {
    int firstIndex = 0;
    DataInputStream in = null;
    for ( int resourceIndex = 1; resourceIndex <= resourceCount; resourceIndex++ )
    {
      in = new DataInputStream( getClass().getResourceAsStream( "/resource." + resourceIndex ) );
      try
      {
        // firstIndex is this archive's first entry, set when the previous archive met an entry
        // with a higher archive id.
        in.skip( offsets[firstIndex] );
        for ( int index = firstIndex; index < entryCount; index++ )
        {
          if ( keys[index].equals( "*EOF*" ) )
          {
            return;
          }
          if ( resourceIds[index] > resourceIndex )
          {
            firstIndex = index;
            break;
          }
          byte[] data = new byte[sizes[index]];
          // read may return fewer bytes than asked, so the loop continues until the entry is full.
          int originIndex = in.read( data );
          while ( originIndex < sizes[index] )
          {
            originIndex += in.read( data, originIndex, sizes[index] - originIndex );
          }
          // Unlisted entries are still read so the stream stays positioned at the next entry.
          if ( containsKey( keysToPreload, keys[index] ) )
          {
            cache[index] = data;
          }
        }
        in.close();
      }
      catch ( IOException ex )
      {
        ex.printStackTrace();
        // An I/O error stops preloading entirely, keeping what was already cached.
        return;
      }
    }
  }

  /**
   * Unknown keys are ignored; a released entry is read again from its archive on the next lookup.
   */
  public final void release( String key )
  {
    int index = indexOf( key );
    if ( index == -1 )
    {
      return;
    }
    cache[index] = null;

  }

  private static boolean containsKey( String[] keysToCheck, String key )
  {
    for ( int i = 0; i < keysToCheck.length; i++ )
    {
      if ( keysToCheck[i].equals( key ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Linear search; if a key appears in several archives the earliest entry wins.
   */
  private int indexOf( String key )
  {
    for ( int i = 0; i < entryCount; i++ )
    {
      if ( keys[i] == null )
      {
        return -1;
      }
      if ( key.equals( keys[i] ) )
      {
        return i;
      }
    }
    return -1;
  }

  private byte[] readData( int index )
  {
    byte[] result = null;
    if ( cache[index] != null )
    {
      // The cached array itself is returned, so callers share it.
      result = cache[index];
    }
    else
    {
      // Uncached data reopens the entry's archive and skips to its offset on every call.
      DataInputStream in = new DataInputStream( getClass().getResourceAsStream( "/resource." + resourceIds[index] ) );
      result = new byte[sizes[index]];
      try
      {
        in.skip( offsets[index] );
        int i = in.read( result );
        while ( i < sizes[index] )
        {
          i += in.read( result, i, sizes[index] - i );
        }
        in.close();
      }
      catch ( IOException ex )
      {
        ex.printStackTrace();
        return null;
      }
    }
    return result;
  }
  public final Image createImage( String key )
  {
    byte[] data = loadBytes( key );
    return Image.createImage( data, 0, data.length );
  }
  public final byte[] getBytes( String key )
  {
    return loadBytes( key );
  }

}
