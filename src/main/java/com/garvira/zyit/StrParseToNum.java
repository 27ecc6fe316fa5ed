/*
 * Lenient parsing of strings to int, long, float and boolean, returning a caller-supplied default
 * instead of throwing when the text cannot be parsed.
 */
package com.garvira.zyit;

public class StrParseToNum {

    /**
     * Integer.parseInt does not trim, so " 5", "12.5", null or an out-of-range "3000000000" all
     * return defaultNum.
     */
    public static int parseToInt(String strNum,int defaultNum){
        try{
            return Integer.parseInt(strNum);
        }catch (Exception e){
            return defaultNum;
        }
    }

    public static long parseToLong(String strNum,long defaultNum){
        try{
            return Long.parseLong(strNum);
        }catch (Exception e){
            return defaultNum;
        }
    }

    /**
     * Float.parseFloat trims surrounding whitespace, so " 1.5 " parses to 1.5, while null or "abc"
     * returns defaultNum.
     */
    public static float parseToFloat(String strNum,float defaultNum){
        try{
            return Float.parseFloat(strNum);
        }catch (Exception e){
            return defaultNum;
        }
    }

    /***
     * 解析字符串，若字符串为"true"不区分大小写 或字符串"1"，返回true.
     */
    public static boolean parseToBoolean(String strBool,boolean defaultNum){
        // Null or empty input gives false, not defaultNum. After trimming, "1" and any casing of
        // "true" give true, and any other text such as "0" or "yes" gives false.
        try{
            if(strBool == null ||strBool.length() == 0){
                return false;
            }
            strBool = strBool.trim();
            if("1".equals(strBool)){
                return true;
            }
            if("true".equals(strBool)){
                return true;
            }

            return Boolean.parseBoolean(strBool);
        }catch (Exception e){
            return defaultNum;
        }
    }


}
