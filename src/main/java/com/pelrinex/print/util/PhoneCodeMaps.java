/*
 * Three static lookup tables, built once when the class loads, tie countries to flag drawables,
 * name strings and two-letter region codes. countryNames goes from a flag drawable to a name
 * string. countryFlags and dialCodeToIso are both keyed by the dial code without a plus, so a dial
 * code can lead to a flag and from there to a name.
 */
package com.pelrinex.print.util;

import com.pelrinex.print.R;
import java.util.HashMap;
import java.util.Map;

public class PhoneCodeMaps {

    public static Map<Integer, Integer> countryNames = buildFlagToNameMap();
    public static Map<String, Integer> countryFlags = buildDialCodeToFlagMap();
    public static Map<String, String> dialCodeToIso = buildDialCodeToIsoMap();

    private static Map<Integer, Integer> buildFlagToNameMap() {
        Map<Integer, Integer> result = new HashMap<>();
        // Keys are drawable ids and values are string ids, so a flag taken from countryFlags
        // yields the R.string id to resolve for display.
        result.put(R.drawable.argentina_flag, R.string.argentina);
        result.put(R.drawable.australia_flag, R.string.australia);
        result.put(R.drawable.brazil_flag, R.string.brazil);
        result.put(R.drawable.canada_flag, R.string.canada);
        result.put(R.drawable.france_flag, R.string.france);
        result.put(R.drawable.germany_flag, R.string.germany);
        result.put(R.drawable.hong_kong_flag, R.string.hong_kong);
        result.put(R.drawable.india_flag, R.string.india);
        result.put(R.drawable.israel_flag, R.string.israel);
        result.put(R.drawable.italy_flag, R.string.italy);
        result.put(R.drawable.japan_flag, R.string.japan);
        result.put(R.drawable.portugal_flag, R.string.portugal);
        result.put(R.drawable.puerto_rico_flag, R.string.puerto_rico);
        result.put(R.drawable.united_kingdom_flag, R.string.uk);
        result.put(R.drawable.united_states_flag, R.string.usa);
        return result;
    }

    private static Map<String, Integer> buildDialCodeToFlagMap() {
        Map<String, Integer> result = new HashMap<>();
        result.put("54", R.drawable.argentina_flag);
        result.put("61", R.drawable.australia_flag);
        result.put("55", R.drawable.brazil_flag);
        // Dial code "1" is put three times; since HashMap.put replaces the value, only the last
        // entry, the United States flag, remains, leaving 13 keys from 15 puts.
        result.put("1", R.drawable.canada_flag);
        result.put("33", R.drawable.france_flag);
        result.put("49", R.drawable.germany_flag);
        result.put("852", R.drawable.hong_kong_flag);
        result.put("91", R.drawable.india_flag);
        result.put("972", R.drawable.israel_flag);
        result.put("39", R.drawable.italy_flag);
        result.put("81", R.drawable.japan_flag);
        result.put("351", R.drawable.portugal_flag);
        result.put("1", R.drawable.puerto_rico_flag);
        result.put("44", R.drawable.united_kingdom_flag);
        result.put("1", R.drawable.united_states_flag);
        return result;
    }

    private static Map<String, String> buildDialCodeToIsoMap() {
        Map<String, String> result = new HashMap<>();
        result.put("54", "AR");
        result.put("61", "AU");
        result.put("55", "BR");
        // As with the flag map, "1" is written three times and ends as "US", so "CA" and "PR" are
        // never returned for it.
        result.put("1", "CA");
        result.put("33", "FR");
        result.put("49", "DE");
        result.put("852", "HK");
        result.put("91", "IN");
        result.put("972", "IL");
        result.put("39", "IT");
        result.put("81", "JP");
        result.put("351", "PT");
        result.put("1", "PR");
        result.put("44", "GB");
        result.put("1", "US");
        return result;
    }

}
