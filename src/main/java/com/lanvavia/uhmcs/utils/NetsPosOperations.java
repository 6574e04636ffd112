/*
 * Static helpers for NETS terminal payments that classify pay types, check and normalize STAN and
 * transaction IDs, and read ECR response maps. The main data path runs from an ECR field map
 * through parseLastApproved into a LastApprovedTransaction. From there, orderMatchesLastApproved
 * compares it with a manual order and buildSupplementNetsJsonFromLastApproved turns it into
 * supplement-order JSON. Field lookups accept both a tag and its ASCII-hex form, so maps keyed
 * either way resolve the same. The only shared state is immutable: compiled patterns and one Gson
 * instance. The mock builders produce maps shaped like real responses, with an extra "_mock"
 * marker.
 */
package com.lanvavia.uhmcs.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Pure helper for NETS LIVE POS operations.
 */
public final class NetsPosOperations {

    /** 补单 — supplemental order tag */
    public static final String SUPPLEMENT_ORDER_TAG = "\u8865\u5355";

    /**
     * Exactly six digits with no other characters; callers trim before matching.
     */
    private static final Pattern STAN_PATTERN = Pattern.compile("^\\d{6}$");
    /**
     * One to ten ASCII letters or digits, so punctuation or spaces inside the ID fail validation.
     */
    private static final Pattern TXN_ID_PATTERN = Pattern.compile("^[A-Za-z0-9]{1,10}$");
    private static final Gson GSON = new Gson();

    private NetsPosOperations() {
    }

    public static boolean isNetsPayType(String payType) {
        // Delegates to CheckoutPaymentSupport, so which codes count as NETS is decided there, not
        // by the three specific checks below.
        return CheckoutPaymentSupport.isNetsTerminalType(payType);
    }

    public static boolean isNetspType(String payType) {
        // Comparison is trimmed and case-insensitive, so " NetsP " matches and null matches
        // nothing.
        return "netsp".equals(normalizePayType(payType));
    }

    public static boolean isNetsqrType(String payType) {
        return "netsqr".equals(normalizePayType(payType));
    }

    public static boolean isNetsccType(String payType) {
        return "netscc".equals(normalizePayType(payType));
    }

    /**
     * A null or unrecognized pay type falls through to NETSP_VOID, so callers always get a
     * non-null reversal type.
     */
    public static ReversalType defaultReversalTypeForPayType(String payType) {
        if (isNetsccType(payType)) {
            return ReversalType.NETSCC_VOID;
        }
        if (isNetsqrType(payType)) {
            return ReversalType.NETSQR_VOID;
        }
        // netsp and any other type → FC 13
        return ReversalType.NETSP_VOID;
    }

    public static boolean isValidStan(String stan) {
        if (isEmpty(stan)) {
            return false;
        }
        // Trimming first means " 001234 " is accepted even though the raw string has spaces.
        return STAN_PATTERN.matcher(stan.trim()).matches();
    }

    public static boolean isValidTransactionId(String transactionId) {
        if (isEmpty(transactionId)) {
            return false;
        }
        return TXN_ID_PATTERN.matcher(transactionId.trim()).matches();
    }

    /**
     * Keeps only digits, keeps the last six when longer and left-pads with zeros when shorter, so
     * the result is always six digits. For example, "ST-1234567" becomes "234567", "42" becomes
     * "000042" and null becomes "000000".
     */
    public static String normalizeStan(String value) {
        String digits = value == null ? "" : value.replaceAll("\\D", "");
        if (digits.length() > 6) {
            digits = digits.substring(digits.length() - 6);
        }
        while (digits.length() < 6) {
            digits = "0" + digits;
        }
        return digits;
    }

    public static String normalizeTransactionId(String value) {
        String trimmed = value == null ? "" : value.trim();
        // Truncation keeps the first ten characters and does no character filtering, unlike
        // normalizeStan which keeps the trailing digits.
        if (trimmed.length() > 10) {
            return trimmed.substring(0, 10);
        }
        return trimmed;
    }

