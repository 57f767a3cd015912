package com.pollfish.constants;

/**
 * Stand-in for Pollfish's survey SDK, which can't be had here: where the survey indicator shows.
 */
public enum Position {
	TOP_RIGHT
}
