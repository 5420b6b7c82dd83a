/*
 * Holds the SDK's shared values: callback and error codes, integer states, string keys for UI
 * options, notices shown to the player, build values, mutable runtime counters and text slots, and
 * a long table of Base64 strings. Every member is static and the class has no methods, so other
 * classes read and write these fields directly. Some fields are compile-time constants; others are
 * final but assigned in the static block, or are plain mutable fields. Nothing here depends on
 * call order except class initialization, which fills the blank finals once before any read.
 */
package com.ralsatec.utils;

public class SdkConstants {

    // --- Callback / Error Codes ---
    public static final int errorUnknown = -9999;
    /**
     * Two adjacent negative codes. Both differ from errorUnknown, so a caller testing with == can
     * tell either of them apart from the catch-all value.
     */
    public static final int errorCodeNeg35748 = -35748;
    public static final int errorCodeNeg35749 = -35749;

    /**
     * States are plain ints with no enum, so any int compiles where a state is expected.
     * StatusCode below repeats these same four values under other names.
     */
    public static final int stateMinusOne = -1;
    public static final int stateZero = 0;
    public static final int stateOne = 1;
    public static final int stateTwo = 2;

    // --- UI Keys ---
    public static final String keyOverlay = "key_overlay";
    /**
     * All seven keys are distinct literals sharing the "key_" prefix, so storing several of them
     * in one map or bundle never overwrites an entry.
     */
    public static final String keyShowBack = "key_show_back";
    public static final String keyCallback = "key_callback";
    public static final String keyTitle = "key_title";
    public static final String keyShowClose = "key_show_close";
    public static final String keyContent = "key_content";
    public static final String keyIdStatus = "key_id_status";

    // Values stored under keyIdStatus
    public static final int idStatusZero = 0;
    /**
     * These equal stateZero and stateOne in number, so mixing the two sets compiles and compares
     * equal without any warning.
     */
    public static final int idStatusOne = 1;

    // --- Notices shown to the player ---
    public static final String realNameNotice = "\u5c0a\u656c\u7684\u7528\u6237:\n\u60a8\u597d\uff0c\u6839\u636e\u4e2d\u534e\u4eba\u6c11\u5171\u548c\u56fd\u6587\u5316\u90e8\u300a\u4e92\u8054\u7f51\u6587\u5316\u7ba1\u7406\u6682\u884c\u89c4\u5b9a\u300b\u548c\u300a\u7f51\u7edc\u6e38\u620f\u7ba1\u7406\u6682\u884c\u7248\u672c\u300b\u5bf9\u4e8e\u79fb\u52a8\u7f51\u7edc\u6e38\u620f\u5e02\u573a\u7684\u76f8\u5173\u89c4\u5b9a\u53ca\u8981\u6c42\uff0c\u6e38\u620f\u7528\u6237\u9700\u8981\u767b\u8bb0\u5982\u4e0b\u4e2a\u4eba\u4fe1\u606f\uff1a";
    public static final String guestModeNotice = "\u4eb2\u7231\u7684\u73a9\u5bb6:\n\u60a8\u7684\u8d26\u53f7\u4e3a\u6e38\u5ba2\u6a21\u5f0f\u8d26\u53f7\uff0c\u6bcf15\u5929\u53ea\u67091\u6b211\u4e2a\u5c0f\u65f6\u7684\u6e38\u620f\u8bd5\u73a9\u65f6\u957f\uff0c\u5efa\u8bae\u60a8\u5c3d\u5feb\u5b8c\u6210\u5b9e\u540d\u4fe1\u606f\u8ba4\u8bc1\u3002";
    public static final String unverifiedAccountNotice = "\u4eb2\u7231\u7684\u73a9\u5bb6:\n\u6839\u636e\u56fd\u5bb6\u65b0\u95fb\u51fa\u7248\u7f72\u53d1\u5e03\u7684\u300a\u5173\u4e8e\u9632\u6b62\u672a\u6210\u5e74\u4eba\u6c89\u8ff7\u7f51\u7edc\u6e38\u620f\u7684\u901a\u77e5\u300b\uff0c\u60a8\u7684\u8d26\u53f7\u4e3a\u975e\u6b63\u5f0f\u8d26\u53f7\uff0c\u7981\u6b62\u6e38\u620f\u5185\u5145\u503c\uff0c\u8bf7\u5c3d\u5feb\u5b8c\u6210\u5b9e\u540d\u8ba4\u8bc1\u3002";

