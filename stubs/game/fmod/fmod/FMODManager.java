// Stand-in for the host game's FMOD manager: not the game's code, only what the agents reach.
package fmod.fmod;

public final class FMODManager {
    public static final FMODManager instance = new FMODManager();

    public long channelGroupInGameNonBankSounds = 1L;
}
