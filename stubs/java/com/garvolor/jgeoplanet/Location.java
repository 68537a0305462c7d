package com.garvolor.jgeoplanet;

/** Stand-in for the geo library's location: IPlace names the type, nothing calls a member. */
public class Location
{
}
