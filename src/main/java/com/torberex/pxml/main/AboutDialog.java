/*
 * Builds a modal dialog that shows a multi-line text as one label per line above a single OK
 * button; both the OK button and the window's close box dispose the dialog.
 */
package com.torberex.pxml.main;

import com.torberex.pxml.locale.Res;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class AboutDialog extends JDialog 
{
 private static final long serialVersionUID = 1L;

 public AboutDialog(JFrame f,String str) 
 {
  // Being modal, showing the dialog blocks its caller until one of the two listeners disposes it.
  super(f,"About",true);
  JPanel p1 = new JPanel();         
  p1.setLayout(new BorderLayout(3,3));

  JPanel p2 = new JPanel();    
  p2.setLayout(new GridLayout(0,1));
    
  // Each newline-separated line becomes its own row in a one-column grid; split drops trailing
  // empty strings, so a text ending in a newline adds no blank row.
  String[] lines = str.split("\n");
  for (int i = 0; i < lines.length; i++)
  {
    p2.add(new JLabel(lines[i]));
  }
    
  p1.add(p2,"Center");

  JPanel p3 = new JPanel();         
  p3.setLayout(new FlowLayout());

  JButton ok = new JButton(Res.getMessage("DaemonTrayAboutOK"));
  p3.add(ok,"Center");
  p1.add(p3,"South");
        

  ok.addActionListener(new OkButtonListener());
  addWindowListener(new WindowCloseListener());

  p1.setBorder(new EmptyBorder(4,4,4,4));
  setContentPane(p1);
  // Sizes the dialog to fit its labels; the caller still has to make it visible.
  pack();
 }

 private class OkButtonListener implements ActionListener 
 {
  public void actionPerformed(ActionEvent evt) {dispose();}
 }

 private class WindowCloseListener extends WindowAdapter 
 {
  public void windowClosing(WindowEvent e) {dispose();}
 }
}
