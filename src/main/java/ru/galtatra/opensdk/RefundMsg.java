/*
 * Defines the request and response pair for operation code 4. The request describes a refund
 * against an earlier transaction: the new amount and the original amount, optional strings
 * identifying the original (reference number, auth code, transaction id and time), plus currency
 * and contact details. It writes all nine fields to a Bundle after the base fields and reads them
 * back under the same keys. toLog always lists both amounts and lists each string only when it is
 * present. Response holds nothing beyond TransResponse.
 */
package ru.galtatra.opensdk;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public class RefundMsg {
    private RefundMsg() {
    }

    public static class Request extends BaseRequest {
        @IntRange(from = 0, to = 9999999999L)
        private long amount;

        /**
         * Amount of the original transaction, in the same whole-number form as amount, sent
         * alongside it so the receiver gets both.
         */
        @IntRange(from = 0, to = 9999999999L)
        private long orgAmount;
        /**
         * Logged under the label RRN in toLog.
         */
        private String orgRefNo;
        private String authCode;
        /**
         * Named currency here, but sent under the same currency_code key that the other requests
         * use for currencyCode.
         */
        private String currency;
        private String phoneNumber;
        private String mailAddress;
        private String transactionId;
        /**
         * Kept as an opaque string. Nothing here parses it or checks its format.
         */
        private String originalTransTime;

        /**
         * Declared protected, which is wider access than the package-private getType in the
         * sibling requests. The code still matches Response.getType.
         */
        @Override
        protected int getType() {
            return 4;
        }

        @Override
        boolean checkArgs() {
            return true;
        }

        protected void fromBundle(Bundle bundle) {
            // Base fields come first. Each key matches the one toBundle writes, so a round trip
            // restores all nine fields.
            super.fromBundle(bundle);
            amount = IntentUtil.getLongExtra(bundle, "request_amount");
            orgAmount = IntentUtil.getLongExtra(bundle, "request_original_amount");
            orgRefNo = IntentUtil.getStringExtra(bundle, "request_org_ref_no");
            authCode = IntentUtil.getStringExtra(bundle, "request_auth_code");
            currency = IntentUtil.getStringExtra(bundle, "currency_code");
            phoneNumber = IntentUtil.getStringExtra(bundle, "phone_number");
            mailAddress = IntentUtil.getStringExtra(bundle, "mail_address");
            transactionId = IntentUtil.getStringExtra(bundle, "transaction_id");
            originalTransTime = IntentUtil.getStringExtra(bundle, "request_original_trans_time");
        }

        Request(Bundle bundle) {
            // Runs the overridden fromBundle, so every field is filled during construction.
            fromBundle(bundle);
        }

        public Request() {
        }

        @NonNull
        @Override
        protected Bundle toBundle(@NonNull Bundle bundle) {
            // Fills the caller's Bundle in place, with the base fields first, and returns it. Null
            // strings are put into the Bundle as they are.
            super.toBundle(bundle);
            bundle.putLong("request_amount", amount);
            bundle.putLong("request_original_amount", orgAmount);
            bundle.putString("request_org_ref_no", orgRefNo);
            bundle.putString("request_auth_code", authCode);
            bundle.putString("currency_code", currency);
            bundle.putString("phone_number", phoneNumber);
            bundle.putString("mail_address", mailAddress);
            bundle.putString("transaction_id", transactionId);
            bundle.putString("request_original_trans_time", originalTransTime);
            return bundle;
        }

        @Override
        public String toString() {
            return super.toString() + " " + amount + " " + orgAmount + " " + currency + " " + orgRefNo + " " + authCode
                    + " " + phoneNumber + " " + mailAddress + " " + transactionId + " " + originalTransTime;
        }

        /**
         * Silences the lint warning about String.format using the default locale, which %d relies
         * on to format digits.
         */
        @SuppressLint("DefaultLocale")
        @Override
        public String toLog() {
            StringBuilder builder = new StringBuilder();

            // Both amounts are always logged, zero included. For example, amount 1500 with no
            // original amount gives "Amount: 1500" and then "Original Amount: 0".
            builder.append(String.format("Amount: %d", amount));
            builder.append(String.format("\nOriginal Amount: %d", orgAmount));
            if (isAvailable(currency)) {
                builder.append(String.format("\nCurrency Code: %s", currency));
            }
            if (isAvailable(orgRefNo)) {
                // The reference number appears under the RRN label, not under its field name.
                builder.append(String.format("\nRRN: %s", orgRefNo));
            }
            if (isAvailable(authCode)) {
                builder.append(String.format("\nAuth Code: %s", authCode));
            }
            if (isAvailable(phoneNumber)) {
                builder.append(String.format("\nPhone Number: %s", phoneNumber));
            }
            if (isAvailable(mailAddress)) {
                builder.append(String.format("\nMail Address: %s", mailAddress));
            }
            if (isAvailable(transactionId)) {
                builder.append("\nTransaction ID: ");
                builder.append(transactionId);
            }
            // Skipped only when null or empty, without going through isAvailable. A value of a
            // single space is still logged.
            if (originalTransTime != null && !originalTransTime.isEmpty()) {
                builder.append("\nOriginal Trans Time: ");
                builder.append(originalTransTime);
            }
            // The base log comes last, on its own line.
            builder.append("\n").append(super.toLog());
            return builder.toString();
        }

        public long getAmount() {
            return amount;
        }

        public void setAmount(@IntRange(from = 0, to = 9999999999L) long amount) {
            this.amount = amount;
        }

        public long getOrgAmount() {
            return orgAmount;
        }

        public void setOrgAmount(long orgAmount) {
            this.orgAmount = orgAmount;
        }

        public String getOrgRefNo() {
            return orgRefNo;
        }

        /**
         * Stored as given. The Bundle round trip keeps the exact string, and toLog prints it only
         * when isAvailable accepts it.
         */
        public void setOrgRefNo(String orgRefNo) {
            this.orgRefNo = orgRefNo;
        }

        public String getAuthCode() {
            return authCode;
        }

        public void setAuthCode(String authCode) {
            this.authCode = authCode;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getMailAddress() {
            return mailAddress;
        }

        public void setMailAddress(String mailAddress) {
            this.mailAddress = mailAddress;
        }

        public String getTransactionId() {
            return transactionId;
        }

        public void setTransactionId(String transactionId) {
            this.transactionId = transactionId;
        }

        public String getOriginalTransTime() {
            return originalTransTime;
        }

        /**
         * Stored as given. toLog prints it whenever it is non-null and non-empty.
         */
        public void setOriginalTransTime(String originalTransTime) {
            this.originalTransTime = originalTransTime;
        }
    }

    public static class Response extends TransResponse {
        @Override
        int getType() {
            return 4;
        }

        @Override
        boolean checkArgs() {
            return true;
        }

        Response(Bundle bundle) {
            fromBundle(bundle);
        }

        public Response() {
        }
    }
}
