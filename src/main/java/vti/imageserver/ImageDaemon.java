package vti.imageserver;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import vti.imageserver.file.ImageFile;
import vti.util.Base64Converter;
import vti.util.CacheReaper;
import vti.util.CopyFile;
import vti.util.Daemon;
import vti.util.Log;
import vti.util.Queue;
import vti.util.Sort;
import vti.util.StringCompare;

/**
 * Client of the image daemon server. Sends image conversion and file
 * requests over a socket, keeps a cache of converted images and can queue
 * look-ahead conversions in a background thread.
 */
public class ImageDaemon
{
    //------------------------------------------------------------------------
    // Class constants
    //------------------------------------------------------------------------

    /**
     * The default port number of an <code>ImageDaemon</code>. This is the
     * port the server is listening on. It may be used as the destination of a
     * <code>Socket</code> when establishing a connection to the server.
     */
    private static final int defaultPort = 8020;


    //------------------------------------------------------------------------
    // Instance variables
    //------------------------------------------------------------------------

    /**
     * The port number of the <code>ImageDaemonServer</code>; plays the role of
     * Internet socket "address."
     */
    int port;


     /**
     * The IP address of the <code>ImageDaemonServer</code>.
     */
    InetAddress addr;


    //------------------------------------------------------------------------
    // Static variables
    //------------------------------------------------------------------------

    /**
     * The directory where images are cached.
     */
    static File cacheDir;


    /**
     * Added as an element in a cache key hash, this value enables tricky plays
     * with versioning.
     */
    static String cacheVersion = "";


    /**
     * Tells whether or not look-ahead is on. Default is <code>true</code>.
     */
    static boolean doLookAhead = true;
    /**
     * Created with each instance, so constructing an ImageDaemon also starts its look-ahead
     * thread.
     */
    LookAhead lookAhead = new LookAhead( this );

    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------

    /**
     * @exception IOException Thrown if the local IP address cannot be deduced.
     */
    public ImageDaemon() throws IOException
    {
        // With no arguments the client connects to the local host on port 8020.
        this( InetAddress.getByName("127.0.0.1"), defaultPort );
    }

    /**
     * Constructs a new <code>ImageDaemon</code> object.
     *
     * @param address The IP address of <code>ImageServer</code>.
     */
    public ImageDaemon( InetAddress address ) throws IOException
    {
        this( address, defaultPort );
    }


    /**
     * Constructs a new <code>ImageDaemon</code> object.
     *
     * @param addr The IP address of the <code>ImageServer</code>.
     *
     * @param port The port number the <code>ImageServer</code> is listening
     * to.
     */
    public ImageDaemon( InetAddress addr, int port ) throws IOException
    {
        this.addr = addr;
        this.port = port;
    }


    //------------------------------------------------------------------------
    // Static methods
    //------------------------------------------------------------------------

    public static void setCache( File cacheDir, int maxSizeMegabytes )
    {
        // cacheDir is static and shared by all instances. Until it is set it is null, and File
        // with a null parent resolves cache names against the working directory.
        ImageDaemon.cacheDir = cacheDir;
        ImageDaemon.cacheDir.mkdirs();

        // A zero or negative size means no reaper is scheduled and the cache is never trimmed
        // here.
        if ( maxSizeMegabytes > 0 )
        {
            // The two thresholds are 75% and 95% of the given size; for example, 100 gives 75.0
            // and 95.0.
            CacheReaper r = new CacheReaper( cacheDir,
                                             .75 * maxSizeMegabytes,
                                             .95 * maxSizeMegabytes );
            // The reaper first runs after 5 minutes and then every 5 minutes (300000 ms).
            Daemon.getTimer().schedule( r, 5*60*1000, 5*60*1000 );
        }
    }

    public static void setCache( String cacheDir, int maxSizeMegabytes )
    {
        setCache( new File(cacheDir), maxSizeMegabytes );
    }


    public static void setCacheVersion( String cacheVersion )
    {
        ImageDaemon.cacheVersion = cacheVersion;
    }


