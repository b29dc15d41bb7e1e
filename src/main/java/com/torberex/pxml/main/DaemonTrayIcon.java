/*
 * Shows a system tray icon and a log window that mirrors log4j output, System.out and System.err.
 * showTrayIcon is the entry point: it checks tray support, then builds the frame on the Swing
 * event thread. The constructor adds the icon, installs the LogPane redirection and lays out the
 * Exit, Hide and About buttons, but does not show the window. The tray icon or the Show menu item
 * brings the window up, closing it only hides it, and only Exit ends the process through
 * System.exit.
 */
package com.torberex.pxml.main;

import com.torberex.pxml.locale.Res;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintStream;
import java.io.Writer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/**
 * Class that shows an icon in the system tray area as well as a log window. 
 * The log window is a scroll pane and redirects System.out and stderr.
 * 
 */
public class DaemonTrayIcon extends JFrame {
  public static final String copyright="(c) Copyright Acme Corp.";

  static Logger logger=Logger.getLogger(DaemonTrayIcon.class);
  
  private static final long serialVersionUID = 1L;
  protected JButton exitButton;
  protected JButton hideButton;
  protected JButton aboutButton;
  protected LogPane logPane;

  /**
   * Kept as a field so setTrayTooltip can change the tooltip after construction.
   */
  TrayIcon trayIcon;

  String aboutText;

  public DaemonTrayIcon(String title, Image image, String imageToolTip,
      int cols, int rows, String aboutText) throws AWTException  {
    super(title);
    
    this.aboutText=aboutText;

    JPanel contentPane = new JPanel();
    contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

    // The popup menu is built first because TrayIcon takes it in its constructor.
    trayIcon = new TrayIcon(image, imageToolTip, createPopupMenu());
    trayIcon.setImageAutoSize(true);
    trayIcon.setActionCommand("Left");
    // The icon is added before the LogPane exists, so if add throws AWTException, System.out and
    // System.err are still unredirected.
    SystemTray.getSystemTray().add(trayIcon);
    
    // Creating the LogPane also hooks the root logger and replaces System.out and System.err for
    // the whole process.
    logPane=new LogPane(cols,rows);
    contentPane.add(logPane);

    // With false, this listener ignores any action whose command is not "Left", which is the
    // command set just above.
    TrayActionListener listener=new TrayActionListener(false);
    trayIcon.addActionListener(listener);
    
    /* the buttons */
    JPanel panel = new JPanel();
    // One row with as many columns as there are buttons and 3-pixel gaps, so the three buttons
    // share the width equally.
    panel.setLayout(new GridLayout(1,0,3,3));
    panel.add(exitButton=new JButton(Res.getMessage("DaemonTrayWindowExit")));
    exitButton.addActionListener(new ExitListener());
    panel.add(hideButton=new JButton(Res.getMessage("DaemonTrayWindowHide")));
    hideButton.addActionListener(new HideListener());
    panel.add(aboutButton=new JButton(Res.getMessage("DaemonTrayWindowAbout")));
    aboutButton.addActionListener(new AboutListener());
    contentPane.add(panel);
    
    contentPane.setBorder(new EmptyBorder(3,3,3,3));
    setContentPane(contentPane);
    addWindowListener(new WindowClosingListener());
    
    // pack sizes the frame from the text area's rows and columns; the window stays hidden until
    // the tray icon or the Show menu item makes it visible.
    pack();
  }

  public void setTrayTooltip(String toolTip) {
    trayIcon.setToolTip(toolTip);
  }

  protected PopupMenu createPopupMenu() {
    PopupMenu popup=new PopupMenu();
    MenuItem mi;
    
    mi=new MenuItem(Res.getMessage("DaemonTrayWindowShowMenuItem"));
    // With true, the listener shows the window whatever the action command is, unlike the toggle
    // attached to the icon itself.
    mi.addActionListener(new TrayActionListener(true));
    popup.add(mi);
    
    mi=new MenuItem(Res.getMessage("DaemonTrayWindowAboutMenuItem"));
    mi.addActionListener(new AboutListener());
    popup.add(mi);
    
    mi=new MenuItem(Res.getMessage("DaemonTrayWindowClearLogWindowMenuItem"));
    mi.addActionListener(new ClearLogListener());
    popup.add(mi);
    
    popup.addSeparator();
    
    mi=new MenuItem(Res.getMessage("DaemonTrayWindowExitMenuItem"));
    mi.addActionListener(new ExitListener());
    popup.add(mi);
    return popup;
  }

