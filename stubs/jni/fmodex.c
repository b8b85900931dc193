/* Stand-in for FMOD Ex's sound engine (libfmodex): not rebuilt here; the game's activity only loads it. */
