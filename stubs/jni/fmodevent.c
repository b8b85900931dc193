/* Stand-in for FMOD's event system (libfmodevent): not rebuilt here; the game's activity only loads it. */
