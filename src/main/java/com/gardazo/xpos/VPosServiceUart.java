/*
 * Drives a serial port through a remote daemon service bound over Android IPC instead of opening a
 * device file directly. A singleton from getInstance binds the daemon, and open() then polls until
 * the binder arrives and calls openPort, recording progress in a static state shared by all
 * callers. Outgoing bytes go through the binder in write. Incoming bytes arrive asynchronously in
 * the callback's read method and are appended to a static 2048-byte receive buffer. read2 polls
 * that buffer with one of three framing parsers, and it returns data only after write has
 * succeeded, so each read2 must follow its write.
 */
package com.gardazo.xpos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.gardazo.sp.SpManager;
import com.gardazo.sp.SpCallback.UartCallback;
import com.gardazo.xpos.utils.DeviceModelUtils;

import java.util.Arrays;
import java.util.List;

public final class VPosServiceUart extends Vpos {
    /**
     * Shared by all instances: the daemon callback appends to it, the three readers parse it, and
     * trimReceiveBuffer drops consumed frames from its front.
     */
    private static final byte[] receiveBuffer = new byte[2048];
    /**
     * Count of valid bytes at the start of receiveBuffer. It is volatile because the binder
     * callback thread writes it while the reader loops poll it.
     */
    private static volatile int receivedLength = 0;
    /**
     * Static so every holder of the singleton sees the same port state; the disconnect and status
     * callbacks also change it.
     */
    private static volatile UartServiceState uartState = UartServiceState.CLOSED;
    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built object.
     */
    private static volatile VPosServiceUart instance;

    public SerialPort serialPort = null;
    private String devicePath = "/dev/ttyS1";
    private SpManager ispManager;
    private boolean demoMode;
    private String packageName;
    private int userType;
    private Context context;
    private String usedPackageName;
    private String expectedHex;



    /**
     * Delivers the daemon binder asynchronously after bindSpDaemon. On disconnect it clears the
     * proxy and marks the port CLOSED, so the next open() rebinds and waits again.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(android.content.ComponentName name, IBinder service) {
            ispManager = SpManager.SpManagerStub.asInterface(service);
            Tip.d("ispManager onServiceConnected != null");
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName name) {
            ispManager = null;
            uartState = UartServiceState.CLOSED;
            Tip.d("ispManager onServiceDisconnected == null");
        }
    };

    /**
     * Passed to openPort; the daemon calls these methods on its own thread for status changes,
     * received bytes and update completion.
     */
    private UartCallback listener = new UartCallback() {
        @Override
        public void onUpdateSuccess() {
            Tip.d("ispManager updateSpSuccess");
            // After the daemon finishes an update, the binding and the port are set up again from
            // scratch.
            bindSpDaemon();
            openIspManager();
        }

        @Override
        public void onStatusChanged(final int status) {
            Tip.d("VServiceUart status:" + status);
            // For "com.gardazo.new" only status 1 counts as connected, for every other package
            // only status 3. Any other status marks the port BUSY and reports a disconnect.
            boolean notConnected = !("com.gardazo.new".equals(packageName) ? status == 1
                    : status == 3);
            Tip.d("VServiceUart status:" + notConnected);
            if (notConnected) {
                // BUSY, unlike OPENING or OPENED, does not make open() return early, so the next
                // open() tries openPort again.
                uartState = UartServiceState.BUSY;
                MPOSService deviceEventListener = posService;
                if (deviceEventListener != null) {
                    deviceEventListener.handleQposDisconnected();
                }

            }
        }

        @Override
        public void read(byte[] bytes) {
            // Scratch copy capped at 1024 bytes: a larger chunk is dropped even if receiveBuffer
            // still has room.
            byte[] data = new byte[1024];
            String byteArrayToHexString = Util.byteArray2Hex(bytes);
            if (byteArrayToHexString == null) {
                Tip.e("read normal uart service null");
                return;
            }
            if (!byteArrayToHexString.isEmpty()) {
                Tip.d("read normal uart service= " + byteArrayToHexString);
            }
            int length = bytes.length;
            // Locks the instance, which is the same monitor as the synchronized trimReceiveBuffer,
            // so an append and a trim never interleave.
            if (length > 0) synchronized (VPosServiceUart.this) {
                int offset = receivedLength;
                // Example: with 2000 bytes buffered, a 100-byte chunk exceeds the remaining 48
                // bytes and is discarded whole rather than truncated.
                if (length > data.length || length > receiveBuffer.length - offset) {
                    Tip.e("read normal uart service: data exceeds receive buffer, length=" + length + ", received=" + offset);
                    return;
                }
                System.arraycopy(bytes, 0, data, 0, length);
                // When the buffer is empty, a chunk whose first byte is 0x00 is ignored. Once
                // anything is buffered, every chunk is appended.
                if (offset != 0 || data[0] != 0x00) {
                    System.arraycopy(data, 0, receiveBuffer, offset, length);
                    receivedLength = offset + length;
                    // After a checkHex call has set a pattern, each append compares the whole
                    // buffer, as upper-case hex, with that pattern. It matches only when the
                    // buffer holds exactly those bytes.
                    if (!TextUtils.isEmpty(expectedHex)) {
                        String byteArrayToHexString1 = Util.byteArray2Hex(receiveBuffer, receivedLength);
                        hexMatched = byteArrayToHexString1.equals(expectedHex.toUpperCase());
                    }

                }
            }
        }

        @Override
        public boolean isToUpdate() {
            // Returns the inverse of the service's forced-CVM flag, and returns false when no
            // service is attached.
            if (null != posService) {
                Tip.d("ServiceUart isToUpdate" + posService.isForceCvmFlag());
                return !posService.isForceCvmFlag();
            } else {
                Tip.d("ServiceUart listener == null");
                return false;
            }
        }
    };

