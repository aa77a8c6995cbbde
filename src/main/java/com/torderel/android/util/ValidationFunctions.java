/*
 * Input checks for form fields, plus extraction of the token being typed in the app's
 * comma-separated auto-complete field. Each check treats an empty string as invalid before running
 * its pattern, and a null argument throws.
 */
package com.torderel.android.util;

import android.util.Log;

import com.torderel.android.ui.view.WBAutoCompleteTextView;

public class ValidationFunctions
{

        /**
         * Only ASCII letters and spaces pass, so a string of spaces is accepted while accented
         * letters or digits are not.
         */
        public static boolean isAlphabetic(String name)
        {
                boolean res = false;
                if (!name.equals("")) { //Just to make sure user enter the text.
                        res = name.matches("[a-zA-Z ]*"); // letters and spaces only
                }
                return res;
        }

        // Returns the token currently being entered, i.e. the text after the last separator
        public static String getLastEnteredToken(WBAutoCompleteTextView mauto)
        {
                // Splitting "" gives one empty token. Text made only of commas gives an empty
                // array, and then the whole text is returned unchanged.
                String texts[] = mauto.getText().toString().split(",");
                String lastToken;
                if (texts.length > 0) {
                        lastToken = texts[texts.length - 1].trim();
                        if (lastToken.contains("+")) {
                                String valuelistEmp[] = mauto.getText().toString().split(",,");
                                lastToken = valuelistEmp[valuelistEmp.length - 1].trim();
                                if (mauto.getObjects().size() > 0) {
                                        // When the field holds more objects than there are
                                        // ",,"-separated pieces before the last, that many leading
                                        // characters are cut. diff below 10 cuts 2, 10 to 99 cuts
                                        // 3, and 100 or more cuts 4, so diff 12 cuts 3. With no
                                        // objects, the first piece is used instead.
                                        int diff = mauto.getObjects().size() - (valuelistEmp.length - 1);
                                        if (diff > 0) {
                                                int subStringID = 2;
                                                if (diff / 10 < 1) {
                                                        subStringID = 2;
                                                } else if (diff / 10 < 10) {
                                                        subStringID = 3;
                                                } else {
                                                        subStringID = 4;
                                                }
                                                lastToken = lastToken.substring(subStringID);
                                        }
                                } else {
                                        lastToken = valuelistEmp[0].trim();
                                }
                        }
                } else {
                        lastToken = mauto.getText().toString();
                }
                return lastToken;
        }

        /**
         * Uses the same pattern and empty check as UtilityFunctions.isValidEmail.
         */
        public static boolean isValidEmail(String email)
        {

                String emailReg =
                        "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
                boolean res = false;
                if (!email.equals("")) { //Just to make sure user enter the text.
                        res = email.matches(emailReg);
                }
                return res;
        }

        /**
         * Requires at least one uppercase letter, one digit and one of the listed punctuation
         * symbols. The password must be 8 to 25 characters drawn from letters, digits, whitespace
         * and those symbols. Lowercase letters are allowed but not required. Only the boolean
         * result is logged.
         */
        public static boolean isValidPassword(String pwd)
        {
                boolean res = false;
                if (!pwd.equals("")) { //Just to make sure user enter the text.

                        Log.d("WBValidationFunctions",
                              "RES :" +
                              pwd.matches(
                                      "^(?=.*[A-Z])(?=.*\\d)(?=.*[\\\\.,-\\/#!$%\\^&\\*;:{}=\\-_`~()<>?!@\"'])[A-Za-z\\d\\s\\\\.,-\\/#!$%\\^&\\*;:{}=\\-_`~()<>?!@\"']{8,25}$"));

                        res = pwd.matches(
                                "^(?=.*[A-Z])(?=.*\\d)(?=.*[\\\\.,-\\/#!$%\\^&\\*;:{}=\\-_`~()<>?!@\"'])[A-Za-z\\d\\s\\\\.,-\\/#!$%\\^&\\*;:{}=\\-_`~()<>?!@\"']{8,25}$");
                }
                return res;
        }


}
