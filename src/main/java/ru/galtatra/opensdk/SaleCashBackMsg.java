/*
 * Carries a purchase with cash back through an Android Bundle: a sale amount and a separate cash
 * amount, both longs, plus currency and contacts. Request reads and writes its own keys after the
 * base class has handled its own. Response adds nothing beyond TransResponse except its type. Both
 * nested classes return 73 from getType.
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

/**
 * Сообщение на совершение операции покупки со сдачей наличными
 */
@SuppressWarnings("unused")
public class SaleCashBackMsg {

    /**
     * The outer class only groups Request and Response and cannot be instantiated from outside.
     */
    private SaleCashBackMsg() {
    }

    /** Запрос на совершение операции покупки со сдачей наличными. */
    public static class Request extends BaseRequest {
        public Request() {
        }

        @Override
        protected void fromBundle(final Bundle bundle) {
            super.fromBundle(bundle);
            // amount and cashAmount use separate keys, and no code here relates one to the other,
            // for example by limiting the cash to the sale amount.
            amount = IntentUtil.getLongExtra(bundle, "request_amount");
            cashAmount = IntentUtil.getLongExtra(bundle, "request_cash_amount");
            currencyCode = IntentUtil.getStringExtra(bundle, "currency_code");
            phoneNumber = IntentUtil.getStringExtra(bundle, "phone_number");
            mailAddress = IntentUtil.getStringExtra(bundle, "mail_address");
        }

        @NonNull
        @Override
        protected Bundle toBundle(@NonNull final Bundle bundle) {
            // The Bundle the base returns is not used. Entries go into the argument, which is
            // returned.
            super.toBundle(bundle);
            bundle.putLong("request_amount", amount);
            bundle.putLong("request_cash_amount", cashAmount);
            bundle.putString("currency_code", currencyCode);
            bundle.putString("phone_number", phoneNumber);
            bundle.putString("mail_address", mailAddress);
            return bundle;
        }

        @Override
        public String toLog() {
            final StringBuilder sb = new StringBuilder();
            // Both amounts are always logged. For 5000 and 1000, the first lines are "Amount:
            // 5000" and "Cash Amount: 1000".
            sb.append(String.format("Amount: %d", amount));
            sb.append(String.format("\nCash Amount: %d", cashAmount));
            if (isAvailable(currencyCode))
                sb.append(String.format("\nCurrency Code: %s", currencyCode));
            if (isAvailable(phoneNumber))
                sb.append(String.format("\nPhone Number: %s", phoneNumber));
            if (isAvailable(mailAddress))
                sb.append(String.format("\nMail Address: %s", mailAddress));
            // The base log comes last, after the optional currency, phone and mail lines.
            sb.append("\n" + super.toLog());
            return sb.toString();
        }

        @Override
        public String toString() {
            return super.toString()
                    + " " + amount + " " + cashAmount + " " + currencyCode + " " + phoneNumber + " " + mailAddress;
        }

        /**
         * Both amount ranges are lint annotations; the setters store any long.
         */
        @IntRange(from = 0, to = 9999999999L)
        private long amount;
        @IntRange(from = 0, to = 9999999999L)
        private long cashAmount;
        /** Код валюты*/
        private String currencyCode;
        /** Номер телефона получателя */
        private String phoneNumber;
        /** Почта клиента */
        private String mailAddress;

        /*
         * Данный конструктор используется для извлечения
         * данных из запроса на покупку
         */
        Request(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        boolean checkArgs() {
            // No validation: zero amounts and null strings pass.
            return true;
        }

        /**
         * Сумма операции
         */
        public long getAmount() {
            return amount;
        }

        /**
         * Сумма выдаваемых наличных
         */
        public long getCashAmount() {
            return cashAmount;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getMailAddress() {
            return mailAddress;
        }

        @Override
        int getType() {
            // Same value as Response.getType.
            return 73;
        }

        /**
         * Сумма операции
         */
        public void setAmount(@IntRange(from = 0, to = 9999999999L) long amount) {
            this.amount = amount;
        }

        /**
         * Сумма выдаваемых наличных
         */
        public void setCashAmount(@IntRange(from = 0, to = 9999999999L) long cashAmount) {
            this.cashAmount = cashAmount;
        }

        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }
        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
        public void setMailAddress(String mailAddress) {
            this.mailAddress = mailAddress;
        }

    }

    /** Ответ на запрос на совершение операции покупки со сдачей наличными. */
    public static class Response extends TransResponse {
        public Response() {
        }

        /*
         * Данный конструктор используется для извлечения
         * данных из ответа на покупку со сдачей наличными
         */
        Response(Bundle bundle) {
            // Fills only what the base fromBundle reads; this class defines no keys of its own.
            fromBundle(bundle);
        }

        @Override
        boolean checkArgs() {
            return true;
        }
        @Override
        int getType() {
            return 73;
        }

    }

}
