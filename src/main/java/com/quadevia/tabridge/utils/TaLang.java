/*
 * Turns a language name, short code or numeric id into a Locale and applies it to the process
 * default and to a context's resources. getLanguage is the shared mapping step behind both
 * changeLang and isRTL. Unknown input falls back to an English locale whose country follows the
 * current default locale. Right-to-left detection looks at the first character of the locale's own
 * name for itself.
 */
package com.quadevia.tabridge.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.util.Log;

import java.util.Locale;

public class TaLang {
    public static ContextWrapper changeLang(Context context, String language) {
        Locale sysLocale = getLanguage(language);
        return updateResources(context, sysLocale);
    }

    public static boolean isRTL(String language){
        Locale sysLocale = getLanguage(language);
        return isLocaleRTL(sysLocale);
    }

    private static boolean isLocaleRTL(Locale locale) {
        // The display name is rendered in the locale itself, so Arabic yields a name starting with
        // an Arabic letter, which counts as right-to-left.
        final int directionality = Character.getDirectionality(locale.getDisplayName(locale).charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    private static ContextWrapper updateResources(Context context, Locale sysLocale) {
        // Changes the default for the whole process, which also affects the fallback in
        // getLanguage on later calls.
        Locale.setDefault(sysLocale);

        Resources res = context.getResources();

        // Edits the resources' current Configuration in place and pushes it back with
        // updateConfiguration, so strings loaded afterwards from this Resources follow the new
        // locale.
        res.getConfiguration().setLocale(sysLocale);
        res.updateConfiguration(res.getConfiguration(), res.getDisplayMetrics());
        return new ContextWrapper(context);
    }

    public static Locale getLanguage(String language) {
        Locale sysLocale = Locale.ENGLISH;
        Log.d("UTILS LANG", "set language -> " + language);

        // Input is lower-cased first, so "DE" and "de" both map to Germany, and "pt-BR" matches
        // "pt-br".
        switch (language.toLowerCase()) {
            case "german":
            case "de":
            case "2":

                sysLocale = Locale.GERMANY;
                break;

            case "french":
            case "fr-fr":
            case "3":
                sysLocale = Locale.FRANCE;
                break;

            case "italian":
            case "it":
            case "1":

                sysLocale = Locale.ITALY;
                break;

            case "spanish":
            case "es-es":
            case "5":

                sysLocale = new Locale("es", "ES");
                break;

            case "swedish":
            case "sv":
            case "7":

                sysLocale = new Locale("sv", "SE");
                break;

            case "danish":
            case "da":
            case "8":

                sysLocale = new Locale("da", "DK");

                break;

            case "dutch":
            case "nl-nl":
            case "4":

                sysLocale = new Locale("nl", "NL");

                break;

            case "romanian":
            case "ro-ro":
            case "6":

                sysLocale = new Locale("ro", "RO");

                break;

            case "portuguese":
            case "pt-pt":
            case "9":

                sysLocale = new Locale("pt", "PT");

                break;

            case "brasilian":
            case "pt-br":
            case "10":

                sysLocale = new Locale("pt", "BR");

                break;

            case "nl-be":
            case "11":

                sysLocale = new Locale("nl", "BE");

                break;

            case "norwey":
            case "nn-no":
            case "12":

                sysLocale = new Locale("nn", "NO");

                break;

            case "nb-no":
            case "13":

                sysLocale = new Locale("nb", "NO");

                break;

            case "arabic":
            case "ar":
            case "14":

                sysLocale = new Locale("ar", "");

                break;
            default:
                // The country names are compared as English display text, so a default locale
                // whose country renders under another name ends in en-US.
                try {
                    switch ( Locale.getDefault().getDisplayCountry() ) {
                        case "Australia":
                            sysLocale = new Locale("en", "AU");
                            break;
                        case "United Kingdom":
                            sysLocale = new Locale("en", "GB");
                            break;
                        default:
                            sysLocale = new Locale("en", "US");
                            break;
                    }
                }catch (Exception e){
                    sysLocale = Locale.ENGLISH;
                }
        }
        return sysLocale;
    }
}
