package com.renreren.net

/** Cosmetic body-motion kinds a move can express on the Pokémon. */
enum class Motion { DASH, BLINK, SPIN, FLIP, HOP, LEVITATE, SINK, KNOCKBACK, SHAKE,
                    /**
                     * Entries are sent by ordinal, so reordering them changes which motion clients
                     * receive.
                     */
                    CLONES, VANISH, SOAR, DIVE }
