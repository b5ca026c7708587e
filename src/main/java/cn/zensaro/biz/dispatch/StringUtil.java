/*
 * Static helpers that build and parse strings: keys and paths assembled from fixed fragments, hex
 * digests, selection text, image path segments and single fields read from JSON. Most fixed
 * fragments come from the private strings table, which is filled at class load by running each
 * entry through decode. Hex output from byte2Hex and digestHexString goes through appendHex and
 * hexDigeStr, while digestHex uses its own hexDigits table. The JSON helpers catch any exception,
 * log a warning, and fall back to 0 or null.
 */
package cn.zensaro.biz.dispatch;

import android.text.TextUtils;

import cn.zensaro.biz.Config;
import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.httptask.task.JsonModels;
import cn.zensaro.common.json.JsonUtils;
import cn.zensaro.common.log.Logger;
import cn.zensaro.network.util.DigestUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Dealing with the generation of string.
 */
public final class StringUtil {

    /**
     * Puts a table prefix before the decimal form of DigestUtil.hash over the bytes of first
     * followed by second; a null argument contributes the text null through concatenation.
     */
    public static String getHashConcat(String first, String second) {
        String combined = first + "" + second;
        return new StringBuilder(strings[27])
                .append(String.valueOf(DigestUtil.hash(combined.getBytes()))).toString();
    }

    /**
     * Builds a key from the app key, the user name and the optional node.
     */
    public static String getConvConfKey(String userName, String appKey, String node) {
        // The app key comes before the user name, with a table fragment between them; node is
        // appended only when it is non-null, so a null node never adds the word null.
        StringBuilder key = new StringBuilder(strings[22]).append(appKey).append(strings[21]).append(userName);
        if (node != null) {
            key.append("" + node);
        }
        return key.toString();
    }

    public static String formatIds(String ids, Collection<Long> collectUserId) {
        // Returns null for a null or empty collection; otherwise ids, a table fragment, then every
        // id in iteration order.
        if (collectUserId != null && collectUserId.size() > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(ids).append(strings[1]);
            Iterator<Long> iterator = collectUserId.iterator();
            for (; iterator.hasNext(); ) {
                Long next = iterator.next();
                // hasNext is checked after next, so it is false only while appending the last id.
                builder.append(next).append(iterator.hasNext() ? "" : "");
            }
            return builder.toString();
        }
        return null;
    }

