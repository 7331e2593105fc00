package com.zalnezo.common;

/**
 * The user's boat, as parsed by BoatThread.
 */
public class Boat
{
}
