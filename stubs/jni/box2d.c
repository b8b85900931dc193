/* Stand-in for the Box2D physics library (libbox2d): not rebuilt here; the game's activity only loads it. */
