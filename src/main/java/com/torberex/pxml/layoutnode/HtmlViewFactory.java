/*
 * Plugs into HTMLEditorKit: every element's view comes from the standard HTMLFactory, and each
 * ImageView is switched to synchronous loading before it is returned.
 */
package com.torberex.pxml.layoutnode;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

/**
 * The view factory of an {@link HTMLBox}'s HTML kit: the kit's own views, except that images are
 * loaded before the view is laid out, since the box is painted only once.
 */
public class HtmlViewFactory extends HTMLEditorKit.HTMLFactory {

    public static final String COPYRIGHT = "(c) Copyright Example Corp.";

    /**
     * @param kit the HTML kit whose views this factory creates
     */
    public HtmlViewFactory(HTMLEditorKit kit) {
        super();
    }

    @Override
    public View create(Element elem) {
        View view = super.create(elem);
        // Other view types are returned exactly as the standard factory made them.
        if (view instanceof ImageView) {
            ((ImageView) view).setLoadsSynchronously(true);
        }
        return view;
    }
}
