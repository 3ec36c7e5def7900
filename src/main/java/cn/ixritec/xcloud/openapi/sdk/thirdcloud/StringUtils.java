/*
 * Small string helpers: a null-or-empty test, in which a string of spaces counts as not empty, and
 * the current local time as text.
 */
package cn.ixritec.xcloud.openapi.sdk.thirdcloud;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || "".equals(str);
    }

    /**
     * @return 当前时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getDateStr() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