    public static void setLookAhead( boolean v )
    {
        doLookAhead = v;
    }


    public static void setCache( File cacheDir )
    {
        setCache( cacheDir, 0 );
    }

    public static void setCache( String cacheDir )
    {
        setCache( cacheDir, 0 );
    }


    //------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------

    public ImageDaemon( String address ) throws UnknownHostException, IOException
    {
        this( InetAddress.getByName(address) );
    }

    public ImageDaemon( String address, int port )
        throws UnknownHostException, IOException
    {
        this( InetAddress.getByName(address), port );
    }


    protected void sendParams( OutputStream os, Properties props ) throws IOException
    {
        // store() writes a comment line and a date line before the key=value lines.
        props.store( os, "  " );
        // The server reads parameters up to this byte, so anything sent afterwards, such as file
        // data, is read as payload.
        os.write( 0x04 );   // <ctrl-d> is used to signal end-of-file over socket
        os.flush();
    }

    protected void sendBytes( OutputStream os, byte[] bytes ) throws IOException
    {
        os.write( bytes );
    }

    protected String readString( InputStream is ) throws IOException
    {
        BufferedReader br = new BufferedReader( new InputStreamReader(is) );
        return br.readLine();
    }

    /**
     * The reply must be one line with at least n space-separated integers. Fewer tokens make
     * nextToken throw, and a closed stream gives a null line.
     */
    protected int[] readInts( InputStream is, int n ) throws IOException
    {
        int[] ints = new int[ n ];
        BufferedReader br = new BufferedReader( new InputStreamReader(is) );
        StringTokenizer st = new StringTokenizer( br.readLine(), " " );

        for ( int j = 0; j < n; j++ )
        {
            ints[ j ] = Integer.parseInt( st.nextToken() );
        }

        return ints;
    }

    protected void readBinary( InputStream is, OutputStream os ) throws IOException
    {
        CopyFile.copy( is, os );
    }

    public void crash() throws IOException
    {
        Socket s = null;
        OutputStream os = null;

        try
        {
            // establish connection with the server
            s = new Socket( addr, port );
            os = s.getOutputStream();

            // Send the crash instruction
            Properties props = new Properties();
            // The server is told to stop. No reply is read.
            props.put( "method", "crash" );
            sendParams( os, props );
        }
        finally
        {
            if ( os != null )
                os.close();

            if ( s != null )
                s.close();
        }
    }

    // convenience method
    public void convert( String imageName, OutputStream os, int resolution,
            double brightness )  throws IOException
    {
        convert( imageName, os, "GIF", resolution, brightness, 0 );
    }


    // convenience method
    public void convert( String imageName, OutputStream os, int resolution,
            double brightness, int degrees )  throws IOException
    {
        convert( imageName, os, "GIF", resolution, brightness, degrees );
    }


    // convenience method
    public void convert( String imageName, OutputStream os, String format,
            int resolution, double brightness, int degrees )
            throws IOException
    {
        convert( imageName, os, format, resolution, brightness, degrees, false );
    }

    public void convert( String imageName, OutputStream os, String format,
        int resolution, double brightness, int degrees, boolean preserveAspect )
        throws IOException
    {
        Socket s = null;
        InputStream is = null;
        OutputStream cos = null;
        int pa;

        // The server protocol takes the aspect flag as 1 or 0, not true or false.
        pa = preserveAspect ? 1 : 0;

        try
        {
            // establish connection with the server
            s = new Socket( addr, port );
            is = s.getInputStream();  // get the input stream of the socket
            cos = s.getOutputStream();


            PrintWriter pw = new PrintWriter( cos );

            String m;

            // Fields are space-separated, and the image name is quoted so names containing spaces
            // stay one field.
            m = "df \"" + imageName + "\" " + resolution + " "
                + "80" + " " + brightness + " " + degrees + " "
                + format + " " + pa;

            pw.print( m );
            pw.flush();

            // Stream the bytes into the output stream
            CopyFile.copy( is, os );
        }
        finally
        {
            if ( is != null ) is.close();
            if ( cos != null ) cos.close();
            if ( s != null ) s.close();
        }
    }

