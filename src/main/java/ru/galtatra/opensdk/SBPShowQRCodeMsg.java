/*
 * Asks the receiving side to display QR-code data for a timeout and returns a response code. The
 * request carries the data string and an int timeout through a Bundle. The response reads
 * response_code itself in its Bundle constructor and returns it from getRspCode. Both nested
 * classes return 14 from getType.
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Сообщение для отображения QR-кода на принимающем терминале.
 */
@SuppressWarnings("unused")
public class SBPShowQRCodeMsg {

    /**
     * Запрос на отображение QR-кода на принимающем терминале
     */
    public static class Request extends BaseRequest {
        public Request() {
        }

        @Override
        protected void fromBundle(final Bundle bundle) {
            super.fromBundle(bundle);
            // The timeout is read as an int, so a sender must store it with putInt, as toBundle
            // does.
            QRCodeData = IntentUtil.getStringExtra(bundle, "request_qr_code_data");
            Timeout = IntentUtil.getIntExtra(bundle, "request_qr_code_timeout");
        }

        @Override
        @NonNull
        protected Bundle toBundle(@NonNull final Bundle bundle) {
            // Puts into the Bundle the base returns and hands that Bundle back.
            final Bundle result = super.toBundle(bundle);
            result.putString("request_qr_code_data", QRCodeData);
            result.putInt("request_qr_code_timeout", Timeout);
            return result;
        }

        @Override
        public String toLog() {
            final StringBuilder builder = new StringBuilder();
            builder.append(super.toLog());
            builder.append("\nQR Code data: ").append(QRCodeData);
            builder.append("\nTimeout: ").append(Timeout);
            return builder.toString();
        }

        @Override
        public String toString() {
            return super.toString()
                    + " " + QRCodeData + " " + Timeout;
        }

        /** Данные QR-кода */
        private String QRCodeData;
        /** Время отображения QR-кода */
        private int Timeout;
        /*
         * Данный конструктор используется для извлечения
         * данных из запроса на вывод QR-кода
         */
        Request(Bundle bundle) {
            // Rebuilds a request from a received Bundle through fromBundle.
            fromBundle(bundle);
        }

        @Override
        boolean checkArgs() {
            return true;
        }

        public String getQRCodeData() {
            return QRCodeData;
        }

        public int getTimeout() {
            return Timeout;
        }

        @Override
        int getType() {
            return 14;
        }

        public void setQRCodeData(String QRCodeData) {
            this.QRCodeData = QRCodeData;
        }

        public void setTimeout(int timeout) {
            Timeout = timeout;
        }
    }

    /**
     * Ответ на запрос на отображение кода на принимающем терминале
     */
    public static class Response extends TransResponse {
        public Response() {
        }

        @Override
        public String toLog() {
            final StringBuilder sb = new StringBuilder();
            sb.append(super.toLog());
            sb.append("\nRsp Code: ").append(rspCode);
            return sb.toString();
        }

        @Override
        public String toString() {
            return super.toString() + " " + rspCode;
        }

        /**
         * Set only by the Bundle constructor; a Response made with the no-arg constructor reports
         * 0.
         */
        private int rspCode;

        /*
         * Данный конструктор используется для извлечения
         * данных из ответа на запрос на вывод QR-кода
         */
        Response(Bundle bundle) {
            fromBundle(bundle);
            // The code is read after fromBundle into this class's own field, using the int
            // accessor to match an int entry.
            this.rspCode = IntentUtil.getIntExtra(bundle, "response_code");
        }

        @Override
        boolean checkArgs() {
            return true;
        }

        @Override
        public int getRspCode() {
            return rspCode;
        }

        @Override
        int getType() {
            // Same value as Request.getType.
            return 14;
        }

    }
    /*
     * Закрытый конструктор чтобы никто не мог ее использовать
     * (кроме как в рамках класса)
     */
    private SBPShowQRCodeMsg() {
        super();
    }
}
