/*
 * Lays out fixed-width receipt text in one StringBuilder. Each add method appends lines padded
 * with spaces to exactly width characters plus a newline; longer text wraps onto following lines.
 * The methods return this so calls can be chained, and build returns the accumulated text.
 */
package app.printer;

public class ReceiptBuilder {
    private int width;
    private StringBuilder buffer;

    public ReceiptBuilder(int width) {
        this.width = width;
        this.buffer = new StringBuilder();
    }

    /**
     * Returns an empty string for zero or negative counts, so callers can pass a computed gap
     * without checking it.
     */
    private String repeat(String s, int count){
        if(count <= 0){
            return "";
        }
        StringBuilder resultStr = new StringBuilder();
        for (int i = 0; i < count; i++) {
            resultStr.append(s);
        }
        return resultStr.toString();
    }

    public String build(){
        return buffer.toString();
    }

    /**
     * With width 32 and "TOTAL" (5 chars), 13 spaces go left and 14 go right, so an odd gap puts
     * the extra space on the right. Longer text emits full-width chunks and centers only the final
     * remainder.
     */
    public ReceiptBuilder addCenteredLine(String line){
        if(line.length() == width){
            addLine(line);
        }
        else if(line.length() > width){
            addLine(line.substring(0, width));
            addCenteredLine(line.substring(width));
        }
        else {
            int leftSpaces = (width - line.length()) / 2;
            int rightSpaces = width - leftSpaces - line.length();
            addLine(repeat(" ", leftSpaces) + line + repeat(" ", rightSpaces));
        }
        return this;
    }

    public ReceiptBuilder addNewLines(int count){
        for (int i = 0; i < count; i++) {
            buffer.append("\n");
        }
        return this;
    }

    public ReceiptBuilder addLineFilledWith(String s){
        // Integer division drops the remainder: with width 32, "-=" repeats 16 times but "abc"
        // repeats 10 times, giving 30 chars with no padding. An empty s causes division by zero.
        int repetitions = width / s.length();
        buffer
                .append(repeat(s, repetitions))
                .append("\n");
        return this;
    }

    public ReceiptBuilder addFormattedLine(String format, String... args){
        // The cast spreads args as the varargs array instead of passing it as a single format
        // argument.
        return addLine(String.format(format, (Object[])args));
    }

    /**
     * Text longer than width is cut into width-sized chunks recursively, and only the last chunk
     * is padded; 40 chars at width 32 become 32, then 8 plus 24 spaces.
     */
    public ReceiptBuilder addLine(String line){
        if(line.length() > width){
            buffer.append(line, 0, width).append("\n");
            addLine(line.substring(width));
        }
        else if(line.length() == width){
            buffer.append(line).append("\n");
        }
        else {
            buffer.append(line)
                    .append(repeat(" ", width - line.length()))
                    .append("\n");
        }

        return this;
    }

    //if it is not possible to write the line, the text will be written in a few lines
    public ReceiptBuilder addLeftRight(String left, String right){
        // With width 32, "Cash" and "10.00" get 23 spaces between them. If together they exceed
        // width, left goes on its own line(s) and right is right-aligned below it.
        if(left.length() + right.length() < width){
            addLine(left + repeat(" ", width - right.length() - left.length()) + right);
        }
        else if(left.length() + right.length() == width){
            addLine(left + right);
        }
        else {
            addLine(left);
            addRightAlignedLine(right);
        }

        return this;
    }

    //if it is not possible to write the line, the text will be written in a few lines
    public ReceiptBuilder addRightAlignedLine(String line){
        // Overlong text emits full-width chunks first, then right-aligns the remainder. At width
        // 10, a 25-char line gives two 10-char lines, then 5 spaces and 5 chars.
        if(line.length() > width){
            buffer
                    .append(line.substring(0, width))
                    .append("\n");
            addRightAlignedLine(line.substring(width));
        }
        else {
            addLine(repeat(" ", width - line.length()) + line);
        }

        return this;
    }
}
