// Stand-in for the pinpad SDK's TLV helpers (tlv.TlvTagId): a BER tag written as hex text.
package tlv;

/**
 * A tag given as hex text such as "9F06" or "E1".
 */
public class TlvTagId {

    private final int value;

    public TlvTagId(String hexId) {
        this.value = Integer.parseInt(hexId.trim(), 16);
    }

    TlvTagId(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