    public static boolean isEcrSuccess(Map<String, String> fields) {
        // Only the exact string "00" counts as success; a missing key or " 00" with spaces does
        // not.
        return fields != null && "00".equals(fields.get("ResponseCode"));
    }

    /**
     * Picks the most specific message in priority order: the Error text, then any non-"00"
     * ResponseCode, then the status-text field. The fallback is used when none is present or
     * fields is null.
     */
    public static String ecrErrorMessage(Map<String, String> fields, String fallback) {
        if (fields != null) {
            String err = fields.get("Error");
            if (!isEmpty(err)) {
                return err;
            }
            String responseCode = fields.get("ResponseCode");
            if (!isEmpty(responseCode) && !"00".equals(responseCode)) {
                return "ResponseCode=" + responseCode;
            }
            String status = fields.get("状态");
            if (!isEmpty(status)) {
                return status;
            }
        }
        return fallback;
    }

    /** Read field by tag or hex alias (e.g. "40" / "3430", "A1" / "4131"). */
    public static String getEcrField(Map<String, String> fields, String... aliases) {
        if (fields == null || aliases == null) {
            return "";
        }
        // Aliases are tried in the order given. For each one, the plain key is checked before its
        // hex form, and the first non-blank value wins. For example, alias "FC" also probes key
        // "4643".
        for (String alias : aliases) {
            if (isEmpty(alias)) {
                continue;
            }
            String value = fields.get(alias);
            if (!isEmpty(value)) {
                return value.trim();
            }
            String hex = asciiToHexKey(alias);
            if (!isEmpty(hex)) {
                value = fields.get(hex);
                if (!isEmpty(value)) {
                    return value.trim();
                }
            }
        }
        return "";
    }

    public static String extractStanFromNetsJson(String netsJson) {
        // Candidate keys cover the tag, its hex form and two readable spellings, since stored JSON
        // may use any of them.
        return extractFieldFromNetsJson(netsJson, "65", "3635", "STAN", "stan");
    }

    public static String extractTransactionIdFromNetsJson(String netsJson) {
        return extractFieldFromNetsJson(netsJson, "A1", "4131", "TransactionID", "transaction_id");
    }

    public static String extractProcessingGatewayFromNetsJson(String netsJson) {
        return extractFieldFromNetsJson(netsJson, "D7", "4437", "ProcessingGateway", "processing_gateway");
    }