    /** A more general method, using container of parameters */
    public void convert( Properties props, OutputStream os ) throws IOException
    {
        Socket s = null;
        InputStream is = null;
        OutputStream cos = null;

        try
        {
            // establish connection with the server
            s = new Socket( addr, port );
            is = s.getInputStream();  // get the input stream of the socket
            cos = s.getOutputStream();

            // Send the render instruction
            sendParams( cos, props );

            // Stream the bytes into the output stream
            readBinary( is, os );
        }
        finally
        {
            if ( is != null ) is.close();
            if ( cos != null ) cos.close();
            if ( s != null ) s.close();
        }
    }

    /** A more general method, using container of parameters */
    public void convert( String imageName, Properties props, OutputStream os )
        throws IOException
    {
        Socket s = null;
        InputStream is = null;
        OutputStream cos = null;

        try
        {
            // add image file path to the group of properties
            props.put( "fp", imageName );

            // establish connection with the server
            s = new Socket( addr, port );
            is = s.getInputStream();  // get the input stream of the socket
            cos = s.getOutputStream();

            // Send the render instruction
            sendParams( cos, props );

            // Stream the bytes into the output stream
            readBinary( is, os );
        }
        finally
        {
            if ( is != null ) is.close();
            if ( cos != null ) cos.close();
            if ( s != null ) s.close();
        }
    }


    /** A more general method, using container of parameters */
    public void convert( String imageName, String parent, Properties props,
            OutputStream os, long timeStamp )
            throws IOException, NoSuchAlgorithmException
    {
        Socket s = null;
        InputStream is = null;
        OutputStream cos = null;
        OutputStream fos = null;
        File file = null;

        try
        {
            File imageFile;
            String fileName = hash( imageName, props );
            imageFile = new File( cacheDir, fileName );

            if ( imageFile.exists() )
            {
                if ( os != null )
                    CopyFile.copy( imageFile, os );

                // Try to update the timestamp of the file.
                try
                {
                    // Reading the first byte and writing it back changes the modification time
                    // without changing the content. Cache files are only created here from
                    // responses over 10 bytes, so read() returns a real byte rather than -1.
                    RandomAccessFile raFile = new RandomAccessFile( imageFile, "rw" );
                    int b = raFile.read();
                    raFile.seek( 0 );
                    raFile.write( b );
                    raFile.close();
                }
                catch ( Exception ex )
                {}
            }
            else
            {
                // Output goes to a temporary name (key plus timeStamp) and is renamed only when
                // complete. A half-written response never appears under the cache key.
                file = new File( cacheDir, fileName + timeStamp );
                fos = new BufferedOutputStream(
                    new FileOutputStream( file ) );

                // establish connection with the server
                s = new Socket( addr, port );
                cos = s.getOutputStream();
                is = s.getInputStream();  // get the input stream of the socket

                // add image file path to the group of properties
                props.put( "fp", imageName );

                // Send the render instruction
                sendParams( cos, props );

                // Stream the bytes into the temporary file
                long size;
                if ( os == null )
                    size = CopyFile.copy( is, fos );
                else
                {
                    size = CopyFile.copy( is, os, fos );
                    // On a cache miss the caller's stream is closed here, but on a cache hit it is
                    // left open.
                    os.close();
                }

                fos.close();

                Log.print( "size " + size, 4, Log.SERVLET );

                // A response of 10 bytes or fewer is treated as failed and not cached. The finally
                // block then deletes the temporary file.
                if ( size > 10 )
                {
                    file.renameTo( imageFile );
                }
            }
        }
        finally
        {
            // fos is closed earlier, unless the connection or the copy failed
            if ( fos != null ) fos.close();
            if ( file != null && file.exists() ) file.delete();

            if ( s != null )
            {
                is.close();
                cos.close();
                s.close();
            }
        }

        if ( doLookAhead && parent != null )
        {
            if ( parent.equals("n") )
            {
                // "in" must hold an integer, because a missing value makes parseInt throw. The
                // next page is queued, then the caller's value is restored. The queued Entry keeps
                // its own copy, so the restore does not affect it.
                String indexString = props.getProperty( "in" );
                int i = Integer.parseInt( indexString ) + 1;
                props.put( "in", String.valueOf(i) );
                lookAhead.convert( imageName, props );
                props.put( "in", indexString );
            }
            else
            {
                // Look-ahead requests are queued, not run here, so this call returns without
                // waiting for the extra conversion.
                lookAhead.convert( parent, props );
            }
        }
    }


