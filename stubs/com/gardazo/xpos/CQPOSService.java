// Stand-in for the QPOS reader SDK (com.gardazo.xpos): the base class of reader listeners.
package com.gardazo.xpos;

/**
 * Base of the classes that receive a QPOS reader's callbacks; subclasses implement every
 * callback of QPOSService.QPOSServiceListener and register with QPOSService.initListener.
 */
public abstract class CQPOSService implements QPOSService.QPOSServiceListener {
}
