/*
 * Card brands the card form tells apart by the number's prefix, with the lengths of their number
 * and security code.
 */
package com.torsania.khenshin.widgets;

public enum CardType {
    VISA("4", 16, 3),
    MASTERCARD("5[1-5]|2[2-7]", 16, 3),
    AMEX("3[47]", 15, 4),
    DINERS("3(0[0-5]|[689])", 14, 3),
    UNKNOWN("", 16, 3);

    private final String prefixPattern;
    private final int numberLength;
    private final int securityCodeLength;

    CardType(String prefixPattern, int numberLength, int securityCodeLength) {
        this.prefixPattern = prefixPattern;
        this.numberLength = numberLength;
        this.securityCodeLength = securityCodeLength;
    }

    public int getNumberLength() {
        return numberLength;
    }

    public int getSecurityCodeLength() {
        return securityCodeLength;
    }

    public static CardType forNumber(String number) {
        for (CardType type : values()) {
            if (type != UNKNOWN && number.matches("^(" + type.prefixPattern + ").*")) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /** The Luhn check: every second digit from the right doubled, the sum a multiple of ten. */
    public static boolean isLuhnValid(String number) {
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (digit < 0 || digit > 9) {
                return false;
            }
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return number.length() > 0 && sum % 10 == 0;
    }
}
