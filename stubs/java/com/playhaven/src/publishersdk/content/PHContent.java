package com.playhaven.src.publishersdk.content;

/** Stand-in for a PlayHaven content unit (PlayHaven SDK); one is shown only when a test offers it. */
public class PHContent
{
}