    // --- Build / Module ---
    public static final String libraryName = "frameLib";
    /**
     * This is the four-letter text, not a null reference. String.valueOf gives this same text for
     * a null Object, so comparing against it detects values that were turned into text that way.
     */
    public static final String nullText = "null";
    /**
     * Not final, so its value is not inlined into callers. The static block sets it and any class
     * may change it at runtime.
     */
    public static int versionCode;

    // Three days, in seconds
    public static final long threeDaysInSeconds = 259200L;

    // --- Mutable runtime values ---
    public static int retryCount;
    /**
     * These counters start at 0 and exist once per loaded class, so every caller reads and writes
     * the same copy. The class itself does no locking around them.
     */
    public static int pollCount;
    public static int waitCount;
    public static int stepCount;
    public static int errorCount;
    public static int sessionCount;
    public static int timeoutCount;
    public static int timeoutLimit;
    /**
     * The offsets also start at 0, and nothing in this class assigns them.
     */
    public static int firstOffset;
    public static int secondOffset;
    public static int thirdOffset;
    public static int fourthOffset;
    public static int fifthOffset;
    public static int authState;
    public static int bootCount;

    /**
     * Every text field starts null except fifthCipherText and seventhCipherText, which the
     * static block sets to "". Calling a method on any of the others before it is assigned throws
     * NullPointerException.
     */
    public static String firstCipherText;
    public static String secondCipherText;
    public static String thirdCipherText;
    public static String fourthCipherText;
    public static String fifthCipherText;
    public static String sixthCipherText;
    public static String seventhCipherText;
    public static String eighthCipherText;
    public static String ninthCipherText;
    public static String hopUrl;
    public static String backupHopUrl;

    // Encoded hosts that DomainHandle reads; their values are not in the code, so none is set
    public static String encHopUrl = "";
    public static String encBackupHopUrl = "";
    public static String encDefaultHost = "";
    public static String encFallbackHost1 = "";
    public static String encFallbackHost2 = "";
    public static String encProbeHost1 = "";
    public static String encProbeHost2 = "";
    public static String encProbeHost3 = "";