    private String hash(String imageName, Properties props)
        throws NoSuchAlgorithmException, IOException
    {
        String key;
        StringBuffer sb;
        File sourceFile;
        File mapFile;
        long timeStamp = 0L;
        long mapTimeStamp = 0L;

        sourceFile = new File( imageName );
        if ( sourceFile.exists() )
        {
            timeStamp = sourceFile.lastModified();
            String dirName = sourceFile.getParent();
            String fileName = sourceFile.getName();

            String extString = "";
            ImageFile imageFile = ImageFile.getImageFile( imageName );

            // The page index "in" is 0-based but the map file extension is 1-based. For example,
            // "in" = 2 gives "name.3.txt" in the "map" folder next to the image.
            if ( imageFile.numImages() > 1 )
            {
                // must add page index extension to the image name
                String indexString = props.getProperty( "in", "0" );
                int index = Integer.parseInt( indexString );
                extString = "." + Integer.toString( index+1 );
            }

            // The image name must contain a '.'; otherwise lastIndexOf gives -1 and substring
            // throws.
            mapFile = new File( new File(dirName, "map"),
                fileName.substring(0, fileName.lastIndexOf('.'))
                + extString + ".txt");

            if ( mapFile.exists() ) {
                mapTimeStamp = mapFile.lastModified();
            }
        }

        // The server address is part of the key, so results from different servers never share a
        // name in the shared static cache directory.
        sb = new StringBuffer( addr.getHostAddress() );
        sb.append( '#' );
        sb.append( imageName );
        sb.append( '#' );
        // The source and map modification times are part of the key, so editing either file leads
        // to a new cache name. Both are 0 when the image path does not exist locally.
        sb.append( timeStamp );
        sb.append( '#' );
        sb.append( mapTimeStamp );
        sb.append( '#' );
        // cacheVersion is hashed with the rest, so changing it makes every earlier cache entry
        // unreachable under its old key.
        sb.append( cacheVersion );

        // Names are sorted so the key does not depend on the Properties hash order. Two equal
        // parameter sets always give the same cache file.
        Enumeration names =  Sort.sort( props.propertyNames(), new StringCompare() );
        while ( names.hasMoreElements() )
        {
            String name = (String) names.nextElement();
            // "fp" is left out because the caller may or may not have put it in yet. The convert
            // that caches adds "fp" only after hashing, so the key stays the same either way.
            if ( name.equals("fp") )
                continue;

            sb.append( '#' );
            sb.append( name );
            sb.append( '=' );
            sb.append( props.get( name ) );
        }

        key = sb.toString();
        MessageDigest md5 = MessageDigest.getInstance( "MD5" );
        byte[] digest = md5.digest( key.getBytes() );
        byte[] base64 = Base64Converter.toBase64( digest );
        // With standard Base64, the 16 MD5 bytes give 24 characters, and the last two are padding.
        // Keeping 22 characters still covers all 128 bits, since 22 × 6 = 132.
        key = new String( base64 ).substring( 0, 22 );

        // '/' would act as a path separator in the cache file name, so both non-alphanumeric
        // Base64 characters are mapped to characters outside the Base64 alphabet. The mapping
        // stays one-to-one.
        key = key.replace( '+', '#' );
        key = key.replace( '/', '_' );

        return key;
    }


