package com.pelrinex.print.util;

import java.util.HashMap;
import java.util.Map;

public class PhoneCodeMaps {

    public static Map<Integer, Integer> countryNames = buildFlagToNameMap();
    public static Map<String, Integer> countryFlags = buildDialCodeToFlagMap();
    public static Map<String, String> dialCodeToIso = buildDialCodeToIsoMap();

    private static Map<Integer, Integer> buildFlagToNameMap() {
        Map<Integer, Integer> result = new HashMap<>();
        result.put(com.pelrinex.print.AppResources.FlagResources.argentina_flag, com.pelrinex.print.AppResources.StringResources.argentina);
        result.put(com.pelrinex.print.AppResources.FlagResources.australia_flag, com.pelrinex.print.AppResources.StringResources.australia);
        result.put(com.pelrinex.print.AppResources.FlagResources.brazil_flag, com.pelrinex.print.AppResources.StringResources.brazil);
        result.put(com.pelrinex.print.AppResources.FlagResources.canada_flag, com.pelrinex.print.AppResources.StringResources.canada);
        result.put(com.pelrinex.print.AppResources.FlagResources.france_flag, com.pelrinex.print.AppResources.StringResources.france);
        result.put(com.pelrinex.print.AppResources.FlagResources.germany_flag, com.pelrinex.print.AppResources.StringResources.germany);
        result.put(com.pelrinex.print.AppResources.FlagResources.hong_kong_flag, com.pelrinex.print.AppResources.StringResources.hong_kong);
        result.put(com.pelrinex.print.AppResources.FlagResources.india_flag, com.pelrinex.print.AppResources.StringResources.india);
        result.put(com.pelrinex.print.AppResources.FlagResources.israel_flag, com.pelrinex.print.AppResources.StringResources.israel);
        result.put(com.pelrinex.print.AppResources.FlagResources.italy_flag, com.pelrinex.print.AppResources.StringResources.italy);
        result.put(com.pelrinex.print.AppResources.FlagResources.japan_flag, com.pelrinex.print.AppResources.StringResources.japan);
        result.put(com.pelrinex.print.AppResources.FlagResources.portugal_flag, com.pelrinex.print.AppResources.StringResources.portugal);
        result.put(com.pelrinex.print.AppResources.FlagResources.puerto_rico_flag, com.pelrinex.print.AppResources.StringResources.puerto_rico);
        result.put(com.pelrinex.print.AppResources.FlagResources.united_kingdom_flag, com.pelrinex.print.AppResources.StringResources.uk);
        result.put(com.pelrinex.print.AppResources.FlagResources.united_states_flag, com.pelrinex.print.AppResources.StringResources.usa);
        return result;
    }

    private static Map<String, Integer> buildDialCodeToFlagMap() {
        Map<String, Integer> result = new HashMap<>();
        result.put("54", com.pelrinex.print.AppResources.FlagResources.argentina_flag);
        result.put("61", com.pelrinex.print.AppResources.FlagResources.australia_flag);
        result.put("55", com.pelrinex.print.AppResources.FlagResources.brazil_flag);
        result.put("1", com.pelrinex.print.AppResources.FlagResources.canada_flag);
        result.put("33", com.pelrinex.print.AppResources.FlagResources.france_flag);
        result.put("49", com.pelrinex.print.AppResources.FlagResources.germany_flag);
        result.put("852", com.pelrinex.print.AppResources.FlagResources.hong_kong_flag);
        result.put("91", com.pelrinex.print.AppResources.FlagResources.india_flag);
        result.put("972", com.pelrinex.print.AppResources.FlagResources.israel_flag);
        result.put("39", com.pelrinex.print.AppResources.FlagResources.italy_flag);
        result.put("81", com.pelrinex.print.AppResources.FlagResources.japan_flag);
        result.put("351", com.pelrinex.print.AppResources.FlagResources.portugal_flag);
        result.put("1", com.pelrinex.print.AppResources.FlagResources.puerto_rico_flag);
        result.put("44", com.pelrinex.print.AppResources.FlagResources.united_kingdom_flag);
        result.put("1", com.pelrinex.print.AppResources.FlagResources.united_states_flag);
        return result;
    }

    private static Map<String, String> buildDialCodeToIsoMap() {
        Map<String, String> result = new HashMap<>();
        result.put("54", "AR");
        result.put("61", "AU");
        result.put("55", "BR");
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
