/*
 * Limits how many digits may follow a '.' or ',' decimal separator in edited text. It finds the
 * separator in the current text, rejects a second separator, and always accepts input before it.
 * For example, with 2 allowed digits, "12.3" accepts one more digit but "12.34" accepts none.
 */
package in.melroro.onroute.base;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalDigitsInputFilter implements InputFilter {


    private final long decimalDigits;



    public DecimalDigitsInputFilter(long decimalDigits){

        this.decimalDigits=decimalDigits;



    }



    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,

                               int dend) {



        int dotPos = -1;

        int len = dest.length();

        for (int i = 0; i < len; i++) {

            char c = dest.charAt(i);



            if (c == '.' || c == ',') {

                dotPos = i;

                break;

            }

        }

        if (dotPos >= 0) {



            // protects against many dots

            if (source.equals(".")  || source.equals(","))

            {

                return "";

            }

            // if the text is entered before the dot

            if (dend <= dotPos) {

                return null;

            }

            // len - dotPos counts the separator plus the digits after it. For "12.34", 5 - 2 = 3 >
            // 2, so the input is rejected.
            if (len - dotPos > decimalDigits) {

                return "";

            }

        }



        return null;

    }




}
