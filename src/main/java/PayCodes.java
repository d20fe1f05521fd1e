/*
 * Builds the destination number and text of an SMS charge message from key lines in the /dcn.bin
 * resource. createPayInfo validates the ids and price, then buildSmsParams reads the resource,
 * picks channel 1 or 2, decodes the stored code and destination, and splices the ids into the code
 * at its '|' marker. When the chosen destination starts with X, buildFreeCode also builds a
 * second, free message the same way. Each builder reads the resource again, and read errors
 * surface as IllegalArgumentException.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PayCodes
{
   /**
    * Returns {destination, code}. The code's '|' is replaced by the four ids, then "-" and the
    * price are appended. Any exception, such as a missing key or a code without '|', becomes
    * IllegalArgumentException.
    */
   private static String[] buildFreeCode( String cpId, String payMethod, String contentCode, String protocolId, String price) {
        try {
            final String dcnStr = readResource();
            String allCodes = decodeCode(lookupValue(dcnStr, "DJFreeCode"));
            String allDestNumbers = decodeCode(lookupValue(dcnStr, "DJFreeDest"));
            String[] codeArr = null;
            String[] destArr = null;
            // A ';' counts as a list separator only when it is not the first character.
            if (allCodes.indexOf(';') > 0) {
                codeArr = splitList(allCodes, ";");
                destArr = splitList(allDestNumbers, ";");
                // The current millisecond count modulo the list length picks one entry, and the
                // same index is used in every parallel list, so each list needs at least as many
                // entries as the code list.
                final int loop = (int) (System.currentTimeMillis() % codeArr.length);
                allCodes = codeArr[loop];
                allDestNumbers = destArr[loop];
            }
            // Splice example: code "AB|CD" with ids 001, 002, 03 and 004 becomes
            // "AB00100203004CD".
            final int own = allCodes.indexOf('|');
            allCodes =
                allCodes.substring(0, own) + cpId + payMethod + contentCode + protocolId + allCodes.substring(own + 1);
            allCodes += ("-" + price);
            return new String[] { allDestNumbers, allCodes };
        } catch (final Exception e) {
            throw new IllegalArgumentException("未找到免费代码！");
        }
    }

   /**
    * Returns five strings: destination, message text, channel "1" or "2", that channel's Desc
    * value, and "true" or "false" for an X-prefixed destination.
    */
   private static String[] buildSmsParams( final String cpId, final String payMethod, final String contentCode, final String protocolId) {
        try {
            final String dcnStr = readResource();
            final String allCodes1 = lookupValue(dcnStr, "DJSMSCode1");
            final String allCodes2 = lookupValue(dcnStr, "DJSMSCode2");
            // At least one of the two code keys must be non-empty.
            if ((allCodes1 == null || allCodes1.length() == 0)
                && (allCodes2 == null || allCodes2.length() == 0)) {
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            }
            // Channel 2 is used when it is set and the current millisecond count ends in a digit
            // below 7, and whenever channel 1 is empty.
            if ((allCodes2 != null && allCodes2.length() > 0 && System.currentTimeMillis() % 10 < 7)
                || (allCodes1 == null || allCodes1.length() == 0)) {
                String allCodes = decodeCode(allCodes2);
                String allDestNumbers = decodeCode(lookupValue(dcnStr, "DJSMSDest2"));
                String price = lookupValue(dcnStr, "DJSMSDesc2");
                String shortCodeFlags = lookupValue(dcnStr, "DJSMSShortCode2");
                boolean isShortCode = "1".equals(shortCodeFlags);
                String[] codeArr = null;
                String[] destArr = null;
                String[] priceArr = null;
                String[] shortCodeArr = null;
                if (allCodes.indexOf(';') > 0) {
                    codeArr = splitList(allCodes, ";");
                    destArr = splitList(allDestNumbers, ";");
                    priceArr = splitList(price, ";");
                    final int loop = (int) (System.currentTimeMillis() % codeArr.length);
                    // The flag is read per entry only when the flag value is itself non-empty;
                    // otherwise the single-value test above stands.
                    if (shortCodeFlags != null && shortCodeFlags.length() > 0) {
                        shortCodeArr = splitList(shortCodeFlags, ";");
                        isShortCode = "1".equals(shortCodeArr[loop]);
                    }
                    allCodes = codeArr[loop];
                    allDestNumbers = destArr[loop];
                    price = priceArr[loop];
                }
                // For an X-prefixed destination, the code is cut at '|' with no ids added, and the
                // X is stripped from the returned number.
                final boolean isPremiumNum = allDestNumbers.toUpperCase().startsWith("X");
                final int own = allCodes.indexOf('|');
                if (isPremiumNum) {
                    allCodes = allCodes.substring(0, own);
                } else if (isShortCode) {
                    allCodes =
                        allCodes.substring(0, own) + buildChargeCode(cpId, payMethod, allCodes.substring(own + 1));
                } else {
                    allCodes = allCodes.substring(0, own) + cpId + payMethod + contentCode + protocolId + allCodes.substring(own + 1);
                }
                return new String[] {
                    isPremiumNum ? allDestNumbers.substring(1) : allDestNumbers, allCodes, "2", price, isPremiumNum ? "true" : "false" };
            }
            // Channel 1 mirrors the channel 2 path with keys ending in 1 and reports "1".
            String allCodes = decodeCode(allCodes1);
            String allDestNumbers = decodeCode(lookupValue(dcnStr, "DJSMSDest1"));
            String price = lookupValue(dcnStr, "DJSMSDesc1");
            // "1" replaces the raw ids with a five-character base-62 code
            String shortCodeFlag = lookupValue(dcnStr, "DJSMSShortCode1");
            boolean isShortCode = "1".equals(shortCodeFlag);
            String[] codeArr = null;
            String[] destArr = null;
            String[] priceArr = null;
            String[] shortCodeArr = null;
            if (allCodes.indexOf(';') > 0) {
                codeArr = splitList(allCodes, ";");
                destArr = splitList(allDestNumbers, ";");
                priceArr = splitList(price, ";");
                final int loop = (int) (System.currentTimeMillis() % codeArr.length);
                if (shortCodeFlag != null && shortCodeFlag.length() > 0) {
                    shortCodeArr = splitList(shortCodeFlag, ";");
                    isShortCode = "1".equals(shortCodeArr[loop]);
                }
                allCodes = codeArr[loop];
                allDestNumbers = destArr[loop];
                price = priceArr[loop];
            }
            final boolean isPremiumNum = allDestNumbers.toUpperCase().startsWith("X");
            final int own = allCodes.indexOf('|');
            if (isPremiumNum) {
                allCodes = allCodes.substring(0, own);
            } else if (isShortCode) {
                allCodes = allCodes.substring(0, own) + buildChargeCode(cpId, payMethod, allCodes.substring(own + 1));
            } else {
                allCodes = allCodes.substring(0, own) + cpId + payMethod + contentCode + protocolId + allCodes.substring(own + 1);
            }
            return new String[] {
                isPremiumNum ? allDestNumbers.substring(1) : allDestNumbers, allCodes, "1", price, isPremiumNum ? "true" : "false" };
        } catch (final IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("未找到收费代码！");
        }
    }

    /*
     * 校验参数并根据 /dcn.bin 中的代码生成计费信息
     */
    public static TextRecord createPayInfo( String cpId, String payMethod, String contentCode, String protocolId, String price) throws IllegalArgumentException {
        // A null contentCode or protocolId passes validation and is then set to "00" or "000", so
        // the spliced id string keeps the same length.
        validateArgs( cpId, payMethod, contentCode, protocolId, price);
        TextRecord result = new TextRecord();
        protocolId = protocolId == null ? "000" : protocolId;
        contentCode = contentCode == null ? "00" : contentCode;
        int nPrice = Integer.parseInt(price);
        String[] args = null;
        // The channel number from args[2] goes into price, and count is the requested price
        // divided by it, e.g. price "10" on channel 2 gives count 5.
        int repeat =
            Integer.parseInt((args = buildSmsParams( cpId, payMethod, contentCode, protocolId))[2]);
        result.address = args[0];
        result.message = args[1];
        result.price = repeat;
        result.notice = args[3];
        result.count = nPrice / repeat;
        // Only an X-prefixed destination adds the free message fields.
        if (args[4].equals("true")) {
            args = buildFreeCode( cpId, payMethod, contentCode, protocolId, price);
            result.freeAddress = args[0]; //smsNum
            result.freeMessage = args[1]; //smscode
        }
        return result;
    }

    /**
     * Any string that Integer.parseInt accepts counts as numeric.
     */
    private static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /*
     * 计费参数验证
     */
    private static void validateArgs( final String cpId, final String payMethod, final String contentCode, final String protocolId, final String price) throws IllegalArgumentException {
        // Rules: cpId and payMethod are exactly three parseable characters; contentCode, if given,
        // two; protocolId, if given, three; price is one or two characters, parseable and even, so
        // "4" passes and "5" is refused.
        if (cpId == null
            || payMethod == null
            || cpId.length() != 3
            || payMethod.length() != 3
            || !isNumeric(cpId)
            || !isNumeric(payMethod)) {
            throw new IllegalArgumentException("无效厂商、游戏ID！");
        }
        if (contentCode != null
            && (contentCode.length() != 2 || !isNumeric(contentCode))) {
            throw new IllegalArgumentException("无效动作ID！");
        }
        if (protocolId != null
            && (protocolId.length() != 3 || ! isNumeric(protocolId))) {
            throw new IllegalArgumentException("无效机型ID！");
        }
        if (price == null || price.length() > 2 || !isNumeric(price)) {
            throw new IllegalArgumentException("无效计费金额！");
        }
        final int nPrice = Integer.parseInt(price);
        if (nPrice % 2 != 0) {
            throw new IllegalArgumentException("无效计费金额！");
        }
    }

    /**
     * Reads the whole resource in 512-byte chunks and decodes each chunk as UTF-8 on its own.
     * Carriage returns become spaces, so lines end at '\n' and trim removes the leftover.
     */
    private static String readResource() throws IOException {
        final StringBuffer buf = new StringBuffer();
        InputStream is = null;
        try {
            is = ResourceUtil.openResource("/dcn.bin");
            final byte[] buffer = new byte[512];
            int count;
            // Reading stops once read returns 0 or -1.
            while ((count = is.read(buffer)) > 0) {
                buf.append(new String(buffer, 0, count, "UTF-8"));
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return buf.toString().replace('\r', ' ');
    }

    /**
     * Returns the text after the first ':' of the first trimmed line that starts with key, e.g.
     * "key:abc" gives "abc", or null if no line matches. This is a prefix match, and only lines
     * ending in '\n' are examined.
     */
    private static String lookupValue(final String text, final String key)
    {
        int index1 = 0, index2 = 0;
        index2 = text.indexOf("\n");
        String str, value = null;
        while (index2 > 0) {
            str = text.substring(index1, index2).trim();
            if (str.startsWith(key)) { // Found!
                value = str;
                break;
            }
            index1 = index2 + 1;
            index2 = text.indexOf("\n", index1);
        }

        if (value != null) {
            final int offset = value.indexOf(':');
            value = value.substring(offset + 1);
        }
        return value;
    }

    /**
     * Splits on sp and keeps empty pieces: "a;;b" gives ["a", "", "b"], and "a;" gives ["a", ""].
     */
    private static String[] splitList(final String str, final String sp) {
        final Vector v = new Vector();
        int beginIndex = 0;
        int end = 0;
        int charNum = sp.length();
        while (true) {
            if (str.indexOf(sp, beginIndex) >= beginIndex) {
                end = str.indexOf(sp, beginIndex);
                if (end == beginIndex) {
                    v.addElement("");
                    beginIndex = end + charNum;
                } else {
                    v.addElement(str.substring(beginIndex, end));
                    beginIndex = end + charNum;
                }
            } else {
                break;
            }
        }
        if (beginIndex < str.length()) {
            v.addElement(str.substring(beginIndex));
        } else {
            v.addElement("");
        }
        final String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    /**
     * Drops the last character, then shifts each byte: digits rotate down by 3 (0-2 wrap to 7-9)
     * and capital letters rotate down by 3 (A-C wrap to X-Z), so '5' becomes '2' and 'A' becomes
     * 'X'. Other bytes are kept.
     */
    private static String decodeCode(final String str) {
        final String datastr = str.substring(0, str.length() - 1);
        final byte[] src = datastr.getBytes();
        final byte[] data = new byte[src.length];
        byte a;
        for (int i = 0; i < src.length; ++i) {
            a = src[i];
            if (a >= '0' && a <= '9') {
                a += (a <= '2') ? 7 : -3;
            } else if (a >= 'A' && a <= 'Z') {
                a += (a <= 'C') ? ('X' - 'A') : -3;
            }
            data[i] = a;
        }
        final String dataStr = new String(data);
        return dataStr;
    }

    /**
     * Joins the three parts into one int and writes it in base 62 (0-9, A-Z, a-z), left-padded
     * with '0' to five characters; e.g. 62 yields digits '0' then '1', reversed to "10", padded to
     * "00010".
     */
    private static String buildChargeCode(final String cpId,
                                          final String payMethod,
                                          final String contentCode) {
        final int id =
            Integer.parseInt(cpId + payMethod + contentCode);
        // 916132831 is 62^5 - 1, the largest value that fits in five base-62 digits
        if (id > 916132831) {
            throw new IllegalArgumentException("cpId:"
                                               + cpId
                                               + "gameId:"
                                               + payMethod
                                               + "channelId:"
                                               + contentCode
                                               + ", too large! unsupports!@_@");
        }
        int base62;
        int i = 0;
        byte[] b = new byte[200];
        int index = id;
        // Digits come out least significant first, and the loop ends after the digit of a value
        // below 62, so an id of 0 gives "0".
        do {
            base62 = index % 62;
            if (base62 >= 10 && base62 < (10 + 26)) {//A-Z
                b[i++] = (byte) (base62 - 10 + 65);
            } else if (base62 >= (10 + 26) && base62 < (10 + 26 + 26)) {//a-z
                b[i++] = (byte) (base62 - 36 + 97);
            } else {//0-9
                b[i++] = (byte) (base62 - 0 + 48);
            }
            if (index < 62) {
                break;
            }
            index = (index - base62) / 62;
        } while (true);
        // Reverses the digits into most-significant-first order and drops the unused zero bytes of
        // the 200-byte buffer.
        b = trimBytes(b);
        final String s = new String(b);
        final int prefixLen = 5 - s.length();
        if (prefixLen == 0) {
            return s;
        }

        final StringBuffer prefix = new StringBuffer();
        for (int j = 0; j < prefixLen; ++j) {
            prefix.append('0');
        }
        prefix.append(s);
        return prefix.toString();
    }

    /**
     * Counts the positive bytes, mirrors the array, and keeps the last count bytes, which works
     * because the filled bytes form a prefix of data.
     */
    private static byte[] trimBytes(final byte[] data) {
        final byte[] redata = new byte[data.length];
        int count = 0;
        for (int i = 0; i < data.length; ++i) {
            final byte d = data[i];
            if (d > 0) {
                ++count;
            }
            redata[data.length - i - 1] = d;
        }
        final byte[] result = new byte[count];
        for (int i = 0; i < count; ++i) {
            result[i] = redata[redata.length - count + i];
        }
        return result;
    }
}
