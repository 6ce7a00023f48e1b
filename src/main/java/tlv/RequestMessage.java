package tlv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A message to a reader: its fields in the order they were added.
 */
public class RequestMessage {

    private final List<MessageField> fields = new ArrayList<>();

    public RequestMessage addField(MessageField field) {
        fields.add(field);
        return this;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (MessageField field : fields) {
            byte[] bytes = field.toBytes();
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
