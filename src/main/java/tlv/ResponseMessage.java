package tlv;

import java.util.ArrayList;
import java.util.List;

/**
 * A message read from a reader, as parsed by MessageField.parse.
 */
public class ResponseMessage {

    private final List<MessageField> fields = new ArrayList<>();

    void add(MessageField field) {
        fields.add(field);
    }

    /**
     * The first field with this tag, or null.
     */
    public MessageField getField(int tag) {
        for (MessageField field : fields) {
            if (field.getTag() == tag) {
                return field;
            }
        }
        return null;
    }

    public MessageField find(int tag) {
        return getField(tag);
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