    // --- Base64-encoded encrypted values ---
    public static final String encryptedFirst;
    /**
     * A final String initialized with a literal is a compile-time constant, and callers get a copy
     * of it at compile time. Changing one of these therefore needs every class that uses it to be
     * recompiled.
     */
    public static final String encryptedSecond = "h266OFbxYt3UDb1W6MZM1W8r/5CVnb71fQOiETjHL8g=";
    public static final String encryptedThird = "h266OFbxYt3UDb1W6MZM1do9ciP066hLvpPqflrKmiQ=";
    public static final String encryptedFourth = "LsT/6A+XStpLI1E8QyW6cwZGmjhTPpQze7tri/btL8Q=";
    public static final String encryptedFifth = "UhFxKSaT9Ma8JdgpXP/66q4Pk/VoP6IMgpknfNnaiN0=";
    /**
     * A 24-character Base64 string ending in "==" decodes to 16 bytes: 24 / 4 × 3 = 18, minus 2
     * for the padding.
     */
    public static final String encryptedSixth = "RIKhWTow1uj+B/kDPQSLrw==";
    public static final String encryptedSeventh;
    public static final String encryptedEighth;
    public static final String encryptedNinth;
    public static final String encryptedTenth = "SJVRdYWSARr51ORqoHxmwg==";
    public static final String encryptedEleventh = "/zwPf1KEEV4n2J0XEgMhmA==";
    public static final String encryptedTwelfth;
    public static final String encryptedThirteenth;
    public static final String encryptedFourteenth;
    public static final String encryptedFifteenth;
    public static final String encryptedSixteenth;
    public static final String encryptedSeventeenth;
    public static final String encryptedEighteenth;
    /**
     * 64 characters with no padding decode to 64 / 4 × 3 = 48 bytes.
     */
    public static final String encryptedNineteenth = "QbLs3Hmvm94BAtJihGvJqdy3nZSNee9ouOwW1iSdQMtjywkl0I4HrgolUr6h0IF5";
    public static final String encryptedTwentieth;
    public static final String encryptedTwentyFirst = "fVDSexZ7M8W9xTroUplG1lwdnQ9pQ7rTVf9cCHcmEE8=";
    public static final String encryptedTwentySecond;
    public static final String encryptedTwentyThird = "fVDSexZ7M8W9xTroUplG1n2IHDk1W3SeQ+7faanfXAzS/Zwb63GS1Tz8wxQdRSZq";
    public static final String encryptedTwentyFourth;
    public static final String encryptedTwentyFifth = "fVDSexZ7M8W9xTroUplG1ktS6M0g+GBJAIdu4DTUT6UxdnkRMB2/qdMrwzXosEoJ";
    public static final String encryptedTwentySixth = "L9NdjZLAUc6iyI1X1ogB1Q==";
    /**
     * 88 characters ending in "==" decode to 88 / 4 × 3 − 2 = 64 bytes.
     */
    public static final String encryptedTwentySeventh = "fVDSexZ7M8W9xTroUplG1hxpENiMEdN7Aph/2jb5T7kF8WwFmlLbtlIDq7UURJQNX87pEzKVYaBzuMq5QmGMHg==";
    public static final String encryptedTwentyEighth;
    public static final String encryptedTwentyNinth = "fVDSexZ7M8W9xTroUplG1g4pO1tmTqEOjvfzkycg2PT6iwmGAb5T6uD3hyPjyll9";
    public static final String encryptedThirtieth;
    public static final String encryptedThirtyFirst = "DYVw5aBhPI9FjUkyCEV/wqZngd2iXF9qVXZ32VaIL9hMfJt+UbmvAgCD8faEYI5x";
    public static final String encryptedThirtySecond;
    public static final String encryptedThirtyThird = "DYVw5aBhPI9FjUkyCEV/wqZngd2iXF9qVXZ32VaIL9ivIpOTrthf9inflK9rtpDQabKC4g77/xmzHjc7rwUfRw==";
    public static final String encryptedThirtyFourth;
    public static final String encryptedThirtyFifth = "DYVw5aBhPI9FjUkyCEV/wqZngd2iXF9qVXZ32VaIL9inlWhuJLTC/JWz+hJIcdcWeghXMKRELGEYwc3AkpydtA==";
    public static final String encryptedThirtySixth;
    public static final String encryptedThirtySeventh = "DYVw5aBhPI9FjUkyCEV/wqZngd2iXF9qVXZ32VaIL9jisjZBTcsOrzf0taE9NgGPFrkgGLlGM/xTYsjPGDlTqQ==";
    public static final String encryptedThirtyEighth;
    /**
     * 44 characters ending in one "=" decode to 44 / 4 × 3 − 1 = 32 bytes.
     */
    public static final String encryptedThirtyNinth = "cstzdeUxvh8fXaQZtDzMDIn7dPbvTBOfS5xb2Y/CJNY=";
    public static final String encryptedFortieth = "KivS0tlt8YPK/ZztjITXRQ==";
    public static final String encryptedFortyFirst = "6G3hbF0AANrf4gCDB2aojCw5xejVjVxGGOt6iKGuYFM=";
    public static final String encryptedFortySecond;
    public static final String encryptedFortyThird = "ZrJrLHpa2HFEHbjFNXMlnWPLCSXQjgeuCiVSvqHQgXk=";
    public static final String encryptedFortyFourth = "mjFthguaMCSZKXU7vmht+Q==";
    public static final String encryptedFortyFifth = "7/EV4Bp5aKwzpoHIJVIwr80LSfOuPtxmLFU68bqi2HI=";
    public static final String encryptedFortySixth;
    public static final String encryptedFortySeventh = "7/EV4Bp5aKwzpoHIJVIwrwnpvtq6V3y8HkHE2NrAzkADI9sCCF4S0JhfzXWkt5wm";
    public static final String encryptedFortyEighth;
    public static final String encryptedFortyNinth = "7/EV4Bp5aKwzpoHIJVIwr72trG6suSt2is5gI13hTcFfzukTMpVhoHO4yrlCYYwe";
    public static final String encryptedFiftieth;
    public static final String encryptedFiftyFirst = "7/EV4Bp5aKwzpoHIJVIwr7tIGCW10/e8Fch0ZYX4Ai7rtASIhcuyQYvkmD/XZKbW";
    public static final String encryptedFiftySecond;
    public static final String encryptedFiftyThird = "7/EV4Bp5aKwzpoHIJVIwr8CMdMeLJJ0565lAKxajyMXP0bdtpQGZ9G8wXjE7EMCW";
    public static final String encryptedFiftyFourth;
    public static final String encryptedFiftyFifth = "eQiVuBarhzYc4ejD9bWXO7n2BbejEUpRs7Co4KYBINZHqEF7AKzqH/ITUhyxk2As";
    public static final String encryptedFiftySixth;
    public static final String encryptedFiftySeventh = "eQiVuBarhzYc4ejD9bWXO7n2BbejEUpRs7Co4KYBINbCiu7KI98QgnT4r4xbd6wwKC9eMW4LBeM6QyBZuIy9rQ==";
    public static final String encryptedFiftyEighth;
    public static final String encryptedFiftyNinth = "eQiVuBarhzYc4ejD9bWXO7n2BbejEUpRs7Co4KYBINb8F5Brxxg/KHHBcyhfWF9d9wZkO2SKUeZYbekoQtjTqw==";
    public static final String encryptedSixtieth;
    public static final String encryptedSixtyFirst = "eQiVuBarhzYc4ejD9bWXOz9QP1w/X2M+cZbq0Xlb+/iAYntKH2GmyvZAOGyJ1l3a1btb+NJBQmr0da/lEo28ng==";
    public static final String encryptedSixtySecond;
    public static final String encryptedSixtyThird = "qGC0LppBnc9y0bekkXTcoMvXoDwAcPt25FF1G3A9AjU=";
    public static final String encryptedSixtyFourth;
    public static final String encryptedSixtyFifth = "GiFMS+EKMs2Nhy1/01JOqFpbPSlE1CBEVmWb0z7+D7w=";
    public static final String encryptedSixtySixth;
    public static final String encryptedSixtySeventh;
    public static final String encryptedSixtyEighth;
    public static final String encryptedSixtyNinth = "AvwldmPBPOceReYKHd4hxQ==";
    public static final String encryptedSeventieth;
    public static final String encryptedSeventyFirst;
    public static final String encryptedSeventySecond = "z2wEJJ1tAbtkjsqQT1TxxA==";
    public static final String encryptedSeventyThird;

