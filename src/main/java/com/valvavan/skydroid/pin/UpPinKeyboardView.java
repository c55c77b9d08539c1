package com.valvavan.skydroid.pin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.util.AttributeSet;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.util.TypeFaces;
import com.venmo.android.pin.view.PinKeyboardView;

/**
 * Keyboard view for PIN pad on Skydroid.
 */
public class UpPinKeyboardView extends PinKeyboardView {


    /** The letter spacing for rendering. */
    private int letterSpacing;


    // --------------------- CONSTRUCTORS ---------------------


    public UpPinKeyboardView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }


    public UpPinKeyboardView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }


    // --------------------- Template methods ---------------------


    @Override
    protected void init(AttributeSet attrs, int defStyleAttr) {

        super.init(attrs, defStyleAttr);

        // Determine the spacing.
        letterSpacing = getResources().getDimensionPixelSize(R.dimen.medium_padding);

        // Set the bold type face.
        Paint paint = getPaint();
        // The typeface goes onto the shared paint, which every key draw below reuses.
        paint.setTypeface(TypeFaces.loadTypeface(getContext(), "CamphorPro-Bold.ttf"));
    }

    @Override
    protected void createKeyboard() {

        Keyboard k = new Keyboard(getContext(),
                R.xml.up_keypad);
        setKeyboard(k);
    }


    /**
     * Only the first label character picks the branch, so a null or empty label throws here.
     */
    @Override
    @SuppressWarnings("boxing")
    protected void drawKey(final Canvas canvas, final Keyboard.Key key) {

        // Get the corresponding label.
        String lbl = key.label.toString();

        // Get a reference to the paint object to suit.
        Paint paint = getPaint();

        // If this is a digit, draw that plus the ABC equivalents in a smaller size.
        if (Character.isDigit(lbl.charAt(0))) {

            // Know string lengths for digits.
            float measuredTextWidth = paint.measureText(lbl);
            float height = paint.measureText(lbl);

            // Render the digits at the appropriate height and width.
            float x = key.x + key.width / 3;
            // key.width / 3 is integer division. With key x 0, width 100, y 0, height 60 and a
            // measure of 20: x = 33, y = 30 + 10 = 40.
            float y = key.y + key.height / 2 + height / 2;
            canvas.drawText(lbl, x, y, paint);

            // Render the associated letters.
            paint.setTextSize(getTextSize() / 2);
            // Letters use half the text size on the same baseline, after the digit width plus
            // letterSpacing: 33 + 20 + 8 = 61.
            canvas.drawText(lettersForDigit(lbl), x + measuredTextWidth + letterSpacing, y, paint);

            // Reset the text size for a new key.
            paint.setTextSize(getTextSize());
        }

        // If this is non-digit, draw that in a smaller size.
        else {
            // Use the smaller text size and the secondary color.
            paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.textsize_small));
            paint.setColor(getResources().getColor(R.color.secondary_text_color_light_bg));

            // Know string sizes for non-digits.
            float width = paint.measureText(lbl);
            float height = paint.measureText(lbl);

            // With the paint's default left alignment, the measured sizes are used to centre the
            // label on the key.
            canvas.drawText(lbl, key.x + key.width / 2 - width / 2, key.y + key.height / 2 + height / 2, paint);

            // Restore the original.
            paint.setTextSize(getTextSize());
            // Size and colour are both restored because the paint is shared; otherwise the next
            // key would draw small grey text.
            paint.setColor(getTextColor());
        }
    }


    // --------------------- Supporting Implementation ---------------------


    @SuppressWarnings("MagicNumber")
    private String lettersForDigit(final String lbl) {

        String digitLetters;
        // The whole label is parsed, so a digit followed by non-digits throws
        // NumberFormatException. 0, 1 and any other digit get "", which still goes to drawText.
        switch (Integer.valueOf(lbl)) {

            case 2:
                digitLetters = "ABC";
                break;

            case 3:
                digitLetters = "DEF";
                break;

            case 4:
                digitLetters = "GHI";
                break;

            case 5:
                digitLetters = "JKL";
                break;

            case 6:
                digitLetters = "MNO";
                break;

            case 7:
                digitLetters = "PQRS";
                break;

            case 8:
                digitLetters = "TUV";
                break;

            case 9:
                digitLetters = "WXYZ";
                break;

            default:
                digitLetters = "";
        }

        return digitLetters;
    }
}
