// Stand-in for ru.galtatra.opensdk.IProtocol of the Galtatra open SDK.
package ru.galtatra.opensdk;

import java.util.Set;

/**
 * A payment application the SDK can hand transactions to, with the command types it accepts.
 */
public interface IProtocol {

    String getName();

    Set<Integer> getSupportedOperations();
}
