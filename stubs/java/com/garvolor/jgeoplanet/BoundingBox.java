package com.garvolor.jgeoplanet;

/** Stand-in for the geo library's bounding box: IPlace names the type, nothing calls a member. */
public class BoundingBox
{
}
