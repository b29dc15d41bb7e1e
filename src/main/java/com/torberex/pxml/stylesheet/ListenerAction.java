/*
 * Swing action that forwards its activation to an optional ActionListener. The constructors set
 * the name and icon through AbstractAction, and only the two that take a listener store one.
 * Without a listener, actionPerformed does nothing.
 */
package com.torberex.pxml.stylesheet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * This action simply wraps an ActionListener. When performed, it passes a
 * fixed "PUSHED" event to the wrapped listener, if there is one.
 */
class ListenerAction extends AbstractAction
{

    public final static String COPYRIGHT =
        "(c) Copyright Example Vendor Inc.";

    private static final long serialVersionUID = 1L;
    
    ActionListener listener = null;
    /**
     * One event, with this action as source and id 0, is created once and reused for every
     * activation. The incoming event is never passed on.
     */
    ActionEvent event = new ActionEvent(this, 0, "PUSHED");
    
    ListenerAction()
    {
        super();
    }

    ListenerAction(String name)
    {
        super(name);
    }

    ListenerAction(String name, Icon icon)
    {
        super(name, icon);
    }
    
    ListenerAction(ActionListener listener, String name)
    {
        super(name);
        this.listener = listener;
    }

    ListenerAction(ActionListener listener, String name, Icon icon)
    {
        super(name, icon);
        this.listener = listener;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (listener != null)
            listener.actionPerformed(event);
    }
}