    public int[] convertSize( String imageName, int maxX, int maxY )
        throws IOException
    {
        Socket s = null;
        InputStream is = null;
        OutputStream os = null;

        try
        {
            // establish connection with the server
            s = new Socket( addr, port );
            is = s.getInputStream();  // get the input stream of the socket
            os = s.getOutputStream();

            PrintWriter pw = new PrintWriter( os );

            String m = "ds \"" + imageName + "\" " + maxX + " 80 0.0"
                    + " " + maxY + " GIF";

            pw.print( m );
            pw.flush();

            // Read the image size
            BufferedReader br = new BufferedReader( new InputStreamReader(is) );
            String line = br.readLine();

            // A null result means the server closed the connection without sending a size line.
            if ( line == null )
                return  null;

            StringTokenizer st = new StringTokenizer( line, " " );
            // The reply line holds width then height; the result is [x, y].
            int x = Integer.parseInt( st.nextToken() );
            int y = Integer.parseInt( st.nextToken() );

            int[] img = new int[2];
            img[0] = x;
            img[1] = y;
            return img;
        }
        finally
        {
            if ( is != null ) is.close();
            if ( os != null ) os.close();
            if ( s != null ) s.close();
        }
    }

    /** Returns int array. */
    public int[] getIntArray( Properties props, int n ) throws IOException
    {
        Socket s = null;
        InputStream is = null;
        OutputStream cos = null;

        try
        {
            // establish connection with the server
            s = new Socket( addr, port );
            is = s.getInputStream();  // get the input stream of the socket
            cos = s.getOutputStream();

            // Send the render instruction
            sendParams( cos, props );

            // Only the first reply line is parsed, into exactly n integers.
            return readInts( is, n );
        }
        finally
        {
            if ( is != null ) is.close();
            if ( cos != null ) cos.close();
            if ( s != null ) s.close();
        }
    }

    /** Uses container of parameters to obtain image size */
    public int[] convertSize( Properties props ) throws IOException
    {
        // returns [x, y]- size of image
        return getIntArray( props, 2 );
    }

    public void convert( String imageName, OutputStream os, int x, int y,
            double brightness, int degrees )  throws IOException
    {
        convert( imageName, os, "GIF", x, y, brightness, degrees );
    }

    public void convert( String imageName, OutputStream os, String format,
        int x, int y, double brightness, int degrees )
        throws IOException
    {
        Socket s = null;
        InputStream is = null;
        OutputStream cos = null;

        try
        {
            // establish connection with the server
            s = new Socket( addr, port );
            is = s.getInputStream();  // get the input stream of the socket
            cos = s.getOutputStream();

            PrintWriter pw = new PrintWriter( cos );

            String m;
            m = "tn \"" + imageName + "\" "
                + x + " " + y + " "
                + brightness + " " + degrees
                + " " + format;

            pw.print( m );
            pw.flush();

            // Stream the bytes into the output stream
            CopyFile.copy( is, os );
        }
        finally
        {
            if ( is != null ) is.close();
            if ( cos != null ) cos.close();
            if ( s != null ) s.close();
        }
    }

    private String hash(String imageName, int resolution, int y,
        double brightness, int degrees, boolean preserveAspect )
        throws NoSuchAlgorithmException
    {
        String key;
        StringBuffer sb;
        File imageFile;
        long timeStamp = 0L;

        imageFile = new File( imageName );
        if ( imageFile.exists() )
        {
            timeStamp = imageFile.lastModified();
        }

        sb = new StringBuffer( addr.getHostAddress() );
        sb.append( '.' );
        sb.append( imageName );
        sb.append( '.' );
        sb.append( resolution );
        sb.append( '.' );
        sb.append( y );
        sb.append( '.' );
        sb.append( brightness );
        sb.append( '.' );
        sb.append( degrees );
        sb.append( 46 );
        sb.append( preserveAspect );
        sb.append( '.' );
        sb.append( timeStamp );

        key = sb.toString();
        MessageDigest md5 = MessageDigest.getInstance( "MD5" );
        byte[] digest = md5.digest( key.getBytes() );
        byte[] base64 = Base64Converter.toBase64( digest );
        key = new String( base64 ).substring( 0, 22 );

        key = key.replace( '+', '.' );
        key = key.replace( '/', '_' );

        return key;
    }

