// Stand-in for the host game's Kahlua platform: not the game's code, only what the agents reach.
package se.krka.kahlua.vm;

public class Platform {
    public KahluaTable newTable() {
        return new KahluaTable();
    }
}