    private VPosServiceUart() {
    }

    private boolean hexMatched = false;

    /**
     * The bind result comes later through serviceConnection, so ispManager may still be null when
     * this returns. That is why openIspManager polls for it.
     */
    private void bindSpDaemon() {
        if (this.context == null) {
            Tip.e("initService; mContext is null");
            return;
        }
        Intent i = new Intent();
        i.setAction("android.intent.action.REMOTE_SERVICE");
        i.setPackage("com.gardazo.spdaemon");
        Tip.d("start initService");
        try {
            this.context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Tip.e("initService; SecurityException e=" + e.toString());
        }
    }
    /**
     * When true and not in update mode, read2 uses readFlashResponse instead of the framed normal
     * reader.
     */
    boolean flashReadMode= false;
    /**
     * Sleeps 50 ms per pass until the binder arrives. The counter runs 0 to 100, so it gives up
     * with CLOSED after 101 sleeps (about 5 s). Once bound, it returns OPENED if openPort returned
     * 0, or returned 1 with user type 1. Any other return value yields BUSY and records the holder
     * package, and any exception yields CLOSED.
     */
    private UartServiceState openIspManager() {
        boolean demoModel = false;
        int i = 0;
        while (true) {
            if (ispManager != null) {
                Tip.d("ispManager  != null");
                try {
                    if (this.context != null && TextUtils.isEmpty(packageName)) {
                        packageName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).packageName;
                    }
                    Tip.d("ispManager  packageName:" + packageName);
                    // userType is 1 for "com.gardazo.new", 2 for settings, 5 when demo mode was
                    // requested, and 3 otherwise.
                    userType = 3;
                    if ("com.gardazo.new".equals(packageName)) {
                        userType = 1;
                    } else if ("com.android.settings".equals(packageName)) {
                        userType = 2;
                    } else if (demoMode) {
                        userType = 5;
                    }
                    // Demo mode is consumed by one attempt, so later opens use type 3 unless
                    // setDemoMode is called again.
                    demoMode = false;

                    // Example: for a demo request from an ordinary package, userType is 5, and a
                    // return of 1 gives BUSY because the 1-is-success case applies only to type 1.
                    int start = ispManager.openPort(userType, packageName, listener);
                    if (userType == 1 && start == 1) {
                        demoModel = true;
                    }
                    Tip.d("ispManager userType=" + userType + ", start:" + start + ",isDemo:" + demoModel);
                    if (demoModel || start == 0) {
                        break;
                    } else {
                        Tip.d("The port is occupied.");
                        usedPackageName = ispManager.getUsedPackage();
                        Tip.d("ispManager currentUsedPackageName:" + usedPackageName);
                        return UartServiceState.BUSY;
                    }

                } catch (Exception e) {
                    return UartServiceState.CLOSED;
                }
            } else {
                // wait for the service connection
                sleepInterrupted(50L);
                Tip.d("ispManager == null:" + i);
                int i2 = i + 1;
                if (i >= 100 && ispManager == null) {
                    Tip.d("ispManager2  == null");
                    return UartServiceState.CLOSED;
                }
                i = i2;
            }
        }
        return UartServiceState.OPENED;
    }


    /**
     * Used only to space out the progress log in readFlashResponse.
     */
    private int readCounter;

    /**
     * Polls the buffer every 1 ms for a frame whose first byte is 0x4d. It returns a copy once the
     * length matches exactly; with a second header right after the first frame, it waits for that
     * frame too and returns both frames together. It returns empty if the first byte differs, if
     * extra bytes follow without a header, if isNeedQuit reports true, or if no write has
     * completed.
     */
    private byte[] readNormalResponse() {
        Tip.d("readNormalResponse start");
        byte[] point = new byte[0];
        try {
            if (!isWriteDone() && !writing) {
                Tip.e("retutn ==");
                return point;
            }
            int i2 = 0;
            while (true) {
                int i = receivedLength;
                if (i > 0 && i != i2) {
                    byte[] snapshot = new byte[i];
                    System.arraycopy(receiveBuffer, 0, snapshot, 0, i);
                }

                if (i > 3) {

                    byte[] bArr2 = receiveBuffer;
                    if (bArr2[0] != 0x4d) {
                        // The result is still empty here, so a buffer with a foreign first byte
                        // yields an empty response.
                        break;
                    }
                    // frame length = 'M' + 2 length bytes + payload + check byte
                    int i3 = (bArr2[2] & 0xFF) + (bArr2[1] * 256) + 4;
                    hasNextFrame = false;
                    // Example: bytes 4d 00 05 followed by six more give 5 + 0 + 4 = 9, so nine
                    // buffered bytes are returned as one frame.
                    if (i3 == i) {


                        Tip.i("need read len");
                        point = new byte[i];
                        System.arraycopy(bArr2, 0, point, 0, i);
                        break;
                    } else if (i3 < i) {
                        Tip.w("收到的数据比需求多" + i3 + " len = " + i);
                        byte[] bArr3 = receiveBuffer;
                        if (bArr3[i3] == 0x4d) {
                            Tip.w(i3 + " len = " + i);
                            frameFlag = true;
                            hasNextFrame = true;
                            // The second frame's size uses only its low length byte. Example: a
                            // first frame of 9 bytes, 15 buffered, and a second low length of 3
                            // need 7 bytes after the first frame, while only 6 are present, so the
                            // loop keeps waiting.
                            if (Util.byteToInt(bArr3[i3 + 2]) + 4 > i - i3) {
                                // the following frame is not complete yet, keep reading
                                i2 = i;
                                if (isNeedQuit()) {
                                    Tip.w("uart read >> isNeedQuit");
                                    return new byte[0];
                                }
                                Thread.sleep(1L);
                                continue;
                            } else {
                                point = new byte[i];
                                System.arraycopy(receiveBuffer, 0, point, 0, i);
                            }

                        }
                        break;

                    }

                }
                // With fewer than 4 bytes, or a first frame not yet complete, the loop records the
                // count and sleeps 1 ms before checking again.
                i2 = i;
                if (!isNeedQuit()) {
                    Thread.sleep(1L);
                } else {
                    Tip.w("uart read >> isNeedQuit");
                    byte[] point1 = new byte[0];
                    return point1;
                }
            }
        } catch (Exception e) {
            point = new byte[0];
        }
        Tip.w("read normal uart read= " + Util.byteArray2Hex(point));
        return point;
    }


    /**
     * Returns whatever is buffered once at least 3 bytes have arrived, with no framing or check
     * byte. The extra 2 ms sleep gives a trailing chunk time to land. The loop sleeps 0 ms per
     * pass, and only isNeedQuit ends the wait early.
     */
    private byte[] readFlashResponse() {
        byte[] bArr = new byte[0];
        try {
            if (!isWriteDone() && !writing) {
                return bArr;
            }
            while (true) {
                sleepMillis(0);
                if (receivedLength >= 3) {
                    sleepMillis(2);
                    byte[] data = new byte[receivedLength];
                    System.arraycopy(receiveBuffer, 0, data, 0, receivedLength);
                    Tip.d("Read: " + Util.byteArray2Hex(data));
                    return data;
                }
                readCounter++;
                // Fires first when the counter reaches 5000, then resets, so the progress log
                // appears once per 5000 empty passes.
                if (readCounter / 2500 == 2) {
                    readCounter = 0;
                    Log.d("pos", "readFlashReadResponse> readFlashReadResponse>运行中");
                }
                if (isNeedQuit()) {
                    Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    byte[] bytes = new byte[0];
                    return bytes;
                }


            }
        } catch (Exception e) {
            bArr = new byte[0];
            Tip.w("Read:" + Util.byteArray2Hex(bArr));
        }
        return bArr;
    }

    /**
     * Set true only at the end of a successful write and cleared at the start of each write. The
     * readers return empty while it is false and the write is not done.
     */
    private boolean writing = false;
    /**
     * Set by write and cleared by read2. While it is true, trimReceiveBuffer clears the buffer
     * instead of keeping a following frame.
     */
    private boolean frameFlag = false;


    /**
     * Launches the daemon's activity by explicit component, and does nothing without a context.
     */
    private void startTransparentActivity() {
        if (this.context == null) {
            Tip.e("startActivityMethod; mContext is null");
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.gardazo.spdaemon", "com.gardazo.spdaemon.TransparentActivity"));
        this.context.startActivity(intent);
        Tip.d("start TransparentActivity");
    }

    public UartServiceState getUartState() {
        return uartState;
    }

    /**
     * Returns the shared static array itself, so callers see later appends and trims.
     */
    public byte[] getReceiveBuffer() {
        return receiveBuffer;
    }

    @Override
    protected boolean supportsUart() {
        return true;
    }

    protected void reset() {

    }

    /**
     * Blocks the calling thread while openIspManager polls, for up to about 5 s. If the state is
     * OPENING or OPENED it returns true at once; BUSY and CLOSED lead to a fresh attempt.
     */
    @Override
    public boolean open() {
        if (uartState == UartServiceState.OPENING || uartState == UartServiceState.OPENED) {
            Tip.i("ispManager the serial port has been opened");
            return true;
        }
        // Set before the blocking wait, so a concurrent open() during the wait returns true
        // without binding again.
        uartState = UartServiceState.OPENING;
        if (ispManager == null) {
            Tip.i("open ispManager:ispManager == null,initService");
            bindSpDaemon();
        }
        UartServiceState openState = openIspManager();
        switch (openState) {
            case OPENED:
                uartState = UartServiceState.OPENED;
                break;
            case BUSY:
                uartState = UartServiceState.BUSY;
                break;
            case CLOSED:
                uartState = UartServiceState.CLOSED;
                break;
            default:
                Tip.e("Unprocessed open uartState: " + uartState);
                break;
        }
        Tip.d("ispManager [VPosServiceUart] open uartState: " + uartState);
        return uartState == UartServiceState.OPENED;
    }

    /**
     * After closePort, asks the daemon which package still holds the port. If one does, the state
     * becomes BUSY, otherwise CLOSED. A RemoteException is swallowed, and the state is then
     * decided from the last known holder.
     */
    @Override
    public void close() {
        if (uartState == UartServiceState.CLOSING || uartState == UartServiceState.CLOSED) {
            Tip.w("[VPosServiceUart] closing or closed");
            return;
        }
        uartState = UartServiceState.CLOSING;
        setClosing(true);
        Tip.d("[VPosServiceUart] close");

        try {
            if (ispManager != null) {
                Tip.d("close; ispManager finish:" + userType);
                ispManager.closePort(userType, packageName);
                usedPackageName = ispManager.getUsedPackage();
            }
        } catch (RemoteException e) {
        }
        if (TextUtils.isEmpty(usedPackageName)) {
            uartState = UartServiceState.CLOSED;
            usedPackageName = "";
        } else {
            uartState = UartServiceState.BUSY;
        }
        Tip.d("[VPosServiceUart] close end, uartState=" + uartState);
    }

    @Override
    public void setFlashReadMode(boolean flashReadMode) {
        this.flashReadMode = flashReadMode;
    }


    /**
     * Resets the write and response flags and clears the buffer first, so bytes left from an
     * earlier exchange do not precede the reply. The path is chosen by device type and model.
     * writing and writeDone become true only if the bytes went out; a disconnect report or an
     * exception leaves them false, and the next read2 returns empty.
     */
    @Override
    public void write(byte[] buffer) {
        Tip.d("Write normal uart = " + Util.byteArray2Hex(buffer));
        Tip.d("Write isUpdate=" + isUpdate() + ", byte length=" + buffer.length);
        writing = false;
        frameFlag = true;
        setWriteDone(false);
        setResponseReceived(false);
        // Called after frameFlag is set true, so this call always takes the clearing branch.
        trimReceiveBuffer();
        try {
            if (null != posService && DeviceModelUtils.isUartModel()) {
                if (!"D60".equalsIgnoreCase(Build.MODEL) && !Build.MODEL.equalsIgnoreCase("MP600") && !Build.MODEL.equalsIgnoreCase("M60F")) {
                    if (isUpdate() && ispManager != null) {
                        Tip.d("Write array  normal uart start");
                        ispManager.writeBytes(buffer);
                        ispManager.flush();
                        Tip.d("Write array normal uart end");
                    } else if (!isUpdate() && ispManager != null && uartState == UartServiceState.OPENED) {
                        Tip.d("Write normal uart start");
                        ispManager.writeBytes(buffer, 0, buffer.length);
                        ispManager.flush();
                        Tip.d("Write normal uart end");
                    } else {
                        posService.handleQposDisconnected();
                        return;
                    }
                } else if (ispManager != null) {
                    // these models expect a fixed 2048-byte block padded with 0xFF
                    Tip.d("Write data start");
                    byte[] temp = new byte[2048];
                    Arrays.fill(temp, (byte) 0xFF);
                    // Example: a 10-byte command is sent as 2048 bytes, with bytes 10 to 2047 set
                    // to 0xFF. A command longer than 2048 bytes throws here, and the exception is
                    // caught and logged below.
                    System.arraycopy(buffer, 0, temp, 0, buffer.length);
                    ispManager.writeBytes(temp, 0, temp.length);
                    ispManager.flush();
                    Tip.d("Write data end");
                } else {
                    posService.handleQposDisconnected();
                    return;
                }
            } else if (ispManager != null) {
                ispManager.writeBytes(buffer, 0, buffer.length);
            } else {
                posService.handleQposDisconnected();
                return;
            }
            retryCount = 0;
            writing = true;
            setWriteDone(true);
        } catch (Exception e) {
            Tip.d("write IOException:" + e.toString());
        }
    }

    /**
     * Clears the frame flags, then chooses a parser: update mode takes priority over flash-read
     * mode, and the framed normal reader is the fallback.
     */
    @Override
    public byte[] read2() {
        Tip.d("[VPosServiceUart] read");
        frameFlag = false;
        hasNextFrame = false;
        try {
            if (isUpdate()) {
                Tip.d("Read uart:readUpdateResponse");
                return readUpdateResponse();
            } else if (flashReadMode) {
                Tip.d("Read uart:readFlashReadResponse");
                return readFlashResponse();
            } else {
                Tip.d("Read uart: readNormalResponse");
                return readNormalResponse();
            }
        } catch (Exception e) {
            Tip.w("read() uart exception = " + e.toString());
            return new byte[0];
        }

    }

    /**
     * Expects a 0x44 0x50 header, a payload length taken from bytes 4 and 5, and a 12-byte
     * overhead, with an XOR check byte at index 11. It returns empty on a wrong header or a check
     * mismatch, or when isNeedQuit reports true. With 1 to 5 bytes buffered, it spins through
     * continue without sleeping.
     */
    private byte[] readUpdateResponse() {
        byte[] bArr = new byte[0];
        int i = 0;
        try {
            if (!writing) {
                Tip.d("Read:!isWrite");
                return bArr;
            }
            byte[] bArr2 = new byte[2];
            while (true) {
                int i2 = receivedLength;
                if (isNeedQuit()) {
                    return new byte[0];
                }
                if (i2 != 0) {
                    if (i2 < 6) {
                        continue;
                    } else {
                        byte[] bArr3 = receiveBuffer;
                        Tip.d("head[0]  == " + ((int) bArr3[0]));
                        if (bArr3[0] != 0x44) {
                            Tip.d("head[0] != 'D'");
                            byte[] bArr4 = new byte[0];
                            return bArr4;
                        } else if (bArr3[1] != 0x50) {
                            Tip.d("head[1] != 'P'");
                            byte[] bArr5 = new byte[0];
                            return bArr5;
                        } else {
                            // payload length is stored in bytes 4..5
                            for (int i3 = 0; i3 < 2; i3++) {
                                if (isNeedQuit()) {
                                    byte[] bArr6 = new byte[0];
                                    return bArr6;
                                }
                                bArr2[i3] = bArr3[i3 + 4];
                            }
                            i = Util.byteArrayToInt(bArr2);
                        }
                    }
                }
                // With a payload length of 0, a frame of exactly 12 bytes is accepted. Example: a
                // length of 4 needs exactly 16 buffered bytes, and the XOR of the 15 bytes other
                // than index 11 must equal byte 11.
                if (i2 >= 13 || i == 0) {
                    int i4 = i + 12;
                    if (i2 == i4) {
                        bArr = new byte[i4];
                        System.arraycopy(receiveBuffer, 0, bArr, 0, i4);
                        Tip.d("Read: " + Util.byteArray2Hex(bArr));
                        // XOR of all bytes except the check byte at index 11
                        byte b = 0;
                        for (int i5 = 0; i5 < i4; i5++) {
                            if (i5 != 11) {
                                b = (byte) (b ^ bArr[i5]);
                            }
                        }
                        Tip.d("crc: " + ((int) b) + ", check: " + ((int) bArr[11]));
                        if (b == bArr[11]) {
                            return bArr;
                        }
                        Tip.d("-------crc error------------- " + ((int) b));
                        return new byte[0];
                    }
                }
            }
        } catch (Exception e) {
            Tip.e("Read:" + e.toString());
            return new byte[0];
        }
    }


    /**
     * Swallows the interrupt, so callers keep looping after an interrupt.
     */
    private void sleepMillis(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Reports whether the sleep threw; openIspManager ignores the result and keeps counting.
     */
    private boolean sleepInterrupted(long ms) {
        try {
            Thread.sleep(ms);
            return false;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Stores the pattern and returns the flag computed by earlier callback appends. The new
     * pattern affects only chunks that arrive after this call.
     */
    @Override
    public boolean checkHex(String hex) {
        expectedHex = hex;
        return hexMatched;
    }

    /**
     * Closes the port before unbinding, because closePort needs the live binder.
     */
    @Override
    protected void releaseService() {
        close();
        if (context != null) {
            context.unbindService(serviceConnection);
        }

    }

    private volatile int retryCount = 0;

    /**
     * Works on the hex string, two characters per byte. Characters 4 to 5 are byte 2, the low
     * length byte, so one frame spans len + 8 characters. Example: a low length of 5 gives an
     * 18-character (9-byte) frame. With 15 bytes buffered and frameFlag false, everything after
     * character 18 of the whole 2048-byte buffer is copied to the front. The new count is the next
     * frame's low length byte plus 4.
     */
    @Override
    protected synchronized void trimReceiveBuffer() {
        byte[] out = receiveBuffer;
        String lenstr = Util.byteArray2Hex(out).substring(4, 6);
        int len = Integer.valueOf(lenstr, 16) * 2;

        // keep only the bytes following the first frame, unless a multi-frame read is in progress
        if ((receivedLength * 2) > (len + 8) && !frameFlag) {
            int all_len = receivedLength * 2;
            int fra_len = all_len - len - 8;
            fra_len = all_len - fra_len;
            String s = Util.byteArray2Hex(out).substring(fra_len);
            byte[] temp = Util.HexStringToByteArray(s);
            System.arraycopy(temp, 0, out, 0, temp.length);
            receivedLength = Integer.valueOf(Util.byteArray2Hex(out).substring(4, 6), 16) + 4;
        } else {
            // Zeroing the first four bytes removes a stale header, so the readers cannot mistake
            // old bytes for a new frame.
            receivedLength = 0;
            for (int i = 0; i < 4; i++) {
                receiveBuffer[i] = 0x00;
            }
        }
    }

    /**
     * Creates one shared instance and replaces its context on every call. It binds again when no
     * binder exists yet, or when the daemon is not found as an unmodified system package.
     */
    static VPosServiceUart getInstance(Context context) {
        if (null == instance) {
            synchronized (VPosServiceUart.class) {
                if (null == instance) {
                    instance = new VPosServiceUart();
                }
            }
        }
        instance.context = context;
        boolean systemPackageInstalled = isSystemPackageInstalled(context, "com.gardazo.spdaemon");
        if (instance.ispManager == null || !systemPackageInstalled) {
            instance.bindSpDaemon();
        }
        return instance;
    }

    /**
     * Scans every installed package. It accepts one only if it has the system flag, lacks the
     * updated-system flag and has bit 0x200000 clear. It returns false when no matching package is
     * found.
     */
    private static boolean isSystemPackageInstalled(Context context, String packageName) {
        boolean isSystemPackage = false;
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : installedPackages) {
            int flags = packageInfo.applicationInfo.flags;
            if ((flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
                    && (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != ApplicationInfo.FLAG_UPDATED_SYSTEM_APP
                    && (flags & 0x200000) == 0) {
                if (packageInfo.packageName.equals(packageName)) {
                    isSystemPackage = true;
                    break;
                }
            }
        }
        return isSystemPackage;
    }

    @Override
    protected void setDevicePath(String devicePath) {
        Tip.w("VPosServiceUart setBluetoothAddress +++ " + devicePath);
        this.devicePath = devicePath;
    }

    @Override
    protected String getDevicePath() {
        Tip.w("VPosServiceUart getBluetoothAddress +++");
        return devicePath;
    }

    protected boolean isDemoMode() {
        return demoMode;
    }

    /**
     * Read by openIspManager on the next open to choose user type 5, then cleared there.
     */
    protected void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }

    /**
     * Set after a BUSY open or a close from the daemon's report; it stays null until one of those
     * happens.
     */
    @Override
    public String getUsedPackageName() {
        return usedPackageName;
    }

    /**
     * BUSY means another package holds the port; open() retries from BUSY or CLOSED but not from
     * OPENING or OPENED.
     */
    public enum UartServiceState {
        OPENING, OPENED, CLOSING, CLOSED, BUSY
    }

}
