package app.printer;

import java.io.Closeable;

public interface Printer extends Closeable {

    void updateDelayedPrint();

    /**
     * Отматываем ленту на отрез
     */
    void cutPaper();

    /**
     * Печать текста с QR-кодом
     */
    void printTextWithBarcode(String text, String barcode);

    /**
     * Принудительное выталкивание всех строк из буфера печати
     */
    void flush();

    /**
     * Получение ширины ленты принтера в символах
     */
    int getWidth();

    void printTextWithImage(String text, String image);

    void printText(String text);
}
