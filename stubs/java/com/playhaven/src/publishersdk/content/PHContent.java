package com.playhaven.src.publishersdk.content;

/** Stand-in for a PlayHaven content unit (PlayHaven SDK); none is ever received here. */
public class PHContent
{
}
