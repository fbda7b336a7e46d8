// Stand-in for PromptButton of PromptLibrary (me.leefeng.promptlibrary, me.leefeng:promptlibrary),
// which Maven Central does not serve. Only the members the app calls: a labelled button of a
// PromptDialog sheet, its text colour and the listener its click goes to (null: the click only closes).
package me.leefeng.promptlibrary;

import android.graphics.Color;

public class PromptButton {

    private final String text;
    private final PromptButtonListener listener;
    private int textColor = Color.BLACK;
    private int focusBacColor = Color.LTGRAY;

    public PromptButton(String text, PromptButtonListener listener) {
        this.text = text;
        this.listener = listener;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /** The button's background while it is pressed. */
    public void setFocusBacColor(int focusBacColor) {
        this.focusBacColor = focusBacColor;
    }

    public int getFocusBacColor() {
        return focusBacColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public String getText() {
        return text;
    }

    public PromptButtonListener getListener() {
        return listener;
    }
}
