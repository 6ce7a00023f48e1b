package com.galvevik.sdk;

/**
 * Constants of the payment server API.
 */
abstract class APIClient {

    abstract static class Consts {

        abstract static class Payment {

            abstract static class ReSubmit {

                /**
                 * What identifies the transaction to resubmit: the terminal's RRN or the
                 * server's transaction id.
                 */
                enum BY {
                    RRN,
                    TRAN_ID
                }
            }
        }
    }
}