    static {
        // The static block runs once, at class initialization, after the field initializers
        // written above it. Each blank final must be assigned exactly once along this path, or the
        // class does not compile.
        encryptedFirst = "/cb+H2ejV3YOR9KI9A1gWQ==";
        // Assigned here rather than at its declaration. The value is the same once initialization
        // ends, but because the field is not final, later writes from elsewhere can replace it.
        versionCode = 20181;
        encryptedSeventh = "cstzdeUxvh8fXaQZtDzMDP+h4pJ1ufv1l6cOLVQh4pU=";
        encryptedEighth = "qGC0LppBnc9y0bekkXTcoMGd1HL8B/RsChZ+giutZxs=";
        encryptedNinth = "c1fQnmoVb1g2pN/wLOtiMY1SC/7VMIFULnuH/xSOwIU=";
        encryptedTwelfth = "pT4pzJyXp99qNORm2Cb8MQ==";
        encryptedThirteenth = "PUIrYqJoQcGYXWmi3nvapw==";
        encryptedFourteenth = "Mlh8MIhK7mImNp35I4qKJQ==";
        encryptedFifteenth = "R4kyofW4nUlHwJGXr2+wv+dy9650wkAkNvquNWpaZZs=";
        encryptedSixteenth = "jqzR6Qkifq4m9tJpFy4NAA==";
        encryptedSeventeenth = "OYXpgObRMi/EhEe5UB0VEg==";
        encryptedEighteenth = "JnT735ep6UJBJlH6q9LCvf567WmzVVTKV116oqJ/Gdo=";
        encryptedTwentieth = "qq2Y8FchUTwKq462ew+SIQ==";
        encryptedTwentySecond = "5pF7EhkkbBa2xPbSS6Bm8A==";
        encryptedTwentyFourth = "vtLFG4aTIQUi6VkqQrwe1w==";
        encryptedTwentyEighth = "dA3C12cQWy0s1pDUpEq1RQ==";
        encryptedThirtieth = "ODnSVaoDr0wLq2zlsr2Xdw==";
        encryptedThirtySecond = "bjSXcLAnw7DCoSdkZfdDJw==";
        encryptedThirtyFourth = "oqQAP2uOT+8NhHwMoT7/dw==";
        encryptedThirtySixth = "QvzHfxgnzKdPD2vS0b8XBQ==";
        encryptedThirtyEighth = "UCaYge3prL9xtZ0uF/qGjg==";
        // Gives this cipher text "" instead of the null the other cipher texts keep.
        fifthCipherText = "";
        encryptedFortySecond = "GMd7603UXo3NK1vNHEDhyg==";
        // Same as fifthCipherText: starts as "" and can still be reassigned.
        seventhCipherText = "";
        encryptedFortySixth = "vHVxosQtdZtIbQQTVLYc1Q==";
        encryptedFortyEighth = "NDeuCD3aj+uMuUDM79q3vg==";
        encryptedFiftieth = "unckgPc8Y3rtG/iYxQyxbEJ8S3g0AzpgHrtvuLrl+MY=";
        encryptedFiftySecond = "aZ6Nqf3q1c66TNsFvaA2U3BBQ4dzvfYX7Ff55yKrAW0=";
        encryptedFiftyFourth = "K3ErCUWst7bvZHO0DhmhJQ==";
        encryptedFiftySixth = "LEelhf079uS784tsmBCW1A==";
        encryptedFiftyEighth = "YOXb1P0Y3SiyZc/UMc1S0Q==";
        encryptedSixtieth = "v/LXsgPtbP4rImUONJXKXw==";
        encryptedSixtySecond = "Sjxaz4KCdnjnENZoMkrqSw==";
        encryptedSixtyFourth = "pFXJGcpArPITSiRMfxE4RA==";
        encryptedSixtySixth = "dS7D0PIej3j1RhA3HTfKqQ==";
        encryptedSixtySeventh = "x2IIsrhRE8vyvVvhl7yqEA==";
        encryptedSixtyEighth = "0Sf0qXEOlzA21uZBhxbf2w==";
        encryptedSeventieth = "mi+3XXLIixBh6et6/PItP1/O6RMylWGgc7jKuUJhjB4=";
        encryptedSeventyFirst = "ucXFHvBCg255ijMNpCMyKhHzHMdiuxknFutMpC4baUY=";
        // The last blank final. It is 64 characters, so it decodes to 48 bytes, like
        // encryptedNineteenth.
        encryptedSeventyThird = "PMEQGME315o/rhyH69hiKf9Jia5ODvBGaQdPnfn9dAQ3gXCUG+cvroWSkha8pT+q";
    }

    /**
     * A non-static inner class, but its members are compile-time constants, so code reads them as
     * SdkConstants.StatusCode.statusOne without any instance. Constructing a StatusCode would need
     * an enclosing SdkConstants instance. Its four values match stateMinusOne through stateTwo, so
     * the two sets compare equal.
     */
    public class StatusCode {
        public static final int statusMinusOne = -1;
        public static final int statusZero = 0;
        public static final int statusOne = 1;
        public static final int statusTwo = 2;
    }
}
