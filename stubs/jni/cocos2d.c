/* Stand-in for the cocos2d-x engine's native library (libcocos2d): not rebuilt here; the game's activity only loads it. */
