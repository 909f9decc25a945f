/*
 * Reads a JSON object mapping keys to number prefixes and a JSON array giving a preferred key
 * order from raw resources, then builds two parallel arrays of prefixes and localized names for
 * the current locale. cacheCountryInformation must run first, because reloadCountryInformation
 * reads the mapping, order and key list it leaves in static fields. The arrays are rebuilt only
 * when the system locale changes; otherwise the getters keep returning the earlier arrays. Keys
 * from the ordering come first in their given order, followed by the remaining mapped keys sorted
 * by translated name.
 */
package com.mm.neopanicguard.neopg.cache;

import android.content.Context;
import android.util.Log;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryCacheManager {

    public static final CountryCacheManager INSTANCE = new CountryCacheManager();

    private static JSONObject mapping;
    private static JSONArray topOrdering;
    private static List<String> mappingKeys;

    /**
     * Parallel to numberPrefixCache: index i of both arrays describes the same key. Both stay null
     * until reloadCountryInformation succeeds.
     */
    private String[] countryNameCache;
    private String[] numberPrefixCache;

    private Locale localeCache;

    private CountryCacheManager() {
    }

    public String[] getCountryCodes() {
        return numberPrefixCache;
    }

    public String[] getCountryNames() {
        return countryNameCache;
    }

    public String getDefaultCountryPrefix() {
        // Returns the first entry of the ordered list, which is the first non-empty ordering key
        // if there is one. Before any successful reload it returns an empty string.
        return numberPrefixCache != null && numberPrefixCache.length > 0 ? numberPrefixCache[0] : "";
    }

    public void cacheCountryInformation(Context context) {
        try {
            InputStream is = context.getResources().openRawResource(R.raw.countries_prefix_mapping);
            String mappingJson = IOUtils.toString(is);
            IOUtils.closeQuietly(is);

            is = context.getResources().openRawResource(R.raw.countries_order);
            String orderingJson = IOUtils.toString(is);
            IOUtils.closeQuietly(is);

            mapping = new JSONObject(mappingJson);
            topOrdering = new JSONArray(orderingJson);

            mappingKeys = new ArrayList<String>();

            for (int i = 0; i < mapping.names().length(); i++) {
                mappingKeys.add(mapping.names().getString(i));
            }
        } catch (IOException | JSONException e) {
            Log.e("Globals", "cacheCountryInformation error", e);
        }
    }

    public void reloadCountryInformation(Context context) {
        // override of existing cache data should only happen if locale is different

        Locale sysLocale = context.getResources().getConfiguration().locale;

        // Rebuilds only when the system locale differs from localeCache, which then takes it. The
        // first call always rebuilds, because localeCache starts as null.
        if (!sysLocale.equals(localeCache)) {
            // The locale is recorded before the rebuild, so if the rebuild throws, later calls
            // with the same locale do not try again.
            localeCache = sysLocale;

            Comparator<String> comparator = new CollatorBasedComparator(localeCache);

            try {
                List<String> fullOrdering = new ArrayList<String>();

                for (int i = 0; i < topOrdering.length(); i++) {
                    // Empty entries in the ordering are skipped.
                    if (topOrdering.optString(i).length() > 0) {
                        fullOrdering.add(topOrdering.getString(i));
                    }
                }

                String str;

                Map<String, String> key2str = new HashMap<String, String>();
                Map<String, String> str2key = new HashMap<String, String>();

                for (String key : mappingKeys) {
                    str = Utils.getString(context, key);
                    if (str == null) {
                        // country was not found in strings.xml, use key without suffix instead
                        str = Utils.getString(context, key.substring(0, key.lastIndexOf('_')));
                    }
                    key2str.put(key, str);

                    // Keys from the ordering are left out here so they are not listed twice.
                    // Because str2key is keyed by translated name, two remaining keys with the
                    // same name keep only the last one.
                    if (!fullOrdering.contains(key)) {
                        str2key.put(str, key);
                    }
                }

                List<String> sortedTranslations = new ArrayList<String>(str2key.keySet());

                // Primary-strength collation ignores case and accent differences, so a name
                // starting with É sorts among the E names instead of after Z.
                Collections.sort(sortedTranslations, comparator);

                for (String trans : sortedTranslations) {
                    // add remaining countries according to the translation sort
                    fullOrdering.add(str2key.get(trans));
                }

                numberPrefixCache = new String[fullOrdering.size()];
                countryNameCache = new String[fullOrdering.size()];

                int cnt = 0;

                // Prefix and name are written at the same index, which keeps the two arrays
                // aligned for callers that pair them by position.
                for (String key : fullOrdering) {
                    numberPrefixCache[cnt] = mapping.getString(key);
                    countryNameCache[cnt++] = key2str.get(key);
                }
            } catch (Exception e) {
                Log.e("Globals", "reloadCountryInformation error", e);
            }
        }
    }

    private class CollatorBasedComparator implements Comparator<String> {

        private Collator collator;

        public CollatorBasedComparator(Locale locale) {
            collator = Collator.getInstance(locale);

            // Canonical decomposition makes precomposed letters and letters with combining accents
            // compare alike.
            collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            collator.setStrength(Collator.PRIMARY);
        }


        @Override
        public int compare(String lhs, String rhs) {
            return collator.compare(lhs, rhs);
        }

    }

}
