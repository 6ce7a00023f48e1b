// Stands in for the app's backend server: reads the multipart/form-data bodies the app sends
// (password grant, picture and route sheet uploads).
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The parts of one multipart/form-data body, by field name. Each part keeps its bytes, its
 * file name and its own Content-Type.
 */
final class MultipartForm {

    /**
     * One form field: the raw bytes and, for a file part, its name and type.
     */
    static final class Part {
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private final Map<String, Part> parts = new LinkedHashMap<>();

    private MultipartForm() {
    }

    Part get(String name) {
        return parts.get(name);
    }

    String text(String name) {
        Part part = parts.get(name);
        return part != null ? part.text() : null;
    }

    /**
     * Splits body at the boundary named in contentType. A body that is not multipart gives an
     * empty form.
     */
    static MultipartForm parse(String contentType, byte[] body) {
        MultipartForm form = new MultipartForm();
        String boundary = boundaryOf(contentType);
        if (boundary == null) {
            return form;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // "--" right after the delimiter closes the body.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            // The CRLF before the next delimiter belongs to the delimiter, not to the data.
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            form.addPart(Arrays.copyOfRange(body, start, Math.max(start, end)));
            pos = next;
        }
        return form;
    }

    private void addPart(byte[] raw) {
        int split = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        String headers = split >= 0 ? new String(raw, 0, split, StandardCharsets.UTF_8) : "";
        byte[] data = split >= 0 ? Arrays.copyOfRange(raw, split + 4, raw.length) : raw;
        String name = null;
        String fileName = null;
        String type = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String header = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (header.equals("content-disposition")) {
                name = attribute(value, "name");
                fileName = attribute(value, "filename");
            } else if (header.equals("content-type")) {
                type = value;
            }
        }
        if (name != null) {
            parts.put(name, new Part(fileName, type, data));
        }
    }

    private static String boundaryOf(String contentType) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            return null;
        }
        return attribute(contentType, "boundary");
    }

    /**
     * Value of key in a header such as {@code form-data; name="file"; filename="a.jpg"}.
     */
    private static String attribute(String header, String key) {
        for (String piece : header.split(";")) {
            String item = piece.trim();
            if (item.toLowerCase(Locale.ROOT).startsWith(key + "=")) {
                String value = item.substring(key.length() + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int skipLineEnd(byte[] body, int pos) {
        if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') {
            return pos + 2;
        }
        return pos;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