    /**
     * Converts the image path through a path processor loaded by reflection,
     * optionally adding a suffix chosen from the screen density.
     */
    public static String getHandledImgPath(String imgPath, boolean useDifferentQuality) {
        if (TextUtils.isEmpty(imgPath)) {
            return null;
        }
        // File.separator is used as a regular expression here; a path with fewer than five
        // segments throws ArrayIndexOutOfBoundsException on the lookups below.
        String[] array = imgPath.split(File.separator);
        String unixFileName = array[3];
        // indexOf finds the first occurrence of the fifth segment's text, so property starts there
        // even if that text also appears earlier in the path.
        String property = imgPath.substring(imgPath.indexOf(array[4]));
        String quality = "";
        if (useDifferentQuality) {
            float density = Config.density;
            // The nearest of 1.5, 2 and 3 picks the quality; for density 2.625 the distances are
            // 1.125, 0.625 and 0.375, so the sub3 branch is taken.
            float sub1_5 = Math.abs(1.5f - density);
            float sub2 = Math.abs(2.0f - density);
            float sub3 = Math.abs(3.0f - density);
            float min = Math.min(Math.min(sub1_5, sub2),sub3);
            Logger.debug(strings[11], strings[3] + density + strings[12] + min);
            // Ties resolve by check order: density 1.75 is 0.25 from both 1.5 and 2, and 2.5 is
            // 0.5 from both 2 and 3, and both cases take the sub2 branch.
            if (min == sub2) {
                quality = strings[8];
            } else if (min == sub3) {
                quality = strings[2];
            } else {
                quality = strings[4];
            }
        }
        // Quality is inserted before the last occurrence of the marker when the property contains
        // it, otherwise appended at the end.
        if (property.contains("")) {
            property = property.substring(0, property.lastIndexOf("")) + quality + property.substring(property.lastIndexOf(""));
        } else {
            property += quality;
        }
        Logger.debug(strings[11], strings[9] + imgPath + strings[5] + unixFileName + strings[6] + property);
        try {
            // The processor class is found by name at runtime, built through its (String, int)
            // constructor from Config values, and its String[] method receives the file name and
            // property.
            Class c = Class.forName(strings[10]);
            final Constructor constructor = c.getConstructor(String.class, int.class);
            final Object processor = constructor.newInstance(Config.processorName, Config.processorMode);
            final Method method = c.getDeclaredMethod(strings[7], String[].class);
            String[] value = new String[]{unixFileName, property};
            // The array is wrapped in an Object[] so invoke passes it as the one String[]
            // parameter instead of spreading its elements as separate arguments.
            return (String) method.invoke(processor, new Object[]{value});
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Concatenate paths.
     *
     */
    public static String concatFilePath(String dir, String... filename) {
        // For dir a and names b and c the result is the table prefix, then ab, then File.separator
        // and c: no separator goes before the first name.
        StringBuilder path = new StringBuilder(strings[23]);
        path.append(dir);
        for (int i = 0; i <= filename.length - 1; i++) {
            path.append(i == 0 ? "" + filename[i] : File.separator
                    + filename[i]);
        }
        return path.toString();
    }

    /**
     * Byte2Hex.
     */
    public static String byte2Hex(byte[] bytes) {
        // A null array gives an empty string rather than null.
        if (bytes == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            appendHex(sb, bytes[i]);
            // Each byte yields two digits and a space, so the text has three characters per byte
            // including a trailing space; the capacity of two per byte is only an initial size.
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Every column but the last is followed by a table fragment, the shared encStr and a space;
     * the last column gets a different closing fragment. No columns give an empty string.
     */
    public static String buildSelection(String... columns) {
        String encStr = StringUtil.strings[16];
        StringBuilder sb = new StringBuilder();
        int length = columns.length;
        for (int i = 0; i < length; i++)
            if (i != length - 1)
                sb.append(columns[i]).append(StringUtil.strings[18]).append(encStr).append(' ');
            else
                sb.append(columns[i]).append(StringUtil.strings[17]);
        return sb.toString();
    }

    /**
     * appendHex indexes this string with values 0 to 15, so it must hold at least sixteen
     * characters.
     */
    private static String hexDigeStr = decode("");

    /**
     * Byte2Hex string.
     */
    private static void appendHex(StringBuffer sb, byte b) {
        // The mask after the shift is needed because a negative byte sign-extends; for b = -1 both
        // indices are 15.
        sb.append(hexDigeStr.charAt((b >> 4) & 0x0f)).append(hexDigeStr.charAt(b & 0x0f));
    }


    public static boolean isEmpty(CharSequence str) {
        return (str == null || str.length() == 0);
    }

    /**
     * Whitespace-only strings count as blank because trim removes every leading and trailing
     * character up to U+0020.
     */
    public static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        int length = str.length();
        if (length == 0) {
            return true;
        }
        return str.trim().length() == 0;
    }

    /**
     * Digests the string and returns the digest as a hex string.
     *
     */
    public static String digestHexString(String string) {
        // Null and empty input return null rather than a digest.
        if (string == null || "".equals(string)) {
            return null;
        }
        try {
            // The algorithm name is table entry 0, the same one digestHex uses; an unknown
            // algorithm ends in the null return below.
            MessageDigest md = MessageDigest.getInstance(strings[0]);
            // getBytes uses the platform default charset, so non-ASCII input can digest
            // differently on differently configured platforms.
            md.update(string.getBytes());
            byte[] byteArray = md.digest();
            if (byteArray == null) {
                return "";
            }
            StringBuffer sb = new StringBuffer(byteArray.length * 2);
            for (int i = 0; i < byteArray.length; i++) {
                appendHex(sb, byteArray[i]);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * digestHex indexes this table with d1 and d2, both in the range 0 to 15.
     */
    private static final String[] hexDigits = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""};

    public static String digestHex(byte[] content) {
        try {
            MessageDigest algorithm = MessageDigest.getInstance(strings[0]);
            byte[] digest = algorithm.digest(content);
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                int b = digest[i];
                // Adding 256 maps a negative byte into 0 to 255; -1 becomes 255, giving d1 = 15
                // and d2 = 15.
                if (b < 0) {
                    b = 256 + b;
                }
                int d1 = b / 16;
                int d2 = b % 16;
                hex.append(hexDigits[d1] + hexDigits[d2]);
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * 根据参数生成 msgId
     */
    public static String generateMsgId(String suffix) {
        // The uid, the current time and a random value below 1000 together feed digestHexString,
        // so two calls in the same millisecond can still differ.
        String msgIdPrefix = String.valueOf(CurrentUser.getUid()
                + System.currentTimeMillis() + new Random().nextInt(1000));

        String msgId = StringUtil.digestHexString(msgIdPrefix);
        // A null or whitespace-only suffix is dropped; any other suffix follows the digest
        // untrimmed.
        return suffix != null && !TextUtils.isEmpty(suffix.trim()) ? msgId + ""
                + suffix : msgId;
    }

    /**
     * 获取 img path 格式中的 UID
     *
     */
    public static String getUIDFromImgPath(String imgPath) {
        if (TextUtils.isEmpty(imgPath)) {
            return null;
        }
        // Pattern.quote makes the separator literal; the first segment is empty when the path
        // starts with a separator.
        String[] contents = imgPath.split(Pattern.quote(File.separator));
        return contents[0];
    }

    /**
     * 获取 img path 格式中的 FID
     *
     */
    public static String getFidFromImgPath(String imgPath) {
        if (TextUtils.isEmpty(imgPath)) {
            return null;
        }
        String[] contents = imgPath.split(File.separator);
        // split drops trailing empty segments, so a path with a single name followed by one
        // separator has only one segment and gives null.
        if (contents.length > 1)
            return contents[1];
        return null;
    }

    /**
     * Returns the text after the last marker in the img path, or null if there is none.
     *
     */
    public static String getLastExtenFromImgPath(String imgPath) {
        // A null path throws NullPointerException because nothing checks it first.
        int lastIndex = imgPath.lastIndexOf("");
        if (lastIndex == -1 || lastIndex == imgPath.length()) {
            return null;
        }
        // The substring starts one character past the last match.
        return imgPath.substring(lastIndex + 1);
    }

    /**
     * 获取 img path 格式中的 origin FID
     *
     */
    public static String getOriginalFidFromImgPath(String imgPath) {
        if (TextUtils.isEmpty(imgPath)) {
            return null;
        }
        // split drops trailing empty segments, so a/b/ gives b, and a path made only of separators
        // gives an empty array, which the length check turns into null.
        String[] contents = imgPath.split(Pattern.quote(File.separator));
        if (contents.length > 0)
            return contents[contents.length - 1];
        else
            return null;
    }

    /**
     * Empty content, a missing new_owner and any parse failure all return 0, so a result of 0 does
     * not show which case occurred.
     */
    public static long getNewOwnerId(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                JsonModels.NewOwnerDescription description = JsonUtils
                        .fromJson(content,
                                JsonModels.NewOwnerDescription.class);
                Logger.debug(strings[11], strings[20] + content + strings[19] + description.new_owner);
                Number number = description.new_owner;
                if (number == null) {
                    return 0;
                }
                // longValue drops any fraction, so a value of 12.9 returns 12.
                return number.longValue();
            } catch (Exception e) {
                Logger.warn(strings[11], strings[20] + content + strings[19] + e.getMessage());
            }
        }
        return 0;
    }


    /**
     * Empty content or a parse failure returns null; a parse failure is also logged as a warning.
     */
    public static JsonModels.UpdateEntity parseUpdateInfo(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                JsonModels.UpdateEntity result = JsonUtils.fromJson(content,
                        JsonModels.UpdateEntity.class);
                Logger.debug(strings[11], strings[15] + content + strings[14] + result);
                return result;
            } catch (Exception e) {
                Logger.warn(strings[11], strings[13] + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Empty content or any failure, including one while reading nickname, returns null after a
     * warning.
     */
    public static String getNickName(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                JsonModels.NicknameDescription result = JsonUtils.fromJson(content,
                        JsonModels.NicknameDescription.class);
                Logger.debug(strings[11], strings[24] + content + strings[25] + result.nickname);
                return result.nickname;
            } catch (Exception e) {
                Logger.warn(strings[11], strings[26] + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Every strings[n] use in the class depends on this order, so inserting or reordering entries
     * changes the text those methods produce.
     */
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    /**
     * Strings are stored XOR-obfuscated and decoded when the class is loaded.
     */
    private static String decode(String encoded) {
        // The key repeats every five characters by position, and since XOR undoes itself, running
        // decode on its own output returns the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int shift = i % 5;
            chars[i] = (char) (chars[i] ^ (shift == 0 ? 101 : shift == 1 ? 30 : shift == 2 ? 6 : shift == 3 ? 32 : 90));
        }
        // intern returns the pooled instance, so equal decoded fragments share one String object.
        return new String(chars).intern();
    }

}