    public void convert( String imageName, String parent, OutputStream os,
            int resolution, double brightness,
            int degrees, long timeStamp )
        throws IOException, NoSuchAlgorithmException
    {
        convert( imageName, parent, os, resolution, 80,
                0, 0, brightness, degrees, timeStamp );
    }

    public void convert( String imageName, String parent, OutputStream os,
            int resolution, double brightness,
            int degrees, boolean preserveAspect, long timeStamp )
        throws IOException, NoSuchAlgorithmException
    {
        // 80 is passed as y, and the 0, 0 values fill x1 and y1.
        convert( imageName, parent, os, resolution, 80,
                0, 0, brightness, degrees, preserveAspect, timeStamp );
    }

    public void convertRatio( String imageName, String parent, OutputStream os,
            int ratio,
            double brightness, int degrees, long timeStamp )
        throws IOException, NoSuchAlgorithmException
    {
        // The ratio is passed as x with y = 0.
        convert( imageName, parent, os, ratio, 0,
                0, 0, brightness, degrees, timeStamp );

    }


    private void convert( String imageName, String parent, OutputStream os,
            int x, int y, int x1, int y1, double brightness,
            int degrees, long timeStamp )
            throws IOException, NoSuchAlgorithmException
    {
        convert( imageName, parent, os, x, y, x1, y1,
                brightness, degrees, false, timeStamp );
    }

    private void convert( String imageName, String parent, OutputStream os,
            int x, int y, int x1, int y1, double brightness,
            int degrees, boolean preserveAspect, long timeStamp )
            throws IOException, NoSuchAlgorithmException
    {
      
        Socket s = null;
        InputStream is = null;
        OutputStream cos = null;
        OutputStream fos = null;
        File file = null;

        try
        {
            // Only x and y go into the key; x1 and y1 are not hashed.
            String fileName = hash( imageName, x, y, brightness,
                    degrees, preserveAspect );

            File imageFile = new File( cacheDir, fileName );
            if ( imageFile.exists() ) {
                if ( os != null ) {

					CopyFile.copy( imageFile, os );
                }

                // Try to update the timestamp of the file.
                try {
                    RandomAccessFile raFile = new RandomAccessFile( imageFile, "rw" );
                    int b = raFile.read();
                    raFile.seek( 0 );
                    raFile.write( b );
                    raFile.close();
                }
                catch ( Exception ex ) {}
            } else {

                file = new File( cacheDir, fileName + timeStamp );
                fos = new BufferedOutputStream(
                        new FileOutputStream( file ) );

                // establish connection with the server
                s = new Socket( addr, port );
                cos = s.getOutputStream();
                is = s.getInputStream();  // get the input stream of the socket

                int pa;
                pa = preserveAspect ? 1 : 0;

                PrintWriter pw = new PrintWriter( cos );

                String m = "df \"" + imageName + "\" " + x + ' '
                        + y + ' ' + brightness + " " + degrees + " GIF " + pa;

                pw.print( m );
                pw.flush();

                // Stream the bytes into the temporary file
                long size = 0L;
                if ( os == null )
                {
                    size = CopyFile.copy( is, fos );
                }
                else
                {
                    size = CopyFile.copy( is, os, fos );
                    os.close();
                }
                fos.close();

                if ( size > 10 )
                {
                    // The complete temporary file is moved under the cache key only when the
                    // response exceeded 10 bytes.
                    file.renameTo( imageFile );
                }
            }
        }
        finally
        {
            if ( os != null ) os.flush();
            if ( fos != null ) fos.close();

            if ( file != null && file.exists() )
            {
                file.delete();
            }

            if ( s != null )
            {
                is.close();
                cos.close();
                s.close();
            }
        }

        // The parent is converted with the same resolution, brightness and rotation so it is
        // cached before it is requested.
        if ( doLookAhead && parent != null )
            lookAhead.convert( parent, x, brightness, degrees );
    }


