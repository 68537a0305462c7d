package com.zenlelor.nusdk.core;

/** An event the kit reports to its listener. */
public class NuNotifyEvent
{
}
