/*
 * Builds a Swing uploader that runs as a standalone window through main or as an applet through
 * init. Files picked in the chooser go to a shared UploadFiles task, and a DropPadTarget bound to
 * the drop label gets the same destination for dropped files. A Swing timer polls the task and
 * copies its progress into two bars. The components, timer and task sit in static fields so the
 * timer listeners, init and actionPerformed all reach the same objects. In the applet, init must
 * run before actionPerformed, which relies on the chooser, upload URL, pane and timer it builds.
 */
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

public class DNDUpload extends JApplet implements ActionListener
{
  public static JTextArea statusText;
   public static JLabel dropPad;

   public static JProgressBar progressBar;
   public static JProgressBar fileProgressBar;
   public static Timer timer;
   public static UploadFiles task;

   /**
    * The timer period; at 10 ms the task's progress is read about 100 times a second.
    */
   public static final int POLL_INTERVAL = 10;  // milliseconds

   JScrollPane textPane;
   JFileChooser fc;
   String uploadPath;
   JPanel pane;


   /**
    * argv[0] is the destination handed to the drop handler, so starting with no arguments throws
    * ArrayIndexOutOfBoundsException.
    */
   public static void main(String argv[])
   {
      task = new UploadFiles();
      JFrame frame = new JFrame("Drop on Me!");

      progressBar = new JProgressBar(0, 100);
      fileProgressBar = new JProgressBar(0, 100);
      dropPad = new JLabel("Drop Files Here", JLabel.CENTER);
      dropPad.setDropTarget(new DropTarget(dropPad,
                                           new DropPadTarget(argv[0])));

      statusText = new JTextArea();
      statusText.setEditable(false);

      JPanel contentPane = new JPanel();
      frame.setContentPane(contentPane);
      contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
      contentPane.add(dropPad);
      contentPane.add(progressBar);
      contentPane.add(fileProgressBar);
      contentPane.add(statusText);

      frame.pack();
      frame.show();

      // Timer that polls the upload task and updates the progress bars
      // with its state

      timer = new Timer(POLL_INTERVAL, new ActionListener()
         {
            // Each tick copies the overall and per-file progress into the bars and stops the timer
            // once done reports true.
            public void actionPerformed(ActionEvent evt)
            {
               progressBar.setValue(task.getCurrent());
               fileProgressBar.setValue(task.getCurrentFile());
               if (task.done())
                  timer.stop();
            }
         } );
   }


   public void init()
   {
      task = new UploadFiles();

      Container contentPane = getContentPane();
      pane = new JPanel();
      pane.setLayout(new GridLayout(3, 1));
      progressBar = new JProgressBar(0, 100);
      fileProgressBar = new JProgressBar(0, 100);
      dropPad = new JLabel("Drag and Drop Files Here", JLabel.CENTER);
      URL url = getDocumentBase();
      // The value must hold "toFolder=" followed later by "&", and the text between them is
      // URL-decoded. For "x?toFolder=%2Fup&y=1", the value starts at 2+9=11 and the "&" is at 16,
      // so "%2Fup" decodes to "/up". A null parameter or a missing "&" throws, and init returns
      // before building the rest of the applet.
      String path = getParameter("toFolder");
      try
      {
         // +9 is the length of "toFolder="
         path = URLDecoder.decode(
                 path.substring( path.indexOf("toFolder=") + 9, path.indexOf("&")), "UTF-8");
      }
      catch (Exception e)
      {
         System.err.println("Bad request");
         e.printStackTrace(System.err);
         return;
      }
      int port = url.getPort();
      uploadPath = url.getProtocol() + "://" + url.getHost();
      if (port != -1)
         uploadPath = uploadPath + ":" + url.getPort() + path;
      else
         uploadPath = uploadPath + path;
      dropPad.setDropTarget(new DropTarget(dropPad,
                                           new DropPadTarget(uploadPath)));

      statusText = new JTextArea();
      textPane = new JScrollPane(statusText,
                                 JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                 JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);


      // This progress pane is only shown after a selection is approved, when it replaces the
      // chooser.
      pane.add(progressBar);
      pane.add(fileProgressBar);
      pane.add(textPane);

      // the drop area above the file chooser
      contentPane.add(dropPad, java.awt.BorderLayout.NORTH);
      fc = new JFileChooser();

      fc.setMultiSelectionEnabled(true);
      fc.addActionListener(this);
      fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      contentPane.add(fc);

      progressBar.setStringPainted(true);
      fileProgressBar.setStringPainted(true);

      // Timer that polls the upload task and updates the progress bars
      // with its state

      timer = new Timer(POLL_INTERVAL, new ActionListener()
         {
            // Besides the values, the task's message is painted on the file bar. On done, both
            // bars are forced to 100 so they end full even if the last polled value was lower.
            public void actionPerformed(ActionEvent evt)
            {
               progressBar.setValue(task.getCurrent());
               fileProgressBar.setValue(task.getCurrentFile());
               fileProgressBar.setString(task.getMessage());
               if (task.done())
               {
                  timer.stop();
                  fileProgressBar.setValue(100);
                  progressBar.setValue(100);
               }
            }
         } );
   }


   public void actionPerformed(ActionEvent e)
   {
      // Only an approved selection starts an upload; cancel and other chooser commands are
      // ignored.
      if (e.getActionCommand().equals(JFileChooser.APPROVE_SELECTION) )
      {
         File[] files = fc.getSelectedFiles();

         try
         {
            Container contentPane = getContentPane();
            // Removes the drop label and chooser and shows the progress pane; validate makes the
            // container lay out the new child.
            contentPane.removeAll();
            contentPane.add(pane);
            contentPane.validate();
            timer.start();
            task.go(files, uploadPath);
         }
         catch (Exception e2)
         {
            // If setup or the upload call throws, polling and the task are both stopped so the
            // timer does not keep running.
            timer.stop();
            task.stop();
            e2.printStackTrace(System.err);
         }
      }
   }
}