    public int countPages( String imageName ) throws IOException
    {
        // prepare socket communication
        Socket s = new Socket( addr, port );
        InputStream is = s.getInputStream();
        OutputStream os = s.getOutputStream();

        // communication happens via PrintWriter
        PrintWriter pw = new PrintWriter( os );
        pw.print( "cp \"" + imageName + '"' );
        pw.flush();

        // get the output from BufferedReader
        BufferedReader br = new BufferedReader( new InputStreamReader(is) );
        // The reply must be a single integer line; a missing line makes parseInt throw, and
        // the connection is closed before the exception is passed on.
        int result;
        try
        {
            result = Integer.parseInt( br.readLine() );
        }
        catch ( IOException | RuntimeException e )
        {
            s.close();
            throw e;
        }

        Log.print( "ImageDaemon.countPages(): imageName=" + imageName
                + " result=" + result, 5, Log.UNKNOWN );

        // close everything
        br.close();
        os.close();
        s.close();

        return result;
    }


    public void mergePages( String imageName, OutputStream os )
            throws IOException
    {
         // convenience method with default parameters
        mergePages( imageName, os, -1, 0 );
    }


    public void mergePages( String imageName, OutputStream os, int pageHgt, int spaceHgt )
            throws IOException
    {
        Socket s = null;
        InputStream is = null;
        OutputStream cos = null;

        try
        {
            // establish connection with the server
            s = new Socket( addr, port );
            is = s.getInputStream();  // get the input stream of the socket
            cos = s.getOutputStream();

            // prepare communication over PrintWriter
            PrintWriter pw = new PrintWriter( cos );
            pw.print( "mg \"" + imageName + "\" " + pageHgt + ' ' + spaceHgt );
            pw.flush();

            // Copy the bytes into the output stream
            CopyFile.copy( is, os );
        }
        finally
        {
            if ( is != null ) is.close();
            if ( cos != null ) cos.close();
            if ( s != null ) s.close();
        }
    }

    public void removeFile(String fileName) throws IOException
    {
        Socket s = null;
        OutputStream os = null;

        try
        {
            // open the connection
            s = new Socket( addr, port );
            os = s.getOutputStream();

            PrintWriter pw = new PrintWriter( os );
            pw.print( "rm \"" + fileName + "\"" );
            pw.flush();
        }
        finally
        {
            if ( os != null ) os.close();
            if ( s != null ) s.close();
        }
    }


    public String uniqueFile() throws IOException
    {
        Socket s = null;
        InputStream is = null;
        OutputStream os = null;
        String filePath = null;

        try
        {
            // establish connection with the server
            s = new Socket( addr, port );
            is = s.getInputStream();  // get the input stream of the socket
            os = s.getOutputStream();

            PrintWriter pw = new PrintWriter( os );
            // The command has no argument; the server answers with one line holding a file path,
            // or null if nothing is sent.
            pw.print( "uf " );
            pw.flush();

            BufferedReader br = new BufferedReader( new InputStreamReader(is) );
            filePath = br.readLine();
        }
        finally
        {
            if ( os != null ) os.close();
            if ( is != null ) is.close();
            if ( s != null ) s.close();
        }

        return filePath;
    }


    public void putFile(String fileName, byte[] data) throws IOException
    {
        Socket s = null;
        OutputStream os = null;

        try
        {
            // open the connection
            s = new Socket( addr, port );
            os = s.getOutputStream();

            PrintWriter pw = new PrintWriter( os );
            pw.print( "pf \"" + fileName + '"' );

            // A zero character ends the file name and lets the server side
            // start reading the data.
            pw.write( 0 );
            pw.flush();

            // send the data
            os.write( data );
            os.flush();
        }
        finally
        {
            if ( os != null ) os.close();
            if ( s != null ) s.close();
        }
    }


    public void putFile( Properties props, byte[] data ) throws IOException
    {
        Socket s = null;
        OutputStream os = null;

        try
        {
            // establish connection with the server
            s = new Socket( addr, port );
            os = s.getOutputStream();

            // send the data
            sendParams( os, props );

            // The data follows the 0x04 end marker written by sendParams.
            sendBytes( os, data );
            os.flush();
        }
        finally
        {
            if ( os != null ) os.close();
            if ( s != null ) s.close();
        }
    }


