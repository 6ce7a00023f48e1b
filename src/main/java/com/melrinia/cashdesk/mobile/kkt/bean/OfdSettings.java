package com.melrinia.cashdesk.mobile.kkt.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection settings of the fiscal data operator (OFD) stored in a fiscal register: operator
 * name and tax id, host and port, DNS, the register's channel to the operator and two intervals.
 * Values a device does not keep stay null or 0.
 */
public class OfdSettings {

    /**
     * Channel the register uses to reach the operator.
     */
    public enum ConnectionType {
        EOU, GSM, EORS, WI_FI, ETHERNET
    }

    /**
     * Known fiscal data operators with the server host, its IP address and port that a register
     * is set to for each. "Другой" stands for an operator entered by hand and has no server.
     */
    public static class OperatorOfdMap {

        private static final String OTHER = "Другой";

        private static final String[][] operators = {
                // name, host, ip, port
                {"Первый ОФД", "k-server.1-ofd.ru", "91.107.67.212", "7777"},
                {"Такском", "f1.taxcom.ru", "185.170.204.91", "7777"},
                {"Платформа ОФД", "ofdp.platformaofd.ru", "185.170.204.85", "21101"},
                {"ОФД.ру", "connect.ofd.ru", "91.239.5.68", "7779"},
                {"Контур.ОФД", "ofd.kontur.ru", "46.17.204.15", "7777"},
                {"Яндекс.ОФД", "kkt.ofd.yandex.net", "185.32.186.30", "12345"},
                {"СБИС ОФД", "kkt.sbis.ru", "91.213.144.29", "7777"},
                {OTHER, "", "", "0"}
        };

        /**
         * Operator names in the order offered to the user, "Другой" last.
         */
        public static final List<String> ofdNames = new ArrayList<>();

        static {
            for (String[] operator : operators) {
                ofdNames.add(operator[0]);
            }
        }

        private static String[] findByName(String name) {
            for (String[] operator : operators) {
                if (operator[0].equals(name))
                    return operator;
            }
            return null;
        }

        /**
         * An unknown name gives null.
         */
        public static String getHostByName(String name) {
            String[] operator = findByName(name);
            return operator == null ? null : operator[1];
        }

        public static String getIpByName(String name) {
            String[] operator = findByName(name);
            return operator == null ? null : operator[2];
        }

        /**
         * An unknown name gives 0.
         */
        public static int getPortByName(String name) {
            String[] operator = findByName(name);
            return operator == null ? 0 : Integer.parseInt(operator[3]);
        }

        /**
         * The operator whose server host equals the given one, ignoring case; any other host,
         * including an empty one, belongs to "Другой".
         */
        public static String findNameOfdByHost(String host) {
            for (String[] operator : operators) {
                if (!operator[1].isEmpty() && operator[1].equalsIgnoreCase(host))
                    return operator[0];
            }
            return OTHER;
        }

        /**
         * The operator whose server address equals the given one; any other address belongs to
         * "Другой".
         */
        public static String findNameOfdByIp(String ip) {
            for (String[] operator : operators) {
                if (!operator[2].isEmpty() && operator[2].equals(ip))
                    return operator[0];
            }
            return OTHER;
        }
    }

    private String name;

    private String inn;

    private String host;

    private int port;

    private String dns;

    private ConnectionType connectionType;

    private int intervalWaitingOfdTime;

    private int intervalRequestingFn;

    public OfdSettings(String host, int port, String dns, ConnectionType connectionType,
                       int intervalWaitingOfdTime, int intervalRequestingFn, String name) {
        this.host = host;
        this.port = port;
        this.dns = dns;
        this.connectionType = connectionType;
        this.intervalWaitingOfdTime = intervalWaitingOfdTime;
        this.intervalRequestingFn = intervalRequestingFn;
        this.name = name;
    }

    public OfdSettings(String name, String inn, String host, int port) {
        this.name = name;
        this.inn = inn;
        this.host = host;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public String getInn() {
        return inn;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getDns() {
        return dns;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public int getIntervalWaitingOfdTime() {
        return intervalWaitingOfdTime;
    }

    public int getIntervalRequestingFn() {
        return intervalRequestingFn;
    }
}
