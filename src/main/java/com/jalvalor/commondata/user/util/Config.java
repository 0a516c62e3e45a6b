/*
 * Loads the user_config bundle once for the zh_CN locale and serves trimmed string, int and
 * boolean settings. Every getter returns the caller's default when loading failed, the key is
 * missing or the value is blank, and getInt and getBoolean build on getString.
 */
package com.jalvalor.commondata.user.util;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {
    /**
     * Left null if loading fails; getString checks for this so lookups return defaults instead of
     * throwing.
     */
    private static ResourceBundle rb = null;
    private final static Locale locale = new Locale("zh","CN");
    private static Logger logger = LoggerFactory.getLogger(Config.class);
    static{
        try{
            rb = ResourceBundle.getBundle("user_config", locale);
        }catch(Exception ex){
            logger.error("load user_config.properties error",ex);
        }
    }

    public static String getString(String key,String defaultValue){
        if(null != rb && rb.containsKey(key)){
            String result = rb.getString(key);
            if(StringUtils.isNotBlank(result))
                return result.trim();
            else
                return defaultValue;
        }else
            return defaultValue;
    }

    public static int getInt(String key,int defaultValue){
        String result = getString(key,String.valueOf(defaultValue));
        if(StringUtils.isNotBlank(result)){
            try{
                // Example: "30s" makes Integer.valueOf throw, so defaultValue is returned.
                return Integer.valueOf(result);
            }catch(NumberFormatException ex){
                return defaultValue;
            }
        }else{
            return defaultValue;
        }
    }

    public static boolean getBoolean(String key,boolean defaultValue){
        String result = getString(key,String.valueOf(defaultValue));
        if(StringUtils.isNotBlank(result)){
            try{
                // Only "true" in any letter case gives true, so a value such as "yes" yields
                // false, not defaultValue.
                return Boolean.valueOf(result);
            }catch(NumberFormatException ex){
                return defaultValue;
            }
        }else{
            return defaultValue;
        }
    }
}
