package tlv;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;

import devices.Hex;

/**
 * One tag-length-value field of a reader message. The encoding is BER-like:
 * <ul>
 * <li>tag: the tag number in as few big-endian bytes as it needs, e.g. 0x81 or 0x5F 0x00; when
 * parsing, a first byte whose low five bits are all set is followed by more tag bytes, each but
 * the last having its high bit set;</li>
 * <li>length: one byte below 0x80, otherwise 0x81 or 0x82 followed by one or two length bytes;</li>
 * <li>value: text in cp1251; numbers, amounts (in minor units) and date-times
 * (yyyyMMddHHmmss) as decimal text; or raw bytes.</li>
 * </ul>
 * getValue gives the value bytes as hexadecimal text, as EMV data is usually read.
 */
public class MessageField {

    static final Charset TEXT_CHARSET = Charset.forName("cp1251");

    private final int tag;
    private byte[] value = new byte[0];

    public MessageField(int tag) {
        this.tag = tag;
    }

    /**
     * Reads the fields of a whole message, in order. A truncated field throws
     * IllegalArgumentException.
     */
    public static ResponseMessage parse(byte[] data) {
        ResponseMessage message = new ResponseMessage();
        int pos = 0;
        while (data != null && pos < data.length) {
            int first = data[pos++] & 0xFF;
            int tag = first;
            if ((first & 0x1F) == 0x1F) {
                int next;
                do {
                    if (pos >= data.length) {
                        throw new IllegalArgumentException("truncated tag");
                    }
                    next = data[pos++] & 0xFF;
                    tag = (tag << 8) | next;
                } while ((next & 0x80) != 0);
            }
            if (pos >= data.length) {
                throw new IllegalArgumentException("missing length of tag " + Integer.toHexString(tag));
            }
            int length = data[pos++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int i = 0; i < count; i++) {
                    if (pos >= data.length) {
                        throw new IllegalArgumentException("truncated length of tag " + Integer.toHexString(tag));
                    }
                    length = (length << 8) | (data[pos++] & 0xFF);
                }
            }
            if (pos + length > data.length) {
                throw new IllegalArgumentException("truncated value of tag " + Integer.toHexString(tag));
            }
            byte[] value = new byte[length];
            System.arraycopy(data, pos, value, 0, length);
            pos += length;
            message.add(new MessageField(tag).setBytes(value));
        }
        return message;
    }

    public int getTag() {
        return tag;
    }

    public MessageField setBytes(byte[] value) {
        this.value = value == null ? new byte[0] : value;
        return this;
    }

    public MessageField setText(String text) {
        return setBytes(text == null ? null : text.getBytes(TEXT_CHARSET));
    }

    public MessageField setLong(long number) {
        return setText(String.valueOf(number));
    }

    public MessageField setDateTime(String dateTime) {
        return setText(dateTime);
    }

    /**
     * Stores the amount in minor units, e.g. 12.34 as "1234".
     */
    public MessageField setAmount(BigDecimal amount) {
        return setText(amount == null ? null : amount.movePointRight(2).setScale(0, RoundingMode.DOWN).toPlainString());
    }

    public byte[] getBytes() {
        return value;
    }

    public String getText() {
        return new String(value, TEXT_CHARSET);
    }

    public String getValue() {
        return Hex.encode(value);
    }

    byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFFFFFF) {
            out.write(tag >>> 24);
        }
        if (tag > 0xFFFF) {
            out.write((tag >>> 16) & 0xFF);
        }
        if (tag > 0xFF) {
            out.write((tag >>> 8) & 0xFF);
        }
        out.write(tag & 0xFF);
        if (value.length < 0x80) {
            out.write(value.length);
        } else if (value.length <= 0xFF) {
            out.write(0x81);
            out.write(value.length);
        } else {
            out.write(0x82);
            out.write((value.length >>> 8) & 0xFF);
            out.write(value.length & 0xFF);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return Integer.toHexString(tag).toUpperCase() + "=" + getValue();
    }
}