    public void paramsOnly(Properties props) throws IOException
    {
        Socket s = null;
        OutputStream os = null;

        try
        {
            // establish connection with the server
            s = new Socket( addr, port );
            os = s.getOutputStream();

            // send the data
            sendParams( os, props );
            os.flush();
        }
        finally
        {
            if ( os != null ) os.close();
            if ( s != null ) s.close();
        }
    }


    /** On the <code>ImageDaemonServer</code> side file name needs to be enquoted */
    public String getMtime( String fileName ) throws IOException
    {
        Socket s = null;
        OutputStream os = null;
        InputStream is = null;
        String timestamp = null;

        try
        {
            // open the connection
            s = new Socket( addr, port );
            os = s.getOutputStream();
            is = s.getInputStream();

            // communication happens over PrintWriter
            PrintWriter pw = new PrintWriter( os );
            pw.print( "mt \"" + fileName + '"' );
            pw.flush();

            BufferedReader br = new BufferedReader( new InputStreamReader(is) );
            // The reply line is returned as text, or null if the server sends nothing.
            timestamp = br.readLine();
        }
        finally
        {
            if ( is != null ) is.close();
            if ( os != null ) os.close();
            if ( s != null ) s.close();
        }

        return timestamp;
    }

    public String getASCIIString( Properties props ) throws IOException
    {
        Socket s = null;
        OutputStream os = null;
        InputStream is = null;
        String result = null;

        try
        {
            s = new Socket( addr, port );
            os = s.getOutputStream();
            is = s.getInputStream();

            sendParams( os, props );
            // Only the first reply line is returned; null if the connection ends first.
            result = readString( is );
        }
        finally
        {
            if ( is != null ) is.close();
            if ( os != null ) os.close();
            if ( s != null ) s.close();
        }

        return result;
    }

    /**
     * A simple thread that listens to the request queue, and makes sure each
     * item on the queue is converted into a cache image. It is useful for
     * execution of time consuming look-ahead conversios.
     */
    static class LookAhead extends Thread
    {
        private final ImageDaemon daemon;
        private Queue queue;

        LookAhead( ImageDaemon daemon )
        {
            this.daemon = daemon;
            queue = new Queue();
            // The thread starts as soon as the owning ImageDaemon is built. Every instance has its
            // own running look-ahead thread, which loops forever as a daemon thread, so it does
            // not keep the JVM from exiting.
            setDaemon( true );
            start();
        }

        void convert( String imageName, Properties props )
        {
            queue.put( new Entry(imageName, props) );
        }

        void convert( String imageName, int resolution, double brightness, int degrees )
        {
            queue.put( new Entry(imageName, resolution, brightness, degrees) );
        }

        class Entry
        {
            final String name;
            final int resX;
            final double brightness;
            final int degrees;
            final Properties props;

            Entry( String name, int resX, double brightness, int degrees )
            {
                this.name = name;
                this.resX = resX;
                this.brightness = brightness;
                this.degrees = degrees;
                this.props = null;
            }

            Entry( String name, Properties props )
            {
                this.name = name;
                // The properties are copied so later changes by the caller, such as restoring
                // "in", do not alter the queued request.
                this.props = (Properties) props.clone();
                this.resX = 0;
                this.brightness = 0D;
                this.degrees = 0;
            }
        }

        public void run()
        {
            while ( true )
            {
                try
                {
                    Entry entry = (Entry) queue.get();
                    if ( entry == null )
                    {
                        // An empty queue is polled every 200 ms.
                        Thread.sleep( 200L );
                        continue;
                    }

                    // Queued work is passed a null parent and a null stream. It only fills the
                    // cache and never queues further look-ahead.
                    if ( entry.props != null )
                        daemon.convert( entry.name, null, entry.props, null, 0L );
                    else
                        daemon.convert( entry.name, null, null,
                                entry.resX, entry.brightness, entry.degrees, 0L );
                }
                catch ( Exception e )
                {
                }
            }
        }
    }
}
