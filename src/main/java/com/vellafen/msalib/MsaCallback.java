/*
 * Generic hook that receives one value of type T through execAsync.
 */
package com.vellafen.msalib;

public interface MsaCallback<T> {

	public void execAsync(T data);
}
