// Stand-in for the PayMe PMCore SDK (ru.elsatra.PMCore): listener of reader firmware updates.
package ru.elsatra.PMCore.Update;

/**
 * Receives reader firmware update progress. The stand-in never updates firmware, so it sends no
 * events.
 */
public interface UpdaterEvents {
}