  public static Image loadImage(String path) {
    // The toolkit loads the image lazily, so a wrong path is not reported here.
    return Toolkit.getDefaultToolkit().getImage(path);
  }
  
  /**
   * Switch to the Windows look & feel; failures are ignored.
   */
  protected static void useWindowsLookAndFeel() {
    try {
      // The look and feel is named by string, so on platforms without it the exception is
      // swallowed and the current look stays.
      UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
    } catch (Exception e) {
    }
  }

  /**
   * Show a tray icon and log window. If the system tray is supported, the tray 
   * icon can be left clicked to show the log window, and closing the window will hide
   * the log window.
   * 
   * @param name not used
   * @param title title of the window
   * @param image the image to use for the tray icon
   * @param imageToolTip the tooltip for the tray icon
   * @param cols number of columns of the log window
   * @param rows number of rows of the log window
   * @param aboutText the text shown in the about dialog
   */
  public static void showTrayIcon(final String name,final String title,final Image image,
      final String imageToolTip,final int cols,final int rows,
      final String aboutText) {
    // Without tray support no frame is created at all, so console output is not redirected.
    if (!SystemTray.isSupported()) {
      logger.info(Res.getLocalizedMessage("main",
          "DaemonTrayIcon.createNeverFail",
          "failed to instantiate tray icon. Tray icons are not supported on this platform"));
      return;
    }
    // Swing components must be built on the event dispatch thread, so showTrayIcon returns before
    // the window exists.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        try {
          new DaemonTrayIcon(title, image, imageToolTip, cols, rows, aboutText);
        } catch (AWTException e) {
          logger.info(Res.formatMessage("main", "DaemonTrayIcon.run",
              "failed to instantiate tray icon: {0}", new Object[] { e.getMessage() }), e);
        }
      }
    });   
  }
  
  /**
   * Exit the application.
   */
  protected void exitApplication() {
    System.exit(0);
  }
  
  /**
   * Hide the log window.
   */
  protected void hideWindow(boolean wasWindowClose) {
    // wasWindowClose is true from the window-closing listener and false from the Hide button and
    // the icon toggle; this version treats both the same.
    setVisible(false);
  }
  
  protected static void centerWindow(Window w) {
    Dimension windowSize=w.getSize();
    
    Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
    // Uses the window's size at call time, so the window must already be sized; for example, a
    // 400×200 dialog on a 1920×1080 screen lands at (760, 440).
    w.setLocation(screenSize.width/2-windowSize.width/2,screenSize.height/2-windowSize.height/2);
  }

  private class HideListener implements ActionListener {
    public static final String copyright="(c) Copyright Acme Corp.";

    @Override
    public void actionPerformed(ActionEvent e) {
      hideWindow(false);
    }
  }

  private class ExitListener implements ActionListener {
    public static final String copyright="(c) Copyright Acme Corp.";

    @Override
    public void actionPerformed(ActionEvent e) {
      exitApplication();
    }
  }
  
  private class ClearLogListener implements ActionListener {
    public static final String copyright="(c) Copyright Acme Corp.";

    @Override
    public void actionPerformed(ActionEvent e) {
      logPane.clearLog();
    }
  }

  private class AboutListener implements ActionListener {
    public static final String copyright="(c) Copyright Acme Corp.";

    @Override
    public void actionPerformed(ActionEvent e) {
      AboutDialog about = new AboutDialog(DaemonTrayIcon.this, aboutText);
      centerWindow(about);
      about.setVisible(true);
    }
  }

  private class TrayActionListener implements ActionListener {
    public static final String copyright="(c) Copyright Acme Corp.";

    protected boolean showWindow;
    public TrayActionListener(boolean showWindow) {
      this.showWindow=showWindow;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The Show menu item always shows the window and brings it forward. The icon's "Left"
        // action toggles visibility, and any other command does nothing.
        if (showWindow) {
          setVisible(true);
          DaemonTrayIcon.this.toFront();
          DaemonTrayIcon.this.requestFocus();
        } else if (e.getActionCommand().equals("Left")) {
          if (!isVisible()) {
            setVisible(true);
            DaemonTrayIcon.this.toFront();
            DaemonTrayIcon.this.requestFocus();
          } else {
            hideWindow(false);
          }
        }
    }
  }
  /**
   * Closing the frame only hides it, so the tray icon and the redirected output live on until
   * Exit.
   */
  public class WindowClosingListener extends WindowAdapter {
    public static final String copyright="(c) Copyright Acme Corp.";

    @Override
    public void windowClosing(WindowEvent e) {
      hideWindow(true);
    }
  }

  /**
   * Class that redirects System.out and System.err to a text area.
   */
  class LogPane extends JScrollPane {
    public static final String copyright="(c) Copyright Acme Corp.";

    private static final long serialVersionUID = 1L;
    /**
     * Cap in characters on the text area's document; trimLog keeps it near this size.
     */
    static final int maxLogLength=1000000;
    JTextArea textArea;
    /**
     * Running total across all trims, reported in the marker line; clearLog leaves it unchanged.
     */
    int removedLineCount=0;

    public LogPane(int cols, int rows) {
      super();
      textArea = new JTextArea(rows, cols);
      setVerticalScrollBarPolicy(
          JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      setHorizontalScrollBarPolicy(
          JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      setViewportView(textArea);
      
      // Every event reaching the root logger is formatted as padded level, category, message and
      // newline, then written into the text area through LogWriter.
      WriterAppender appender=new WriterAppender(new PatternLayout("%5p %c - %m%n"),new LogWriter());
      Logger.getRootLogger().addAppender(appender);
      
      // Each replacement wraps the current stream, so output still reaches the console as well as
      // the window.
      System.setOut(new LogPrintStream(System.out));
      System.setErr(new LogPrintStream(System.err));
    }
    
    public void clearLog() {
      textArea.setText(null);
    }
    
    /**
     * Writer that appends log output to the text area.
     */
    class LogWriter extends Writer {
      public static final String copyright="(c) Copyright Acme Corp.";

      @Override
      public void write(char cbuf[], int off, int len) {
        textArea.append(new String(cbuf,off,len));
        // Every write is followed by a trim, so the document never stays far above maxLogLength.
        trimLog();
      }
      @Override
      public void flush() {}
      @Override
      public void close() {}
    }

    /**
     * Trim the log to prevent out of memory. If the size of the log
     * exceeds maxLogLength, then the first lines are removed.
     */
    void trimLog() {
      try {
        int len=textArea.getDocument().getLength();

        if (len>maxLogLength) {
          int endLine=textArea.getLineOfOffset(len-maxLogLength);
          int removeLen=textArea.getLineEndOffset(endLine); // includes endline itself
          removedLineCount+=endLine;
          textArea.replaceRange(Res.formatMessage("main", "DaemonTrayIcon.LogWindow.trim", "-- {0} Previous lines removed --", new Object[] {removedLineCount })+"\n",0,removeLen);
        }
      } catch (BadLocationException e) {
        // The offsets come from the current document length, so no BadLocationException is
        // expected; with assertions off it is silently ignored.
        assert(false);
      }
    }

    /**
     * Class that copies System.out and System.err output to a text area.
     */
    class LogPrintStream extends PrintStream {
      public static final String copyright="(c) Copyright Acme Corp.";

      PrintStream originalStream;
      public LogPrintStream(PrintStream originalStream) {
        // Only print(String) and println(String) are overridden; calls that do not reach these two
        // write only to the wrapped stream.
        super(originalStream);
        this.originalStream=originalStream;
      }
      @Override
      public void print(String s) {
        textArea.append(s);
        originalStream.print(s);
        trimLog();
      }
      @Override
      public void println(String s) {
        // The newline is appended here because the console gets its line separator from
        // originalStream.println, not from the text area.
        textArea.append(s+'\n');
        originalStream.println(s);
        trimLog();
      }
    }
  }
}
