package com.wellelia.paymentlibrary;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte link to the pinpad (Bluetooth or USB): opened, then read and written through its
 * streams, then closed.
 */
abstract class CardChannel {

    private final Context context;

    CardChannel(Context context) {
        this.context = context;
    }

    Context getContext() {
        return context;
    }

    abstract void open() throws IOException;

    abstract InputStream openInput() throws IOException;

    abstract OutputStream openOutput() throws IOException;

    abstract void close() throws IOException;
}
