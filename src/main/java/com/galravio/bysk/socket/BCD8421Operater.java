/*
 * Converts between packed 8421 BCD bytes and digit strings. bcd2String unpacks each byte into two
 * digits, high nibble first. string2Bcd pads odd input with a leading zero and packs each
 * character pair into one byte through ascII2Bcd.
 */
package com.galravio.bysk.socket;

public class BCD8421Operater {
    /**
     * 8421码转字符串
     *
     * @param value bcd码字节
     * @return 字符串
     */
    public static String bcd2String(byte[] value) {
        StringBuilder digits = new StringBuilder(value.length * 2);
        for (int i = 0; i < value.length; i++) {
            // append(int) writes the nibble as a decimal number, so 0x12 gives "12". A nibble
            // above 9 would add two characters, for example "10".
            digits.append((value[i] & 0xF0) >>> 4);
            digits.append(value[i] & 0x0F);

        }
        // Drops one leading '0', which undoes the padding string2Bcd adds for odd lengths;
        // {0x01,0x23} gives "0123", which becomes "123".
        if (digits.toString().substring(0, 1).equalsIgnoreCase("0")) {
            return digits.toString().substring(1);
        } else {
            return digits.toString();
        }
    }

    /**
     * 字符串转8421码
     *
     * @param asc 字符串
     * @return 8421码字节
     */
    public static byte[] string2Bcd(String asc) {
        int len = asc.length();
        if (len % 2 != 0) {
            // An odd length gets a leading zero, so "123" becomes "0123" and packs to {0x01,0x23}.
            asc = "0" + asc;
            len = asc.length();
        }
        byte abt[];
        if (len >= 2) {
            len = len / 2;
        }
        byte bbt[];
        bbt = new byte[len];
        abt = asc.getBytes();
        for (int p = 0; p < asc.length() / 2; p++) {
            byte high = ascII2Bcd(abt[2 * p]);
            // The first character of each pair goes into the upper nibble; "1F" gives (1<<4)|15 =
            // 0x1F.
            bbt[p] = (byte) (ascII2Bcd(abt[2 * p + 1]) | high << 4);
        }
        return bbt;
    }

    /**
     * ASCII转8421
     *
     * @param b ascII
     * @return 8421码
     */
    private static byte ascII2Bcd(byte b) {
        // '0'-'9' map to 0-9, and 'A'-'F' or 'a'-'f' map to 10-15. Any other character still gets
        // b-'0' with no check.
        if ((b >= '0') && (b <= '9'))
            b -= '0';
        else if ((b >= 'A') && (b <= 'F'))
            b = (byte) (b - 'A' + 10);
        else if ((b >= 'a') && (b <= 'f')) {
            b = (byte) (b - 'a' + 10);
        } else {
            b = (byte) (b - '0');
        }
        return b;
    }
}
