// Stand-in for ru.galtatra.opensdk.ITransAPI of the Galtatra open SDK.
package ru.galtatra.opensdk;

import android.content.Intent;

/**
 * Starts transactions in the payment application and decodes its answers. doTrans returns false
 * when no installed application can run the request; the answer comes back to the calling
 * activity's onActivityResult and is decoded by onResult.
 */
public interface ITransAPI {

    boolean doTrans(BaseRequest request);

    TransResponse onResult(int requestCode, int resultCode, Intent data);
}
