/*
 * Applies the language saved in preferences to the given resources by replacing both the
 * configuration locale and the default Locale. A stored value is either a bare language code or a
 * language code, a dash and a country code. An empty value means the system language and is
 * applied only when forceChange is set.
 */
package com.mirazo.Common;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageHelper
{
  public static void updateAppLanguage(ContextWrapper context, Resources resources, Boolean forceChange)
  {
    updateAppLanguage(context, resources, resources.getConfiguration(), forceChange);
  }
  
  public static void updateAppLanguage(ContextWrapper context, Resources resources, Configuration config, Boolean forceChange)
  {
    String languageToUse = PreferenceHelper.getStringPreference(context, PreferenceKeys.SelectedLanguage);
    
    // An empty selection does nothing unless forceChange is true.
    if(!"".equals(languageToUse) || forceChange)
    {
      Locale currentLocale = config.locale;
      // if the user has selected a different language than the current one
      if(!currentLocale.getLanguage().equalsIgnoreCase(languageToUse))
      {
        LogHelper.logDebug("Changing app language to: " + languageToUse);
        
        String country = "";

        // With an empty selection, the current locale's language and country are applied again.
        if("".equals(languageToUse))  // the user has selected to use the system language
        {
          languageToUse = currentLocale.getLanguage();
          country = currentLocale.getCountry();
        }
        else if(languageToUse.contains("-"))  // the selected language includes a country code
        {
          // For example, "pt-BR" splits into language "pt" and country "BR".
          int dashIndex = languageToUse.indexOf("-");
          country = languageToUse.substring(dashIndex + 1);
          languageToUse = languageToUse.substring(0, dashIndex);
        }
        
        Locale newLocale = new Locale(languageToUse, country);
        Locale.setDefault(newLocale);
        config.locale = newLocale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
      }
    }
  }
}
