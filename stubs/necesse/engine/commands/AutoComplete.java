// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine.commands;

/** One completion offered while a command is typed. */
public class AutoComplete {
}
