/*
 * Stand-in for the cocos2d-x engine's Cocos2dxEditBox: the text field the engine keeps in its
 * content view for keyboard input.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.widget.EditText;

public class Cocos2dxEditBox extends EditText {
    public Cocos2dxEditBox(Context context) {
        super(context);
    }
}
