/*
 * Copies text line by line from an input stream to an output stream, passing each accepted line to
 * observers before writing it. The accept hook lets subclasses drop lines; dropped lines are
 * neither reported nor written. Output is flushed after every line or once at the end, and an
 * IOException silently ends the copy without closing either stream.
 */
package merlin.actions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Observable;

public class Pipe
  extends Observable
  implements Runnable
{
  private InputStream d_is;
  private OutputStream d_out;
  private final boolean d_lineFlush;
  
  public Pipe (InputStream dIS, OutputStream dOut) {
    this(dIS,dOut,true);
  }
  
  public Pipe (InputStream dIS, OutputStream dOut, boolean bLineFlush)
  {
    d_is = dIS;
    d_out = dOut;
    d_lineFlush = bLineFlush;
    
  }
  
  /**
   * Subclasses can override this to filter lines; the default passes every line through.
   */
  protected boolean accept(String s) { return true;}
  
  public void run()
  {
    BufferedReader dIn
      = new BufferedReader(
                           new InputStreamReader(d_is));
    PrintWriter dOut = new PrintWriter(d_out);
    String sCurrentLine = null;
    
    try {
      while ((sCurrentLine = dIn.readLine()) != null) {
        if(!accept(sCurrentLine)) {
          continue;
        }
        // Observable ignores notifyObservers unless the changed flag is set first, so this call
        // must stay before it.
        setChanged();
        notifyObservers(sCurrentLine);
        dOut.println(sCurrentLine);
        if(d_lineFlush) {
          dOut.flush();
        }
      }
      // In batch mode the single flush happens only after end of stream; an IOException skips it.
      if(!d_lineFlush) {
        dOut.flush();
      }
    } catch (IOException ioe) {
    }
    return;
  }

}
