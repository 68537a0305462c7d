package com.zenlelor.nusdk.core;

/** A callback without arguments (the push click). */
public interface NuCallBack
{
	void invoke();
}
