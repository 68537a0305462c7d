package com.playhaven.src.publishersdk.content;

/** Stand-in for a PlayHaven reward (PlayHaven SDK): what a content unit unlocks. */
public class PHReward
{
	public String name;
	public int quantity;
}
