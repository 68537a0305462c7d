package com.playhaven.src.common;

/**
 * Stand-in for the PlayHaven SDK's base API request. The maker's servers are not reached from
 * here; subclasses answer without content.
 */
public abstract class PHAPIRequest
{
	public abstract void send();
}
