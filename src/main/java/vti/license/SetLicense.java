/*
 * Rewrites a configuration file so that its line starting with <imageserver holds a given serial
 * and key. It can run from the command line or from a small AWT form. With one argument, main
 * stores the path and opens the form; OK reads both fields, calls setLicense, shows the resulting
 * message in a dialog and exits. With three arguments, setLicense runs directly and its message
 * goes to standard error. setLicense writes an edited copy to path.new, then renames the original
 * to path.old and moves the copy into its place.
 */
package vti.license;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import vti.ui.ButtonDialog;

public class SetLicense extends Frame
{
  /**
   * Set by main's one-argument branch and read by the OK handler when it calls setLicense.
   */
  static String path;

  JLabel jLabel1 = new JLabel();
  JLabel jLabel2 = new JLabel();
  JButton cancelButton = new JButton();
  JTextField serialField = new JTextField();
  JTextField keyField = new JTextField();
  JButton okButton = new JButton();
  JLabel jLabel3 = new JLabel();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  Panel panel1 = new Panel();
  GridBagLayout gridBagLayout2 = new GridBagLayout();

  //Construct the frame
  public SetLicense()
  {
    try
    {
      jbInit();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  //Main method
  public static void main(String[] args)
  {
    // One argument opens the form; three arguments (path, serial, key) update the file with no
    // window.
    if (args.length==1)
    {
      path=args[0];
      SetLicense frame = new SetLicense();
      frame.setBounds(50, 50, 400, 250);
      frame.show();
    }
    else if (args.length==3)
    {
      try
      {
	// The return value reports success or a rename failure. I/O errors, such as an unreadable
	// path, arrive as exceptions, and only their message is printed.
	System.err.println(setLicense(args[0],args[1],args[2]));
      }
      catch (Exception e)
      {
	System.err.println(e.getMessage());
      }
    }
    else
    {
      System.err.println("Usage: java vti.license.SetLicense path [serial key]");
    }
  }
  //Component initialization
  private void jbInit() throws Exception
  {
    jLabel1.setForeground(Color.black);
    jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
    jLabel1.setText("Serial Number");
    this.setLayout(gridBagLayout1);
    jLabel2.setForeground(Color.black);
    jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
    jLabel2.setText("Key");
    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        cancelButton_actionPerformed(e);
      }
    });
    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        okButton_actionPerformed(e);
      }
    });
    okButton.setText("OK");
    jLabel3.setForeground(Color.black);
    jLabel3.setText("PaperSight® License Setup");
    this.setVisible(true);
    this.setBackground(Color.white);
    this.setTitle("PaperSight® License Setup");
    this.setResizable(false);
    panel1.setLayout(gridBagLayout2);
    // Labels sit in column 0 and fields in column 1 on rows 1 and 2. Only the fields have
    // horizontal weight, so they take any extra width. Row 0 holds the title across both columns
    // and row 3 the button panel.
    this.add(serialField, new GridBagConstraints(1, 1, 1, 1, 1.0,
            0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 0, 5, 20), 5, 5));
    this.add(jLabel1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(5, 20, 5, 10), 0, 0));
    this.add(jLabel2, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(5, 20, 5, 10), 0, 0));
    this.add(jLabel3, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(5, 28, 20, 0), 0, 0));
    this.add(keyField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 0, 5, 20), 5, 5));
    this.add(panel1, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 161, 0));
    panel1.add(cancelButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(20, 0, 0, 40), 0, 0));
    panel1.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(20, 40, 0, 1), 0, 0));
  }

  void cancelButton_actionPerformed(ActionEvent e)
  {
      // Cancel ends the whole JVM without touching the file.
      System.exit(0);
  }
  
  void okButton_actionPerformed(ActionEvent e)
  {
    String s;
    
    try
    {
      // Surrounding blanks are trimmed so that they are not written into the tag's attribute
      // values.
      String serial=serialField.getText().trim();
      String key=keyField.getText().trim();
      
      s=setLicense(path,serial,key);
    }
    catch(Exception event)
    {
      s=event.getMessage();
    }

    ButtonDialog dlg=new ButtonDialog(this, s, "Ok");

    dlg.reshape(50, 50, 400, 100);
    dlg.show();

    // Runs right after show(), so the process ends whether the update succeeded or failed.
    System.exit(0);
  }

  static
  String setLicense(String path, String serial, String key)
    throws IOException
  {
    String message="License file updated.";

    File confpath = new File(path);
    File old = new File(path+".old");
    File  New = new File(path+".new");
    BufferedReader br = new BufferedReader(new FileReader(confpath));
    // FileWriter truncates any earlier path.new, so a leftover copy from a previous run is
    // replaced.
    BufferedWriter ow = new BufferedWriter(new FileWriter(New));
    String line;
    while((line = br.readLine()) != null) {
      // Matches only lines whose first non-blank text is <imageserver. The whole line, with any
      // other attributes on it, becomes a fresh tag holding only serial and key. If no line
      // matches, the file is still rewritten and the success message is returned.
      if (line.trim().indexOf("<imageserver") == 0) {
	line = "<imageserver serial=\"" + serial 
	       + "\" key = \"" + key + "\">";
      }
      ow.write(line);
      // newLine() writes platform line endings, so the copy's line breaks may differ from the
      // source's.
      ow.newLine();
    }
    br.close();
    ow.close();
      	
    // Keep the old file as backup, then put the new one in its place.
    if (!confpath.renameTo(old))
      message="Can't rename \""+confpath+"\" to \""+old+'"';
    else if (!New.renameTo(confpath))
      message="Can't rename \""+New+"\" to \""+confpath+'"';

    // The success text survives only when both renames work. If the first fails, path.new sits
    // beside the untouched original. If the second fails, the original remains only as path.old.
    return message;
  }
}
