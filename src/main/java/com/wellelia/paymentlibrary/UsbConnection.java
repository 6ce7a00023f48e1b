/*
 * Links to a pinpad over USB and exposes bulk transfers as a byte stream each way. open() must run
 * first: it picks an interface, opens the device and claims that interface. Only after that do
 * openInput and openOutput work, and they throw while no connection is open. Both streams read the
 * shared connection field on each transfer, so after close() nulls it, pending reads return -1 and
 * writes throw.
 */
package com.wellelia.paymentlibrary;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Link to a pinpad over USB: the first interface with a bulk IN and a bulk OUT endpoint carries
 * the bytes both ways.
 */
class UsbConnection extends CardChannel {

    private static final int TIMEOUT_MS = 1000;

    private final UsbManager manager;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;

    UsbConnection(Context context, UsbManager manager, UsbDevice device) {
        super(context);
        this.manager = manager;
        this.device = device;
    }

    @Override
    void open() throws IOException {
        // The scan stops at the first interface that has both bulk directions; within that
        // interface a later bulk endpoint of the same direction replaces an earlier one. After
        // close(), usbInterface stays set, so a reopen skips the scan and reuses it.
        for (int i = 0; i < device.getInterfaceCount() && usbInterface == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            UsbEndpoint bulkIn = null;
            UsbEndpoint bulkOut = null;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                // Control, interrupt and isochronous endpoints are ignored.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        bulkIn = endpoint;
                    } else {
                        bulkOut = endpoint;
                    }
                }
            }
            if (bulkIn != null && bulkOut != null) {
                usbInterface = candidate;
                in = bulkIn;
                out = bulkOut;
            }
        }
        if (usbInterface == null) {
            throw new IOException("У пинпада нет подходящего USB интерфейса");
        }
        connection = manager.openDevice(device);
        // Passing true to claimInterface lets Android detach a kernel driver already bound to the
        // interface.
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            // close() tolerates a null connection, so it can run whichever of the two checks
            // failed.
            close();
            throw new IOException("Нет доступа к пинпаду по USB");
        }
    }

    @Override
    InputStream openInput() throws IOException {
        if (connection == null) {
            throw new IOException("Соединение не открыто");
        }
        return new InputStream() {
            // The buffer holds one packet, so each bulkTransfer refills it at most once.
            private final byte[] buffer = new byte[in.getMaxPacketSize()];
            private int length;
            private int position;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] target, int offset, int count) throws IOException {
                // A timeout or error leaves length at 0 and the loop polls again, so a read blocks
                // until data arrives. Only a closed connection ends it with -1. Example: a 64-byte
                // packet and a read of 10 returns 10; the next reads take the remaining 54 from
                // the buffer without a transfer.
                while (position >= length) {
                    // The field is read once into a local so that a close on another thread cannot
                    // null it between the check and the transfer.
                    UsbDeviceConnection current = connection;
                    if (current == null) {
                        return -1;
                    }
                    length = current.bulkTransfer(in, buffer, buffer.length, TIMEOUT_MS);
                    position = 0;
                    if (length < 0) {
                        length = 0;
                    }
                }
                int n = Math.min(count, length - position);
                System.arraycopy(buffer, position, target, offset, n);
                position += n;
                return n;
            }

            @Override
            public int available() {
                // Counts only bytes left in the current packet and never asks the device.
                return length - position;
            }
        };
    }

    @Override
    OutputStream openOutput() throws IOException {
        if (connection == null) {
            throw new IOException("Соединение не открыто");
        }
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] data, int offset, int length) throws IOException {
                // The bytes are copied to a fresh array because this bulkTransfer overload always
                // sends from index 0.
                byte[] chunk = new byte[length];
                System.arraycopy(data, offset, chunk, 0, length);
                UsbDeviceConnection current = connection;
                // A short transfer counts as failure, and nothing is resent.
                if (current == null || current.bulkTransfer(out, chunk, length, TIMEOUT_MS) != length) {
                    throw new IOException("Не удалось передать данные пинпаду");
                }
            }
        };
    }

    @Override
    void close() throws IOException {
        // Because connection is nulled afterwards, a second close does nothing.
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
            connection = null;
        }
    }
}
