// Stands in for the maker's base library com.qyc.library (not served), written from the app's calls.
package com.qyc.library.utils.language;

import android.content.Context;
import android.content.res.Configuration;
import java.util.Locale;

public class MultiLanguageService {
    /** Returns a context whose resources use the default locale. */
    public static Context changeContextLocale(Context context) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(Locale.getDefault());
        return context.createConfigurationContext(config);
    }
}