    /**
     * Returns the trimmed value of the first key with a non-blank value, or "" when the input is
     * blank, unparseable or has none of the keys.
     */
    private static String extractFieldFromNetsJson(String netsJson, String... keys) {
        if (isEmpty(netsJson)) {
            return "";
        }
        try {
            // Gson is tried first as a flat string map. If it throws, for example on a nested
            // object, the exception is swallowed and the org.json pass below gets a chance.
            Map<String, String> map = GSON.fromJson(netsJson.trim(), new TypeToken<Map<String, String>>() {
            }.getType());
            if (map != null) {
                for (String key : keys) {
                    String value = map.get(key);
                    if (!isEmpty(value)) {
                        return value.trim();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        try {
            // The second pass reads the same keys through optString, which also renders non-string
            // JSON values as text. Any failure here ends in "".
            JSONObject json = new JSONObject(netsJson.trim());
            for (String key : keys) {
                String value = json.optString(key, "");
                if (!isEmpty(value)) {
                    return value.trim();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Card types check against the transaction-ID rule and other types against the STAN rule.
     * Because both rules only accept strings that their normalizers leave unchanged apart from
     * trimming, every non-blank path effectively returns the trimmed reference.
     */
    public static String preferredReversalReference(String payType, String orderRef) {
        if (isEmpty(orderRef)) {
            return "";
        }
        if (isNetsccType(payType)) {
            if (isValidTransactionId(orderRef)) {
                return normalizeTransactionId(orderRef);
            }
            return orderRef.trim();
        }
        if (isValidStan(orderRef)) {
            return normalizeStan(orderRef);
        }
        return orderRef.trim();
    }

    public static Map<String, String> mockVoidSuccess(String stan, String hd) {
        Map<String, String> fields = new HashMap<>();
        fields.put("ResponseCode", "00");
        fields.put("FunctionCode", "13");
        // The STAN is stored under both the tag and its hex key so that either lookup style in
        // getEcrField finds it.
        fields.put("65", normalizeStan(stan));
        fields.put("3635", normalizeStan(stan));
        fields.put("HD", hd == null ? "" : hd);
        fields.put("状态", "成功 (00)");
        fields.put("_mock", "true");
        return fields;
    }

    public static Map<String, String> mockCcVoidSuccess(String transactionId, String hd) {
        Map<String, String> fields = new HashMap<>();
        fields.put("ResponseCode", "00");
        fields.put("FunctionCode", "I1");
        fields.put("A1", normalizeTransactionId(transactionId));
        fields.put("HD", hd == null ? "" : hd);
        fields.put("状态", "成功 (00)");
        fields.put("_mock", "true");
        return fields;
    }

    public static Map<String, String> mockCcRefundSuccess(String transactionId, String amountYuan, String hd) {
        Map<String, String> fields = new HashMap<>();
        fields.put("ResponseCode", "00");
        fields.put("FunctionCode", "I4");
        fields.put("A1", normalizeTransactionId(transactionId));
        // The amount is converted to a zero-padded 12-digit cents string, the same layout
        // centsFieldToYuan reads back.
        fields.put("40", amountToCentsString(amountYuan));
        fields.put("HD", hd == null ? "" : hd);
        fields.put("状态", "成功 (00)");
        fields.put("_mock", "true");
        return fields;
    }

    /**
     * Simulates a get_last_approved ECR (FC 56) response.
     */
    public static Map<String, String> mockLastApprovedPurchase(String payType, String amountYuan, String stanOrTxnId,
            String hd) {
        String normalizedPayType = normalizePayType(payType);
        Map<String, String> fields = new HashMap<>();
        fields.put("ResponseCode", "00");
        fields.put("FunctionCode", "56");
        fields.put("状态", "成功 (00)");
        fields.put("_mock", "true");
        fields.put("02", "APPROVED");
        fields.put("03", "250721");
        fields.put("04", "101530");
        fields.put("40", amountToCentsString(amountYuan));
        // A blank hd gets a generated reference built from a fixed prefix and the current
        // millisecond time.
        fields.put("HD", isEmpty(hd) ? "UHM" + System.currentTimeMillis() : hd);
        fields.put("pay_type", normalizedPayType);
        // The card branch emits FC "I0" with a transaction ID. Other types emit FC "30" with a
        // STAN, and T2 "04" marks QR, which mirrors what resolvePayTypeFromLastApproved decodes.
        if ("netscc".equals(normalizedPayType)) {
            fields.put("FC", "I0");
            fields.put("A1", normalizeTransactionId(stanOrTxnId));
            fields.put("D7", "DBS");
        } else {
            fields.put("FC", "30");
            fields.put("T2", "netsqr".equals(normalizedPayType) ? "04" : "01");
            fields.put("65", normalizeStan(stanOrTxnId));
            fields.put("3635", normalizeStan(stanOrTxnId));
        }
        return fields;
    }

    public static LastApprovedTransaction parseLastApproved(Map<String, String> fields) {
        LastApprovedTransaction result = new LastApprovedTransaction();
        // Raw fields are copied before the null check, so rawFields is never null even for a
        // missing response.
        result.rawFields = fields == null ? new HashMap<String, String>() : new HashMap<>(fields);
        if (fields == null) {
            result.approved = false;
            return result;
        }
        result.responseCode = nullToEmpty(fields.get("ResponseCode"));
        result.queryFunctionCode = nullToEmpty(fields.get("FunctionCode"));
        // Approval depends only on ResponseCode "00"; the "02" response text is kept for display
        // but not checked.
        result.approved = "00".equals(result.responseCode);
        result.transactionFunctionCode = getEcrField(fields, "FC");
        result.transactionTypeIndicator = getEcrField(fields, "T2");
        result.responseText = getEcrField(fields, "02");
        result.stan = getEcrField(fields, "65");
        if (!isEmpty(result.stan)) {
            result.stan = normalizeStan(result.stan);
        }
        result.transactionId = getEcrField(fields, "A1");
        if (!isEmpty(result.transactionId)) {
            result.transactionId = normalizeTransactionId(result.transactionId);
        }
        result.ecrReference = getEcrField(fields, "HD");
        result.processingGateway = getEcrField(fields, "D7");
        result.txnDate = getEcrField(fields, "03");
        result.txnTime = getEcrField(fields, "04");
        result.payTimeDisplay = formatTxnDateTime(result.txnDate, result.txnTime);
        // A 12-digit cents field such as "000000001250" becomes "12.50"; a missing field gives "".
        result.amountYuan = centsFieldToYuan(getEcrField(fields, "40"));
        result.payType = resolvePayTypeFromLastApproved(result.transactionFunctionCode, result.transactionTypeIndicator);
        boolean isNetsPurchase = "netsp".equals(result.payType)
                || "netsqr".equals(result.payType)
                || "netscc".equals(result.payType);
        boolean hasMatchableId = !isEmpty(result.stan) || !isEmpty(result.transactionId);
        // amountYuan is either "" or a plain decimal produced by centsFieldToYuan, so the
        // BigDecimal parse here cannot see malformed text.
        boolean hasAmount = !isEmpty(result.amountYuan)
                && new BigDecimal(result.amountYuan).compareTo(BigDecimal.ZERO) > 0;
        // Card purchases skip the positive-amount requirement, so an approved card transaction
        // with a transaction ID qualifies even with no amount field.
        if ("netscc".equals(result.payType)) {
            hasAmount = true;
        }
        // All four conditions must hold; an unknown FC yields an empty payType and so is never
        // eligible.
        result.purchaseEligibleForSupplement = result.approved && isNetsPurchase && hasMatchableId && hasAmount;
        return result;
    }

    public static String resolvePayTypeFromLastApproved(String functionCodeFc, String transactionTypeT2) {
        String fc = functionCodeFc == null ? "" : functionCodeFc.trim();
        // "I0" is matched case-insensitively but "30" only exactly, and any other code returns "".
        if ("I0".equalsIgnoreCase(fc)) {
            return "netscc";
        }
        if ("30".equals(fc)) {
            if ("04".equals(nullToEmpty(transactionTypeT2).trim())) {
                return "netsqr";
            }
            return "netsp";
        }
        return "";
    }

    public static String centsFieldToYuan(String cents12) {
        if (isEmpty(cents12)) {
            return "";
        }
        // Non-digits are stripped first, so a sign or decimal point in the field is ignored and
        // "-1,250" reads as 12.50.
        String digits = cents12.replaceAll("\\D", "");
        if (digits.isEmpty()) {
            return "";
        }
        try {
            BigDecimal cents = new BigDecimal(digits);
            return cents.movePointLeft(2).setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Output is dd/MM/yyyy HH:mm:ss with the century fixed at 20. For example, "240315" with
     * "0930" gives "15/03/2024 00:00:00", because a time shorter than six digits becomes midnight.
     */
    public static String formatTxnDateTime(String yyMMdd, String hhmmss) {
        String d = nullToEmpty(yyMMdd).replaceAll("\\D", "");
        String t = nullToEmpty(hhmmss).replaceAll("\\D", "");
        if (d.length() != 6) {
            // Any date that is not exactly six digits, including null, falls back to
            // DisplayDateUtils.formatDateTimeNow().
            return DisplayDateUtils.formatDateTimeNow();
        }
        String yy = d.substring(0, 2);
        String mm = d.substring(2, 4);
        String dd = d.substring(4, 6);
        String fullYear = "20" + yy;
        String time = t.length() >= 6
                ? t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4, 6)
                : "00:00:00";
        return dd + "/" + mm + "/" + fullYear + " " + time;
    }

    /**
     * True when a manual order reference matches last_approved STAN/TxnID.
     */
    public static boolean orderMatchesLastApproved(String orderId, String orderRef, LastApprovedTransaction approved) {
        if (approved == null) {
            return false;
        }
        // Without a transaction ID or STAN there is nothing to compare, so no order can match.
        String matchKey = approved.matchKey();
        if (isEmpty(matchKey)) {
            return false;
        }
        // Both the order ID and the order reference are tried against the preferred key and
        // against each identifier separately. This lets a card order typed with its STAN still
        // match.
        return idsEqual(orderId, matchKey)
                || idsEqual(orderRef, matchKey)
                || idsEqual(orderId, approved.stan)
                || idsEqual(orderId, approved.transactionId)
                || idsEqual(orderRef, approved.stan)
                || idsEqual(orderRef, approved.transactionId);
    }

    /**
     * Two values are equal if they match case-insensitively after trimming, or if their digit
     * sequences are identical and non-empty. So "ST000123" equals "000123", but "12" does not
     * equal "012".
     */
    private static boolean idsEqual(String a, String b) {
        if (isEmpty(a) || isEmpty(b)) {
            return false;
        }
        String normA = a.trim();
        String normB = b.trim();
        if (normA.equalsIgnoreCase(normB)) {
            return true;
        }
        String digitsA = normA.replaceAll("\\D", "");
        String digitsB = normB.replaceAll("\\D", "");
        return !digitsA.isEmpty() && digitsA.equals(digitsB);
    }

    public static String buildSupplementNetsJsonFromLastApproved(LastApprovedTransaction approved) {
        Map<String, String> map = new HashMap<>();
        if (approved != null && approved.rawFields != null) {
            // Raw terminal fields are copied first so that the explicit entries written afterwards
            // overwrite any same-named raw keys.
            map.putAll(approved.rawFields);
        }
        map.put("_pos_tags", SUPPLEMENT_ORDER_TAG);
        map.put("_source", "get_last_approved_56");
        if (approved != null) {
            // When approved is null, the output holds only the tag, the source marker and
            // ResponseCode.
            map.put("pay_type", approved.payType == null ? "netsp" : approved.payType);
            map.put("amount", approved.amountYuan == null ? "0.00" : approved.amountYuan);
            if (!isEmpty(approved.stan)) {
                map.put("stan", approved.stan);
                map.put("65", approved.stan);
                map.put("3635", approved.stan);
            }
            if (!isEmpty(approved.transactionId)) {
                map.put("A1", approved.transactionId);
            }
            if (!isEmpty(approved.transactionFunctionCode)) {
                map.put("FC", approved.transactionFunctionCode);
            }
        }
        // ResponseCode is forced to "00" last, whatever the raw map contained.
        map.put("ResponseCode", "00");
        return GSON.toJson(map);
    }

    public static String buildSupplementNetsJson(String orderRef, String amountYuan, String payType) {
        Map<String, String> map = new HashMap<>();
        map.put("_pos_tags", SUPPLEMENT_ORDER_TAG);
        map.put("pay_type", payType == null ? "netsp" : payType);
        // The STAN keys are always filled from normalizeStan, even for card types. A non-numeric
        // card reference therefore yields "000000" here, while A1 carries the real ID.
        map.put("stan", normalizeStan(orderRef));
        map.put("amount", amountYuan == null ? "0.00" : amountYuan);
        map.put("ResponseCode", "00");
        map.put("65", normalizeStan(orderRef));
        map.put("3635", normalizeStan(orderRef));
        if (isNetsccType(payType)) {
            map.put("A1", normalizeTransactionId(orderRef));
        }
        map.put("mock", "true");
        return GSON.toJson(map);
    }

    /**
     * Rounds half-up to whole cents and zero-pads to 12 digits. For example, "12.345" gives
     * 1234.5, which rounds to 1235 and becomes "000000001235". Non-numeric input makes the
     * BigDecimal constructor throw NumberFormatException.
     */
    public static String amountToCentsString(String amountYuan) {
        String value = isEmpty(amountYuan) ? "0" : amountYuan.trim();
        long cents = new BigDecimal(value)
                .multiply(new BigDecimal("100"))
                .setScale(0, RoundingMode.HALF_UP)
                .longValue();
        return String.format(Locale.US, "%012d", cents);
    }

    /**
     * Uses the same rounding as amountToCentsString but returns a raw int, so "0.005" gives 1.
     */
    public static int amountYuanToCents(String amountYuan) {
        String value = isEmpty(amountYuan) ? "0" : amountYuan.trim();
        return new BigDecimal(value)
                .multiply(new BigDecimal("100"))
                .setScale(0, RoundingMode.HALF_UP)
                .intValue();
    }

    /**
     * A blank order ID falls back to the "VOID" prefix. Uniqueness relies only on the millisecond
     * timestamp.
     */
    public static String buildVoidReference(String orderId) {
        String prefix = isEmpty(orderId) ? "VOID" : orderId;
        return prefix + System.currentTimeMillis();
    }

    /**
     * Each character becomes two uppercase hex digits of its code, so "65" gives "3635".
     * Characters above 0xFF would produce more than two digits.
     */
    private static String asciiToHexKey(String ascii) {
        if (isEmpty(ascii)) {
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (char ch : ascii.toCharArray()) {
            hex.append(String.format(Locale.US, "%02X", (int) ch));
        }
        return hex.toString();
    }

    private static String normalizePayType(String payType) {
        return payType == null ? "" : payType.trim().toLowerCase(Locale.ROOT);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Whitespace-only strings count as empty throughout this class.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public enum ReversalType {
        /** FC 13 — NETS Pay void */
        NETSP_VOID,
        /** FC 13 — NETS QR void */
        NETSQR_VOID,
        /** FC I1 — card void */
        NETSCC_VOID,
        /** FC I4 — card refund */
        NETSCC_REFUND
    }

    /**
     * A mutable holder for the inputs of one reversal. The type is fixed at construction and the
     * other fields are set by callers.
     */
    public static final class ReversalRequest {
        public ReversalType type;
        public String reference;
        public String stan;
        public String transactionId;
        public String processingGateway;
        public String amountYuan;

        public ReversalRequest(ReversalType type) {
            this.type = type;
        }
    }

    /** Parsed get_last_approved (FC 56) result. */
    public static final class LastApprovedTransaction {
        public boolean approved;
        public String responseCode;
        /** FunctionCode field of the ECR response */
        public String queryFunctionCode;
        /** FC transaction function code (e.g. 30, I0) */
        public String transactionFunctionCode;
        /** T2 transaction type indicator */
        public String transactionTypeIndicator;
        public String responseText;
        public String stan;
        public String transactionId;
        public String ecrReference;
        public String processingGateway;
        public String payType;
        public String amountYuan;
        public String txnDate;
        public String txnTime;
        public String payTimeDisplay;
        /** Eligible for 补单 (supplemental order) */
        public boolean purchaseEligibleForSupplement;
        public Map<String, String> rawFields;

        /**
         * The transaction ID is preferred over the STAN. Card results therefore match on the ID,
         * and Pay and QR results, which carry no ID, match on the STAN.
         */
        public String matchKey() {
            if (!isEmpty(transactionId)) {
                return transactionId.trim();
            }
            if (!isEmpty(stan)) {
                return stan.trim();
            }
            return "";
        }
    }
}
