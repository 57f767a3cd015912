package com.zenritra.aloneatwar2;

/**
 * One touch waiting in MoobGLSurface.touch_list for the renderer: action code (1 down, 2 move,
 * 3 up), position and pointer id.
 */
class touch {
	int act;
	int x;
	int y;
	int id;

	touch(int act_, int x_, int y_, int id_) {
		act = act_;
		x = x_;
		y = y_;
		id = id_;
	}
}
