/*
 * Wraps a byte stream so that each carriage-return or line-feed byte returned by read() becomes
 * the platform line-separator bytes, handed out one per call.
 */
package vti.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TextInputStream
  extends FilterInputStream
{
  byte[] lineSep;
  int sepLen;
  int state;

  public
  TextInputStream(InputStream in)
  {
    super(in);

    lineSep=System.getProperty("line.separator").getBytes();
    sepLen=lineSep.length;
    state=0;
  }

  public int
  read()
    throws IOException
  {
    int ch;

    if (state>0)
      ch=lineSep[state++];
    else
    {
      ch=in.read();

      if (ch==0xD || ch==0xA)
      {
	ch=lineSep[0];
	state=1;
      }
    }

    // With a one-byte separator, state becomes 1 and is reset at once. With a two-byte separator,
    // the second call returns lineSep[1] and then resets.
    if (state==sepLen)
      state=0;

    return ch;
  }
}
